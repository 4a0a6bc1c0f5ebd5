/*
 * An image view that waits until it has a size before asking PAImageFetcher to load, because each
 * request is stamped with the view's current width and height. setLoadImageData stores the request
 * until the first onSizeChanged, which then loads it once; afterwards requests load immediately.
 * In resize mode a callback sets the layout size to the loaded image's output size, and the load
 * is posted 50 ms later.
 */
package com.pingan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import com.android.bitmapfun.ui.RecyclingImageView;
import com.android.bitmapfun.util.ImageWorker;
import com.android.bitmapfun.util.LoadImage;
import com.android.bitmapfun.util.PAImageFetcher;

public class LoadCacheImageView extends RecyclingImageView {
	/**
	 * Marks that no placeholder drawable was given.
	 */
	private static final int NO_LOADING_RES_ID = -1;
	private boolean firstSizeChangedDone;
	private LoadImage initialLoadData;
	private LoadImage currentData;
	private int loadingResId = NO_LOADING_RES_ID;
	private boolean isResizeFromBitmap = false;

	public LoadCacheImageView(Context context) {
		super(context);
	}
	public LoadCacheImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (!firstSizeChangedDone) {
			firstSizeChangedDone = true;
			onFirstSizeChanged();
		}
	}

	/**
	 * Runs only on the first size change; clearing initialLoadData means a deferred request loads
	 * once.
	 */
	private void onFirstSizeChanged() {
		if (initialLoadData != null) {
			load(initialLoadData);
			initialLoadData = null;
		}
	}

	private void load(LoadImage data) {
		if (currentData == null || !currentData.equals(data)) {
			// The size comes from the view at call time, which is why loading waits until the
			// first size change.
			data.setWidth(getWidth());
			data.setHeight(getHeight());
			Bitmap bitmap = null;
			if (loadingResId != NO_LOADING_RES_ID) {
				Drawable d = getResources().getDrawable(loadingResId);
				// Only a BitmapDrawable can supply a placeholder; any other drawable type leaves
				// it null.
				if (d != null && d instanceof BitmapDrawable)
					bitmap = ((BitmapDrawable) d).getBitmap();
			}
			if (isResizeFromBitmap) {
				final LoadImage d = data;
				final Bitmap b = bitmap;

				// resize this view to the loaded bitmap's size once loading ends
				final ImageWorker.Callback callback = new ImageWorker.Callback() {
					@Override
					public void onProgressEnd(LoadImage data) {
						ViewGroup.LayoutParams lp = getLayoutParams();
						lp.width = data.getOutWidth();
						lp.height = data.getOutHeight();
						setLayoutParams(lp);
					}
					@Override
					public void onProgress(LoadImage loadImage, long progress) {
					}
				};
				postDelayed(new Runnable() {
					public void run() {
						PAImageFetcher.getInstance().loadImage(d, LoadCacheImageView.this, b, callback);
					}
				}, 50);
			} else
				PAImageFetcher.getInstance().loadImage(data, this, bitmap);
		}
	}

	public void setLoadImageData(LoadImage data) {
		setLoadImageData(data, NO_LOADING_RES_ID);
	}

	public void setLoadImageData(LoadImage data, int loadingResId) {
		Log.i("LOADMITH", "loadingResId");
		// Stored even while loading is deferred, so the id in place at load time is the one used.
		this.loadingResId = loadingResId;
		if (!firstSizeChangedDone)
			initialLoadData = data;
		else
			load(data);
	}

	public void setResizeImageViewFromBitmap(boolean isResizeFromBitmap) {
		this.isResizeFromBitmap = isResizeFromBitmap;
	}

}
