/*
 * Gives a lowercase hex MD5 digest of UTF-8 text, and DES encryption of UTF-8 text returned as
 * Base64.
 */
package com.garlero.common;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 加密工具：MD5 摘要、DES 加密
 */
public class EncryptUtil {

	/**
	 * MD5 摘要，小写十六进制
	 */
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff prints negative bytes as two hex digits, so the 16-byte digest
				// always yields 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * DES 加密（ECB，PKCS5 填充，密钥取前8字节），结果 Base64
	 */
	public static String desEncode(String key, String data) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec takes the first 8 key bytes and throws InvalidKeyException when the key has
		// fewer.
		cipher.init(Cipher.ENCRYPT_MODE, factory.generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
