/*
 * Checks in the background for a newer app version. run fetches the file at the configured
 * versionFileUrl, parses it with VersionInfoParser and compares its versionCode with the installed
 * package's. A newer code sends MSG_UPDATE_VERSION_INFO to the handler with the VersionInfo as
 * obj; an equal or older one sends MSG_NO_UPDATE.
 */
package com.pingan.pavoipphone.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.pingan.pavoipphone.net.HttpRequestUtil;
import com.pingan.pavoipphone.util.PAConfig;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.xmlpull.v1.XmlPullParserException;

public class CheckUpdateThread extends Thread {

	private static final int TIME_OUT = 9002;
	public static final int MSG_NO_UPDATE = 9001;
	public static final int MSG_UPDATE_VERSION_INFO = 9000;

	/**
	 * Weak references keep the thread from holding the context and handler alive; if either has
	 * been cleared, run returns without sending anything.
	 */
	private WeakReference<Context> contextRef;
	private WeakReference<Handler> handlerRef;

	public CheckUpdateThread(Context context, Handler activityHandler) {
		this.contextRef = new WeakReference<Context>(context);
		this.handlerRef = new WeakReference<Handler>(activityHandler);
	}

	@Override
	public void run() {
		String url = PAConfig.getConfig("versionFileUrl");
		String httpResponseStr = HttpRequestUtil.sendGet(url, null);

		// A null response, a null parse result or any caught exception sends no message, so the
		// handler may never hear back.
		if (httpResponseStr != null) {
			try {
				VersionInfo versionInfo = VersionInfoParser
						.parse(httpResponseStr);
				if (versionInfo != null) {
					Context context = contextRef.get();
					Handler activityHandler = handlerRef.get();
					if (context == null || activityHandler == null) {
						return;
					}
					PackageManager packageManager = context
							.getPackageManager();
					// 获取当前应用的版本号
					PackageInfo packInfo = packageManager.getPackageInfo(
							context.getPackageName(), 0);
					int currentVersionCode = packInfo.versionCode;
					// For example, a file code of 12 against an installed 11 reports an update,
					// while 11 against 11 reports none.
					if (versionInfo.versionCode > currentVersionCode) {
						Message msg = Message.obtain();
						msg.what = MSG_UPDATE_VERSION_INFO;
						msg.obj = versionInfo;
						activityHandler.sendMessage(msg);
					} else {
						activityHandler
								.sendEmptyMessage(CheckUpdateThread.MSG_NO_UPDATE);
					}
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}
