/*
 * Stand-in: the "bitmapfun" image fetcher as the app uses it. It loads each image through the
 * framework's own HttpBitmapRequest (which keeps the file cache) and shows it in the view.
 */
package com.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.pingan.frame.http.HttpConnector;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.http.bitmap.HttpBitmapRequest;
import com.pingan.frame.http.bitmap.HttpBitmapResponse;
import com.pingan.frame.http.listener.HttpProgressListener;
import com.pingan.frame.util.FileUtil;


public class PAImageFetcher extends ImageWorker {
	private static PAImageFetcher instance;
	private final Context context;
	private final String cachePath;

	private PAImageFetcher(Context context, String cachePath) {
		this.context = context;
		this.cachePath = cachePath;
	}

	/** cachePath: where images are kept; null for the framework's temp folder (FileUtil). */
	public static void init(Context context, String cachePath) {
		instance = new PAImageFetcher(context.getApplicationContext(), cachePath);
	}

	public static PAImageFetcher getInstance() {
		return instance;
	}

	public void loadImage(LoadImage data, ImageView view, Bitmap loadingBitmap) {
		loadImage(data, view, loadingBitmap, null);
	}

	public void loadImage(final LoadImage data, final ImageView view, Bitmap loadingBitmap, final Callback callback) {
		if (loadingBitmap != null) {
			view.setImageBitmap(loadingBitmap);
		}
		view.setTag(data);
		HttpBitmapRequest request = new HttpBitmapRequest(context, data.getUrl(),
				cachePath != null ? cachePath : FileUtil.getTempRootPath(), null);
		if (data.getWidth() > 0 && data.getHeight() > 0) {
			request.setMaxMeasureSize(data.getWidth(), data.getHeight());
		}
		request.setHandler(new Handler(Looper.getMainLooper()));
		request.setHttpListener(new HttpProgressListener() {
			public void onHttpBegin(HttpRequest httpRequest) {
			}

			public void onProgress(HttpRequest httpRequest, float percent, long excuteLength, long sumLength) {
				if (callback != null) {
					callback.onProgress(data, excuteLength);
				}
			}

			public void onHttpFinish(HttpResponse response) {
				Bitmap bitmap = response.getStateCode() == 0 ? ((HttpBitmapResponse) response).getBitmap() : null;
				if (bitmap == null || view.getTag() != data) {
					return;
				}
				view.setImageBitmap(bitmap);
				data.setOutSize(bitmap.getWidth(), bitmap.getHeight());
				if (callback != null) {
					callback.onProgressEnd(data);
				}
			}
		});
		HttpConnector.sendHttpRequest(request);
	}
}
