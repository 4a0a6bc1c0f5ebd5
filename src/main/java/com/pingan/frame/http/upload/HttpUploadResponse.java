package com.pingan.frame.http.upload;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;

/**
 * 上传结果：文件上传后的下载地址
 */
public class HttpUploadResponse extends HttpResponse {
	private String mDownloadUrl;

	public HttpUploadResponse(int stateCode, HttpRequest httpRequest) {
		super(stateCode, httpRequest);
	}

	public HttpUploadResponse(int stateCode, HttpRequest httpRequest, String downloadUrl) {
		super(stateCode, httpRequest);
		mDownloadUrl = downloadUrl;
	}

	public String getDownloadUrl() {
		return mDownloadUrl;
	}
}
