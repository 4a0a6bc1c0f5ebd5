/*
 * A GET download driven by HttpConnector. The request url is the download url plus an optional
 * style query, while the plain url is kept as the file name. onDoingExecute streams the body in 4
 * KB chunks and reports progress after each one. It writes into memory when no save path is set,
 * or else into a uniquely named temp file, and then hands the result to the matching
 * executeContent overload, which subclasses may override. The file variant renames the temp file
 * to the url's last path segment inside the save directory.
 */
package com.pingan.frame.http.download;

import android.content.Context;
import android.net.Uri;

import com.pingan.frame.http.HttpConnector;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.listener.TokenCallback;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.FileUtil;
import com.pingan.frame.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * 文件下载：没有保存路径时下载到内存，否则先下载到保存路径下的临时文件，过程中报告进度
 */
public class HttpDownloadRequest extends HttpRequest {
	private final String TAG = "HttpDownloadRequest";
	protected Context mContext;
	// 缓存记录用的地址（带样式时是带样式的地址），也是实际请求的地址
	protected String mCacheXmlUrl;
	/**
	 * Stays -1 until the response arrives, and stays -1 when the server sends no length, which
	 * makes progress report 0 percent.
	 */
	protected long mContentLength = -1;
	private String mFileName;
	private String mSavePath;
	private String mStyleName;

	public HttpDownloadRequest(Context context, String downLoadUrl, String savePath, TokenCallback callback) {
		this(context, downLoadUrl, savePath, null, callback);
	}

	public HttpDownloadRequest(Context context, String downLoadUrl, String savePath, String styleName, TokenCallback callback) {
		super(styleUrl(downLoadUrl, styleName), "GET");
		mContext = context;
		mFileName = downLoadUrl;
		mSavePath = savePath;
		mStyleName = styleName;
		mCacheXmlUrl = getUrl();
	}

	private static String styleUrl(String url, String styleName) {
		if (Tools.isEmpty(url) || Tools.isEmpty(styleName)) {
			return url;
		}
		// For example, a.jpg with style s becomes a.jpg?style=s, and a url that already has a
		// query gets &style=s.
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "style=" + styleName;
	}

	/** 下载地址（不带样式） */
	public String getFileName() {
		return mFileName;
	}

	public String getStyleName() {
		return mStyleName;
	}

	public String getSavePath() {
		return mSavePath;
	}

	@Override
	public HttpResponse onPreExecute() throws Exception {
		return null;
	}

	@Override
	public void onPreExecute(HttpURLConnection connection) throws Exception {
	}

	@Override
	public HttpResponse onDoingExecute(HttpURLConnection connection) throws Exception {
		InputStream is = connection.getInputStream();
		mContentLength = connection.getContentLength();
		// The download url's extension is passed along as the mimeType argument.
		String mimeType = FileUtil.getExtensionName(getFileName());
		File tempFile = null;
		OutputStream os;
		if (Tools.isEmpty(mSavePath)) {
			os = new ByteArrayOutputStream();
		} else {
			File dir = new File(mSavePath);
			dir.mkdirs();
			// The nanoTime suffix keeps concurrent downloads into the same directory from sharing
			// a temp file.
			tempFile = new File(dir, "download_" + System.nanoTime() + ".tmp");
			os = new FileOutputStream(tempFile);
		}
		long readLength = 0;
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				os.write(buffer, 0, n);
				readLength += n;
				HttpConnector.postProgress(this, readLength, mContentLength);
			}
		} catch (Exception e) {
			// The partial temp file is removed before the exception reaches HttpConnector, which
			// turns it into a network error.
			if (tempFile != null) {
				tempFile.delete();
			}
			throw e;
		} finally {
			// Both streams are closed before executeContent runs, so the temp file is complete
			// when it is renamed.
			os.close();
			is.close();
		}
		if (tempFile == null) {
			return executeContent(((ByteArrayOutputStream) os).toByteArray(), mimeType, readLength);
		}
		return executeContent(tempFile.getAbsolutePath(), mimeType, readLength);
	}

	/**
	 * 下载到内存的内容
	 */
	public HttpResponse executeContent(byte[] content, String mimeType, long totalSize) {
		return new HttpDownloadResponse(HttpResponse.STATE_SUCCESS, this, null, content);
	}

	/**
	 * 下载到临时文件的内容：改名为下载地址中的文件名
	 */
	protected HttpResponse executeContent(String savePath, String mimeType, long totalSize) {
		String name = Uri.parse(getFileName()).getLastPathSegment();
		// A generated name is used when the url has no last path segment.
		File file = new File(mSavePath, Tools.isEmpty(name) ? "download_" + System.nanoTime() : name);
		// Any existing file with the target name is removed first so that the download replaces
		// it.
		file.delete();
		// If the rename fails, the temp file is deleted and a STATE_DATA_ERROR response is
		// returned instead of a path.
		if (!new File(savePath).renameTo(file)) {
			AppLog.e(TAG, "httpFrame 下载文件改名失败  " + file);
			FileUtil.deleteFile(savePath);
			return new HttpDownloadResponse(HttpResponse.STATE_DATA_ERROR, this);
		}
		return new HttpDownloadResponse(HttpResponse.STATE_SUCCESS, this, file.getAbsolutePath(), null);
	}

	@Override
	public void onPostExecute(boolean executeSucc) {
	}

	@Override
	public HttpResponse createErrorResponse(int errorCode, HttpRequest request) {
		return new HttpDownloadResponse(errorCode, request);
	}

	@Override
	public boolean isComplete() {
		// An empty url fails here, so HttpConnector returns STATE_INCOMPLETE without connecting.
		if (Tools.isEmpty(getUrl())) {
			AppLog.e(TAG, "httpFrame 下载地址不能为空");
			return false;
		}
		return true;
	}
}
