package com.pingan.pavoipphone.util;

/**
 * <p/>
 * Title：正则匹配常用表达式工具类
 * <p>
 */
public class RegexUtil {

	/**
	 * 验证密码规则 长度不在6到16之间就不让进行下一步操作;
	 * 
	 * @param pwd
	 * @return
	 */
	public static boolean verifyPwd(String pwd) {
		boolean isCanNext = true;
		if (pwd == null) {
			isCanNext = false;
		} else {
			// Both ends count as valid, so lengths 6 through 16 pass. Length is counted in Java
			// chars.
			if (pwd.length() < 6 || pwd.length() > 16) {
				isCanNext = false;
			}
		}
		return isCanNext;
	}

	/**
	 * 密码检查：密码是否为手机号后6位
	 * 
	 * @param phone
	 * @param pwd
	 * @return
	 */
	public static boolean checkPwd(String phone, String pwd) {
		String phonepwd = null;
		if (phone != null && phone.length() > 6) {
			phonepwd = phone.substring(phone.length() - 6, phone.length());
		}
		// pwd must not be null. If phone is null or has 6 or fewer chars, phonepwd stays null and
		// the result is false.
		return pwd.equals(phonepwd);
	}
}
