/*
 * Performs one signed HTTP exchange per call. HTTPUtil builds a GET or POST from the URL,
 * parameter map and md5Passwd, and a fresh client executes it. The body of a 200 response comes
 * back as a string; any other status gives null. GET uses 5-second timeouts and line-joined UTF-8
 * reading, while POST uses 30-second timeouts with UTF-8 charsets and reads the body through
 * EntityUtils.
 */
package com.garlero.http;

import com.garlero.http.result.BaseResult;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HTTPRequest<T extends BaseResult> {
	public static final String TAG = "HTTPRequest";

	private T resultObj;

	/**
	 * Every request made through this instance overwrites it, so it reflects only the latest
	 * status.
	 */
	private int stateCode;

	/**
	 * Reads line by line and appends without separators, so line breaks are dropped: a body of
	 * "<a>\n<b>" becomes "<a><b>". Closing the reader in finally also closes the stream.
	 */
	public String toUTF8String(InputStream in) throws IOException {
		StringBuffer out = new StringBuffer();
		InputStreamReader is = new InputStreamReader(in, "UTF-8");
		BufferedReader br = new BufferedReader(is);
		try {
			while (true) {
				String rLine = br.readLine();
				if (rLine == null) {
					break;
				}
				out.append(rLine);
			}
		} finally {
			br.close();
		}
		return out.toString();
	}

	/**
	 * 获取HttpGet返回数据
	 * 
	 * @param reqUrl
	 *            请求路径
	 * @param param
	 *            参数对
	 * @return 响应字符串
	 */
	public String getResponseStr(String reqUrl, Map<String, String> param,
			String md5Passwd) throws ParseException, IOException {

		// When HTTPUtil returns a null request, execution is skipped and this method returns null.
		HttpGet httpGet = HTTPUtil.makeHttpRequest(reqUrl, param, md5Passwd);
		return getResponse(httpGet);
	}

	/**
	 * 创建带超时设置的HttpClient
	 */
	private HttpClient initHttp() {
		HttpClient httpClient = new DefaultHttpClient();
		// 设置超时时长
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.SO_TIMEOUT, 5000);
		httpClient.getParams().setIntParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		return httpClient;
	}

	/**
	 * 获取HttpGet返回数据
	 * 
	 * @param httpGet
	 * @return
	 * @throws ParseException
	 * @throws ConnectTimeoutException
	 * @throws IOException
	 *             String
	 */
	private String getResponse(HttpGet httpGet) throws ParseException,
			ConnectTimeoutException, IOException {
		String resultStr = null;
		if (httpGet != null) {
			HttpClient httpClient = initHttp();
			HttpResponse httpResponse = NBSInstrumentation.execute(httpClient,
					httpGet);
			// Any status other than 200 leaves resultStr null, and the body is not read.
			stateCode = httpResponse.getStatusLine().getStatusCode();

			if (stateCode == HttpStatus.SC_OK) {
				InputStream inputStream = httpResponse.getEntity().getContent();
				resultStr = toUTF8String(inputStream);
			}
			// Shuts down this call's client after the body has been read; each call builds its own
			// client.
			httpClient.getConnectionManager().shutdown();
		}
		return resultStr;
	}

	/**
	 * 获取HttpPost返回数据
	 * 
	 * @param reqUrl
	 *            请求路径
	 * @param param
	 *            参数对
	 * @return 响应字符串
	 */
	public String postResponseStr(String reqUrl, Map<String, String> param,
			String md5Passwd) throws ParseException, IOException {

		HttpPost httpPost = HTTPUtil
				.makePostRequest(reqUrl, param, md5Passwd);
		return postResponse(httpPost);
	}

	/**
	 * 获取HttpPost返回数据
	 * 
	 * @param httpPost
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 *             String
	 */
	private String postResponse(HttpPost httpPost)
			throws ClientProtocolException, IOException {
		String resultStr = null;
		if (httpPost != null) {
			// 创建HttpParams以用来设置HTTP参数
			HttpParams httpParams = new BasicHttpParams();
			// 设置字符集、连接超时和 Socket 超时
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
			HttpProtocolParams.setHttpElementCharset(httpParams, "UTF-8");
			// These timeouts are 30000 ms, six times the GET limit.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpResponse httpResponse = NBSInstrumentation.execute(httpClient,
					httpPost);
			stateCode = httpResponse.getStatusLine().getStatusCode();

			if (stateCode == HttpStatus.SC_OK) {
				// Unlike the GET path, line breaks in the body are kept here.
				resultStr = EntityUtils.toString(httpResponse.getEntity());
			}
			httpClient.getConnectionManager().shutdown();
		}
		return resultStr;
	}
}
