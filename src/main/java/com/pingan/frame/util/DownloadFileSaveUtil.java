package com.pingan.frame.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * 下载地址到本地文件的缓存记录（保存在 xml 中，重启后仍在）
 */
public class DownloadFileSaveUtil {
	private static final String CACHE_XML = "download_file_save";

	public static class DownloadFileSave {
		private String mFilePath;

		public DownloadFileSave(String filePath) {
			mFilePath = filePath;
		}
	}

	public static synchronized void saveFile(Context context, String url, DownloadFileSave fileSave) {
		prefs(context).edit().putString(url, fileSave.mFilePath).commit();
	}

	/**
	 * 取地址对应的本地文件；文件已不在时删掉记录，返回 null
	 */
	public static synchronized String getUsableCachePath(Context context, String url) {
		if (Tools.isEmpty(url)) {
			return null;
		}
		SharedPreferences prefs = prefs(context);
		String path = prefs.getString(url, null);
		if (path != null && !new File(path).isFile()) {
			prefs.edit().remove(url).commit();
			path = null;
		}
		return path;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(CACHE_XML, Context.MODE_PRIVATE);
	}
}
