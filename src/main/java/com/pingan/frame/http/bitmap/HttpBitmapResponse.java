/*
 * Adds a decoded Bitmap to a download response. The image path is stored as the parent's file path
 * and the in-memory content as null, so getImageLocalPath returns exactly getFilePath.
 */
package com.pingan.frame.http.bitmap;

import android.graphics.Bitmap;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.download.HttpDownloadResponse;

/**
 * 图片请求的结果：图片和本地保存路径
 */
public class HttpBitmapResponse extends HttpDownloadResponse {
	private Bitmap mBitmap;

	public HttpBitmapResponse(int stateCode, HttpRequest httpRequest) {
		super(stateCode, httpRequest);
	}

	public HttpBitmapResponse(int stateCode, HttpRequest httpRequest, Bitmap bitmap, String imageLocalPath) {
		super(stateCode, httpRequest, imageLocalPath, null);
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public String getImageLocalPath() {
		return getFilePath();
	}
}
