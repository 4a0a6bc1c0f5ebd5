/*
 * Lets the signed-in user change their password. initView wires two eye buttons that switch the
 * old and new fields between plain and masked text, a link to the forgot-password screen, and a
 * submit button that checks both fields are non-empty before calling modifypwd. modifypwd runs the
 * network calls on a worker thread, using old_pwd_str and new_pwd_str as captured on the UI thread
 * just before. It reports the outcome by sending a message to handler, which shows a toast on the
 * main thread.
 */
package com.pingan.pavoipphone.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.http.HTTPInterface;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.Tools;

/**
 * 功能：修改密码
 */
public class ModifyPwdActivity extends BaseActivity {
	private TextView forget_pwd;

	/**
	 * Message codes that handler switches on; any other what value is ignored.
	 */
	private  static final int RESETPWDSUCESS=60;
	
	private  static final int RESETPWDFAIL=61;
	
	/**
	 * Visibility flags for the old and new fields, starting false, so the first tap on an eye
	 * button shows the text and the eye_press image.
	 */
	private boolean istrue1 = false;

	private boolean istrue2 = false;

	private Button checked_1, checked_2;
	private Button sms_ok;

	EditText old_pwd, new_pwd;

	String old_pwd_str;
	private String new_pwd_str;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated without a parent and added into the container from the base
		// activity, so initView has to run after addView for findViewById to find these views.
		View view = getLayoutInflater().inflate(
				R.layout.activity_modifypwd, null);

		FrameLayout linearLayout = (FrameLayout) findViewById(R.id.linearlayout_container);
		linearLayout.addView(view);

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Header styling lives in onResume, so it is applied again each time the screen returns to
		// the foreground.
		getHeadView().setBackgroundResource(R.color.title_bar_blue);
		getHeadView().setTitle(R.string.reset_pwd);
		showRightButton(false);
		setLeftButtonText("");
	}

	private void initView() {
		forget_pwd = (TextView) findViewById(R.id.forget_pwd);

		checked_1 = (Button) findViewById(R.id.checked_1);
		checked_2 = (Button) findViewById(R.id.checked_2);
		sms_ok = (Button) findViewById(R.id.sms_ok);

		old_pwd = (EditText) findViewById(R.id.old_pwd);
		new_pwd = (EditText) findViewById(R.id.new_pwd);

		forget_pwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 进入忘记密码界面
				Intent intent=new Intent();
				intent.setClass(ModifyPwdActivity.this,ForgetPwdActivity.class	);
				// Passes the caller tag "SettingsFragment" under the key activityFlag to the
				// forgot-password screen.
				intent.putExtra("activityFlag", "SettingsFragment");
				startActivity(intent);
				Tools.openActivityAnimation(ModifyPwdActivity.this);
			}
		});
		
		checked_1.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				istrue1 = !istrue1;
				if (istrue1) {
					checked_1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.eye_press));
					// 设置为可见的密码
					old_pwd.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					checked_1.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.eye_normal));
					// 设置为隐藏的密码
					old_pwd.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// 让光标保持最后的位置
				old_pwd.setSelection(old_pwd.getText().length());
			}

		});
		checked_2.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				istrue2 = !istrue2;
				if (istrue2) {
					checked_2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.eye_press));
					// 设置为可见的密码
					new_pwd.setInputType(InputType.TYPE_CLASS_TEXT);
				} else {
					checked_2.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.eye_normal));
					// 设置为隐藏的密码
					new_pwd.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				// 让光标保持最后的位置
				new_pwd.setSelection(new_pwd.getText().length());
			}
		});

		sms_ok.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				// Input is trimmed first, so a field holding only spaces counts as empty and gets
				// a toast, while " abc " is sent as "abc".
				old_pwd_str = old_pwd.getText().toString().trim();
				new_pwd_str = new_pwd.getText().toString().trim();

				if (TextUtils.isEmpty(old_pwd_str)) {
					Toast.makeText(ModifyPwdActivity.this, "旧密码不能为空",
							Toast.LENGTH_SHORT).show();
				} else if (TextUtils.isEmpty(new_pwd_str)) {
					Toast.makeText(ModifyPwdActivity.this, "新密码不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					modifypwd();
				}

			}
		});

	}

	/**
	 * Created during field initialisation on the UI thread, so it is bound to the main looper and
	 * its toasts run there even though modifypwd sends from a background thread.
	 */
	final Handler  handler= new Handler() {
	
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case RESETPWDSUCESS:
				//修改成功
				Toast.makeText(ModifyPwdActivity.this, "修改密码成功", Toast.LENGTH_SHORT).show();
				break;
				
			case RESETPWDFAIL:
				//修改失败
				Toast.makeText(ModifyPwdActivity.this, "修改密码失败", Toast.LENGTH_SHORT).show();
				break;
				
			default:
				break;
				
			}
		}
		
	};

	
	private void modifypwd() {
		new Thread(new Runnable() {
			
			public void run() {
				// 修改手机密码：旧密码校验通过后设置新密码
				String account = AccountKeeper.getAccount(ModifyPwdActivity.this);
				Message msg = Message.obtain();
				// Failure is the default, so a non-1 result from either call, or any exception
				// they throw, ends in the failure toast.
				msg.what = RESETPWDFAIL;
				try {
					// The && short-circuits: resetPwd is called only when getUserInfo accepts the
					// old password with result 1, and the new password is saved locally only when
					// both return 1.
					if (HTTPInterface.getInstance().getUserInfo(account, old_pwd_str).getResult() == 1
							&& HTTPInterface.getInstance().resetPwd(account, new_pwd_str).getResult() == 1) {
						AccountKeeper.savePassword(ModifyPwdActivity.this, new_pwd_str);
						msg.what = RESETPWDSUCESS;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}).start();
		
	}

}
