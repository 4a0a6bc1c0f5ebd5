package com.pingan.frame.http.listener;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;

/**
 * http 请求的开始、进度和结束回调（通过请求的 handler 回到调用者线程）
 */
public interface HttpProgressListener {
	void onHttpBegin(HttpRequest httpRequest);

	void onProgress(HttpRequest httpRequest, float percent, long excuteLength, long sumLength);

	void onHttpFinish(HttpResponse response);
}
