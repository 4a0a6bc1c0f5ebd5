/*
 * Callback contract through which a registering agent reports success, a failure code, or a retry
 * with its error code.
 */
package com.garlero.sip;

/**
 * RegisterAgent 的注册结果回调
 */
public interface RegisterAgentListener {

	public void onRegisterSuccess();

	public void onRegisterFailure(int code);

	public void onRetryRegister(int errorcode);
}
