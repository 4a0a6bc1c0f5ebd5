package com.pingan.pavoipphone.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的配置存取，所有键值存在同一个配置文件里
 */
public class SharePreferenceUtil {

	private static final String FILE_NAME = "pavoipphone";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 读取配置，返回值的类型与默认值相同（String、Integer、Boolean、Long、Float）
	 */
	public static Object getValue(Context context, String key, Object defValue) {
		SharedPreferences sp = getPreferences(context);
		if (defValue instanceof Integer) {
			return sp.getInt(key, (Integer) defValue);
		} else if (defValue instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defValue);
		} else if (defValue instanceof Long) {
			return sp.getLong(key, (Long) defValue);
		} else if (defValue instanceof Float) {
			return sp.getFloat(key, (Float) defValue);
		}
		return sp.getString(key, (String) defValue);
	}

	/**
	 * 保存配置，按值的类型存放
	 */
	public static void setValue(Context context, String key, Object value) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, value == null ? null : value.toString());
		}
		editor.commit();
	}
}
