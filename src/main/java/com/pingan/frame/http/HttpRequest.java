/*
 * Base class for requests run by HttpConnector. It holds the url, method, listener, handler,
 * headers and an arbitrary data object. It also supplies defaults: priority 1, 30-second timeouts
 * and no parameters. Subclasses implement the hooks HttpConnector calls in order: isComplete,
 * onPreExecute(), onPreExecute(connection), onDoingExecute and onPostExecute. createErrorResponse
 * builds the response for any failure.
 */
package com.pingan.frame.http;

import android.os.Handler;

import com.pingan.frame.http.listener.HttpProgressListener;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * http 请求基类，由 HttpConnector 按 getFirstLevel 排队执行
 */
public abstract class HttpRequest {
	private String mUrl;
	private String mRequestMethod;
	private HttpProgressListener mHttpListener;
	private Object mData;
	private Handler mHandler;
	private HashMap<String, Object> mHeaderMap;

	public HttpRequest(String url, String requestMethod) {
		mUrl = url;
		mRequestMethod = requestMethod;
	}

	/** 优先级，大的先执行 */
	public int getFirstLevel() {
		return 1;
	}

	public long getReadTimeout() {
		// The value is in milliseconds; HttpConnector casts it to int when configuring the
		// connection.
		return 30 * 1000;
	}

	public long getConnectTimeout() {
		return 30 * 1000;
	}

	public int getRequestType() {
		return 0;
	}

	/** 请求参数：HashMap 作为 GET 的 query 或 POST 的表单，JSONObject 作为请求体 */
	public Object getParamData() {
		return null;
	}

	/** 连接前执行，返回非 null 时直接作为结果，不再联网 */
	public abstract HttpResponse onPreExecute() throws Exception;

	/** 连接建立后、发送参数前执行 */
	public abstract void onPreExecute(HttpURLConnection connection) throws Exception;

	/** 读取服务器返回并生成结果 */
	public abstract HttpResponse onDoingExecute(HttpURLConnection connection) throws Exception;

	public abstract void onPostExecute(boolean executeSucc);

	public abstract HttpResponse createErrorResponse(int errorCode, HttpRequest request);

	/**
	 * Returning false makes HttpConnector answer with a STATE_INCOMPLETE error without connecting.
	 */
	public abstract boolean isComplete();

	public String getUrl() {
		return mUrl;
	}

	public String getRequestMethod() {
		return mRequestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		mRequestMethod = requestMethod;
	}

	public HttpProgressListener getHttpListener() {
		return mHttpListener;
	}

	public void setHttpListener(HttpProgressListener httpListener) {
		mHttpListener = httpListener;
	}

	public Object getData() {
		return mData;
	}

	public void setData(Object data) {
		mData = data;
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * When set, listener callbacks are posted to this handler instead of running on the worker
	 * thread.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public HashMap<String, Object> getHeaderMap() {
		return mHeaderMap;
	}

	/**
	 * Values are sent via String.valueOf, so any object type is accepted.
	 */
	public void setHeaderMap(HashMap<String, Object> headerMap) {
		mHeaderMap = headerMap;
	}
}
