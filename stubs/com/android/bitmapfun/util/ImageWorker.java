/*
 * Stand-in: the "bitmapfun" sample's image worker; here only its load callback.
 */
package com.android.bitmapfun.util;

public class ImageWorker {
	public interface Callback {
		void onProgress(LoadImage loadImage, long progress);

		void onProgressEnd(LoadImage data);
	}
}
