/*
 * Wraps the account server's HTTP API. Each public call builds a parameter map with a cmd name and
 * usually the app id, then sends it through a new HTTPRequest with the shared signing key. A null
 * reply becomes an empty string, which a matching XML parser turns into a result object. Passwords
 * are MD5-hashed, upper-cased and DES-encoded before sending. register chains the private
 * regOrLogin with resetPwd, the public getUserInfo picks which identifier field to fill, and
 * httppost separately posts a form and returns the raw text.
 */
package com.garlero.http;

import android.content.Context;
import android.text.TextUtils;

import com.garlero.common.EncryptUtil;
import com.garlero.common.Util;
import com.garlero.http.parse.BaseResultParser;
import com.garlero.http.parse.CodeParser;
import com.garlero.http.parse.RegistResultParser;
import com.garlero.http.parse.UserBusinessParser;
import com.garlero.http.parse.UserinfoResultParser;
import com.garlero.http.result.BaseResult;
import com.garlero.http.result.CodeResult;
import com.garlero.http.result.RegistResult;
import com.garlero.http.result.UserBusinessResult;
import com.garlero.http.result.UserInfoResult;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 
 * @ClassName: HTTPInterface
 * @Description: http远程接口实例 应用：注册、获取用户信息等
 * 
 */
public class HTTPInterface {

	/**
	 * Lazily created by the synchronized getInstance and shared by all callers; the class holds no
	 * other mutable state.
	 */
	private static HTTPInterface instance;
	/**
	 * Handed to HTTPRequest as its md5Passwd argument on every call, so all requests share one
	 * signing key.
	 */
	private static final String signPasswd = "SIGN_KEY_PLACEHOLDER";// 校验md5密钥

	private static String CONTENT_TYPE = "application/x-www-form-urlencoded; charset=utf-8";// 提交内容类型

	private static final String TAG = "HTTPInterface";
	/**
	 * Sent as the appid parameter by the code, user-info and password calls; regOrLogin and
	 * getUserBusiness do not send it.
	 */
	private static final String APP_ID = "5";

	public static final int REQUEST_USER_INFO = 10; // 获取用户信息事件

	private HTTPInterface() {
	}

	public static synchronized HTTPInterface getInstance() {
		if (instance == null) {
			instance = new HTTPInterface();
		}
		return instance;
	}

