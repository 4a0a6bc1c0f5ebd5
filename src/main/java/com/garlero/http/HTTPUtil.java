/*
 * Builds signed account API requests: signParams turns the caller's parameters into a key-sorted
 * map with a sign entry added. makeHttpRequest puts that map into the query string, and
 * makePostRequest sends it as a UTF-8 form body. Both use reqUrl, or the configured
 * account_api_url when reqUrl is null.
 */
package com.garlero.http;

import com.garlero.common.EncryptUtil;
import com.pingan.pavoipphone.util.PAConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * 账号接口请求的拼装：地址（reqUrl 为空时取配置 account_api_url）、参数和签名。
 * 签名 sign = MD5(按参数名排序的 k=v&amp;... + "&amp;key=" + md5密钥)，大写。
 */
public class HTTPUtil {

	/** 账号接口地址的配置项 */
	public static final String CONFIG_API_URL = "account_api_url";
	private static final String DES_KEY = "DESKEY_PLACEHOLDER";// 密码加密的DES密钥

	public static String getDeskey() {
		return DES_KEY;
	}

	/** 带签名的参数表（参数名有序） */
	private static Map<String, String> signParams(Map<String, String> param, String md5Passwd) {
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : param.entrySet()) {
			// TreeMap orders keys by case-sensitive String order and null values become empty
			// strings; a null key throws NullPointerException.
			sorted.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			// E.g. {uid=7, a=x} with key k is hashed as "a=x&uid=7&key=k".
			sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		sb.append("key=").append(md5Passwd);
		// The sign entry is added after hashing, so it is not part of its own input; a sign the
		// caller passed in is hashed and then overwritten.
		sorted.put("sign", EncryptUtil.MD5(sb.toString()).toUpperCase());
		return sorted;
	}

	private static String baseUrl(String reqUrl) {
		return reqUrl != null ? reqUrl : PAConfig.getConfig(CONFIG_API_URL);
	}

	public static HttpGet makeHttpRequest(String reqUrl, Map<String, String> param, String md5Passwd) {
		StringBuilder url = new StringBuilder(baseUrl(reqUrl));
		// A base that already has a query string gets its first pair after &, otherwise after ?.
		char sep = url.indexOf("?") < 0 ? '?' : '&';
		try {
			for (Map.Entry<String, String> e : signParams(param, md5Passwd).entrySet()) {
				url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return new HttpGet(url.toString());
	}

	public static HttpPost makePostRequest(String reqUrl, Map<String, String> param, String md5Passwd) {
		HttpPost post = new HttpPost(baseUrl(reqUrl));
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : signParams(param, md5Passwd).entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		try {
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return post;
	}
}
