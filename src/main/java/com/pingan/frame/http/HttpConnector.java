/*
 * Runs queued HttpRequests on a fixed pool of daemon threads that share one priority queue. Each
 * worker takes the highest entry and checks isComplete. onPreExecute may supply a response;
 * otherwise the worker opens an HttpURLConnection, sends the parameters and lets onDoingExecute
 * build the response, and any exception becomes STATE_NET_ERROR. Begin, progress and finish
 * callbacks go through post, so they run on the request's Handler when one is set. sendHttpRequest
 * calls init first, so the queue always exists before anything is added.
 */
package com.pingan.frame.http;

import android.os.Handler;

import com.pingan.frame.http.listener.HttpProgressListener;
import com.pingan.frame.util.AppLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * http 请求队列：按 getFirstLevel 从高到低（同级先来先做）由几条线程执行，
 * 开始、进度、结束通过请求的 handler 回调监听者
 */
public class HttpConnector {
	private static final String TAG = "HttpConnector";
	private static final int DEFAULT_THREAD_COUNT = 3;

	private static PriorityBlockingQueue<Entry> sQueue;
	/**
	 * A global counter that gives each entry its arrival order, used to break ties between equal
	 * priorities.
	 */
	private static final AtomicLong sSequence = new AtomicLong();

	private static class Entry implements Comparable<Entry> {
		final HttpRequest request;
		final long sequence = sSequence.incrementAndGet();

		Entry(HttpRequest request) {
			this.request = request;
		}

		@Override
		public int compareTo(Entry other) {
			// A higher level sorts first and equal levels fall back to arrival order. A level-2
			// request runs before a level-1 one, and two level-1 requests run in the order they
			// were added.
			int level = other.request.getFirstLevel() - request.getFirstLevel();
			return level != 0 ? level : Long.compare(sequence, other.sequence);
		}
	}

	/**
	 * 启动请求线程，只做一次
	 * 
	 * @param threadCount 线程数，null 时用默认值
	 */
	public static synchronized void init(Integer threadCount) {
		// Later calls change nothing, even with a different thread count.
		if (sQueue != null) {
			return;
		}
		sQueue = new PriorityBlockingQueue<Entry>();
		int count = threadCount != null ? threadCount : DEFAULT_THREAD_COUNT;
		for (int i = 0; i < count; i++) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							execute(sQueue.take().request);
						} catch (InterruptedException e) {
							// Interruption is the only way a worker exits.
							return;
						}
					}
				}
			}, "httpFrame-" + i);
			thread.setDaemon(true);
			thread.start();
		}
	}

	public static void sendHttpRequest(HttpRequest request) {
		init(null);
		sQueue.add(new Entry(request));
	}

	private static void execute(final HttpRequest request) {
		post(request, new Runnable() {
			public void run() {
				request.getHttpListener().onHttpBegin(request);
			}
		});
		HttpResponse response = null;
		try {
			// An incomplete request skips the network but still gets both the begin and the finish
			// callback.
			if (!request.isComplete()) {
				response = request.createErrorResponse(HttpResponse.STATE_INCOMPLETE, request);
			} else {
				response = request.onPreExecute();
				if (response == null) {
					response = connect(request);
				}
			}
		} catch (Exception e) {
			AppLog.w(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + "  请求失败 " + request.getUrl() + "  " + e);
			response = request.createErrorResponse(HttpResponse.STATE_NET_ERROR, request);
		}
		// onPostExecute runs on the worker thread before the finish callback is posted.
		request.onPostExecute(response.getStateCode() == HttpResponse.STATE_SUCCESS);
		final HttpResponse result = response;
		post(request, new Runnable() {
			public void run() {
				request.getHttpListener().onHttpFinish(result);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static HttpResponse connect(HttpRequest request) throws Exception {
		Object param = request.getParamData();
		String url = request.getUrl();
		boolean isGet = "GET".equalsIgnoreCase(request.getRequestMethod());
		// Only a Map is form-encoded. A JSONObject is sent as the body instead, and any other type
		// sends no parameters.
		String form = param instanceof Map ? encode((Map<String, String>) param) : null;
		if (isGet && form != null) {
			// For example, a?x=1 with {y=2} becomes a?x=1&y=2.
			url += (url.indexOf('?') < 0 ? "?" : "&") + form;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(request.getRequestMethod().toUpperCase());
			conn.setConnectTimeout((int) request.getConnectTimeout());
			conn.setReadTimeout((int) request.getReadTimeout());
			if (request.getHeaderMap() != null) {
				for (Map.Entry<String, Object> header : request.getHeaderMap().entrySet()) {
					conn.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
				}
			}
			// Runs after the headers are set and before any body is written, so the request can
			// still change headers.
			request.onPreExecute(conn);
			byte[] body = null;
			if (param instanceof JSONObject) {
				body = param.toString().getBytes("UTF-8");
			} else if (!isGet && form != null) {
				body = form.getBytes("UTF-8");
				// A Content-Type already set through the headers or onPreExecute is kept.
				if (conn.getRequestProperty("Content-Type") == null) {
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
			}
			if (body != null) {
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			return request.onDoingExecute(conn);
		} finally {
			// The connection is released once onDoingExecute returns or throws, so the response
			// must be fully read inside that method.
			conn.disconnect();
		}
	}

	private static String encode(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * 下载、上传过程中报告进度
	 */
	public static void postProgress(final HttpRequest request, final long excuteLength, final long sumLength) {
		// An unknown or zero total reports 0 percent; 512 of 2048 bytes gives 25.0.
		final float percent = sumLength > 0 ? excuteLength * 100f / sumLength : 0;
		post(request, new Runnable() {
			public void run() {
				request.getHttpListener().onProgress(request, percent, excuteLength, sumLength);
			}
		});
	}

	// 监听者在请求的 handler 线程上收到回调；没有 handler 时在请求线程上直接回调
	private static void post(HttpRequest request, Runnable callback) {
		HttpProgressListener listener = request.getHttpListener();
		// Without a listener, callbacks are dropped.
		if (listener == null) {
			return;
		}
		Handler handler = request.getHandler();
		if (handler != null) {
			handler.post(callback);
		} else {
			// Without a handler, the callback runs synchronously on the worker thread.
			callback.run();
		}
	}
}
