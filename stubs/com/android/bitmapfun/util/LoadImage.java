/*
 * Stand-in: the "bitmapfun" sample's load description: the image's address, the size it is
 * wanted at, and the size it came out at.
 */
package com.android.bitmapfun.util;

public class LoadImage {
	private final String url;
	private int width;
	private int height;
	private int outWidth;
	private int outHeight;

	public LoadImage(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getOutWidth() {
		return outWidth;
	}

	public int getOutHeight() {
		return outHeight;
	}

	void setOutSize(int outWidth, int outHeight) {
		this.outWidth = outWidth;
		this.outHeight = outHeight;
	}
}
