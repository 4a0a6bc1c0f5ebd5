/*
 * Extends HttpResponse with an untyped payload. The two-argument constructor leaves it null, so
 * callers must null-check and cast getResponseData.
 */
package com.pingan.frame.http.action;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;

/**
 * 接口请求的结果：JSONObject、字符串或 XML 解析出的 PAHashMap
 */
public class HttpActionResponse extends HttpResponse {
	private Object mResponseData;

	public HttpActionResponse(int stateCode, HttpRequest httpRequest) {
		super(stateCode, httpRequest);
	}

	public HttpActionResponse(int stateCode, HttpRequest httpRequest, Object responseData) {
		super(stateCode, httpRequest);
		mResponseData = responseData;
	}

	public Object getResponseData() {
		return mResponseData;
	}
}
