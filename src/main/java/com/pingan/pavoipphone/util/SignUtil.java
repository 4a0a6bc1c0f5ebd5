/*
 * Computes an HMAC-SHA1 over the text with the key, taking the UTF-8 bytes of both, and turns the
 * 20-byte digest into hex.
 */
package com.pingan.pavoipphone.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 接口签名：HMAC-SHA1
 */
public class SignUtil {

	/**
	 * text 以 key 做 HMAC-SHA1，结果为小写十六进制串（40 位）；出错时返回空串
	 */
	public static String getHmacSHA1(String text, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] digest = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns each byte into 0..255, so every byte gives exactly two hex digits
				// and 20 bytes give 40 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
