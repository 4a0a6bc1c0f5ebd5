/*
 * Stand-in: the SIP server the app signs in to and calls through (UDP, 127.0.0.1 only).
 * - Registrar: REGISTER is challenged (digest, realm "standin"); the response is checked against
 *   the account's password as the app sends it (upper-case MD5, from AccountApi). Unknown user
 *   404, wrong digest 403, else 200 and the binding is kept (Expires 0 removes it).
 * - Calls: it answers every call itself: 100, then 180, then 200 with SDP after answerDelayMs, and
 *   echoes the RTP it receives back to the caller's SDP address. It refuses with 528 a callee that
 *   is not a number and with 771 a caller with no minutes left at AccountApi. The 180 and the
 *   refusals come a moment after the INVITE, as across a real network. It takes ACK, BYE
 *   (charging each started minute), CANCEL (487 to the INVITE) and INFO (DTMF digits kept).
 * - invite(user, from) sends an INVITE to a registered account, for the incoming-call job.
 */
package standin.sip;

import com.zoolu.sip.message.SipMessage;
import com.zoolu.sip.provider.SipProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.AccountApi;

/**
 * Plays a loopback SIP registrar and call endpoint on UDP port 5060 through one SipProvider, whose
 * listener callback dispatches each incoming request by its method. A single static instance holds
 * the shared state: the digest nonces it has issued, the user-to-source bindings, and the calls
 * map keyed by Call-ID. The INVITE handler fills that map, the timer's answer task reads it, and
 * BYE, CANCEL, refusals and timeouts empty it. Replies meant to look delayed go through the daemon
 * timer. Each answered call gets its own Echo thread and socket, closed when the call ends or the
 * server stops. start must come before invite(user, from), which needs the user to have registered
 * first.
 */
public final class SipServer implements SipProvider.Listener {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 5060;
    public static final String REALM = "standin";

    /** Time between 180 Ringing and 200 OK. */
    public static volatile long answerDelayMs = 2000;
    private static final long REPLY_DELAY_MS = 100;
    /** While true the server drops every message (a lost server, for timeouts). */
    public static volatile boolean silent = false;

    /** RTP packets received from and echoed to the app. */
    public static final AtomicInteger rtpIn = new AtomicInteger();
    public static final AtomicInteger rtpOut = new AtomicInteger();
    /** DTMF digits received by INFO. */
    public static final StringBuffer dtmf = new StringBuffer();
    /** Methods and final codes seen, in order, e.g. "INVITE 13800001111", "BYE", "CANCEL", "IN 200". */
    public static final java.util.List<String> log = new java.util.concurrent.CopyOnWriteArrayList<String>();

    private static SipServer server;

    private final SipProvider provider;
    private final Timer timer = new Timer("sip-server", true);
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    /** user -> "host:port" where its REGISTER came from */
    private final Map<String, String> bindings = new ConcurrentHashMap<String, String>();
    private final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();

    private static final class Call {
        SipMessage invite;
        String source;
        String toTag = SipProvider.newId();
        String caller;
        TimerTask answer;
        Echo echo;
        long answered;
    }

    private SipServer() {
        provider = new SipProvider(HOST, PORT);
        provider.addListener(this);
    }

    public static synchronized void start() {
        if (server == null) {
            server = new SipServer();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.provider.halt();
            server.timer.cancel();
            for (Call c : server.calls.values()) {
                if (c.echo != null) {
                    c.echo.close();
                }
            }
            server = null;
        }
    }

    public static boolean registered(String user) {
        return server != null && server.bindings.containsKey(user);
    }

    @Override
    public void onReceivedMessage(SipProvider p, SipMessage msg, String source) {
        if (silent || !msg.isRequest()) {
            return;
        }
        String method = msg.getMethod();
        log.add(method + ("INVITE".equals(method) ? " " + SipMessage.user(msg.getRequestUri()) : ""));
        if ("REGISTER".equals(method)) {
            register(msg, source);
        } else if ("INVITE".equals(method)) {
            invite(msg, source);
        } else if ("ACK".equals(method)) {
            return;
        } else {
            reply(msg, 200, "OK", source, null);
            Call call = calls.get(msg.getHeader("Call-ID"));
            if ("INFO".equals(method)) {
                String signal = SipMessage.param(msg.getBody().replace("\r\n", ";"), "Signal");
                if (signal != null) {
                    dtmf.append(signal);
                }
            } else if (call != null && ("BYE".equals(method) || "CANCEL".equals(method))) {
                end(call);
                if ("CANCEL".equals(method) && call.answered == 0) {
                    reply(call.invite, 487, "Request Terminated", call.source, call.toTag);
                }
            }
        }
    }

