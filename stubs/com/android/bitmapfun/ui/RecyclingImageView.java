/*
 * Stand-in: the ImageView of the "bitmapfun" sample (com.android.bitmapfun), which the app's
 * LoadCacheImageView extends; a plain ImageView here.
 */
package com.android.bitmapfun.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Unlike the bitmapfun sample, there are no setImageDrawable or onDetachedFromWindow overrides
 * here to tell recycling drawables when they are shown or dropped.
 */
public class RecyclingImageView extends ImageView {
	public RecyclingImageView(Context context) {
		super(context);
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
