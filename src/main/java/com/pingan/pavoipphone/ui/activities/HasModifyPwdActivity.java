/*
 * Collects a new password for the phone number passed in the intent, checks it on the device, then
 * on a worker thread first queries user info and, unless the result is 303, requests a password
 * reset. The worker never touches views; it posts one message whose what code selects a branch in
 * handler on the main thread. On success the phone and password are stored, a centered toast is
 * shown, and one second later task closes every activity, sends the logout broadcast, starts
 * SplashActivity and finishes. The activityFlag extra picks the layout, and initView expects that
 * layout to hold every view it looks up.
 */
package com.pingan.pavoipphone.ui.activities;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlero.http.HTTPInterface;
import com.garlero.http.result.BaseResult;
import com.garlero.http.result.UserInfoResult;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.common.CommonDialog;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.CommonMethod;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.RegexUtil;
import com.pingan.pavoipphone.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 修改密码，设置登陆密码界面
 *
 */
public class HasModifyPwdActivity extends BaseActivity{
	private EditText pwd;
	private Button checked;
	/**
	 * Eye-toggle state: true while the password is shown as plain text; starts false, so the field
	 * begins masked.
	 */
	private boolean istrue = false;
	private Button has_btn;
	/**
	 * Message what codes sent from the worker thread to handler; only their being distinct
	 * matters.
	 */
	private static final int RESETPWDSUCESS = 60;
	private static final int RESETPWDFAIL = 61;
	private static final int NUMBER_NO_REGISTER = 62;
	private static final int TIME_OUT = 63;
	private String phone = "";
	private String pwdString = "";
	protected static final String TAG = "HasModifyPwdActivity";
	private String code = "";
	private ImageView progress;//登录进度条
	private Button backButton;
	/**
	 * Name of the screen that opened this one; onCreate uses it to choose the layout.
	 */
	private String activityFlag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent() != null){
			phone  = getIntent().getStringExtra("phone");
			code  = getIntent().getStringExtra("code");
			activityFlag = getIntent().getStringExtra("activityFlag");
			Log.e(TAG, "HasModifyPwdActivity-->activityFlag-->"+activityFlag);
			// Only these three values set a layout, and initView needs one of them to find its
			// views.
			if("SettingsFragment".equals(activityFlag)||"MainActivity".equals(activityFlag)){
				setContentView(R.layout.activity_setting_has_modify);
			}else if("LoginActivity".equals(activityFlag)){
				setContentView(R.layout.activity_has_modify);
			}
			initView();
		}
	}

	private void initView(){
		progress = (ImageView)findViewById(R.id.progress);
		checked = (Button) findViewById(R.id.checked);
		pwd = (EditText) findViewById(R.id.pwd);
		has_btn = (Button) findViewById(R.id.has_btn);
		backButton = (Button)findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Each tap flips istrue and switches both the eye icon and the field's input type to
		// match.
		checked.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				istrue = !istrue;
				if (istrue) {
					checked.setBackgroundDrawable(getResources().getDrawable(R.drawable.eye_press));
					// Text class without the password variation shows the characters.
					pwd.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					checked.setBackgroundDrawable(getResources().getDrawable(R.drawable.eye_normal));
					pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// Puts the cursor back at the end of the text after the input type changes.
				pwd.setSelection(pwd.getText().length());
			}
		});
		has_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in order and stop at the first failure: empty, RegexUtil.verifyPwd
				// rules, Chinese characters, a password that RegexUtil.checkPwd flags against the
				// phone, then network availability.
				pwdString = pwd.getText().toString().trim();
				if (TextUtils.isEmpty(pwdString)) {
					Toast.makeText(HasModifyPwdActivity.this, "填入的密码不能为空", Toast.LENGTH_SHORT).show();
				}else if(!RegexUtil.verifyPwd(pwdString)){
					Toast.makeText(HasModifyPwdActivity.this, R.string.wrong_rules_pwd,Toast.LENGTH_SHORT).show();
				}else if(Tools.hasChinese(pwdString)){
					Toast.makeText(HasModifyPwdActivity.this, R.string.no_chinese,Toast.LENGTH_SHORT).show();
				}else if(RegexUtil.checkPwd(phone, pwdString)){
					Toast.makeText(HasModifyPwdActivity.this, R.string.no_phone_last6chars,Toast.LENGTH_SHORT).show();
				}else if(!NetworkUtil.isNetworkAvailable(HasModifyPwdActivity.this)){
					Toast.makeText(HasModifyPwdActivity.this, R.string.no_network,Toast.LENGTH_SHORT).show();
				}else{
					// Disables the button and starts the spinner before the request so it cannot
					// be sent twice; every failure branch in handler turns it back on.
					resumeBarState(false);//更换button显示状态
					CommonMethod.HideKeyboard(has_btn);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// One message serves every outcome and is sent once at the end, except
							// on the 303 path, which sends it and returns early.
							Message msg = Message.obtain();
							try {
								UserInfoResult infoResult = HTTPInterface.getInstance().getUserInfo(phone,pwdString);
								int result = infoResult.getResult();
								// A result of 303 from getUserInfo goes to NUMBER_NO_REGISTER, and
								// resetPwd is never called.
								if(303 == result){
									msg.what = NUMBER_NO_REGISTER;
									handler.sendMessage(msg);
									return;
								}
								BaseResult resetResult = HTTPInterface.getInstance().resetPwd(phone, pwdString);
								System.out.println("返回码--"+resetResult.getResult());
								if (resetResult.getResult() == 1){
									msg.what = RESETPWDSUCESS;
									// If the saved account is a different phone, its stored uid is
									// cleared before this phone is saved, so no uid from another
									// account stays behind.
									if(!(phone.equals(AccountKeeper.getAccount(HasModifyPwdActivity.this)))){
										AccountKeeper.clearUserUid(HasModifyPwdActivity.this);
									}
									AccountKeeper.saveAccount(HasModifyPwdActivity.this, phone);
									AccountKeeper.savePassword(HasModifyPwdActivity.this, pwdString);
									msg.obj = resetResult;
								}else{
									msg.what = RESETPWDFAIL;
									// The raw result code travels in obj, but handler shows only a
									// generic message.
									msg.obj = resetResult.getResult();
								}
							} catch (Exception e) {
								msg.what = TIME_OUT;
								e.printStackTrace();
							}
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
		});
	}
	
	/**
	 * 恢复初始状态
	 * @param isResume
	 */
	private void resumeBarState(boolean isResume){
		if(isResume){
			progress.setVisibility(View.GONE);
			has_btn.setText(R.string.modify_pwd);
			has_btn.setEnabled(true);
		}else{
			has_btn.setText("");
			has_btn.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			AnimationDrawable animationDrawable = (AnimationDrawable)progress.getBackground();
			animationDrawable.start();
		}
	}
	
	/**
	 * Built with the activity on the main thread, so handleMessage runs there and may update views
	 * for the worker.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NUMBER_NO_REGISTER: //用户未注册
				resumeBarState(true);
				notifyUserToRegist();
				break;
			// The button is not restored here; it stays disabled until task finishes the activity.
			case RESETPWDSUCESS: //修改密码成功，显示修改成功
				modifyPwdSuccedToast();
				break;
			case RESETPWDFAIL:
				resumeBarState(true);
				Toast.makeText(HasModifyPwdActivity.this, R.string.service_failed, Toast.LENGTH_SHORT).show();
				break;
			case TIME_OUT://超时
				resumeBarState(true);
				Toast.makeText(HasModifyPwdActivity.this, R.string.time_out, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	Toast toast = null;
	Timer timer;
	/**
	 * Runs on the Timer's own thread one second after the success toast.
	 */
	TimerTask task = new TimerTask() {

		@Override
		public void run() {
			// Cancelling from inside the task lets the timer thread end once this run returns.
			timer.cancel();
			if (toast != null) {
				toast.cancel();
			}
			exitAll();
			Tools.sendServiceLogoutBroadCast(HasModifyPwdActivity.this);
			SplashActivity.actionStart(HasModifyPwdActivity.this);
			Tools.openActivityAnimation(HasModifyPwdActivity.this);
			setResult(ForgetPwdActivity.RESULT_CODE_HAS_MODIFY_PASSWORD_OK);
			finish();
		}

	};
	
	/**
	 * 修改密码成功后弹窗，退出后重新进入启动页
	 */
	private void modifyPwdSuccedToast(){
			View layout = LayoutInflater.from(this).inflate(R.layout.modify_pwd_succed, null);
			// Uses the application context so the toast can remain on screen while this activity
			// finishes.
			toast = new Toast(getApplicationContext());
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setView(layout);
			toast.show();
			timer = new Timer();
			// Waits 1000 ms so the success toast is seen before task leaves the screen.
			timer.schedule(task, 1000);
	}
	
	/**
	 * 提示用户没有注册
	 */
	private void notifyUserToRegist(){
		// Shows the not-registered text; OK opens SplashActivity without finishing this activity,
		// and cancel uses CommonDialog's default listener.
		CommonDialog commonDialog = new CommonDialog(this, null);
		commonDialog.setContentGone();
		commonDialog.setContent2(getResources().getString(R.string.user_not_exsit));
		commonDialog.setDefaultCancelBtnListener();
		commonDialog.setOkBtnListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SplashActivity.actionStart(HasModifyPwdActivity.this);
			}
		});
		commonDialog.show();
	}

}
