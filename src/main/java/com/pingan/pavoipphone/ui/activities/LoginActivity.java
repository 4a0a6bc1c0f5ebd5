/*
 * Runs the login screen: it checks the typed phone number and password, then starts a LoginThread
 * that reports back through the handler with message codes. On success the handler opens
 * MainActivity, sets a login-OK result for the caller and closes this screen. Every failure path
 * goes through notifyProblem, which shows the error and undoes the busy state that login() set up.
 * Stored account and password from AccountKeeper prefill the fields. The back paths go through
 * activityFinish, which returns to FirstActivity unless the screen was opened with flag
 * "GuideActivity".
 */
package com.pingan.pavoipphone.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.services.CallService;
import com.pingan.pavoipphone.services.LoginThread;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.AnalysisUtil;
import com.pingan.pavoipphone.util.CommonMethod;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.pingan.pavoipphone.util.Tools;

public class LoginActivity extends BaseActivity {
	private static final String TAG = "LoginActivity";
	private Button back;
	private Button login;
	private EditText phone_num;
	private EditText pwd;
	private String account;
	private String password;
	private ImageView progress;
	private TextView error_pwd;
	private CallService service = null;
	private TextView smsCodeLogin;
	private TextView forget_pwd;
	private ImageView delete_icon;
	/**
	 * Read from the "flag" intent extra in initView; it is null when opened through actionStart.
	 */
	private String activityFlag;
	/**
	 * handle LoginThread result messages
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {

			// The result code lets the activity that started this one know the login succeeded
			// before this one finishes.
			case LoginThread.MSG_LOGIN_SUCCESS:
				MainActivity.actionStart(LoginActivity.this);
				Tools.openActivityAnimation(LoginActivity.this);
				setResult(FirstActivity.RESULT_CODE_LOGIN_OK);
				finish();
				Tools.finishActivityAnimation(LoginActivity.this);
				break;
			// This is the only failure case that also reports an analytics event.
			case LoginThread.MSG_LOGIN_FAIL:
				Log.e(TAG, "登录-->登录失败");
				AnalysisUtil.event_login_login(LoginActivity.this, "failure");
				Log.d(TAG, "http interface fail");
				notifyProblem(R.string.service_failed);
				break;
			case LoginThread.MSG_PASSWORD_ERROR:
				Log.d(TAG, "http interface fail");
				notifyProblem(R.string.password_error);
				break;
			case LoginThread.MSG_USER_NOT_EXIST:
				Log.d(TAG, "http interface fail");
				notifyProblem(R.string.user_not_exsit);
				break;
			case LoginThread.SERVICE_ERROR:
				Log.d(TAG, "http interface fail");
				notifyProblem(R.string.service_failed);
				break;
			case LoginThread.MSG_LOGIN_TIMEOUT:
				Log.d(TAG, "http interface fail");
				notifyProblem(R.string.time_out);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
		if (NetworkUtil.isNetworkAvailable(LoginActivity.this)) {
			checkUpdate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		activityFinish();

	}
	
	/**
	 * With flag "GuideActivity" it only closes; otherwise it opens FirstActivity first so the user
	 * lands there.
	 */
	private void activityFinish() {
		if ("GuideActivity".equals(activityFlag)) {
			finish();
		} else {
			Intent intent = new Intent(this, FirstActivity.class);
			startActivity(intent);
			Tools.finishActivityAnimation(this);
			finish();
		}
	}
	
