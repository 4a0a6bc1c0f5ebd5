package com.pingan.frame.http.upload;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.pingan.frame.R;
import com.pingan.frame.http.listener.TokenCallback;
import com.pingan.frame.util.AppLog;

import java.io.ByteArrayOutputStream;

/**
 * 上传图片（PNG）到框架的上传地址（资源 http_upload_url），带上用户目录、类型和标志
 */
public class HttpUploadRequest extends HttpUploadContinueRequest {
	private final String TAG = "HttpUploadRequest";
	private Bitmap mBitmap;

	public HttpUploadRequest(Context context, String userPath, Bitmap bitmap, String type, String flag, TokenCallback callback) {
		super(Uri.parse(context.getString(R.string.http_upload_url)).buildUpon().appendQueryParameter("path", userPath)
				.appendQueryParameter("type", type).appendQueryParameter("flag", flag).build().toString());
		mBitmap = bitmap;
	}

	@Override
	protected byte[] getUploadData() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}

	@Override
	public boolean isComplete() {
		if (mBitmap == null) {
			AppLog.e(TAG, "httpFrame 没有要上传的图片");
			return false;
		}
		return true;
	}
}
