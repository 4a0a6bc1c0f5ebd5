/*
 * Callbacks through which CallAgent reports state changes and call events; CallAgent makes most of
 * them after releasing its own lock.
 */
package com.garlero.sip;

/**
 * CallAgent 的呼叫状态回调
 */
public interface CallAgentListener {

	public void onStatusChanged(int state, String msg);

	public void onCallIncoming(String number);

	public void onCallModifying();

	public void onCallRinging();

	public void onCallAccepted();

	/**
	 * Gets the SIP final status, or 488 when no codec matched.
	 */
	public void onCallRefused(int code);

	public void onCallConfirmed();

	public void onCallTimeout();

	public void onCallCanceling();

	public void onCallClosing();

	public void onCallClosed();

	public void onCallEnd();
}