    private void register(SipMessage msg, String source) {
        String user = SipMessage.user(msg.getHeader("To"));
        String password = AccountApi.password(user);
        if (password == null) {
            reply(msg, 404, "Not Found", source, null);
            return;
        }
        String auth = msg.getHeader("Authorization");
        String nonce = SipMessage.param(auth, "nonce");
        if (auth == null || !nonces.contains(nonce)) {
            String fresh = SipProvider.newId();
            nonces.add(fresh);
            SipMessage r = SipMessage.response(msg, 401, "Unauthorized", SipProvider.newId());
            r.addHeader("WWW-Authenticate", "Digest realm=\"" + REALM + "\", nonce=\"" + fresh + "\", algorithm=MD5");
            provider.send(r, source);
            return;
        }
        String uri = SipMessage.param(auth, "uri");
        // The digest is computed without qop, so a client that answers with qop, nc and cnonce, as
        // RFC 2617 servers usually accept, gets a mismatch and a 403 here.
        String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
        if (!expected.equals(SipMessage.param(auth, "response"))) {
            reply(msg, 403, "Forbidden", source, null);
            return;
        }
        String expires = msg.getHeader("Expires");
        if ("0".equals(expires)) {
            bindings.remove(user);
        } else {
            bindings.put(user, source);
        }
        SipMessage ok = SipMessage.response(msg, 200, "OK", SipProvider.newId());
        ok.addHeader("Contact", msg.getHeader("Contact"));
        ok.addHeader("Expires", expires == null ? "60" : expires);
        provider.send(ok, source);
    }

    private void invite(SipMessage msg, String source) {
        String id = msg.getHeader("Call-ID");
        if (calls.containsKey(id)) {
            return; // retransmission
        }
        final Call call = new Call();
        call.invite = msg;
        call.source = source;
        call.caller = SipMessage.user(msg.getHeader("From"));
        String callee = SipMessage.user(msg.getRequestUri());
        reply(msg, 100, "Trying", source, null);
        if (callee == null || !callee.matches("\\d{3,20}")) {
            later(msg, 528, "Invalid Number", source, call.toTag);
            return;
        }
        if (AccountApi.minutes(call.caller) <= 0) {
            later(msg, 771, "No Minutes Left", source, call.toTag);
            return;
        }
        calls.put(id, call);
        later(msg, 180, "Ringing", source, call.toTag);
        call.answer = new TimerTask() {
            @Override
            public void run() {
                answer(call);
            }
        };
        timer.schedule(call.answer, answerDelayMs);
    }

    private synchronized void answer(Call call) {
        if (!calls.containsKey(call.invite.getHeader("Call-ID"))) {
            return;
        }
        String[] media = media(call.invite.getBody());
        if (media == null) {
            reply(call.invite, 488, "Not Acceptable Here", call.source, call.toTag);
            calls.remove(call.invite.getHeader("Call-ID"));
            return;
        }
        call.echo = new Echo(media[0], Integer.parseInt(media[1]));
        call.answered = System.currentTimeMillis();
        SipMessage ok = SipMessage.response(call.invite, 200, "OK", call.toTag);
        ok.addHeader("Contact", "<sip:" + HOST + ":" + PORT + ">");
        ok.setBody("application/sdp", sdp(call.echo.port(), media[2]));
        provider.send(ok, call.source);
    }

    private void end(Call call) {
        calls.remove(call.invite.getHeader("Call-ID"));
        if (call.answer != null) {
            call.answer.cancel();
        }
        if (call.echo != null) {
            call.echo.close();
        }
        if (call.answered > 0 && call.caller != null) {
            long seconds = (System.currentTimeMillis() - call.answered) / 1000;
            AccountApi.addMinutes(call.caller, -(int) (seconds / 60 + 1));
        }
    }

