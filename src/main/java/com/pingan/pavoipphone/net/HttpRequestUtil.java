package com.pingan.pavoipphone.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 简单的 HTTP GET：参数拼到 url 后面，返回应答正文（UTF-8）；出错或非 200 时返回 null
 */
public class HttpRequestUtil {

	private static final int TIME_OUT = 8000;

	public static String sendGet(String url, Map<String, String> params) {
		if (url == null) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder(url);
			if (params != null && !params.isEmpty()) {
				sb.append(url.indexOf('?') < 0 ? '?' : '&');
				for (Map.Entry<String, String> entry : params.entrySet()) {
					sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
				}
				sb.setLength(sb.length() - 1);
			}
			conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
