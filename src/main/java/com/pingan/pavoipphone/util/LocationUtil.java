package com.pingan.pavoipphone.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class LocationUtil {

	/**
	 * 根据电话网络取当前国家代码（小写，如"cn"），取不到时为""
	 */
	public static String getCurrentCountryNameByTelephony(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tm == null ? null : tm.getNetworkCountryIso();
		return iso == null ? "" : iso.toLowerCase();
	}
}
