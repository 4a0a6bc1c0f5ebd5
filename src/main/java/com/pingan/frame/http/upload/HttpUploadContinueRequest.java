package com.pingan.frame.http.upload;

import com.pingan.frame.http.HttpConnector;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.util.Tools;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * 上传：把 getUploadData() 分段写给服务器（每段报告进度），服务器回答文件的下载地址 {"downloadUrl": ...}
 */
public abstract class HttpUploadContinueRequest extends HttpRequest {
	private static final int BLOCK_SIZE = 8 * 1024;

	public HttpUploadContinueRequest(String url) {
		super(url, "POST");
	}

	/** 要上传的内容 */
	protected abstract byte[] getUploadData();

	@Override
	public HttpResponse onPreExecute() throws Exception {
		return null;
	}

	@Override
	public void onPreExecute(HttpURLConnection connection) throws Exception {
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
	}

	@Override
	public HttpResponse onDoingExecute(HttpURLConnection connection) throws Exception {
		byte[] data = getUploadData();
		connection.setFixedLengthStreamingMode(data.length);
		OutputStream os = connection.getOutputStream();
		for (int off = 0; off < data.length; off += BLOCK_SIZE) {
			int len = Math.min(BLOCK_SIZE, data.length - off);
			os.write(data, off, len);
			HttpConnector.postProgress(this, off + len, data.length);
		}
		os.close();
		JSONObject result = new JSONObject(Tools.inputStream2String(connection.getInputStream()));
		String downloadUrl = result.optString("downloadUrl");
		if (Tools.isEmpty(downloadUrl)) {
			return createErrorResponse(HttpResponse.STATE_DATA_ERROR, this);
		}
		return new HttpUploadResponse(HttpResponse.STATE_SUCCESS, this, downloadUrl);
	}

	@Override
	public void onPostExecute(boolean executeSucc) {
	}

	@Override
	public HttpResponse createErrorResponse(int errorCode, HttpRequest request) {
		return new HttpUploadResponse(errorCode, request);
	}
}
