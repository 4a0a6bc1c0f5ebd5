package com.pingan.frame.http.download;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;

/**
 * 下载结果：保存的文件路径，或没有保存路径时内存中的内容
 */
public class HttpDownloadResponse extends HttpResponse {
	private String mFilePath;
	private byte[] mContent;

	public HttpDownloadResponse(int stateCode, HttpRequest httpRequest) {
		super(stateCode, httpRequest);
	}

	public HttpDownloadResponse(int stateCode, HttpRequest httpRequest, String filePath, byte[] content) {
		super(stateCode, httpRequest);
		mFilePath = filePath;
		mContent = content;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public byte[] getContent() {
		return mContent;
	}
}
