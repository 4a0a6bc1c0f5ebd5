/*
 * Loads an image, preferring a locally cached copy and otherwise downloading it through the parent
 * download flow, and returns it as a decoded Bitmap inside an HttpBitmapResponse. onPreExecute
 * first looks up a cached thumbnail under mCacheXmlUrl and then a cached full image under the file
 * name. A full image found without a thumbnail is saved again to the save path and registered
 * under mCacheXmlUrl. Downloaded content, either in memory or in a temporary file, is decoded
 * within the bound from setMaxMeasureSize or the 960 by 960 default, optionally saved, and the
 * temporary file is deleted. setOptions and setMaxMeasureSize only take effect if called before
 * execution.
 */
package com.pingan.frame.http.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.download.HttpDownloadRequest;
import com.pingan.frame.http.listener.TokenCallback;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.BitmapUtils;
import com.pingan.frame.util.DownloadFileSaveUtil;
import com.pingan.frame.util.FileUtil;
import com.pingan.frame.util.Tools;

public class HttpBitmapRequest extends HttpDownloadRequest {
	private final String TAG = "HttpBitmapRequest";
	public static final String STYLE_NAME_CLIP_IMAGE_SMALL_80 = "smallj80";
	public static final String STYLE_NAME_CLIP_IMAGE_SMALL_120 = "smallj120";
	public static final String STYLE_NAME_CLIP_IMAGE_SMALL_270 = "smallj270";
	public static final String STYLE_NAME_CLIP_IMAGE_SMALL_200 = "smallj200";
	public static final String STYLE_NAME_CLIP_IMAGE_SMALL_160 = "smallj160";

	public static final String STYLE_NAME_IMAGE_SMALL = "small";
	public static final String STYLE_NAME_IMAGE_SMALL_480 = "small480";
	public static final String STYLE_NAME_IMAGE_SMALL_600 = "small600";
	public static final String STYLE_NAME_IMAGE_SMALL_360 = "small360";
	public static final String STYLE_NAME_IMAGE_SMALL_810 = "small810";
	public static final String STYLE_NAME_IMAGE_SMALL_160 = "small160";

	public static final String STYLE_NAME_VIDEO_IMAGE_SMALL = "vset_small";
	/**
	 * Used as the decode bound whenever setMaxMeasureSize has not supplied two positive values,
	 * and always used for the copy that gets saved on the download path.
	 */
	public static final int DEFAULT_MEASURE_WIDTH = 960;
	public static final int DEFAULT_MEASURE_HEIGHT = 960;
	private boolean isNeedCache = true;
	/**
	 * -1 means unset; the custom bound applies only when both height and width are positive.
	 */
	private int mMaxMeasureHeight = -1;
	private int mMaxMeasureWidth = -1;
	/**
	 * Passed to every BitmapUtils.getBitmap call; null unless setOptions was called.
	 */
	private BitmapFactory.Options mOptions = null;

	public HttpBitmapRequest(Context context, String downLoadUrl,
			String savePath, TokenCallback callback) {
		super(context, downLoadUrl, savePath, callback);
	}

	public HttpBitmapRequest(Context context, String downLoadUrl,
			String requestMethod) {
		// Passes a null save path and a null callback, then applies the caller's request method.
		super(context, downLoadUrl, null, null);
		this.setRequestMethod(requestMethod);
	}

	public HttpBitmapRequest(Context context, String downLoadUrl,
			String styleName, String savePath, TokenCallback callback) {
		super(context, downLoadUrl, savePath, styleName, callback);
	}

	public void setOptions(BitmapFactory.Options op) {
		mOptions = op;
	}

