package com.pingan.frame.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 文件工具：临时文件根目录、扩展名、删除、保存图片
 */
public class FileUtil {
	private static final String TAG = "FileUtil";
	private static String sTempRootPath;

	/**
	 * 临时文件根目录：应用缓存目录下的 temp
	 */
	public static void initTempRootPath(Context context) {
		sTempRootPath = context.getCacheDir().getAbsolutePath() + File.separator + "temp";
	}

	public static String getTempRootPath() {
		return sTempRootPath;
	}

	/**
	 * 取扩展名（不带点），地址里的参数不算在内；没有扩展名返回 null
	 */
	public static String getExtensionName(String fileName) {
		if (Tools.isEmpty(fileName)) {
			return null;
		}
		int query = fileName.indexOf('?');
		if (query >= 0) {
			fileName = fileName.substring(0, query);
		}
		int dot = fileName.lastIndexOf('.');
		if (dot < 0 || dot < fileName.lastIndexOf('/')) {
			return null;
		}
		return fileName.substring(dot + 1);
	}

	public static boolean deleteFile(String filePath) {
		return new File(filePath).delete();
	}

	/**
	 * 把图片保存到目录下，文件名按时间生成
	 * 
	 * @return 保存后的路径，失败返回 null
	 */
	public static String saveBitmap(String dirPath, Bitmap bitmap, Bitmap.CompressFormat format, String extensionName) {
		File dir = new File(dirPath);
		dir.mkdirs();
		File file = new File(dir, "img_" + System.nanoTime() + "." + (Tools.isEmpty(extensionName) ? "png" : extensionName));
		try {
			FileOutputStream fos = new FileOutputStream(file);
			bitmap.compress(format, 100, fos);
			fos.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			AppLog.e(TAG, "httpFrame 图片保存失败  " + file + "  " + e);
			return null;
		}
	}
}
