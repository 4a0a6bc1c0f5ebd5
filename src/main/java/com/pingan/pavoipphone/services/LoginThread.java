/*
 * Performs one login request on its own thread and reports the outcome as a Message to a handler.
 * The context and handler are held weakly: if the context is gone nothing runs, and if the handler
 * is gone the result is dropped. On result code 1 the account, password, number and uid are saved
 * through AccountKeeper before the success message is sent.
 */
package com.pingan.pavoipphone.services;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garlero.http.HTTPInterface;
import com.garlero.http.result.UserInfoResult;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.LogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.ParseException;
import org.apache.http.conn.ConnectTimeoutException;

public class LoginThread extends Thread {

	private String account;
	private String password;
	private WeakReference<Handler> ref;
	private WeakReference<Context> contextRef;
	
	public static final int MSG_LOGIN_SUCCESS = 0;
	public static final int MSG_LOGIN_FAIL = 1;
	public static final int MSG_PASSWORD_ERROR = 5;
	public static final int MSG_USER_NOT_EXIST = 6;
	public static final int MSG_LOGIN_TIMEOUT = 8;
	/**
	 * Values of Message.what sent to the handler.
	 */
	public static final int SERVICE_ERROR = 7;

	public LoginThread(Context context, Handler handler, String account, String password) {
		contextRef = new WeakReference<Context>(context);
		ref = new WeakReference<Handler>(handler);
		this.account = account;
		this.password = password;
	}

	@Override
	public void run() {
		Context context = contextRef.get();
		UserInfoResult userInfoResult;
		if (context != null) {
			LogUtils.logToDefaultFile(context, "============login step 1 start");
			Message msg = Message.obtain();
			// Default, so an unmatched result code or an exception not mapped below ends as
			// MSG_LOGIN_FAIL.
			msg.what = MSG_LOGIN_FAIL;
			try {
				userInfoResult = HTTPInterface.getInstance().getUserInfo(account, password);
				// The code groups tested by these separate ifs do not overlap, so at most one sets
				// what.
				if (userInfoResult.getResult() == 1) {
					msg.what = MSG_LOGIN_SUCCESS;
					msg.obj = userInfoResult;

					AccountKeeper.saveAccount(context, account);
					AccountKeeper.savePassword(context, password);
					AccountKeeper.saveNumber(context, userInfoResult.getNumber());
					AccountKeeper.saveUid(context, userInfoResult.getUid());
				}

				// 密码错误
				if (userInfoResult.getResult() == 402 || userInfoResult.getResult() == 403) {
					msg.what = MSG_PASSWORD_ERROR;
					msg.obj = userInfoResult;
				}
				// 用户不存在
				if (userInfoResult.getResult() == 304 || userInfoResult.getResult() == 303) {
					msg.what = MSG_USER_NOT_EXIST;
					msg.obj = userInfoResult;
				}
				// 服务错误
				if (userInfoResult.getResult() == 101 || userInfoResult.getResult() == 102 || userInfoResult.getResult() == 103 || userInfoResult.getResult() == 104 || userInfoResult.getResult() == 201 || userInfoResult.getResult() == 202 || userInfoResult.getResult() == 203) {
					msg.what = SERVICE_ERROR;
					msg.obj = userInfoResult;
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				// ConnectTimeoutException is an IOException subclass, so its catch must precede
				// the IOException one; a ParseException keeps MSG_LOGIN_FAIL.
				msg.what = MSG_LOGIN_TIMEOUT;
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				msg.what = MSG_LOGIN_TIMEOUT;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The handler is fetched only after the request, so it may have been collected in the
			// meantime.
			Handler handler = ref.get();
			if (handler != null) {
				LogUtils.logToDefaultFile(context, "============handler not null");
				handler.sendMessage(msg);
			}
			LogUtils.logToDefaultFile(context, "============login step 1 finished");
		}

	}

}
