/*
 * Sets the login password as the last step of registration, using the phone and code extras. After
 * checks on the device, the register request runs on a worker thread and posts REGISTERSUCESS or
 * REGISTERFAIL to handler on the main thread. On success handler saves the phone and password,
 * closes all activities, starts SplashActivity and returns RESULT_CODE_HAS_REGISTER_OK; on failure
 * it restores the button for another try. Taps on the field and on the finish button are also
 * reported through AnalysisUtil.
 */
package com.pingan.pavoipphone.ui.activities;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlero.http.HTTPInterface;
import com.garlero.http.result.BaseResult;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.AnalysisUtil;
import com.pingan.pavoipphone.util.CommonMethod;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.RegexUtil;
import com.pingan.pavoipphone.util.Tools;

import java.io.IOException;

import org.apache.http.ParseException;

/**
 * 注册，设置登陆密码界面
 *
 */
public class HasRegisterActivity extends BaseActivity {
	private EditText pwd;
	private Button checked;
	/**
	 * Eye-toggle state: true while the password is shown as plain text.
	 */
	private boolean istrue = false;
	private Button has_btn;
	private static final int REGISTERSUCESS = 20;
	private static final int REGISTERFAIL = 21;
	private static final int REGISTERERROR = 22;
	private String phone = "";
	private String pwdString = "";
	protected static final String TAG = "HasRegisterActivity";
	private String code ;
	private Button backButton;
	private ImageView progress;//登录进度条
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is fixed and set before the extras are read, so initView runs even when there
		// is no intent.
		setContentView(R.layout.activity_has_register);
		if(getIntent() != null){
			phone  = getIntent().getStringExtra("phone");
			code  = getIntent().getStringExtra("code");
		}
		initView();
		
	}

	private void initView() {
		progress = (ImageView)findViewById(R.id.progress);
		checked = (Button) findViewById(R.id.checked);
		pwd = (EditText) findViewById(R.id.pwd);
		// Reports an analytics event each time the password field is tapped.
		pwd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.e(TAG, "注册-->设置密码");
				AnalysisUtil.event_register_set_password(HasRegisterActivity.this);
			}
		});
		has_btn = (Button) findViewById(R.id.has_btn);
		backButton = (Button)findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Each tap flips istrue, swaps the eye icon and switches between plain and masked input,
		// then keeps the cursor at the end.
		checked.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				istrue = !istrue;
				if (istrue) {
					checked.setBackgroundDrawable(getResources().getDrawable(R.drawable.eye_press));
					pwd.setInputType(InputType.TYPE_CLASS_TEXT);//输入类型
				} else {
					checked.setBackgroundDrawable(getResources().getDrawable(R.drawable.eye_normal));
					pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				pwd.setSelection(pwd.getText().length());
			}
		});
		has_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The finish event is sent on every tap, before validation, so it counts attempts
				// that later fail the checks.
				Log.e(TAG, "注册-->设置密码完成");
				AnalysisUtil.event_register_finish(HasRegisterActivity.this);
				// Checks stop at the first failure: empty, RegexUtil.verifyPwd rules, Chinese
				// characters, then network; no check against the phone is made here.
				pwdString = pwd.getText().toString().trim();
				if (TextUtils.isEmpty(pwdString)) {
					Toast.makeText(HasRegisterActivity.this, "填入的密码不能为空", Toast.LENGTH_SHORT).show();
				} else if(!RegexUtil.verifyPwd(pwdString)) {
					Toast.makeText(HasRegisterActivity.this, R.string.wrong_rules_pwd, Toast.LENGTH_SHORT).show();
				} else if (Tools.hasChinese(pwdString)) {
					Toast.makeText(HasRegisterActivity.this, R.string.no_chinese, Toast.LENGTH_SHORT).show();
				}else if(!NetworkUtil.isNetworkAvailable(HasRegisterActivity.this)){
					Toast.makeText(HasRegisterActivity.this, R.string.no_network,Toast.LENGTH_SHORT).show();
				}else{
					CommonMethod.HideKeyboard(has_btn);
					// Disables the button and starts the spinner so the request cannot be sent
					// twice while it is running.
					resumeBarState(false);//更换button显示状态
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg = Message.obtain();
							try {
								// Sends the code from the intent together with the password; a
								// result of 1 counts as success, and any other value goes to
								// REGISTERFAIL with the code in obj.
								BaseResult regResult = HTTPInterface
										.getInstance().register(phone, code,
												pwdString, HasRegisterActivity.this);
								if (regResult.getResult() == 1) {
									msg.what = REGISTERSUCESS;
									msg.obj = regResult;
									handler.sendMessage(msg);
								} else {
									msg.what = REGISTERFAIL;
									msg.obj = regResult.getResult();
									handler.sendMessage(msg);
								}
							} catch (ParseException e) {
								handler.sendEmptyMessage(REGISTERFAIL);
								e.printStackTrace();
							} catch (IOException e) {
								handler.sendEmptyMessage(REGISTERFAIL);
								e.printStackTrace();
							} catch (Exception e) {
								handler.sendEmptyMessage(REGISTERFAIL);
								e.printStackTrace();
							}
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
			has_btn.setText(R.string.has);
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
	 * Created with the activity on the main thread, so its branches may touch views.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REGISTERSUCESS://注册成功
				// The phone and password are stored only after the server has returned 1.
				AccountKeeper.saveAccount(HasRegisterActivity.this, phone);
				AccountKeeper.savePassword(HasRegisterActivity.this, pwdString);
				Toast.makeText(HasRegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
				exitAll();
				SplashActivity.actionStart(HasRegisterActivity.this);
				Tools.openActivityAnimation(HasRegisterActivity.this);
				// The result is set just before finish so the calling screen receives
				// RESULT_CODE_HAS_REGISTER_OK.
				setResult(RegisterActivity.RESULT_CODE_HAS_REGISTER_OK);
				finish();
				break;
			case REGISTERFAIL:
				// Brings back the button text and enables it so the user can retry.
				resumeBarState(true);
				Toast.makeText(HasRegisterActivity.this, "注册失败",Toast.LENGTH_SHORT).show();
				break;
			case REGISTERERROR://验证码错误
				Toast.makeText(HasRegisterActivity.this, "验证码输入错误",Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
}
