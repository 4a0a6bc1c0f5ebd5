/*
 * Runs one SIP voice call at a time over a SipProvider, keeping the dialog (Call-ID, tags, URIs,
 * CSeq) and a SIPCore call state. Outgoing calls go through call and then onInviteResponse,
 * incoming ones through onInvite and then accept; hangup, or a BYE or CANCEL seen by
 * onReceivedMessage, ends either kind. State changes happen under this object's lock, and most
 * listener calls come after it is released. answer matches the peer's SDP, and VoiceCore is
 * started on the agreed ports.
 */
package com.garlero.sip;

import android.util.Log;

import com.garlero.common.Util;
import com.garlero.voice.VoiceCore;
import com.garlero.voice.codec.Codecs;
import com.zoolu.net.IpAddress;
import com.zoolu.sip.message.SipMessage;
import com.zoolu.sip.provider.SipProvider;
import com.zoolu.sip.provider.SipStack;

/**
 * 一路 SIP 呼叫：呼出（INVITE 带 G.711 SDP 提议）、振铃、接通、ACK、BYE、CANCEL、INFO 发 DTMF，
 * 呼入（INVITE -> onCallIncoming）与接听。接通时按协商的端口启动 VoiceCore，结束时停止。
 */
public class CallAgent implements SipProvider.Listener {

	/**
	 * First UDP port tried for local RTP; a busy one moves the search higher.
	 */
	private static final int RTP_PORT = 21000;

	/** SDP 协商出的对端媒体 */
	public static class Media {
		public String addr;
		public int port;
		public Codecs.Map cm;
	}

	private SipProvider sipProvider;
	private CallAgentListener listener;
	private SIPConfig sipConfig;

	private int state = SIPCore.CALLSTATE_IDLE;
	private boolean outgoing;
	/**
	 * The current INVITE, sent or received; callbacks compare against it to drop replies to an
	 * older one.
	 */
	private SipMessage invite;
	/**
	 * Where the incoming INVITE came from; replies and requests of an incoming call go there.
	 */
	private String inviteSource;
	private String callId;
	private String localTag;
	private String remoteTag;
	private String localUri;
	private String remoteUri;
	/**
	 * INVITE uses 1 and each BYE or INFO takes the next value, while ACK and CANCEL reuse the
	 * current one.
	 */
	private int cseq;
	private int localRtpPort;

	public CallAgent(SipProvider sipProvider, CallAgentListener listener, SIPConfig sipConfig) {
		this.sipProvider = sipProvider;
		this.listener = listener;
		this.sipConfig = sipConfig;
		sipProvider.addListener(this);
	}

	/** 空闲，等待呼入 */
	public synchronized void listen() {
		if (state == SIPCore.CALLSTATE_IDLE) {
			invite = null;
		}
	}

	public synchronized boolean call(String number, boolean video) {
		if (state != SIPCore.CALLSTATE_IDLE) {
			return false;
		}
		outgoing = true;
		callId = SipProvider.newId();
		localTag = SipProvider.newId();
		remoteTag = null;
		cseq = 1;
		localUri = "sip:" + sipConfig.from_url;
		remoteUri = "sip:" + number + "@" + sipConfig.realm;
		localRtpPort = Util.getAvailablePort(RTP_PORT);
		final SipMessage req = newRequest("INVITE", cseq);
		req.setBody("application/sdp", sdp(IpAddress.localIpAddress, localRtpPort));
		invite = req;
		// Set before sending so a fast reply already finds the outgoing state.
		setState(SIPCore.CALLSTATE_OUTGOING);
		sipProvider.sendRequest(req, sipConfig.realm, new SipProvider.TransactionListener() {
			@Override
			public void onResponse(SipMessage resp) {
				onInviteResponse(req, resp);
			}

			@Override
			public void onTimeout() {
				boolean timedOut;
				synchronized (CallAgent.this) {
					// The timeout ends the call only for this INVITE while it still has no
					// provisional reply.
					timedOut = invite == req && state == SIPCore.CALLSTATE_OUTGOING;
					if (timedOut) {
						setState(SIPCore.CALLSTATE_IDLE);
					}
				}
				if (timedOut) {
					listener.onCallTimeout();
				}
			}
		});
		return true;
	}

