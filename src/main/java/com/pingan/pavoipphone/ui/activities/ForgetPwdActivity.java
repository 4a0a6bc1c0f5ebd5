/*
 * Runs the forgot-password flow: checking the typed phone number, asking the server to text a
 * reset code, then checking the typed code before opening HasModifyPwdActivity. Each network call
 * runs on a background thread and reports back by posting a message to handler. The handler's
 * switch updates the UI: toasts, the spinner on the next button and the countdown on verify_get.
 * sendMsg always starts verifyGetTimer, whose TimerTask ticks once a second on the Timer's own
 * thread and shares count, timer and task with stopCountDown on the UI thread. When
 * HasModifyPwdActivity returns its OK result code, this screen closes.
 */
package com.pingan.pavoipphone.ui.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.http.HTTPInterface;
import com.garlero.http.result.CodeResult;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.common.CommonDialog;
import com.pingan.pavoipphone.common.YanZhengMaCheckThread;
import com.pingan.pavoipphone.util.CommonMethod;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.pingan.pavoipphone.util.Tools;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.ParseException;

/**
 * Which caller opened the screen arrives as the "activityFlag" extra. It picks the layout and
 * where back navigation goes, and it is passed on to HasModifyPwdActivity.
 */
public class ForgetPwdActivity extends BaseActivity {
	private String phone;
	private TextView phonenum;
	private String activityFlag;
	private Intent intent;
	private Button next;
	private EditText phone_num;
	private EditText pwd;
	private Button backButton;
	private Button nextButton;
	private Button verify_get;
	private ImageView progress;
	private String verify_code;

	// 定义请求修改密码界面请求码,和返回结果码
	public final static int REQUEST_CODE_HAS_MODIFY_PASSWORD_RESULT = 2001;
	public final static int RESULT_CODE_HAS_MODIFY_PASSWORD_OK = 2002;
	private static final String TAG="ForgetPwdActivity";
	private String passwd;

	/**
	 * 短信界面icon的状态文字
	 */
	private TextView sendmsg_content;

