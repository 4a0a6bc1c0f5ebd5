/*
 * Sets a new password after the forgotten-password step, for the phone passed in the intent. Its
 * view is inflated into the base activity's container rather than set as the content view, and the
 * title bar is set up in onResume. After a RegexUtil.verifyPwd check, the reset request runs on a
 * worker thread and posts RESETPWDSUCESS or RESETPWDFAIL to handler. On success a centered toast
 * is shown, and two seconds later task saves the phone and password, opens MainActivity and
 * finishes with RESULT_CODE_HAS_MODIFY_PASSWORD_OK.
 */
package com.pingan.pavoipphone.ui.activities;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.garlero.http.HTTPInterface;
import com.garlero.http.result.BaseResult;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.CommonMethod;
import com.pingan.pavoipphone.util.RegexUtil;
import com.pingan.pavoipphone.util.Tools;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.ParseException;

/**
 * 忘记密码后在次确认密码
 *
 */
public class HasResetPwdActivity extends BaseActivity {
	private EditText pwd;
	private Button checked;
	private boolean istrue = false;
	private Button has_btn;
	//修改密码成功
	private static final int RESETPWDSUCESS =60;
	//修改密码失败
	private static final int RESETPWDFAIL = 61;
	private String pwdString = "";
	private String phone = "";
	private String code = "";
	private ImageView progress;//登录进度条
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No setContentView is called here, so linearlayout_container must already exist in the
		// base activity's layout for addView to work.
		View view =getLayoutInflater().inflate(R.layout.acitivity_has_reset_pwd, null);
		FrameLayout frameLayout=(FrameLayout)findViewById(R.id.linearlayout_container);
		frameLayout.addView(view);
		if(getIntent() != null){
			phone  = getIntent().getStringExtra("phone");
			code  = getIntent().getStringExtra("code");
		}
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Title bar color, title and buttons are applied again on every resume.
		getHeadView().setBackgroundResource(R.color.title_bar_blue);
		getHeadView().setTitle(R.string.reset_pwd);
		showRightButton(false);
		setLeftButtonText("");
	}

	private void initView(){
		progress = (ImageView)findViewById(R.id.progress);
		checked = (Button) findViewById(R.id.checked);
		pwd = (EditText) findViewById(R.id.pwd);
		has_btn = (Button) findViewById(R.id.has_btn);
		// Each tap flips istrue, swaps the eye icon and switches between plain and masked input,
		// then keeps the cursor at the end.
		checked.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				istrue = !istrue;
				if (istrue) {
					checked.setBackgroundDrawable(getResources().getDrawable(R.drawable.eye_press));
					pwd.setInputType(InputType.TYPE_CLASS_TEXT);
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
				// Only the empty and RegexUtil.verifyPwd checks run before the request; there is
				// no Chinese-character, phone or network check.
				pwdString = pwd.getText().toString().trim();
				if (TextUtils.isEmpty(pwdString)) {
					Toast.makeText(HasResetPwdActivity.this, "填入的密码不能为空", Toast.LENGTH_SHORT).show();
				}else if(!RegexUtil.verifyPwd(pwdString)){
					Toast.makeText(HasResetPwdActivity.this, R.string.wrong_rules_pwd,Toast.LENGTH_SHORT).show();
				}else{
					// Disables the button and starts the spinner so the reset cannot be sent
					// twice.
					resumeBarState(false);//更换button显示状态
					CommonMethod.HideKeyboard(has_btn);
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message msg = Message.obtain();
							try {
								// Goes straight to resetPwd with no user-info lookup first; a
								// result of 1 is success, and any other value goes to RESETPWDFAIL
								// with the code in obj.
								BaseResult resetResult = HTTPInterface.getInstance().resetPwd(phone, pwdString);
								if (resetResult.getResult() == 1){
									msg.what = RESETPWDSUCESS;
									msg.obj = resetResult;
									handler.sendMessage(msg);
								}else{
									msg.what = RESETPWDFAIL;
									msg.obj = resetResult.getResult();
									handler.sendMessage(msg);
								}
							} catch (ParseException e) {
								// Every exception becomes an empty RESETPWDFAIL, so handler cannot
								// tell it apart from a refused reset.
								handler.sendEmptyMessage(RESETPWDFAIL);
								e.printStackTrace();
							} catch (IOException e) {
								handler.sendEmptyMessage(RESETPWDFAIL);
								e.printStackTrace();
							} catch (Exception e) {
								handler.sendEmptyMessage(RESETPWDFAIL);
								e.printStackTrace();
							}
						}
					}).start();
				
				}
			}
		});
	}
	
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case RESETPWDSUCESS: //修改密码成功，显示修改成功并到主界面
				// The button stays disabled; task later finishes the activity.
				modifyPwdSuccedToast();
				break;
			case RESETPWDFAIL:
				// Restores the button so the user can try again.
				resumeBarState(true);
				Toast.makeText(HasResetPwdActivity.this, "修改密码失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				// Any other what code is shown as its bare number in a toast.
				Toast.makeText(HasResetPwdActivity.this, String.valueOf(msg.what), Toast.LENGTH_SHORT).show();
				break;

			}
		}
	};
	
	/**
	 * 恢复初始状态
	 * @param isResume
	 */
	private void resumeBarState(boolean isResume){
		if(isResume){
			progress.setVisibility(View.GONE);
			has_btn.setText(R.string.confirm);
			has_btn.setEnabled(true);
		}else{
			has_btn.setText("");
			has_btn.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			AnimationDrawable animationDrawable = (AnimationDrawable)progress.getBackground();
			animationDrawable.start();
		}
	}
	
	Toast toast = null;
	/**
	 * Made along with the activity; task runs on this timer's own thread.
	 */
	Timer timer = new Timer();
	TimerTask task = new TimerTask() {

		@Override
		public void run() {
			if (toast != null) {
				toast.cancel();
			}
			// The phone and password are stored only here, two seconds after the server accepted
			// the reset.
			AccountKeeper.saveAccount(HasResetPwdActivity.this, phone);
			AccountKeeper.savePassword(HasResetPwdActivity.this, pwdString);
			MainActivity.actionStart(HasResetPwdActivity.this);
			Tools.openActivityAnimation(HasResetPwdActivity.this);
			// Sets the result before finish so the calling screen receives it.
			setResult(ForgetPwdActivity.RESULT_CODE_HAS_MODIFY_PASSWORD_OK);
			finish();
		}

	};
	
	private void modifyPwdSuccedToast(){
			View layout = LayoutInflater.from(this).inflate(R.layout.modify_pwd_succed, null);
			// Uses the application context so the toast can remain visible while this activity
			// finishes.
			toast = new Toast(getApplicationContext());
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setView(layout);
			toast.show();
			// Waits 2000 ms, twice the modify screen's delay, before task runs.
			timer.schedule(task, 2000);
	}
	
	
}
