/*
 * The result of an HttpRequest: a state code from the constants below plus the request it answers.
 * Subclasses add payloads.
 */
package com.pingan.frame.http;

/**
 * http 响应，stateCode 为 0 表示成功
 */
public class HttpResponse {
	public static final int STATE_SUCCESS = 0;
	// 请求不完整（缺少地址等）
	public static final int STATE_INCOMPLETE = 1;
	// 返回的数据不可用
	public static final int STATE_DATA_ERROR = 2;
	// 网络或服务器出错
	public static final int STATE_NET_ERROR = 3;

	private int mStateCode;
	private HttpRequest mHttpRequest;

	public HttpResponse(int stateCode, HttpRequest httpRequest) {
		mStateCode = stateCode;
		mHttpRequest = httpRequest;
	}

	public int getStateCode() {
		return mStateCode;
	}

	public HttpRequest getHttpRequest() {
		return mHttpRequest;
	}
}
