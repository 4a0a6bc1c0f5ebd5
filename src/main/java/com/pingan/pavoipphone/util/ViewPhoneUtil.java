/*
 * Reads the device's own line number and converts phone strings between a spaced 3-4-rest layout
 * and plain digits, plus an 11-digit mobile check.
 */
package com.pingan.pavoipphone.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class ViewPhoneUtil {
	
	/**
	 * 获取本机号码
	 * @param context
	 * @return
	 */
	public static String getSelfPhoneNumber(Context context){
		String phoneNum = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A null line number makes startsWith throw. The catch logs it and null is returned,
			// while an exception thrown before this assignment leaves "".
			phoneNum = tm.getLine1Number();
			if (phoneNum.startsWith("+86")){
				phoneNum = phoneNum.substring(3);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return phoneNum;
	}

	public static String phoneFromat(String str){
		String ret= null;
		if (TextUtils.isEmpty(str)) {
			return ret;
		}else{
			StringBuffer strB = new StringBuffer();
			// For example, "13812345678" becomes "138 1234 5678", and "12345" becomes "123 45".
			if (str.length()<=3) {
				strB.append(str);
			}else if (str.length()<=7) {
				strB.append(str.substring(0, 3));
				strB.append(" ");
				strB.append(str.substring(3));
			}else {
				strB.append(str.substring(0, 3));
				strB.append(" ");
				strB.append(str.substring(3, 7));
				strB.append(" ");
				strB.append(str.substring(7));
			}
			return strB.toString();
		}
	}
	/**
	 * 还原电话号码，去掉空格
	 * */	
	public static String reductionPhone(String str){
		if (TextUtils.isEmpty(str)) {
			return null;
		}else {
			StringBuffer sb = new StringBuffer();
			// Splitting on single spaces and joining the parts removes every space, and empty
			// parts from runs of spaces add nothing.
			String parts[] = str.split(" ");
			for (int i = 0; i < parts.length; i++) {
				sb.append(parts[i]);
			}
			return sb.toString();
		}
	}
	
	/***
	 * 验证手机号合法性：以1开头的11位号码
	 */
	public static boolean isIegalPhone(String phone) {
		return !TextUtils.isEmpty(phone) && phone.startsWith("1") && phone.length()==11;
	}
	
}
