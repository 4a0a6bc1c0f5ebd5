/*
 * Stand-in: the zoolu SIP stack's transport, a SIP-over-UDP endpoint written from the calls of
 * SIPCore and the app's agents. It receives messages on its own thread, hands requests and
 * unmatched responses to its listeners, and runs client transactions: a request is resent
 * (doubling from SipStack.retransmission_timeout) until a response with its Call-ID and CSeq
 * arrives, and times out after SipStack.max_retransmission_timeout without one.
 */
package com.zoolu.sip.provider;

import com.zoolu.sip.message.SipMessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipProvider {

	public interface Listener {
		/** source is the "host:port" the message came from. */
		void onReceivedMessage(SipProvider provider, SipMessage msg, String source);
	}

	public interface TransactionListener {
		/** Each response to the request: provisional ones, then the final one. */
		void onResponse(SipMessage resp);

		void onTimeout();
	}

	private static final Random random = new Random();

	private final String viaAddress;
	private final DatagramSocket socket;
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final Map<String, Transaction> transactions = new ConcurrentHashMap<String, Transaction>();
	private final Timer timer = new Timer("sip-retransmit", true);
	private volatile boolean running = true;

	public SipProvider(String viaAddress, int port) {
		this.viaAddress = viaAddress;
		try {
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(viaAddress), port));
		} catch (IOException e) {
			throw new IllegalStateException("cannot bind " + viaAddress + ":" + port, e);
		}
		Thread receiver = new Thread("sip-udp-" + socket.getLocalPort()) {
			@Override
			public void run() {
				receive();
			}
		};
		receiver.setDaemon(true);
		receiver.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public String getViaAddress() {
		return viaAddress;
	}

	public String getDefaultTransport() {
		return SipStack.default_transport_protocols[0];
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	/** A Via header value for a new request from this endpoint. */
	public String newVia() {
		return "SIP/2.0/UDP " + viaAddress + ":" + getPort() + ";branch=z9hG4bK" + newId();
	}

	public static String newId() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/** Sends a message once to dest, "host:port". */
	public void send(SipMessage msg, String dest) {
		if (!running) {
			return;
		}
		int colon = dest.lastIndexOf(':');
		try {
			byte[] data = msg.toString().getBytes(StandardCharsets.UTF_8);
			socket.send(new DatagramPacket(data, data.length,
					new InetSocketAddress(InetAddress.getByName(dest.substring(0, colon)), Integer.parseInt(dest.substring(colon + 1)))));
		} catch (IOException e) {
			if (SipStack.debug_level > 0) {
				e.printStackTrace();
			}
		}
	}

	/** Sends a request as a client transaction; its responses go to tl, not to the listeners. */
	public void sendRequest(SipMessage req, String dest, TransactionListener tl) {
		Transaction t = new Transaction(req, dest, tl);
		transactions.put(key(req), t);
		send(req, dest);
		t.schedule();
	}

	public void halt() {
		running = false;
		timer.cancel();
		transactions.clear();
		socket.close();
	}

	/**
	 * Responses match a transaction by Call-ID and CSeq here; RFC 3261 clients match by the top
	 * Via's branch and the CSeq method.
	 */
	private static String key(SipMessage msg) {
		return msg.getHeader("Call-ID") + "|" + msg.getHeader("CSeq");
	}

	private void receive() {
		byte[] buf = new byte[8192];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (IOException e) {
				break;
			}
			SipMessage msg;
			try {
				msg = SipMessage.parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				continue;
			}
			String source = p.getAddress().getHostAddress() + ":" + p.getPort();
			try {
				if (!msg.isRequest()) {
					Transaction t = transactions.get(key(msg));
					if (t != null) {
						t.onResponse(msg);
						continue;
					}
				}
				for (Listener l : listeners) {
					l.onReceivedMessage(this, msg, source);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private class Transaction {
		final SipMessage req;
		final String dest;
		final TransactionListener tl;
		long interval = SipStack.retransmission_timeout;
		long elapsed = 0;
		volatile boolean answered = false;
		volatile boolean done = false;

		Transaction(SipMessage req, String dest, TransactionListener tl) {
			this.req = req;
			this.dest = dest;
			this.tl = tl;
		}

		void schedule() {
			if (!running) {
				return;
			}
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					tick();
				}
			}, interval);
		}

		synchronized void tick() {
			// Here any response, even a provisional one, stops both resending and the timeout. In
			// RFC 3261 a non-INVITE request is still resent after a 1xx, and its transaction still
			// times out.
			if (done || answered) {
				return;
			}
			elapsed += interval;
			if (elapsed >= SipStack.max_retransmission_timeout) {
				done = true;
				transactions.remove(key(req));
				tl.onTimeout();
				return;
			}
			send(req, dest);
			interval = Math.min(interval * 2, SipStack.max_retransmission_timeout - elapsed);
			schedule();
		}

		void onResponse(SipMessage resp) {
			synchronized (this) {
				if (done) {
					return;
				}
				answered = true;
				// No ACK is sent for a final INVITE response here; an RFC 3261 INVITE client
				// transaction sends the ACK for 300 to 699 itself.
				if (resp.getStatusCode() >= 200) {
					done = true;
					transactions.remove(key(req));
				}
			}
			tl.onResponse(resp);
		}
	}
}