	/** 短信界面的两个按钮 */
	private Button sms_ok, sms_cancle;
	/** 发送短信类型标识，默认1 */
	private String type = "1";
	/**
	 * Message codes for handler. They must stay distinct from one another and from
	 * YanZhengMaCheckThread's codes, or the switch would run the wrong branch.
	 */
	private static final int GET_CODE_SUCESS=10;
	protected static final int SERVICE_ERROR = 0;
	private static final int UNREGISTED_PHONE_NUMBER = 41;
	private static final int GET_CODE_FAIL = 11;
	private static final int REQUEST_TOO_MUCH_TIMES = 51;
	private TextView resetpwd_info;
	private TextView resetpwd_title;
	private static final int TIME_OUT = 63;
	private static final int VERIFY_GET_TIMER_START = 60;
	private static final int VERIFY_GET_TIMER_CONTINUE = 61;
	private static final int VERIFY_GET_TIMER_END = 62;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		intent = getIntent();
		if (intent != null) {
			activityFlag = intent.getStringExtra("activityFlag");
			Log.e(TAG, "ForgetPwdActivity-->activityFlag-->" + activityFlag);
			// Settings and main-screen callers get the verify-code layout, and the login caller
			// gets the reset layout. initView then looks up ids in whichever layout was set.
			if ("SettingsFragment".equals(activityFlag)||"MainActivity".equals(activityFlag)) {
				setContentView(R.layout.activity_setting_verifycode);
			} else if ("LoginActivity".equals(activityFlag)){
				setContentView(R.layout.activity_resetpwd);
			}
			initView();

		}

	}
	@Override
	public void onBackPressed() {
		// The base class finishes the screen first. activityFinish then also reopens FirstActivity
		// when the caller was MainActivity.
		super.onBackPressed();
		activityFinish();
	}
	/**改activity 完成需要的动作已经特效*/
	private void activityFinish(){
		//判断是否是首页设置过来的
		if("MainActivity".equals(activityFlag)){
			// When the screen was reached from MainActivity, FirstActivity is started so the user
			// does not land back on a cleared stack.
			Intent intent=new Intent(this,FirstActivity.class);
			startActivity(intent);
			finish();
			Tools.finishActivityAnimation(this);
		}else{
			finish();
			Tools.finishActivityAnimation(this);
		}
	}

	/** 初始化界面 */
	private void initView() {
		// 初始化要动态改变的控件
		resetpwd_title = (TextView) findViewById(R.id.resetpwd_title);
		resetpwd_info = (TextView) findViewById(R.id.resetpwd_info);
		progress = (ImageView) findViewById(R.id.progress);

		 phonenum=(TextView)findViewById(R.id.phonenum1);
	     //初始化短信界面的两个按钮
	     sms_ok=(Button)findViewById(R.id.sms_ok);
	     sms_cancle=(Button)findViewById(R.id.sms_cancle);
	     
	     // The send path only runs when type is "1". verify_get sets type to "1" before the dialog
	     // appears.
	     sms_ok.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) { 
				if(type.equals("1")){
					sendMsg();
				}
			}});
	     sms_cancle.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			}});
	     
		// 电话号码控件
		phone_num = (EditText) findViewById(R.id.phone_num);
		// 验证码控件
		pwd = (EditText) findViewById(R.id.pwd);
		nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both fields are read again on every click, so edits made after the last send are
				// used.
				phone = phone_num.getText().toString().trim();
				verify_code = pwd.getText().toString().trim();
				if (!NetworkUtil.isNetworkAvailable(ForgetPwdActivity.this)) {
					Toast.makeText(ForgetPwdActivity.this,
							R.string.no_network, Toast.LENGTH_SHORT)
							.show();
				} else if (checkPhoneNumber(phone)
						&& checkVerifyCode(verify_code)) {
					// Starts the background check. handler's VERYFY_CODE_* cases restore the
					// button.
					checkIsRight();
					CommonMethod.HideKeyboard(nextButton);
				}
			}
		});
		// 点击返回按钮结束当前Activity
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activityFinish();
			}
		});

		// verification code get button.根据结果得到验证码
		verify_get = (Button) findViewById(R.id.verify_get);
		verify_get.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!NetworkUtil.isNetworkAvailable(ForgetPwdActivity.this)) {
					Toast.makeText(ForgetPwdActivity.this,
							R.string.no_network, Toast.LENGTH_SHORT)
							.show();
				} else {
					phone = phone_num.getText().toString().trim();
					if (checkPhoneNumber(phone)) {
						CommonMethod.HideKeyboard(phone_num);
						// The number is validated and shown in phonenum before the confirm dialog,
						// whose OK button calls sendMsg.
						type = "1";
						showSmsDialog();
						phonenum.setText(phone);
					}
				}
			}
		});

		// Prefills the phone field with the stored login account, if any.
		String phoneStr = (String) SharePreferenceUtil.getValue(this, "account", ""); // 读取手机号
		if (!TextUtils.isEmpty(phoneStr)) { // 若读取到手机号（登士人账号），则设置给手机输入框
			phone_num.setText(phoneStr);
		}
	}


	/**
	 * 检查验证码是否正确enable
	 */
	private void checkIsRight() {
		// Disables the next button and shows the spinner until handler gets one of the
		// verify-result messages.
		resumeBarState(false);
		new YanZhengMaCheckThread(phone, verify_code, handler).start();
	}
	/**
	 * 
	 * 请使用短信功能获取验证码短信对话框
	 */
	private void showSmsDialog() {
		final CommonDialog commonDialog = new CommonDialog(ForgetPwdActivity.this,
				new CommonDialog.DialogInterface() {
					@Override
					public void contentShow() {
					}
					@Override
					public void contentHide() {
					}
				});
		commonDialog.setContentGone();
		// The dialog body is the send-SMS prompt followed by the number on a new line.
		commonDialog.setContent2(getResources().getString(R.string.sendmsg)
				+ "\n" + phone);
		commonDialog.setOkBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing before sendMsg means a second tap cannot queue a second request.
				commonDialog.dismiss();
				sendMsg();
				
			}
		});
		commonDialog.setDefaultCancelBtnListener();
		commonDialog.show();
	}

	
	/** 切换下一步按钮与加载动画的显示状态 */
	private void resumeBarState(boolean isResume) {
		if (isResume) {
			progress.setVisibility(View.GONE);
			nextButton.setText(R.string.next_text);
			nextButton.setEnabled(true);
		} else {
			nextButton.setText("");
			nextButton.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			// progress's background must be an AnimationDrawable, or this cast throws.
			AnimationDrawable animationDrawable = (AnimationDrawable) progress
					.getBackground();
			animationDrawable.start();
		}
	}


	/** 结束动画 关闭activity */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// HasModifyPwdActivity answers 2001 with 2002 when the password was changed. Any other
		// result leaves this screen open so the user can retry.
		if (requestCode == REQUEST_CODE_HAS_MODIFY_PASSWORD_RESULT && resultCode == RESULT_CODE_HAS_MODIFY_PASSWORD_OK) {
			finish();
			Tools.finishActivityAnimation(ForgetPwdActivity.this); // 关闭activity
		}
	}
	/**
	 * count is decremented on the Timer thread. timer and task are swapped out on the UI thread by
	 * verifyGetTimer and stopCountDown.
	 */
	int count = 60;
	Timer timer = new Timer();
	// event:定时到时后要做的事
	TimerTask task = null;
     /**
      * 发送短信
      */
    private void sendMsg() {
		// The phone is read again here, so the dialog's confirm sends whatever is in the field
		// now.
		phone = phone_num.getText().toString().trim();
		new Thread(new Runnable(){
			@Override
			public void run() {
				// The empty check runs on the worker thread, so its toast has to be posted through
				// runOnUiThread.
				if (TextUtils.isEmpty(phone)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ForgetPwdActivity.this, "填入的手机号不能为空", Toast.LENGTH_SHORT).show();
						}
					});
					return;
				}else{
					//网络请求发送短信
					Message msg = Message.obtain();
					try {
						CodeResult coderesult =  HTTPInterface.getInstance().getResetPwdCode(phone);
						// Result 503 maps to REQUEST_TOO_MUCH_TIMES, 304 to
						// UNREGISTED_PHONE_NUMBER, 1 to GET_CODE_SUCESS, and the listed 1xx/2xx
						// codes to SERVICE_ERROR. Any other code sends no message at all, so the
						// countdown just keeps running.
						if(503 == coderesult.getResult()){
					     msg.what = REQUEST_TOO_MUCH_TIMES;
					     handler.sendMessage(msg);
						}else if(coderesult.getResult()==301){//error
							// msg comes from Message.obtain with what still 0, which equals
							// SERVICE_ERROR, so this shows the service-failed toast.
							handler.sendMessage(msg);
						}else if(1 ==coderesult.getResult()){//success
							handler.sendEmptyMessage(GET_CODE_SUCESS);
						}else if(304 == coderesult.getResult()){
							msg.what = UNREGISTED_PHONE_NUMBER;
							handler.sendMessage(msg);
						}else if(coderesult.getResult()==101
								||coderesult.getResult()==102
								||coderesult.getResult()==103
								||coderesult.getResult()==104
								||coderesult.getResult()==201
								||coderesult.getResult()==202
								||coderesult.getResult()==203
								){
							msg.what= SERVICE_ERROR;
							msg.obj =coderesult;
							handler.sendMessage(msg);
						}
					} catch (ParseException e) {
						// GET_CODE_FAIL has no case of its own in handler. It falls to default,
						// which shows service_failed and stops the countdown.
						handler.sendEmptyMessage(GET_CODE_FAIL);
						e.printStackTrace();
					} catch (IOException e) {
						msg.what = TIME_OUT;
						handler.sendMessage(msg);
						e.printStackTrace();
					}catch (Exception e) {
						handler.sendEmptyMessage(GET_CODE_FAIL);
						e.printStackTrace();
					}
				}
			}
		}).start();
		// The countdown starts at once, before the request answers and even when the phone is
		// empty. handler stops it early on REQUEST_TOO_MUCH_TIMES or in its default case.
		verifyGetTimer();
	}
    
	/**
	 * Created on the UI thread, so handleMessage runs there. Every background thread and timer
	 * tick posts here rather than touching views directly.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case YanZhengMaCheckThread.VERYFY_CODE_SUCESS:
				resumeBarState(true);
				// Hands the checked phone and code to HasModifyPwdActivity. The request code lets
				// onActivityResult close this screen once the password is changed.
				Intent intent = new Intent();
				intent.putExtra("phone", phone);
				// 如果有验证码,则传到下个界面
				intent.putExtra("code", verify_code);
				Log.e(TAG, "ForgetPwdActivity-->YanZhengMaCheckThread.VERYFY_CODE_SUCESS-->" + activityFlag);
				intent.putExtra("activityFlag", activityFlag);
				intent.setClass(ForgetPwdActivity.this, HasModifyPwdActivity.class);
				startActivityForResult(intent, REQUEST_CODE_HAS_MODIFY_PASSWORD_RESULT);
				break;
			case YanZhengMaCheckThread.VERYFY_CODE_ERROR:
				resumeBarState(true);
				Toast.makeText(ForgetPwdActivity.this,
						R.string.yanzhengma_is_wrong,
						Toast.LENGTH_SHORT).show();
				break;
			case YanZhengMaCheckThread.VERYFY_CODE_FAIL:
				resumeBarState(true);
				Toast.makeText(ForgetPwdActivity.this,
						R.string.service_failed, Toast.LENGTH_SHORT)
						.show();
				break;
			case GET_CODE_SUCESS:
				Toast.makeText(ForgetPwdActivity.this, "短信发送成功", Toast.LENGTH_SHORT).show();
				break;
			case SERVICE_ERROR:
				Toast.makeText(ForgetPwdActivity.this,
			    		R.string.service_failed, Toast.LENGTH_SHORT).show();
			    break;
			
			case UNREGISTED_PHONE_NUMBER:
			    break;
			case REQUEST_TOO_MUCH_TIMES:
				Toast.makeText(ForgetPwdActivity.this, R.string.request_too_much_times,
						Toast.LENGTH_SHORT).show();
				stopCountDown();
				break;
			//验证码计时重新开始
			case VERIFY_GET_TIMER_START:
				// msg.obj is the wait_verify_get string formatted with the current count. START
				// also disables the button and greys it out.
				verify_get.setText((String)msg.obj);
				verify_get.setEnabled(false);
				verify_get.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.common_btn_bg_orange_unenable));
				break;
			case VERIFY_GET_TIMER_CONTINUE:
                 verify_get.setText((String)msg.obj);
				break;
			// Sent both when the count reaches 0 and by stopCountDown. It puts the button's label,
			// enabled state and background back.
			case VERIFY_GET_TIMER_END:
				verify_get.setText(R.string.yanzhengma_get);
				verify_get.setEnabled(true);
				verify_get.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.yanzhengma));
				break;
			
			case TIME_OUT:
				// A timed-out request also restores the next button, in case it was showing the
				// spinner.
				resumeBarState(true);
				Toast.makeText(ForgetPwdActivity.this,R.string.time_out, Toast.LENGTH_SHORT).show();
				break;
			// Reached by GET_CODE_FAIL (11) and by any other unlisted code.
			default:
				Toast.makeText(ForgetPwdActivity.this, R.string.service_failed, Toast.LENGTH_SHORT).show();
				stopCountDown();
				break;
			}
		}
	};
	
	/**
	 * 验证码计时发送
	 */
	private void verifyGetTimer(){
		 // Every call cancels the last Timer and makes a new one, so only one countdown runs. For
		 // example, the first tick at 0 ms takes count from 60 to 59 (START). At 59000 ms count
		 // reaches 0, so END is sent and the timer is cancelled.
		 count =60;
		 timer.cancel();
		 timer=new Timer();
		 task=new TimerTask(){
			@Override
			public void run() {
				Message message = handler.obtainMessage(); 
				count--;
				if(count==59){
					message.what = VERIFY_GET_TIMER_START;
				}else if(count==0){
					timer.cancel();
					message.what =  VERIFY_GET_TIMER_END;
				}else{
					message.what =  VERIFY_GET_TIMER_CONTINUE;
				}
				message.obj = getResources().getString(R.string.wait_verify_get,count);
				handler.sendMessage(message);
			}
		 };
		 timer.schedule(task, 0, 1000);
	}
	
	/**
	 * Cancelling the task and its timer stops further ticks and the timer's thread. The END
	 * message re-enables verify_get. If no countdown ever started, nothing happens.
	 */
	private void stopCountDown(){
		if(task!=null){
			task.cancel();
			timer.cancel();
			handler.sendEmptyMessage(VERIFY_GET_TIMER_END);
		}
	}
}
