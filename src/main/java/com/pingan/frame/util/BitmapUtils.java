package com.pingan.frame.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 按最大宽高缩小解码图片
 */
public class BitmapUtils {
	public static Bitmap getBitmap(String filePath, int maxWidth, int maxHeight, BitmapFactory.Options options) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, op);
		return BitmapFactory.decodeFile(filePath, sampled(op, maxWidth, maxHeight, options));
	}

	public static Bitmap getBitmap(byte[] data, int maxWidth, int maxHeight, BitmapFactory.Options options) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, op);
		return BitmapFactory.decodeByteArray(data, 0, data.length, sampled(op, maxWidth, maxHeight, options));
	}

	// 缩小倍数取 2 的幂，使宽高都不超过最大值
	private static BitmapFactory.Options sampled(BitmapFactory.Options bounds, int maxWidth, int maxHeight, BitmapFactory.Options options) {
		int sampleSize = 1;
		while (bounds.outWidth / sampleSize > maxWidth || bounds.outHeight / sampleSize > maxHeight) {
			sampleSize *= 2;
		}
		BitmapFactory.Options op = options != null ? options : new BitmapFactory.Options();
		op.inJustDecodeBounds = false;
		op.inSampleSize = sampleSize;
		return op;
	}
}