	@Override
	public HttpResponse onPreExecute() throws Exception {
		// 先取出 取缩略图有没有 如果有缩略图 那么也不取大图了
		String filePath = DownloadFileSaveUtil.getUsableCachePath(mContext,mCacheXmlUrl);
		boolean isNeedSave = false;
		if (TextUtils.isEmpty(filePath)) {
			// The second lookup, by file name, finds the full-size cached image, and isNeedSave
			// records that a smaller copy should be made from it.
			filePath = DownloadFileSaveUtil.getUsableCachePath(mContext,getFileName());
			isNeedSave = true;
			AppLog.i(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + " 拿不到缩略图 "
							+ " 尝试获取大图" + "  filePath:" + filePath);
		}

		try {
			if (!TextUtils.isEmpty(filePath)) {
				Bitmap bm = null;
				// For example, setMaxMeasureSize(200, 0) fails this test, so the file is decoded
				// against 960 by 960.
				if (mMaxMeasureHeight > 0 && mMaxMeasureWidth > 0) {
					bm = BitmapUtils.getBitmap(filePath, mMaxMeasureWidth,
							mMaxMeasureHeight, mOptions);
				} else {
					bm = BitmapUtils.getBitmap(filePath, DEFAULT_MEASURE_WIDTH,
							DEFAULT_MEASURE_HEIGHT, mOptions);
				}
				// A null or recycled bitmap falls through to the network path below instead of
				// returning.
				if (bm != null && !bm.isRecycled()) {

					if (isNeedSave) {
						// 如果在本地中找到了大图 但是没有小图  那么保存一份小图
						if (!Tools.isEmpty(getSavePath())) {
							String extensionName = FileUtil.getExtensionName(filePath);

							String cacheFilePath = saveImageFile(extensionName, bm, 10086, 10086);

							// 这个函数中会把本地存储的thumb图存到缓存Xml中
							if (!Tools.isEmpty(cacheFilePath)) {
								// The response then points at the newly saved copy instead of the
								// full-size cache file.
								filePath = cacheFilePath;
							}
						}
					}

					AppLog.i(TAG, "httpFrame  threadName:" + Thread.currentThread().getName()
									+ " 已经从内存卡中获取到相应的图片" + "  mFilePath:" + filePath);
					return new HttpBitmapResponse(HttpResponse.STATE_SUCCESS, this,
							bm, filePath);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.w(TAG, "httpFrame  threadName:" + Thread.currentThread().getName()
							+ " 图片转换失败   " + "路径不是可用的一张图片" + "  mFilePath:" + filePath);
		}
		// With no file name there is nothing to download, so the request ends as STATE_INCOMPLETE
		// instead of reaching the parent.
		if (TextUtils.isEmpty(getFileName())) {
			AppLog.e(TAG, "httpFrame  threadName:" + Thread.currentThread().getName()
					+ " 没有在sdcard中找到相应的图片" + "  mFilePath:" + filePath);
			return new HttpBitmapResponse(HttpResponse.STATE_INCOMPLETE, this);
		} else {
			// Hands the cache miss to the download request's own pre-execution.
			return super.onPreExecute();
		}
	}

	@Override
	public HttpResponse executeContent(byte[] content, String mimeType, long totalSize) {
		BitmapFactory.decodeByteArray(content, 0, content.length);
		Bitmap bitmap = null;
		// The same bound rule as onPreExecute, applied here to the downloaded bytes in memory.
		if (mMaxMeasureHeight > 0 && mMaxMeasureWidth > 0) {
			bitmap = BitmapUtils.getBitmap(content, mMaxMeasureWidth,
					mMaxMeasureHeight, mOptions);
		} else {
			bitmap = BitmapUtils.getBitmap(content, DEFAULT_MEASURE_WIDTH,
					DEFAULT_MEASURE_HEIGHT, mOptions);
		}
		// Nothing is saved on the in-memory path, so the response carries a null file path.
		return excuteBitmap(bitmap, null,mimeType);
	}

	@Override
	protected HttpResponse executeContent(String savePath, String mimeType, long totalSize) {
		Bitmap saveBitmap = null;
		Bitmap downLoadBitmap = null;
		String filePath = null;
		// With a custom bound there are two decodes: one at that bound for the response and, when
		// a save path exists, one at 960 by 960 for the stored copy.
		if (mMaxMeasureHeight > 0 && mMaxMeasureWidth > 0) {
			downLoadBitmap = BitmapUtils.getBitmap(savePath,
					mMaxMeasureWidth, mMaxMeasureHeight, mOptions);
			if (!Tools.isEmpty(getSavePath())) { // 如果用户需要保存路径 那么保存路径下的bitmap
				saveBitmap = BitmapUtils.getBitmap(savePath,
						DEFAULT_MEASURE_WIDTH, DEFAULT_MEASURE_HEIGHT, mOptions);
			}
		} else {
			downLoadBitmap = BitmapUtils.getBitmap(savePath,
					DEFAULT_MEASURE_WIDTH, DEFAULT_MEASURE_HEIGHT, mOptions);
			if (!Tools.isEmpty(getSavePath())) {
				// The response and the saved copy share one decoded bitmap, so only one decode is
				// done.
				saveBitmap = downLoadBitmap;
			}
		}
		if (saveBitmap != null) {
			filePath = saveImageFile(mimeType, saveBitmap, totalSize,
					mContentLength);
		}
		// The temporary download is removed after decoding, leaving the returned bitmap and any
		// saved copy as the results.
		if (savePath != null) {
			// 删除下载的临时文件
			FileUtil.deleteFile(savePath);
		}
		return excuteBitmap(downLoadBitmap, filePath, mimeType);
	}

	private HttpResponse excuteBitmap(Bitmap bitmap, String saveFilePath,
			String mimeType) {
		HttpBitmapResponse response = null;
		// A missing or recycled bitmap becomes STATE_DATA_ERROR with neither a bitmap nor a path.
		if (bitmap != null && !bitmap.isRecycled()) {
			response = new HttpBitmapResponse(HttpResponse.STATE_SUCCESS, this,
					bitmap, saveFilePath);
		} else {
			response = new HttpBitmapResponse(HttpResponse.STATE_DATA_ERROR,
					this, null, null);
		}
		return response;
	}

	private String saveImageFile(String mimeType, Bitmap bitmap,
			long totalReadedSize, long totalSize) {
		// jpg 用 JPEG 压缩，其余默认采用 png
		String path = null;
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
		// The whole string must equal jpg, ignoring case, to select JPEG; any other value,
		// including an empty string, gives PNG.
		if ("jpg".equalsIgnoreCase(mimeType)) {
			format = Bitmap.CompressFormat.JPEG;
		}
		if (!Tools.isEmpty(getSavePath())) {
			path = FileUtil.saveBitmap(getSavePath(), bitmap, format, mimeType);
			// The saved path is recorded in the cache index under mCacheXmlUrl, the key
			// onPreExecute checks first.
			if (!Tools.isEmpty(path)) {
				DownloadFileSaveUtil.DownloadFileSave fileSave = new DownloadFileSaveUtil.DownloadFileSave(path);
				DownloadFileSaveUtil.saveFile(mContext, mCacheXmlUrl, fileSave);// 保存小图
			}
		}
		return path;
	}

	public void setMaxMeasureSize(int width, int height) {
		mMaxMeasureWidth = width;
		mMaxMeasureHeight = height;
	}

	@Override
	public HttpResponse createErrorResponse(int errorCode, HttpRequest request) {
		return new HttpBitmapResponse(errorCode, request);
	}

	public void changeIsCache(boolean isCache) {
		this.isNeedCache = isCache;
	}

	@Override
	public boolean isComplete() {
		boolean result = false;
		// Only the file name is checked; a request with no save path still passes.
		if (Tools.isEmpty(getFileName())) {
			AppLog.e(TAG, "httpFrame 图片下载时  下载地址  不能为null");
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof HttpBitmapRequest) {
			HttpBitmapRequest request = (HttpBitmapRequest) o;
			// Requests whose file name plus style name differ are unequal; otherwise, and for
			// objects of any other type, the parent's equality decides.
			String url1 = getFileName()+getStyleName();
			String url2 = request.getFileName()+request.getStyleName();
			if (!Tools.equals(url1, url2)) {
				return false;
			}
		}
		return super.equals(o);
	}
	
	public String getBitmapCacheUrl(){
		// Width and height are appended directly, so 200 and 120 add the suffix 200120, and unset
		// sizes add -1-1.
		return mCacheXmlUrl+mMaxMeasureWidth+mMaxMeasureHeight;
	}
}
