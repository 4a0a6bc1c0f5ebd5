/*
 * Receives integer-coded call events with a number and an optional reason, registration state with
 * expiry, and kick notices.
 */
package com.garlero.sip;

/**
 * 通话与注册状态回调，由 SIPCore 和 XMPPEngine 调用
 */
public interface OnVoIPStatusListener {

	public void onCallEvent(int event, String number);

	public void onCallEvent(int event, String number, int reason);

	public void onRegEvent(int state, int expire);

	public void onKick();
}