	private void onInviteResponse(SipMessage req, SipMessage resp) {
		int code = resp.getStatusCode();
		if (SIPConfig.LOG_ENABLE) {
			Log.d("CallAgent", "INVITE -> " + code);
		}
		// 100 leaves the state as it is; the first reply from 101 to 199 moves outgoing to
		// ringing, and later ones are ignored.
		if (code < 200) {
			boolean ringing = false;
			synchronized (this) {
				if (invite == req && state == SIPCore.CALLSTATE_OUTGOING && code > 100) {
					setState(SIPCore.CALLSTATE_RINGING);
					ringing = true;
				}
			}
			if (ringing) {
				listener.onCallRinging();
			}
			return;
		}
		synchronized (this) {
			// A final reply for a replaced INVITE is dropped without ACK; any other final reply is
			// acknowledged before anything else is decided.
			if (invite != req) {
				return;
			}
			remoteTag = SipMessage.param(resp.getHeader("To"), "tag");
			sipProvider.send(ack(req, resp), sipConfig.realm);
			if (code >= 300) {
				// 已取消（487）或被拒
				if (state == SIPCore.CALLSTATE_IDLE) {
					return;
				}
				setState(SIPCore.CALLSTATE_IDLE);
			}
		}
		if (code >= 300) {
			listener.onCallRefused(code);
			return;
		}
		Media media = answer(resp.getBody());
		synchronized (this) {
			// The 200 crossed a local hangup: the dialog exists, so it is closed with BYE instead
			// of starting media.
			if (state == SIPCore.CALLSTATE_IDLE) {
				// 挂断与 200 交错：结束这路对话
				sipProvider.sendRequest(newRequest("BYE", ++cseq), sipConfig.realm, ignore);
				return;
			}
			// No known codec in the answer: BYE, idle, then onCallRefused(488).
			if (media == null) {
				sipProvider.sendRequest(newRequest("BYE", ++cseq), sipConfig.realm, ignore);
				setState(SIPCore.CALLSTATE_IDLE);
			}
		}
		if (media == null) {
			listener.onCallRefused(488);
			return;
		}
		// Both ringing and still-outgoing calls move to on here.
		VoiceCore.getInstance().start(localRtpPort, media.addr, media.port, media.cm);
		setState(SIPCore.CALLSTATE_ON);
		listener.onCallAccepted();
	}

	/** 接听呼入 */
	public synchronized boolean accept() {
		if (state != SIPCore.CALLSTATE_INCOMING || invite == null) {
			return false;
		}
		// No shared codec: 488, idle and false.
		Media media = answer(invite.getBody());
		if (media == null) {
			reply(invite, 488, "Not Acceptable Here");
			setState(SIPCore.CALLSTATE_IDLE);
			return false;
		}
		localRtpPort = Util.getAvailablePort(RTP_PORT);
		// Same local tag as the 180 sent by onInvite; the answer SDP lists only the payload picked
		// from the offer.
		SipMessage ok = SipMessage.response(invite, 200, "OK", localTag);
		ok.addHeader("Contact", "<sip:" + sipConfig.contact_url + ">");
		ok.setBody("application/sdp", sdp(IpAddress.localIpAddress, localRtpPort, media.cm.number));
		sipProvider.send(ok, inviteSource);
		VoiceCore.getInstance().start(localRtpPort, media.addr, media.port, media.cm);
		setState(SIPCore.CALLSTATE_ON);
		return true;
	}

	/** 挂断：通话中发 BYE，呼出未接通发 CANCEL，呼入未接听回 486 */
	public synchronized void hangup() {
		if (state == SIPCore.CALLSTATE_IDLE) {
			return;
		}
		if (state == SIPCore.CALLSTATE_ON) {
			// An established call gets a new BYE, an unanswered outgoing call gets CANCEL, and an
			// unanswered incoming call gets 486; only onStatusChanged is reported.
			sipProvider.sendRequest(newRequest("BYE", ++cseq), dest(), ignore);
		} else if (outgoing && invite != null) {
			// Copying the INVITE's Via, From, To and CSeq number ties the CANCEL to that INVITE.
			SipMessage cancel = SipMessage.request("CANCEL", invite.getRequestUri());
			cancel.addHeader("Via", invite.getHeader("Via"));
			cancel.addHeader("From", invite.getHeader("From"));
			cancel.addHeader("To", invite.getHeader("To"));
			cancel.addHeader("Call-ID", callId);
			cancel.addHeader("CSeq", cseq + " CANCEL");
			sipProvider.sendRequest(cancel, sipConfig.realm, ignore);
		} else if (invite != null) {
			reply(invite, 486, "Busy Here");
		}
		VoiceCore.getInstance().stop();
		setState(SIPCore.CALLSTATE_IDLE);
	}

