/*
 * Stores the login account, password, uid and number under fixed preference keys through
 * SharePreferenceUtil, and reads them back with an empty-string default. Only the password is
 * transformed on the way: savePassword hex-encodes it with encryptPassword and getPassword
 * reverses that with decryptPassword, so the two methods must keep the same format.
 */
package com.pingan.pavoipphone.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;

/**
 * 账号管理工具类
 *
 */
public class AccountKeeper {

    /**
     * 保存账号
     *
     * @param context
     */
    public static void saveAccount(Context context, String account) {
        SharePreferenceUtil.setValue(context, "account", account);
    }

    /**
     * 加密密码 utf-8
     *
     * @param pwd
     * @return
     */
    public static String encryptPassword(String pwd) {
        try {
            // Each UTF-8 byte becomes two lowercase hex digits, so "ab" gives "6162"; a negative
            // byte such as -28 is formatted unsigned as "e4". A null pwd throws
            // NullPointerException here.
            byte[] bytes = pwd.getBytes("utf-8");
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            pwd = sb.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If encoding failed, pwd still holds the original text, so the input comes back
        // unchanged.
        return pwd;
    }

    /**
     * 解码
     *
     * @param pwd
     * @return
     */
    public static String decryptPassword(String pwd) {
        String result = null;
        try {
            // Each pair of hex digits maps back to one byte. An odd trailing digit is ignored
            // because length / 2 rounds down. An empty string yields an empty result.
            byte[] bytes = new byte[pwd.length() / 2];
            for (int i = 0; i < pwd.length() / 2; i++) {
                // parseInt("e4", 16) is 228, and the byte cast wraps it to -28, which undoes the
                // unsigned formatting.
                bytes[i] = (byte) Integer.parseInt(pwd.substring(i * 2, i * 2 + 2), 16);
            }
            try {
                result = new String(bytes, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (NumberFormatException e) {
            // A non-hex pair lands here, so the method returns null instead of throwing.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 保存密码
     *
     * @param context
     */
    public static void savePassword(Context context, String password) {
        String temp = encryptPassword(password);
        SharePreferenceUtil.setValue(context, "password", temp);
    }

    /**
     * 获取保存的帐号
     *
     * @param context
     * @return
     */
    public static String getAccount(Context context) {
        return (String) SharePreferenceUtil.getValue(context, "account", "");
    }

    /**
     * 获取保存的密码
     *
     * @param context
     * @return
     */
    public static String getPassword(Context context) {
        String temp = (String) SharePreferenceUtil.getValue(context, "password", "");
        // When nothing was saved, or after clearUserInfo wrote "", the empty default decodes to an
        // empty string rather than null.
        return decryptPassword(temp);
    }

    /**
     * 清除用户保存的密码
     *
     * @param context
     */
    public static void clearUserInfo(Context context) {
        SharePreferenceUtil.setValue(context, "password", "");
    }

    /**
     * 清除用户保存的账号id
     *
     * @param context
     */
    public static void clearUserUid(Context context) {
        SharePreferenceUtil.setValue(context, "uid", "");
    }

    /**
     * 保存账号id
     *
     * @param context
     */
    public static void saveUid(Context context, String uid) {
        SharePreferenceUtil.setValue(context, "uid", uid);
    }

    /**
     * 获取保存的账号id
     *
     * @param context
     * @return
     */
    public static String getUid(Context context) {
        return (String) SharePreferenceUtil.getValue(context, "uid", "");
    }
    /**
     * 保存号码
     * @param context
     * @param number
     */
    public static void saveNumber(Context context, String number) {
        SharePreferenceUtil.setValue(context, "number", number);
    }
    /**
     * 获取保存的号码
     * @param context
     */
    public static String getNumber(Context context) {
        return (String) SharePreferenceUtil.getValue(context, "number", "");
    }
}