    /** Sends an INVITE from "from" to the registered user; false when the user is not registered. */
    public static boolean invite(String user, String from) {
        SipServer s = server;
        String dest = s == null ? null : s.bindings.get(user);
        if (dest == null) {
            return false;
        }
        final Call call = new Call();
        call.source = dest;
        call.echo = s.new Echo(null, 0);
        String id = SipProvider.newId();
        String fromTag = SipProvider.newId();
        SipMessage req = SipMessage.request("INVITE", "sip:" + user + "@" + dest);
        req.addHeader("Via", s.provider.newVia());
        req.addHeader("Max-Forwards", "70");
        req.addHeader("From", "<sip:" + from + "@" + HOST + ":" + PORT + ">;tag=" + fromTag);
        req.addHeader("To", "<sip:" + user + "@" + HOST + ":" + PORT + ">");
        req.addHeader("Call-ID", id);
        req.addHeader("CSeq", "1 INVITE");
        req.addHeader("Contact", "<sip:" + from + "@" + HOST + ":" + PORT + ">");
        req.setBody("application/sdp", sdp(call.echo.port(), "0 8"));
        call.invite = req;
        s.calls.put(id, call);
        final SipServer srv = s;
        s.provider.sendRequest(req, dest, new SipProvider.TransactionListener() {
            public void onResponse(SipMessage resp) {
                int code = resp.getStatusCode();
                if (code < 200) {
                    return;
                }
                log.add("IN " + code);
                SipMessage ack = SipMessage.request("ACK", call.invite.getRequestUri());
                ack.addHeader("Via", srv.provider.newVia());
                ack.addHeader("From", call.invite.getHeader("From"));
                ack.addHeader("To", resp.getHeader("To"));
                ack.addHeader("Call-ID", call.invite.getHeader("Call-ID"));
                ack.addHeader("CSeq", "1 ACK");
                srv.provider.send(ack, call.source);
                String[] media = code < 300 ? media(resp.getBody()) : null;
                if (media != null) {
                    call.echo.target(media[0], Integer.parseInt(media[1]));
                    call.answered = System.currentTimeMillis();
                } else {
                    srv.end(call);
                }
            }

            public void onTimeout() {
                srv.end(call);
            }
        });
        return true;
    }

    private void reply(SipMessage req, int code, String reason, String dest, String toTag) {
        provider.send(SipMessage.response(req, code, reason, toTag), dest);
    }

    /** A reply that takes a moment to come, as across a real network and not at once on loopback. */
    private void later(SipMessage req, int code, String reason, String dest, String toTag) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                reply(req, code, reason, dest, toTag);
            }
        }, REPLY_DELAY_MS);
    }

    /** Address, port and the first G.711 payload type of an SDP body; null if it has none. */
    private static String[] media(String sdp) {
        String addr = null;
        String port = null;
        String pt = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("c=IN IP4 ")) {
                addr = line.substring(9).trim();
            } else if (line.startsWith("m=audio ")) {
                String[] f = line.trim().split(" ");
                port = f[1];
                for (int i = 3; i < f.length && pt == null; i++) {
                    if (f[i].equals("0") || f[i].equals("8")) {
                        pt = f[i];
                    }
                }
            }
        }
        return addr == null || port == null || pt == null ? null : new String[] { addr, port, pt };
    }

    private static String sdp(int port, String pts) {
        StringBuilder sb = new StringBuilder("v=0\r\no=standin 0 0 IN IP4 " + HOST + "\r\ns=-\r\nc=IN IP4 " + HOST
                + "\r\nt=0 0\r\nm=audio " + port + " RTP/AVP " + pts + "\r\n");
        for (String pt : pts.split(" ")) {
            sb.append("a=rtpmap:").append(pt).append(pt.equals("0") ? " PCMU/8000\r\n" : " PCMA/8000\r\n");
        }
        return sb.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends back every RTP packet it receives, to the address the app gave in its SDP. */
    private final class Echo extends Thread {
        private final DatagramSocket socket;
        private volatile InetSocketAddress target;

        Echo(String addr, int port) {
            super("sip-server-rtp-echo");
            setDaemon(true);
            try {
                socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), 0));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (addr != null) {
                target(addr, port);
            }
            start();
        }

        int port() {
            return socket.getLocalPort();
        }

        void target(String addr, int port) {
            target = new InetSocketAddress(addr, port);
        }

        void close() {
            socket.close();
        }

        @Override
        public void run() {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                    rtpIn.incrementAndGet();
                    InetSocketAddress t = target;
                    if (t != null) {
                        socket.send(new DatagramPacket(buf, p.getLength(), t));
                        rtpOut.incrementAndGet();
                    }
                } catch (IOException e) {
                    return;
                }
            }
        }
    }
}
