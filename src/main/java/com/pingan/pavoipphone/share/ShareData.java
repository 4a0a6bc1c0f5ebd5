/*
 * Serializable holder for share content (title, description, link, image); the transient Bitmap is
 * skipped on serialization while the strings and byte array are kept.
 */
package com.pingan.pavoipphone.share;

import android.graphics.Bitmap;

import java.io.Serializable;

public class ShareData implements Serializable{
    private static final long serialVersionUID = -544715972206972228L;
    public String title;
    public String description;
    public String url;
    public transient Bitmap bitmap;
    public byte[] bitmapBytes;
    public boolean isShare =false;
    public String bitmapUrl;
}