	/**
	 * 模拟提交form表单
	 * 
	 * @param urlStr
	 *            提交地址
	 * @param paramsMap
	 *            key-value表
	 * @return
	 */
	public String httppost(String urlStr, Map<String, String> paramsMap) {
		// Stays empty on a non-200 status or after a caught protocol or I/O failure, so callers
		// cannot tell an empty body from an error.
		String result = "";
		// 新建一个HttpClient
		HttpClient httpClient = new DefaultHttpClient();
		// 在提交地址
		HttpPost httppost = new HttpPost(urlStr);
		try {
			// 添加提交的参数
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Each map entry becomes one form field, in the map's iteration order.
			Iterator<String> iterator = paramsMap.keySet().iterator();
			String key = null;
			String value = null;
			while (iterator.hasNext()) {
				key = iterator.next();
				value = paramsMap.get(key);
				params.add(new BasicNameValuePair(key, value));
			}
			httppost.setEntity(new UrlEncodedFormEntity(params));
			// 发送数据,得到HttpResponse
			HttpResponse response = NBSInstrumentation.execute(httpClient,
					httppost);
			// 若状态码为200 ok
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// EntityUtils.toString uses the entity's declared charset and falls back to
				// ISO-8859-1 when none is given.
				result = EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached both on success and after either caught exception, and releases the connections
		// of the client created for this call.
		httpClient.getConnectionManager().shutdown();
		return result;
	}

	/**
	 * 注册逻辑接口
	 * 
	 * @Title: regOrLogin
	 * @param phone
	 *            号码
	 * @param code
	 *            短信验证码
	 * @param osinfo
	 *            客户端操作系统
	 * @param macAddr
	 *            网卡Mac地址
	 * @param imei
	 *            手机设备IMEI码
	 * @param ip
	 *            IP地址
	 * @return
	 * @throws ParseException
	 * @throws ConnectTimeoutException
	 * @throws IOException
	 * @throws Exception
	 *             RegistResult
	 */
	private RegistResult regOrLogin(String phone, String code, String osinfo,
			String macAddr, String imei, String ip) throws ParseException,
			ConnectTimeoutException, IOException, Exception {

		// HashMap keys are unique, so each field appears once; isfwd is always sent as 0.
		Map<String, String> map = new HashMap<String, String>();
		map.put("cmd", "sdkregorlogin");
		map.put("name", phone);
		map.put("osinfo", osinfo);
		map.put("mac", macAddr);
		map.put("code", code);
		map.put("imei", imei);
		map.put("ip", ip);
		map.put("isfwd", "0");
		// Passes a null URL and leaves the address to HTTPUtil.makeHttpRequest; every command in
		// this class follows the same pattern.
		String responseStr = new HTTPRequest<RegistResult>().getResponseStr(
				null, map, signPasswd);
		// getResponse returns null for any non-200 status, so this substitution gives the parser
		// an empty string instead of null.
		if (responseStr == null) {
			responseStr = "";
		}
		RegistResultParser parser = new RegistResultParser();
		return parser.parseXml(responseStr);
	}

	/**
	 * 根据号码或用户名获取用户信息
	 * 
	 * @param userNum
	 * @param userpwd
	 * @return
	 */
	public UserInfoResult getUserInfo(String userNum, String userpwd)
			throws ParseException, IOException, ConnectTimeoutException,
			Exception {

		HTTPInterface userBiz = HTTPInterface.getInstance();
		// userNum must be non-null. A value beginning with 95013 is sent as the number field and
		// anything else as the name field; for example "95013xxxx" fills number and "abc" fills
		// name.
		boolean isUserSip = userNum.startsWith("95013");

		UserInfoResult userResult;
		if (isUserSip) {
			userResult = userBiz.getUserInfo("", "", userNum, userpwd);
		} else {
			userResult = userBiz.getUserInfo("", userNum, "", userpwd);
		}
		return userResult;
	}

	/**
	 * 获取用户可用套餐信息
	 * 
	 * @param userid
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws ConnectTimeoutException
	 * @throws Exception
	 */
	public UserBusinessResult getUserBusiness(String userid)
			throws ParseException, IOException, ConnectTimeoutException,
			Exception {

		Map<String, String> map = new HashMap<String, String>();
		// type is fixed at 0, and no appid is sent for this command.
		map.put("cmd", "sdkgetusablebizdetail");
		map.put("uid", userid);
		map.put("type", "0");
		String responseStr = new HTTPRequest<UserBusinessResult>()
				.getResponseStr(null, map, signPasswd);
		if (responseStr == null) {
			responseStr = "";
		}
		UserBusinessParser parser = new UserBusinessParser();
		return parser.parseXml(responseStr);
	}

	/**
	 * 获取用户信息
	 * 
	 * @param userid
	 * @param username
	 * @param usernum
	 * @param userpwd
	 * @return UserinfoResult
	 */
	private UserInfoResult getUserInfo(String userid, String username,
			String usernum, String userpwd) throws ParseException, IOException,
			ConnectTimeoutException, Exception {

		// The plain password is hashed to hex MD5 and upper-cased before DES encoding, so only the
		// encoded hash, not the typed password, goes into the map.
		String decPwd = EncryptUtil.MD5(userpwd).toUpperCase();

		Map<String, String> map = new HashMap<String, String>();
		map.put("cmd", "sdkgetuserinfo");

		// Only one identifier is sent, chosen in the order uid, name, number, and none is sent
		// when all three are empty. The public overload always passes an empty uid.
		if (!TextUtils.isEmpty(userid)) {
			map.put("uid", userid);
		} else if (!TextUtils.isEmpty(username)) {
			map.put("name", username);
		} else if (!TextUtils.isEmpty(usernum)) {
			map.put("number", usernum);
		}
		// A DES failure is printed and swallowed, so the request still goes out, but without a
		// password field.
		try {
			map.put("password", EncryptUtil.desEncode(HTTPUtil.getDeskey(),
					decPwd));
		} catch (Exception e) {
			e.printStackTrace();
		}
		map.put("appid", APP_ID);

		String responseStr = new HTTPRequest<UserInfoResult>().getResponseStr(
				null, map, signPasswd);
		if (responseStr == null) {
			responseStr = "";
		}
		UserinfoResultParser parser = new UserinfoResultParser();
		return parser.parseXml(responseStr);
	}

	/**
	 * 获取密码重置验证码
	 * 
	 * @param phone
	 * @return
	 * @throws ParseException
	 * @throws ConnectTimeoutException
	 * @throws IOException
	 * @throws Exception
	 */
	public CodeResult getResetPwdCode(String phone) throws ParseException,
			ConnectTimeoutException, IOException, Exception {

		Map<String, String> map = new HashMap<String, String>();
		map.put("cmd", "sdkgetcode");
		// Type 2 marks a password-reset code and type 1 a registration code; checkCode receives
		// the same values from checkResetPwdCode and checkRegCode.
		map.put("type", "2");
		map.put("appid", APP_ID);
		map.put("phone", phone);
		String responseStr = new HTTPRequest<CodeResult>().getResponseStr(null,
				map, signPasswd);
		if (responseStr == null) {
			responseStr = "";
		}
		CodeParser parser = new CodeParser();
		return parser.parseXml(responseStr);
	}

	/**
	 * 检查密码重置验证码是否正确
	 * 
	 * @param phone
	 * @param code
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws ConnectTimeoutException
	 * @throws Exception
	 */
	public BaseResult checkResetPwdCode(String phone, String code)
			throws ParseException, IOException, ConnectTimeoutException,
			Exception {

		// Uses type 2, matching getResetPwdCode.
		return checkCode(phone, code, "2");
	}

	/**
	 * 获取注册验证码
	 * 
	 * @param phone
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws ConnectTimeoutException
	 * @throws Exception
	 */
	public CodeResult getRegCode(String phone) throws ParseException,
			IOException, ConnectTimeoutException, Exception {

		Map<String, String> map = new HashMap<String, String>();
		map.put("cmd", "sdkgetcode");
		// Same request as getResetPwdCode except for type 1.
		map.put("type", "1");
		map.put("appid", APP_ID);
		map.put("phone", phone);
		String responseStr = new HTTPRequest<CodeResult>().getResponseStr(null,
				map, signPasswd);
		if (responseStr == null) {
			responseStr = "";
		}
		CodeParser parser = new CodeParser();
		return parser.parseXml(responseStr);
	}

	/**
	 * 检查注册验证码是否正确
	 * 
	 * @param phone
	 * @param code
	 * @return
	 * @throws ParseException
	 * @throws IOException
	 * @throws ConnectTimeoutException
	 * @throws Exception
	 */
	public BaseResult checkRegCode(String phone, String code)
			throws ParseException, IOException, ConnectTimeoutException,
			Exception {

		// Uses type 1, matching getRegCode.
		return checkCode(phone, code, "1");
	}

	/**
	 * 检查验证码是否正确
	 * 
	 * @param phone
	 * @param code
	 * @param type
	 *            验证码类型
	 * @return
	 * @throws ParseException
	 * @throws ConnectTimeoutException
	 * @throws IOException
	 * @throws Exception
	 */
	private BaseResult checkCode(String phone, String code, String type)
			throws ParseException, ConnectTimeoutException, IOException,
			Exception {

		// Shared by both check methods; only the type field differs between them.
		Map<String, String> map = new HashMap<String, String>();
		map.put("cmd", "sdkcheckcode");
		map.put("type", type);
		map.put("appid", APP_ID);
		map.put("phone", phone);
		map.put("code", code);
		String responseStr = new HTTPRequest<BaseResult>().getResponseStr(null,
				map, signPasswd);
		if (responseStr == null) {
			responseStr = "";
		}
		BaseResultParser parser = new BaseResultParser();
		return parser.parseXml(responseStr);
	}

	/**
	 * 设置密码
	 * 
	 * @param phone
	 *            用户名
	 * @param password
	 *            明文密码
	 * @return
	 * @throws ParseException
	 * @throws ConnectTimeoutException
	 * @throws IOException
	 * @throws Exception
	 */
	public BaseResult resetPwd(String phone, String password)
			throws ParseException, ConnectTimeoutException, IOException,
			Exception {

		// Password encoding matches getUserInfo, but here a DES failure propagates to the caller
		// instead of being swallowed.
		String decPwd = EncryptUtil.MD5(password).toUpperCase();
		Map<String, String> map = new HashMap<String, String>();
		map.put("cmd", "sdksetpwd");
		map.put("newpwd", EncryptUtil.desEncode(HTTPUtil.getDeskey(), decPwd));
		map.put("phone", phone);
		map.put("appid", APP_ID);
		String responseStr = new HTTPRequest<BaseResult>().getResponseStr(null,
				map, signPasswd);
		if (responseStr == null) {
			responseStr = "";
		}
		BaseResultParser parser = new BaseResultParser();
		return parser.parseXml(responseStr);
	}

	/**
	 * 用户注册 [先注册或登录用户，之后设置密码]
	 * 
	 * @param phone
	 *            手机号
	 * @param code
	 *            验证码
	 * @param password
	 *            密码
	 * @param ctx
	 * @return
	 * @throws ParseException
	 * @throws ConnectTimeoutException
	 * @throws IOException
	 * @throws Exception
	 */
	public BaseResult register(String phone, String code, String password,
			Context ctx) throws ParseException, ConnectTimeoutException,
			IOException, Exception {

		// Device details are gathered from Util before any network call and sent with the
		// registration request.
		String osinfo = Util.getClientInfo();
		String macAddr = Util.getMac(ctx);
		String imei = Util.getIMEI(ctx);
		String ip = Util.getIP();

		RegistResult result = regOrLogin(phone, code, osinfo, macAddr, imei, ip);
		// A result code of 1 counts as success, and only then is the password set. Registration 1
		// with set 1 returns the registration result, registration 1 with set 0 returns the
		// set-password result, and registration 0 returns the registration result without setting
		// a password.
		if (result.getResult() == 1) {
			BaseResult result2 = resetPwd(phone, password);
			// 用于判断设置密码是否成功
			if (result2.getResult() == 1) {
				return result;
			} else {
				return result2;
			}
		}
		return result;
	}

}