	/** 以 SIP INFO 发送 DTMF */
	public synchronized void info(char dtmf, int duration) {
		if (state != SIPCore.CALLSTATE_ON) {
			return;
		}
		SipMessage req = newRequest("INFO", ++cseq);
		// E.g. '5' for 160 gives Signal=5 and Duration=160, each ending in CRLF.
		req.setBody("application/dtmf-relay", "Signal=" + dtmf + "\r\nDuration=" + duration + "\r\n");
		sipProvider.sendRequest(req, dest(), ignore);
	}

	@Override
	public void onReceivedMessage(SipProvider provider, SipMessage msg, String source) {
		// Responses go to the transaction listeners given to sendRequest.
		if (!msg.isRequest()) {
			return;
		}
		String method = msg.getMethod();
		String id = msg.getHeader("Call-ID");
		if ("INVITE".equals(method)) {
			onInvite(msg, source);
			return;
		}
		if ("ACK".equals(method)) {
			boolean confirmed;
			synchronized (this) {
				// ACK only confirms an incoming call this side answered, and gets no reply.
				confirmed = id.equals(callId) && !outgoing && state == SIPCore.CALLSTATE_ON;
			}
			if (confirmed) {
				listener.onCallConfirmed();
			}
			return;
		}
		// BYE, CANCEL, INFO and other requests get 200 before they are matched to this call.
		provider.send(SipMessage.response(msg, 200, "OK", null), source);
		int was;
		synchronized (this) {
			was = state;
			if (!id.equals(callId) || was == SIPCore.CALLSTATE_IDLE) {
				return;
			}
			// Only a BYE in an established call or a CANCEL of a ringing incoming call changes
			// state.
			if ("BYE".equals(method) && was == SIPCore.CALLSTATE_ON) {
				setState(SIPCore.CALLSTATE_IDLE);
			} else if ("CANCEL".equals(method) && was == SIPCore.CALLSTATE_INCOMING) {
				// The CANCEL got its 200 above; the cancelled INVITE now gets its final 487.
				reply(invite, 487, "Request Terminated");
				setState(SIPCore.CALLSTATE_IDLE);
			} else {
				return;
			}
		}
		VoiceCore.getInstance().stop();
		if ("BYE".equals(method)) {
			listener.onCallClosing();
			listener.onCallClosed();
		} else {
			listener.onCallCanceling();
		}
	}

	private void onInvite(SipMessage msg, String source) {
		String from = msg.getHeader("From");
		synchronized (this) {
			String id = msg.getHeader("Call-ID");
			// A resent INVITE of the current call is ignored and not answered again.
			if (id.equals(callId) && state != SIPCore.CALLSTATE_IDLE) {
				return; // 重传
			}
			if (state != SIPCore.CALLSTATE_IDLE) {
				// Fresh tag, since localTag belongs to the call in progress.
				sipProvider.send(SipMessage.response(msg, 486, "Busy Here", SipProvider.newId()), source);
				return;
			}
			outgoing = false;
			invite = msg;
			inviteSource = source;
			callId = id;
			localTag = SipProvider.newId();
			// Taken from the caller's view: From gives the remote tag and URI, To gives the local
			// URI.
			remoteTag = SipMessage.param(from, "tag");
			localUri = uri(msg.getHeader("To"));
			remoteUri = uri(from);
			cseq = 1;
			reply(msg, 180, "Ringing");
			setState(SIPCore.CALLSTATE_INCOMING);
		}
		listener.onCallIncoming(SipMessage.user(from));
	}

	private void reply(SipMessage req, int code, String reason) {
		sipProvider.send(SipMessage.response(req, code, reason, localTag), inviteSource);
	}

	private String dest() {
		// Outgoing calls go through the realm; incoming ones go back to the INVITE's source.
		return outgoing ? sipConfig.realm : inviteSource;
	}

	private void setState(int s) {
		// Usually called under this object's lock, so onStatusChanged runs while it is held.
		state = s;
		listener.onStatusChanged(s, null);
	}

