/*
 * Shows a short toast on the application context from any thread: it runs at once when the current
 * thread id is the main one, and otherwise it is posted to the main-thread handler.
 */
package com.pingan.pavoipphone.util;

import android.widget.Toast;

import com.pingan.pavoipphone.UApplication;

public class UIUtils {

	/**
	 * 在任意线程弹出Toast：不在主线程时转到主线程
	 */
	public static void showToastSafe(final String text) {
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UApplication.getApplication(), text, Toast.LENGTH_SHORT).show();
			}
		};
		if (android.os.Process.myTid() == UApplication.getMainThreadId()) {
			show.run();
		} else {
			UApplication.getAppMainThreadHandler().post(show);
		}
	}
}
