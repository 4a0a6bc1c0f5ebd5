package com.pingan.frame.util;

import android.util.Log;

/**
 * 框架日志，统一加 TAG 输出
 */
public class AppLog {
	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
