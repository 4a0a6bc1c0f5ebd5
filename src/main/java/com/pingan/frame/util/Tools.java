package com.pingan.frame.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 框架用的工具方法
 */
public class Tools {
	// 3DES 密钥长度
	private static final int SESSION_KEY_LENGTH = 24;

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean equals(String str1, String str2) {
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	public static byte[] inputStream2ByteArrary(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			bos.write(buffer, 0, n);
		}
		is.close();
		return bos.toByteArray();
	}

	public static String inputStream2String(InputStream is) throws IOException {
		return new String(inputStream2ByteArrary(is), "UTF-8");
	}

	/**
	 * 由 friendSession 生成 3DES 密钥：取前 24 位，不足 24 位末尾补 '0'
	 */
	public static String buildSessionKey(String friendSession) {
		StringBuilder key = new StringBuilder(friendSession);
		while (key.length() < SESSION_KEY_LENGTH) {
			key.append('0');
		}
		return key.substring(0, SESSION_KEY_LENGTH);
	}
}
