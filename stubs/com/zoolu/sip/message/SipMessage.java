/*
 * Stand-in: a SIP message (request or response) as text, for the UDP transport stand-in and the
 * app's agents. It parses and builds the start line, the headers and the body; Content-Length is
 * always computed from the body.
 */
package com.zoolu.sip.message;

import java.util.ArrayList;
import java.util.List;

public class SipMessage {
	private String startLine;
	private final List<String[]> headers = new ArrayList<String[]>();
	private String body = "";

	public SipMessage(String startLine) {
		this.startLine = startLine;
	}

	public static SipMessage request(String method, String uri) {
		return new SipMessage(method + " " + uri + " SIP/2.0");
	}

	/** A response to req: its Via, From, To, Call-ID and CSeq are copied; toTag, if given, is added to To. */
	public static SipMessage response(SipMessage req, int code, String reason, String toTag) {
		SipMessage resp = new SipMessage("SIP/2.0 " + code + " " + reason);
		for (String[] h : req.headers) {
			String n = h[0];
			if (n.equalsIgnoreCase("Via") || n.equalsIgnoreCase("From") || n.equalsIgnoreCase("Call-ID")
					|| n.equalsIgnoreCase("CSeq")) {
				resp.addHeader(n, h[1]);
			} else if (n.equalsIgnoreCase("To")) {
				String to = h[1];
				if (toTag != null && param(to, "tag") == null) {
					to += ";tag=" + toTag;
				}
				resp.addHeader(n, to);
			}
		}
		return resp;
	}

	public static SipMessage parse(String text) {
		int split = text.indexOf("\r\n\r\n");
		String head = split < 0 ? text : text.substring(0, split);
		String[] lines = head.split("\r\n");
		SipMessage msg = new SipMessage(lines[0].trim());
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0) {
				msg.headers.add(new String[] { lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim() });
			}
		}
		if (split >= 0) {
			msg.body = text.substring(split + 4);
		}
		return msg;
	}

	public boolean isRequest() {
		return !startLine.startsWith("SIP/");
	}

	/** The method of a request, or of the request a response answers (from CSeq). */
	public String getMethod() {
		if (isRequest()) {
			return startLine.substring(0, startLine.indexOf(' '));
		}
		String cseq = getHeader("CSeq");
		return cseq == null ? null : cseq.substring(cseq.indexOf(' ') + 1).trim();
	}

	public String getRequestUri() {
		String[] parts = startLine.split(" ");
		return parts.length > 1 ? parts[1] : null;
	}

	public int getStatusCode() {
		if (isRequest()) {
			return 0;
		}
		try {
			return Integer.parseInt(startLine.split(" ")[1]);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public String getHeader(String name) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				return h[1];
			}
		}
		return null;
	}

	public SipMessage addHeader(String name, String value) {
		if (!name.equalsIgnoreCase("Content-Length")) {
			headers.add(new String[] { name, value });
		}
		return this;
	}

	public SipMessage setBody(String contentType, String body) {
		addHeader("Content-Type", contentType);
		this.body = body;
		return this;
	}

	public String getBody() {
		return body;
	}

	/** The user part of the SIP URI in a From or To header, e.g. "13800001111" of "<sip:13800001111@host>;tag=1". */
	public static String user(String header) {
		if (header == null) {
			return null;
		}
		int s = header.indexOf("sip:");
		if (s < 0) {
			return null;
		}
		s += 4;
		int e = s;
		while (e < header.length() && "@>;: ".indexOf(header.charAt(e)) < 0) {
			e++;
		}
		return header.substring(s, e);
	}

	/** A parameter of a header value: ";tag=x" or the digest form name="x". */
	public static String param(String header, String name) {
		if (header == null) {
			return null;
		}
		for (String part : header.split("[;,]")) {
			part = part.trim();
			if (part.regionMatches(true, 0, "Digest ", 0, 7)) {
				part = part.substring(7).trim();
			}
			int eq = part.indexOf('=');
			if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String v = part.substring(eq + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(startLine).append("\r\n");
		for (String[] h : headers) {
			sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		}
		sb.append("Content-Length: ").append(body.getBytes(java.nio.charset.StandardCharsets.UTF_8).length).append("\r\n\r\n");
		return sb.append(body).toString();
	}
}
