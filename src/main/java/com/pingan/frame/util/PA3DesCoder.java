package com.pingan.frame.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES（ECB 模式）解密
 */
public class PA3DesCoder {
	public static String decryptThreeDESECB(byte[] data, String key) throws Exception {
		DESedeKeySpec spec = new DESedeKeySpec(key.getBytes("UTF-8"));
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(spec));
		return new String(cipher.doFinal(data), "UTF-8");
	}
}