	/** 对话内新请求 */
	private SipMessage newRequest(String method, int n) {
		SipMessage req = SipMessage.request(method, remoteUri);
		req.addHeader("Via", sipProvider.newVia());
		req.addHeader("Max-Forwards", "70");
		req.addHeader("From", "<" + localUri + ">;tag=" + localTag);
		req.addHeader("To", "<" + remoteUri + ">" + (remoteTag != null ? ";tag=" + remoteTag : ""));
		req.addHeader("Call-ID", callId);
		req.addHeader("CSeq", n + " " + method);
		req.addHeader("Contact", "<sip:" + sipConfig.contact_url + ">");
		if (SipStack.ua_info != null) {
			req.addHeader("User-Agent", SipStack.ua_info);
		}
		return req;
	}

	private SipMessage ack(SipMessage req, SipMessage resp) {
		SipMessage ack = SipMessage.request("ACK", req.getRequestUri());
		// ACK of a failure reuses the INVITE's Via as part of that transaction; ACK of a 2xx is a
		// new transaction.
		ack.addHeader("Via", resp.getStatusCode() >= 300 ? req.getHeader("Via") : sipProvider.newVia());
		ack.addHeader("Max-Forwards", "70");
		ack.addHeader("From", req.getHeader("From"));
		ack.addHeader("To", resp.getHeader("To"));
		ack.addHeader("Call-ID", callId);
		ack.addHeader("CSeq", cseq + " ACK");
		return ack;
	}

	private static String uri(String header) {
		int s = header.indexOf('<');
		int e = header.indexOf('>');
		// E.g. "A" <sip:100@h>;tag=x and sip:100@h;tag=x both give sip:100@h.
		if (s >= 0 && e > s) {
			return header.substring(s + 1, e);
		}
		int semi = header.indexOf(';');
		return semi < 0 ? header.trim() : header.substring(0, semi).trim();
	}

	private static final SipProvider.TransactionListener ignore = new SipProvider.TransactionListener() {
		public void onResponse(SipMessage resp) {
		}

		public void onTimeout() {
		}
	};

	/** SDP：以 payloads（缺省为全部 G.711）提供本端地址与 RTP 端口 */
	public static String sdp(String addr, int port, int... payloads) {
		// No payloads means all of Codecs.codecs; each payload must be known to Codecs.get.
		if (payloads.length == 0) {
			payloads = new int[Codecs.codecs.length];
			for (int i = 0; i < payloads.length; i++) {
				payloads[i] = Codecs.codecs[i].number();
			}
		}
		StringBuilder m = new StringBuilder("m=audio " + port + " RTP/AVP");
		StringBuilder a = new StringBuilder();
		for (int pt : payloads) {
			m.append(' ').append(pt);
			// Fixed 8000 Hz clock; e.g. port 21000 with payloads 0 and 8 gives m=audio 21000
			// RTP/AVP 0 8 and one rtpmap line for each.
			a.append("a=rtpmap:").append(pt).append(' ').append(Codecs.get(pt).name()).append("/8000\r\n");
		}
		return "v=0\r\no=- 0 0 IN IP4 " + addr + "\r\ns=-\r\nc=IN IP4 " + addr + "\r\nt=0 0\r\n" + m + "\r\n" + a;
	}

	/** 解析对端 SDP：地址、音频端口，以及其列出的第一个本端支持的编解码；无可用编解码时为 null */
	public static Media answer(String sdp) {
		if (sdp == null) {
			return null;
		}
		Media media = new Media();
		// Lines may end in LF or CRLF; a later c= line replaces an earlier one.
		for (String line : sdp.split("\r?\n")) {
			line = line.trim();
			if (line.startsWith("c=IN IP4 ")) {
				media.addr = line.substring(9).trim();
			} else if (line.startsWith("m=audio ") && media.cm == null) {
				String[] f = line.split(" ");
				media.port = Integer.parseInt(f[1]);
				// f[3] onward are payloads in the peer's order: in 18 8 0, with 18 unknown and 8
				// known, 8 is picked. Non-numeric fields throw NumberFormatException.
				for (int i = 3; i < f.length && media.cm == null; i++) {
					int pt = Integer.parseInt(f[i]);
					if (Codecs.get(pt) != null) {
						media.cm = new Codecs.Map(pt, Codecs.get(pt));
					}
				}
			}
		}
		// Null when there is no address, the port is 0 or no codec is known.
		return media.addr == null || media.port == 0 || media.cm == null ? null : media;
	}
}
