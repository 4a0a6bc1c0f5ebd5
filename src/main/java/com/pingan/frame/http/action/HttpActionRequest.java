/*
 * Sends an action request over an HttpURLConnection and turns the response body into an
 * HttpActionResponse whose payload form depends on the chosen result type. The result type, and
 * for the compressed type a friend session, must be set before execution, because isComplete
 * rejects an empty URL and rejects the compressed type when no session is given. onDoingExecute
 * reads the stream once and takes one of three paths: decompress and 3DES-decrypt, plain string,
 * or JSON with an XML fallback and then a raw-string fallback. Every body is reported with
 * STATE_SUCCESS, even when it could not be parsed; only createErrorResponse produces error states.
 */
package com.pingan.frame.http.action;

import com.pingan.frame.datahandle.PADataHandler;
import com.pingan.frame.http.HttpRequest;
import com.pingan.frame.http.HttpResponse;
import com.pingan.frame.util.AppLog;
import com.pingan.frame.util.JZlibUtil;
import com.pingan.frame.util.PA3DesCoder;
import com.pingan.frame.util.PAHashMap;
import com.pingan.frame.util.Tools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class HttpActionRequest extends HttpRequest {
	private final String TAG = "HttpActionRequest";
	// 返回JSON数据
	public static final int RESULT_TYLE_NORMAL = 200;
	// 返回字符串
	public static final int RESULT_TYLE_STRING = 100;
	// 返回压缩字符串
	public static final int RESULT_TYPE_UNCOMPRESS_STRING = 300;

	/**
	 * Holds either a JSONObject or a HashMap, whichever setParamData overload was called last;
	 * getParamData hands it back as a plain Object.
	 */
	private Object mParamData;
	/**
	 * Defaults to the JSON path, and onDoingExecute also treats any value other than the string
	 * and compressed constants as JSON.
	 */
	private int mResultType = RESULT_TYLE_NORMAL;
	/**
	 * Read only on the compressed path, where it builds the decryption key, and checked for
	 * emptiness by isComplete.
	 */
	private String mFriendSession = null;

	public HttpActionRequest(String url, String requestMethod) {
		super(url, requestMethod);
	}

	@Override
	public int getFirstLevel() {
		return 2;
	}

	@Override
	public long getReadTimeout() {
		return 40 * 1000;
	}

	@Override
	public long getConnectTimeout() {
		return 40 * 1000;
	}

	public void setParamData(JSONObject paramData) {
		this.mParamData = paramData;
	}

	public void setParamData(HashMap<String, String> paramData) {
		this.mParamData = paramData;
	}

	@Override
	public Object getParamData() {
		return mParamData;
	}

	@Override
	public int getRequestType() {
		return 1;
	}

	@Override
	public HttpResponse onPreExecute() throws Exception {
		return null;
	}

	@Override
	public void onPreExecute(HttpURLConnection connection) throws Exception {

	}

	@Override
	public HttpResponse onDoingExecute(HttpURLConnection connection) throws Exception {
		HttpResponse response = null;
		InputStream is = connection.getInputStream();
		if (mResultType == RESULT_TYPE_UNCOMPRESS_STRING) {
			String resultData = null;
			byte[] bytes = Tools.inputStream2ByteArrary(is);
			// The ucLength header gives the size handed to the decompressor; if the header is
			// absent, parseInt throws and the catch below returns the raw bytes as text.
			String headerField = connection.getHeaderField("ucLength");
			try {
				int lengthInt = Integer.parseInt(headerField);
				// A zero or negative length skips both decompression and decryption, so the body
				// is kept as plain text.
				if (lengthInt > 0) {
					byte[] uncompressBytes = JZlibUtil.uncompressfile(bytes, lengthInt);
					String key = Tools.buildSessionKey(mFriendSession);
					// The key comes from mFriendSession, which is why isComplete insists on a
					// session for this result type.
					resultData = PA3DesCoder.decryptThreeDESECB(uncompressBytes, key);
				} else {
					resultData = new String(bytes);
				}
			} catch (Exception e) {
				AppLog.w(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + "  无法解压缩");
				resultData = new String(bytes);
			}
			response = new HttpActionResponse(HttpResponse.STATE_SUCCESS, this, resultData);
		} else if (mResultType == RESULT_TYLE_STRING) {
			String resultString = Tools.inputStream2String(is);
			response = new HttpActionResponse(HttpResponse.STATE_SUCCESS, this, resultString);
		} else {
			// The whole body is read into one string first so that it can be retried as XML and,
			// failing that, returned as it is.
			String jsonString = Tools.inputStream2String(is);
			try {
				JSONObject jsonObject = new JSONObject(jsonString);
				response = new HttpActionResponse(HttpResponse.STATE_SUCCESS, this, jsonObject);
			} catch (Exception e) {
				AppLog.w(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + "  服务器返回的不是json数据");
				e.printStackTrace();
				// 不是JSON时尝试按XML解析
				try {
					PADataHandler parse = new PADataHandler();
					parse.parseData(jsonString.getBytes());
					PAHashMap<String, Object> objectMap = parse.getObjectMap();
					if (objectMap != null) {
						// Returns the parsed map at once; a null map falls through to the
						// raw-string response below.
						return new HttpActionResponse(HttpResponse.STATE_SUCCESS, this, objectMap);
					}
				} catch (Exception ee) {
					ee.printStackTrace();
					AppLog.w(TAG, "httpFrame  threadName:" + Thread.currentThread().getName() + "  服务器返回的不是XML数据");
				}
				// The unparsed text becomes the payload, so callers have to check the payload's
				// type rather than the state.
				response = new HttpActionResponse(HttpResponse.STATE_SUCCESS, this, jsonString);
			}
		}
		return response;
	}

	@Override
	public void onPostExecute(boolean executeSucc) {
	}

	@Override
	public HttpResponse createErrorResponse(int errorCode, HttpRequest request) {
		return new HttpActionResponse(errorCode,request);
	}

	@Override
	public boolean isComplete() {
		boolean result = false;
		if (Tools.isEmpty(getUrl())) {
			AppLog.e(TAG, "httpFrame 访问的地址不能为空");
		} else if (mResultType == RESULT_TYPE_UNCOMPRESS_STRING && Tools.isEmpty(mFriendSession)) {
			AppLog.e(TAG, "httpFrame 没有传递friendSession无法做网络请求操作");
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 设置结果返回类型
	 * 
	 * @param resultType
	 */
	public void setResultType(int resultType) {
		// Leaves mFriendSession unchanged, so choosing the compressed type here depends on a
		// session set earlier by the two-argument overload.
		mResultType = resultType;
	}

	/***
	 * 设置结果返回类型以及friendsession
	 * 
	 * @param resultType
	 * @param friendSession
	 */
	public void setResultType(int resultType, String friendSession) {
		mResultType = resultType;
		mFriendSession = friendSession;
	}

	public int getResultType() {
		return mResultType;
	}
}
