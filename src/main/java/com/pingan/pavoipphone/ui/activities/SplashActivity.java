package com.pingan.pavoipphone.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.services.LoginThread;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.Tools;

/**
 * 启动路由：已保存账号、密码且有网络时自动登录（LoginThread），成功进入主界面；
 * 否则（或登录失败）进入欢迎界面 FirstActivity。
 */
public class SplashActivity extends BaseActivity {

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == LoginThread.MSG_LOGIN_SUCCESS) {
				MainActivity.actionStart(SplashActivity.this);
			} else {
				FirstActivity.actionStart(SplashActivity.this);
			}
			Tools.openActivityAnimation(SplashActivity.this);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_welcome);
		String account = AccountKeeper.getAccount(this);
		String password = AccountKeeper.getPassword(this);
		if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)
				&& NetworkUtil.isNetworkAvailable(this)) {
			new LoginThread(this, handler, account, password).start();
		} else {
			FirstActivity.actionStart(this);
			finish();
		}
	}

	public static void actionStart(Context context) {
		Intent intent = new Intent(context, SplashActivity.class);
		context.startActivity(intent);
	}
}