	/**
	 * Posted through runOnUiThread so it can be called from any thread. It reverses login(): it
	 * stops the progress animation, hides the indicator and restores and re-enables the login
	 * button. The cast expects the progress view's background to be an AnimationDrawable.
	 */
	protected void notifyProblem(final int res) {
		runOnUiThread(new Runnable() {
			public void run() {

				AnimationDrawable animationDrawable = (AnimationDrawable) progress
						.getBackground();

				animationDrawable.stop();
				error_pwd.setVisibility(View.VISIBLE);
				error_pwd.setText(res);

				progress.setVisibility(View.GONE);
				login.setText(R.string.login_text);
				login.setEnabled(true);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		progress = (ImageView) findViewById(R.id.progress);
		smsCodeLogin = (TextView) findViewById(R.id.sms_code_login);
		forget_pwd = (TextView) findViewById(R.id.forget_pwd);
		error_pwd = (TextView) findViewById(R.id.error_pwd);
		back = (Button) findViewById(R.id.back);
		pwd = (EditText) findViewById(R.id.pwd);
		activityFlag = getIntent().getStringExtra("flag");

		login = (Button) findViewById(R.id.login);
		phone_num = (EditText) findViewById(R.id.phone_num);
		delete_icon = (ImageView) findViewById(R.id.delete_icon);
		// The icon starts hidden and is shown on the first text change; only a tap on it hides it
		// again, so it stays visible even after the field is emptied by typing.
		delete_icon.setVisibility(View.GONE);
		phone_num.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(delete_icon.getVisibility() == View.GONE) {
					delete_icon.setVisibility(View.VISIBLE);
				}
			}
		});

		delete_icon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				phone_num.setText("");
				phone_num.requestFocus();
				delete_icon.setVisibility(View.GONE);
			}
		});

		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activityFinish();
			}
		});

		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Kept in fields because login() reads account and password from there.
				password = pwd.getText().toString().trim();
				account = phone_num.getText().toString().trim();
				// Checks run in order: empty account, then empty password, then network, and the
				// first one that fails shows its message and stops. For example, with both fields
				// empty only the phone-number message is shown.
				if (TextUtils.isEmpty(account)) {
					notifyProblem(R.string.phonenumber_on_empty);
					return;
				} else if (TextUtils.isEmpty(password)) {
					notifyProblem(R.string.pwd_no_empty);
					return;
				} else if (!NetworkUtil.isNetworkAvailable(LoginActivity.this)) {
					notifyProblem(R.string.no_network);
					CommonMethod.HideKeyboard(phone_num);
					return;
				} else {

					// Saves the trimmed account under the "account" preference key before starting
					// the login.
					if (!TextUtils.isEmpty(account))
						SharePreferenceUtil.setValue(LoginActivity.this,
								"account", account);
					CommonMethod.HideKeyboard(phone_num);
					login();
				}
			}
		});
		
		smsCodeLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalysisUtil.event_login_smscode_login(LoginActivity.this);
				Intent smsCodeLoginIntent = new Intent();
				smsCodeLoginIntent.setClass(LoginActivity.this, RegisterActivity.class);
				// RegisterActivity is reused for SMS-code login and is told which mode to use
				// through this extra.
				smsCodeLoginIntent.putExtra("flag", "SmsCodeLoginActivity");
				startActivity(smsCodeLoginIntent);
				Tools.openActivityAnimation(LoginActivity.this);
			}
		});
		forget_pwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.e(TAG, "登录-->忘记密码");
				AnalysisUtil.event_login_forget_password(LoginActivity.this);
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, ForgetPwdActivity.class);
				intent.putExtra("activityFlag", "LoginActivity");
				startActivity(intent);
				Tools.openActivityAnimation(LoginActivity.this);
			}
		});
		
		// The local password hides the field of the same name; the field is only set on a login
		// tap.
		String phoneStr = AccountKeeper.getAccount(this);
		String password = AccountKeeper.getPassword(this);
		
		if(!TextUtils.isEmpty(phoneStr)) {
			phone_num.setText(phoneStr);
			delete_icon.setVisibility(View.VISIBLE);
		}
		
		if(!TextUtils.isEmpty(password)) {
			pwd.setText(password);
		}
	}

	/**
	 * 登录
	 */
	private void login() {
		// The button is disabled and blanked so further taps cannot start a second LoginThread
		// until notifyProblem re-enables it.
		error_pwd.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);

		AnimationDrawable animationDrawable = (AnimationDrawable) progress
				.getBackground();
		animationDrawable.start();

		login.setEnabled(false);
		login.setText("");
		new LoginThread(LoginActivity.this, handler, account, password).start();

	}
	
	/**
	 * No "flag" extra is set here, so going back from a screen started this way leads to
	 * FirstActivity.
	 */
	public static void actionStart(Context context) {
		Intent it = new Intent(context, LoginActivity.class);
		context.startActivity(it);
	}
}
