/*
 * Sends REGISTER requests for one account over a SipProvider, all with one Call-ID and From tag
 * and a rising CSeq. A 401 or 407 reply stores the realm and nonce and resends once with an
 * Authorization header, which later requests then carry from the start. Success and failure codes
 * reach the listener only for registration, timeouts arrive as a retry request, and a second
 * challenge is reported as an authentication error. After halt nothing more is sent or reported.
 */
package com.garlero.sip;

import android.util.Log;

import com.zoolu.sip.message.SipMessage;
import com.zoolu.sip.provider.SipProvider;
import com.zoolu.sip.provider.SipStack;

import java.security.MessageDigest;

/**
 * SIP 注册：REGISTER 带摘要认证，刷新，注销。
 * 无应答时先经 onRetryRegister 重试一次（由 SIPCore 决定），其余失败码经 onRegisterFailure 上报。
 */
public class RegisterAgent {

	private SipProvider sipProvider;
	private String fromUrl;
	private String contactUrl;
	private String username;
	private String server;
	private String passwd;
	private RegisterAgentListener listener;
	private SIPConfig sipConfig;
	private String qvalue;
	private String icsi;

	/**
	 * Kept for the agent's life, so refreshes and the final unregister belong to one registration.
	 */
	private String callId = SipProvider.newId();
	private String fromTag = SipProvider.newId();
	/**
	 * Raised on every send, including the resend after a challenge.
	 */
	private int cseq = 0;
	/** 最近一次质询的 realm 与 nonce，有则后续请求直接带认证 */
	private String authRealm;
	private String nonce;
	/**
	 * Set by any response, even a failure, and never cleared.
	 */
	private boolean rdsOK = false;
	/**
	 * One-way: once set, send returns false and late responses or timeouts are ignored.
	 */
	private boolean halted = false;

	public RegisterAgent(SipProvider sipProvider, String fromUrl, String contactUrl, String username, String server,
			String passwd, RegisterAgentListener listener, SIPConfig sipConfig, String qvalue, String icsi) {
		this.sipProvider = sipProvider;
		this.fromUrl = fromUrl;
		this.contactUrl = contactUrl;
		this.username = username;
		this.server = server;
		this.passwd = passwd;
		this.listener = listener;
		this.sipConfig = sipConfig;
		this.qvalue = qvalue;
		this.icsi = icsi;
	}

	/** 注册或刷新注册 */
	public boolean register() {
		return send(sipConfig.refresh_time, false);
	}

	public boolean unregister() {
		// Expires 0 removes the binding; its success, failure codes and timeout are not reported,
		// though a second challenge still reports REG_AUTHERR.
		return send(0, false);
	}

	/** 服务器是否有过应答 */
	public boolean isRDSOK() {
		return rdsOK;
	}

	public void halt() {
		halted = true;
	}

	private synchronized boolean send(final int expires, final boolean challenged) {
		if (halted) {
			return false;
		}
		String uri = "sip:" + server;
		SipMessage req = SipMessage.request("REGISTER", uri);
		req.addHeader("Via", sipProvider.newVia());
		req.addHeader("Max-Forwards", "70");
		req.addHeader("From", "<sip:" + fromUrl + ">;tag=" + fromTag);
		req.addHeader("To", "<sip:" + fromUrl + ">");
		req.addHeader("Call-ID", callId);
		req.addHeader("CSeq", (++cseq) + " REGISTER");
		String contact = "<sip:" + contactUrl + ">";
		if (qvalue != null) {
			contact += ";q=" + qvalue;
		}
		if (icsi != null) {
			contact += ";+g.3gpp.icsi-ref=" + icsi;
		}
		req.addHeader("Contact", contact);
		req.addHeader("Expires", String.valueOf(expires));
		if (SipStack.ua_info != null) {
			req.addHeader("User-Agent", SipStack.ua_info);
		}
		if (nonce != null) {
			// Once a nonce is known every request is signed up front, computed over the REGISTER
			// method and this request URI.
			req.addHeader("Authorization", "Digest username=\"" + username + "\", realm=\"" + authRealm + "\", nonce=\""
					+ nonce + "\", uri=\"" + uri + "\", response=\"" + digest(username, authRealm, passwd, "REGISTER", uri, nonce)
					+ "\", algorithm=MD5");
		}
		try {
			sipProvider.sendRequest(req, server, new SipProvider.TransactionListener() {
				@Override
				public void onResponse(SipMessage resp) {
					onRegisterResponse(resp, expires, challenged);
				}

				@Override
				public void onTimeout() {
					// Only a registration timeout is passed on, as onRetryRegister.
					if (!halted && expires > 0) {
						listener.onRetryRegister(SIPCore.REG_TIMEOUT);
					}
				}
			});
		} catch (RuntimeException e) {
			// A RuntimeException from sending becomes false, with no callback.
			return false;
		}
		return true;
	}

	private void onRegisterResponse(SipMessage resp, int expires, boolean challenged) {
		if (halted) {
			return;
		}
		rdsOK = true;
		int code = resp.getStatusCode();
		if (SIPConfig.LOG_ENABLE) {
			Log.d("RegisterAgent", "REGISTER -> " + code);
		}
		if (code < 200) {
			return;
		}
		if (code == 401 || code == 407) {
			String auth = resp.getHeader(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
			// 带认证后仍被质询即密码错误
			if (challenged || auth == null) {
				listener.onRegisterFailure(SIPCore.REG_AUTHERR);
				return;
			}
			synchronized (this) {
				authRealm = SipMessage.param(auth, "realm");
				nonce = SipMessage.param(auth, "nonce");
			}
			// Resends with challenged set; its return value is not checked.
			send(expires, true);
		} else if (code >= 200 && code < 300) {
			// Success is reported only for registration, not for unregistration.
			if (expires > 0) {
				listener.onRegisterSuccess();
			}
		} else if (expires > 0) {
			listener.onRegisterFailure(code);
		}
	}

	/** RFC 2617 摘要（无 qop）：MD5(MD5(user:realm:passwd):nonce:MD5(method:uri))，小写十六进制 */
	public static String digest(String user, String realm, String passwd, String method, String uri, String nonce) {
		return md5(md5(user + ":" + realm + ":" + passwd) + ":" + nonce + ":" + md5(method + ":" + uri));
	}

	private static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
