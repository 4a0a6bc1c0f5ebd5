/*
 * Runs phone-number registration. The user asks for an SMS code and enters it, the server checks
 * the code, and then an account is created with a random six-digit password. Each network call
 * runs on a new Thread and reports back by posting a Message to handler, whose what is one of the
 * constants below; handler makes every view change. The order is fixed: sendMsg requests the code
 * and starts the countdown, the next button runs checkIsRight, and only a REGISTERCODERIGHT reply
 * leads to stratRegister. The fields phone, verify_code and randomPassword are shared between the
 * UI thread, those worker threads and handler.
 */
package com.pingan.pavoipphone.ui.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlero.http.HTTPInterface;
import com.garlero.http.result.BaseResult;
import com.garlero.http.result.CodeResult;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.common.CommonDialog;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.AnalysisUtil;
import com.pingan.pavoipphone.util.CommonMethod;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.pingan.pavoipphone.util.Tools;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用户注册
 */
public class RegisterActivity extends BaseActivity {

	protected static final String TAG = "RegisterActivity";
	/**
	 * Message what codes used by the worker threads, the countdown timer and handler. They are all
	 * distinct and none is 0, so a Message left at its default what of 0 reaches the default
	 * branch.
	 */
	private static final int GETCODESUCESS = 0x0A;

	private static final int GETCODEFAIL = 0x0B;

	private static final int REQUEST_TOO_MUCH_TIMES = 0x0C;

	private static final int REGISTERCODERIGHT = 0x13;

	private static final int REGISTERSUCESS = 0x14;

	private static final int REGISTERFAIL = 0x15;

	private static final int REGISTERERROR = 0x16;

	private static final int VERIFY_GET_TIMER_START = 0x3C;

	private static final int VERIFY_GET_TIMER_CONTINUE = 0x3D;

	private static final int VERIFY_GET_TIMER_END = 0x3E;

	private static final int REGISTED_PHONE_NUMBER = 0x28;
	private static final int UNREGISTED_PHONE_NUMBER = 0x29;

	protected static final int NUMBER_IS_INVALID = 0x19;

	protected static final int TIME_OUT = 0x1A;

	protected static final int SERVICE_ERROR = 0x18;

	protected static final int NUMBER_IS_EXIST = 0x3F;
	/**
	 * Sent by checkIsRight for server result 503. handler has no case for it, so it falls to
	 * default, which only restores the next button.
	 */
	protected static final int YANZHENGMA_IS_OVER = 0x17;
	private Button backButton;
	private Button nextButton;
	private String passwd;
	private ImageView progress;
	private Button verify_get;
	/**
	 * Trimmed number read on the UI thread at each button click. The worker threads and the
	 * success branch of handler read it later.
	 */
	private String phone;
	private EditText pwd, phone_num;
	/**
	 * Trimmed code typed by the user, set on each next-button click before checkIsRight's thread
	 * reads it.
	 */
	private String verify_code;
	/**
	 * Set by stratRegister's worker thread before the register call. handler reads it only after
	 * REGISTERSUCESS arrives, then saves and displays it.
	 */
	private String randomPassword;
	/**
	 * Each verifyGetTimer call creates a new pair; stopCountDown cancels the current one.
	 */
	Timer timer = null;
	TimerTask task = null;
	private LinearLayout registered_dialog, content_lay;
	private TextView phonenum;
	private RelativeLayout layout_agreement;
	private CheckBox checkBox;
	private TextView tv_private_service;
	private Button sms_ok, sms_cancle;
	private TextView title;
	private TextView sendmsg_content;
	private Intent intent;
	/**
	 * The "flag" extra from the starting intent. It decides the title, the next-button text and
	 * what activityFinish does.
	 */
	private String activityFlag;
	private TextView init_pwd_prompt;
	/**
	 * onActivityResult acts only when the request code and the result code both match these
	 * values.
	 */
	public static final int REQUEST_CODE_HAS_REGISTER_RESULT = 101;
	public static final int RESULT_CODE_HAS_REGISTER_OK = 102;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage runs on the UI thread and may touch views that the worker and timer threads
	 * must not.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GETCODESUCESS:
				Toast.makeText(RegisterActivity.this, "短信发送成功",
						Toast.LENGTH_SHORT).show();
				// After a code is sent, the number is kept under "account" in preferences.
				if (!TextUtils.isEmpty(phone)) {
					SharePreferenceUtil.setValue(RegisterActivity.this, "account", phone);
				}
				break;
			
			case GETCODEFAIL:
				Toast.makeText(RegisterActivity.this, R.string.service_failed,
						Toast.LENGTH_SHORT).show();
				if (!TextUtils.isEmpty(phone)) {
					SharePreferenceUtil.setValue(RegisterActivity.this, "account", phone);
				}
				// Ends the countdown early so the user can ask for a code again right away.
				stopCountDown();
				break;
			

			case REQUEST_TOO_MUCH_TIMES:
				Toast.makeText(RegisterActivity.this,
						R.string.request_too_much_times, Toast.LENGTH_SHORT).show();
				stopCountDown();
				break;
			case REGISTERCODERIGHT:
				// The code passed the server check, so the account is now created with a new
				// password.
				stratRegister();
				break;
			case REGISTERSUCESS:
				// If a different account was saved before, its uid is cleared first. The new phone
				// and password then replace the saved ones.
				if (!phone.equals(AccountKeeper.getAccount(RegisterActivity.this))) {
					AccountKeeper.clearUserUid(RegisterActivity.this);
				}
				AccountKeeper.saveAccount(RegisterActivity.this, phone);
				AccountKeeper.savePassword(RegisterActivity.this, randomPassword);
				final CommonDialog commonDialog = new CommonDialog(
						RegisterActivity.this, null);
				commonDialog.setContent("提示");
				// The generated password is formatted into the message. The cancel button is
				// hidden, so OK is the only way to leave the dialog.
				commonDialog.setContent2(getResources().getString(
						R.string.register_password_notify, randomPassword));
			    commonDialog.setOkBtnText("确定");
				commonDialog.setOkBtnListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						commonDialog.dismiss();
						
						// On OK the dialog closes, exitAll runs, the splash screen starts and this
						// screen finishes.
						exitAll();
						SplashActivity.actionStart(RegisterActivity.this);
						Tools.openActivityAnimation(RegisterActivity.this);
						RegisterActivity.this.finish();
					}
				});

				commonDialog.setCancelBtnGone();
				commonDialog.show();

				break;
			case REGISTERFAIL:
				resumeBarState(true);
				Toast.makeText(RegisterActivity.this, R.string.service_failed,
						Toast.LENGTH_SHORT).show();
				break;
			case REGISTERERROR:
				resumeBarState(true);
				Toast.makeText(RegisterActivity.this, R.string.yanzhengma_is_wrong,
						Toast.LENGTH_SHORT).show();
				break;
			case NUMBER_IS_INVALID:
				resumeBarState(true);
				Toast.makeText(RegisterActivity.this, R.string.number_is_invalid,
						Toast.LENGTH_SHORT).show();
				break;
			case NUMBER_IS_EXIST:
				resumeBarState(true);
				Toast.makeText(RegisterActivity.this, R.string.number_is_exsit,
						Toast.LENGTH_SHORT).show();
				break;
			// Only a toast. sendMsg is the only sender of this code and never disables the next
			// button, so there is nothing to restore.
			case SERVICE_ERROR:
				Toast.makeText(RegisterActivity.this, R.string.service_failed,
						Toast.LENGTH_SHORT).show();
				break;
			// Sent when any exception ends a worker thread's request.
			case TIME_OUT:
				resumeBarState(true);
				Toast.makeText(RegisterActivity.this, R.string.time_out, Toast.LENGTH_SHORT).show();
				break;
			// Shows the inline already-registered panel and stops the countdown.
			case REGISTED_PHONE_NUMBER:
				showRegisteredDialog();
				stopCountDown();
				break;
			// Result 304 changes nothing in the UI, and the countdown keeps running.
			case UNREGISTED_PHONE_NUMBER:
				break;
			
			// First tick: the button shows the remaining seconds and is disabled until the END
			// message.
			case VERIFY_GET_TIMER_START:
				verify_get.setText((String) msg.obj);
				// 不可点击
				verify_get.setEnabled(false);
				// 不可点击的背景色
				verify_get.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.common_btn_bg_orange_unenable));
				break;
			case VERIFY_GET_TIMER_CONTINUE:
				verify_get.setText((String) msg.obj);
				break;

			// The label ignores msg.obj, so the final count of 0 is never shown.
			case VERIFY_GET_TIMER_END:
				verify_get.setText(R.string.yanzhengma_get);
				// 可点击
				verify_get.setEnabled(true);
				// 可点击的背景色
				verify_get.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.yanzhengma));
				break;

			// Reached with what 0, which sendMsg leaves when the result code matches none of its
			// branches, and by YANZHENGMA_IS_OVER.
			default:
				resumeBarState(true);
				break;

			}

		};
	};
	
	/**
	 * Seconds left in the countdown. verifyGetTimer resets it, and only the timer thread
	 * decrements it.
	 */
	int count;
	private Button next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// The intent must be stored before initView, which reads the "flag" extra from it.
		intent = this.getIntent();
		initView();
		setListener();
	}

	private void setListener() {
		// The underlined agreement text opens the private agreement screen.
		tv_private_service.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegisterActivity.this,PrivateAgreementActivity.class);
				startActivity(intent);
				Tools.openActivityAnimation(RegisterActivity.this);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity. activityFinish can still start
		// FirstActivity for flags other than the two it checks.
		super.onBackPressed();
		activityFinish();
	}

	private void activityFinish() {
		// The SmsCodeLoginActivity and GuideActivity flags finish without opening FirstActivity. Any
		// other flag, including none, also starts FirstActivity.
		if("SmsCodeLoginActivity".equals(activityFlag)){
			finish();
		}else if("GuideActivity".equals(activityFlag)){
			finish();
		}else{
			Intent intent = new Intent(RegisterActivity.this,FirstActivity.class);
			startActivity(intent);
			finish();
			Tools.finishActivityAnimation(RegisterActivity.this);
		}
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		layout_agreement = (RelativeLayout) findViewById(R.id.ll_agreement);
		init_pwd_prompt = (TextView) findViewById(R.id.init_pwd_prompt);
		title.setText(getResources().getString(R.string.regist_text_title));
		layout_agreement.setVisibility(View.VISIBLE);
		init_pwd_prompt.setVisibility(View.GONE);
		checkBox = (CheckBox) findViewById(R.id.cb_agreement);
		tv_private_service = (TextView) findViewById(R.id.tv_private_service);
		tv_private_service.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		tv_private_service.getPaint().setAntiAlias(true);// 抗锯齿
		pwd = (EditText) this.findViewById(R.id.pwd);
		nextButton = (Button) this.findViewById(R.id.next);
		activityFlag = intent.getStringExtra("flag");
		// In SMS-code login mode the title and button say login, and the agreement row is hidden.
		if("SmsCodeLoginActivity".equals(activityFlag)){
			title.setText(getResources().getString(R.string.sms_code_login));
			layout_agreement.setVisibility(View.GONE);
			nextButton.setText(getResources().getString(R.string.login));
		}
		progress = (ImageView) this.findViewById(R.id.progress);
		content_lay = (LinearLayout) this.findViewById(R.id.content_lay);
		registered_dialog = (LinearLayout) this
				.findViewById(R.id.registered_dialog);
		phonenum = (TextView) this.findViewById(R.id.phonenum1);
		content_lay.setVisibility(View.VISIBLE);

		sms_ok = (Button) this.findViewById(R.id.sms_ok);
		sms_cancle = (Button) this.findViewById(R.id.sms_cancle);
		// Sends the code at once without the confirmation dialog, then hides the
		// already-registered panel.
		sms_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendMsg();
				showContentOverlay();
			}
		});
		sms_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showContentOverlay();
			}
		});
		this.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showContentOverlay();
					}
				});
		// Leaves the already-registered panel and opens the login screen.
		this.findViewById(R.id.login).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showContentOverlay();
						LoginActivity.actionStart(RegisterActivity.this);
					}
				});
		phone_num = (EditText) this.findViewById(R.id.phone_num);
		phone_num.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "注册-->设置手机号");
				AnalysisUtil.event_register_set_phonenumber(RegisterActivity.this);
			}
		});
		// Runs the checks in order: network, then phone and code format, then agreement. Only if
		// all pass does it call checkIsRight.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!NetworkUtil.isNetworkAvailable(RegisterActivity.this)) {
					Toast.makeText(RegisterActivity.this, R.string.no_network,
							Toast.LENGTH_SHORT).show();
				} else {
					Log.e(TAG, "注册-->下一步");
					AnalysisUtil.event_register_next(RegisterActivity.this);
					phone = phone_num.getText().toString().trim();
					verify_code = pwd.getText().toString().trim();
					if (checkPhoneNumber(phone)
							&& checkVerifyCode(verify_code)) {
						if(!checkBox.isChecked()){
							Toast.makeText(RegisterActivity.this,R.string.no_agreement,2000).show();
						}else{
						// 做校验
						checkIsRight();
						// checkIsRight has already disabled the button and started its thread
						// before the keyboard is hidden.
						CommonMethod.HideKeyboard(nextButton);
						}
					}
				}
			}
		});
		backButton = (Button) this.findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activityFinish();
			}
		});
		verify_get = (Button) this.findViewById(R.id.verify_get);
		// This click only opens the confirmation dialog. The code is requested when the user
		// presses OK.
		verify_get.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.e(TAG, "注册-->获取验证码");
				AnalysisUtil.event_register_get_verify(RegisterActivity.this);
				if (!NetworkUtil.isNetworkAvailable(RegisterActivity.this)) {
					Toast.makeText(RegisterActivity.this, R.string.no_network,
							Toast.LENGTH_SHORT).show();
				} else {
					phone = phone_num.getText().toString().trim();
					if (checkPhoneNumber(phone)) {
						CommonMethod.HideKeyboard(verify_get);
						showSmsDialog();
						phonenum.setText(phone);
					} else {
						return;
					}

				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A matching child result is passed up to the caller as
		// FirstActivity.RESULT_CODE_REGISTER_OK, and this screen closes.
		if(requestCode == REQUEST_CODE_HAS_REGISTER_RESULT && resultCode == RESULT_CODE_HAS_REGISTER_OK){
			setResult(FirstActivity.RESULT_CODE_REGISTER_OK);
			finish();
		}
		// Runs for every result, so coming back from any child screen re-enables the next button.
		resumeBarState(true);
	}

	/**
	 * Maps the server code to a message: 503 means too many requests, 301 already registered, 1
	 * sent, 304 unregistered, and 101–104 or 201–203 a service error. Any other code leaves what
	 * at 0. The countdown starts right after the thread starts and does not wait for the reply.
	 */
	private void sendMsg() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				CodeResult coderesult = null;
				try {
					coderesult = HTTPInterface.getInstance().getRegCode(phone);
					if (503 == coderesult.getResult()) {
						msg.what = REQUEST_TOO_MUCH_TIMES;
					} else if (coderesult.getResult() == 301) {
						msg.what = REGISTED_PHONE_NUMBER;// 已注册号码
					} else if (1 == coderesult.getResult()) {
						msg.what = GETCODESUCESS;
					} else if (304 == coderesult.getResult()) {
						// 未注册号码
						msg.what = UNREGISTED_PHONE_NUMBER;
					 }else if (coderesult.getResult() == 101
					 || coderesult.getResult() == 102
					 || coderesult.getResult() == 103
					 || coderesult.getResult() == 104
					 || coderesult.getResult() == 201
					 || coderesult.getResult() == 202
					 || coderesult.getResult() == 203) {
					 msg.what = SERVICE_ERROR;
					 msg.obj = coderesult;
					 }
				} catch (Exception e) {
					// An exception from the request or from reading its result is reported as
					// TIME_OUT.
					msg.what = TIME_OUT;
					e.printStackTrace();
				}
				if (handler != null) {
					handler.sendMessage(msg);
				}
			}
		}).start();
		verifyGetTimer();
	}

	private void verifyGetTimer() {
		// count is decremented before use. The first run, with no delay, shows 59. Later runs show
		// 58 to 1 at one-second intervals. At 0 the timer cancels itself and sends END about 59 s
		// after the start. The last countdown's timer, if any, is cancelled first, so only one runs.
		count = 60;
		if (null != timer) {
			timer.cancel();
		}
		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {

				Message message;
				try {
					int what_now;
					message = handler.obtainMessage();
					count--;
					if (count == 59) {
						what_now = VERIFY_GET_TIMER_START;
					} else if (count == 0) {
						// Cancelling inside run stops any later tick, so END is sent once per
						// countdown.
						timer.cancel();
						task.cancel();
						what_now = VERIFY_GET_TIMER_END;

					} else {
						what_now = VERIFY_GET_TIMER_CONTINUE;
					}
					message.what = what_now;
					// The remaining count is formatted into the button text. START therefore shows
					// 59, and each CONTINUE shows 58 down to 1.
					message.obj = getResources().getString(
							R.string.wait_verify_get, count);
					handler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		};
		timer.schedule(task, 0, 1000);
	}

	/**
	 * 停止计时发送
	 */
	private void stopCountDown() {
		// task and timer are null until the first countdown starts. In that case there is nothing
		// to cancel and the button is left as it is.
		if (null != task) {
			task.cancel();
			timer.cancel();
			handler.sendEmptyMessage(VERIFY_GET_TIMER_END);
		}
	}

	/**
	 * handler calls this only after checkIsRight's REGISTERCODERIGHT reply, so phone and
	 * verify_code hold the values that passed the code check.
	 */
	public void stratRegister() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				BaseResult regResult = null;
				try {
					// 六位随机初始密码
					randomPassword = String.valueOf(100000 + new SecureRandom().nextInt(900000));
					regResult = HTTPInterface.getInstance().register(
							phone,verify_code,randomPassword, RegisterActivity.this);
					// Only result 1 counts as success. Any other code becomes REGISTERFAIL, with
					// the code in obj.
					if (regResult.getResult() == 1) {
						msg.what = REGISTERSUCESS;
						msg.obj = regResult;
					} else {
						msg.what = REGISTERFAIL;
						msg.obj = regResult.getResult();
					}
				} catch (Exception e) {
					msg.what = TIME_OUT;
					e.printStackTrace();
				}
				if (handler != null) {
					handler.sendMessage(msg);
				}

			}
		}).start();

	}

	/**
	 * 去除button上的文字并使其不可点击，显示加载动画
	 * 
	 * @param isResume
	 *            是恢复还是让其不可点击
	 */
	private void resumeBarState(boolean isResume) {
		if (isResume) {
			progress.setVisibility(View.GONE);
			// The restored text depends on the flag, so it matches what initView set.
			nextButton.setText("SmsCodeLoginActivity".equals(activityFlag) ? R.string.login : R.string.next_text);
			nextButton.setEnabled(true);
		} else {
			nextButton.setText("");
			nextButton.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			// The progress view's background must be an AnimationDrawable, or this cast throws
			// ClassCastException.
			AnimationDrawable animationDrawable = (AnimationDrawable) progress
					.getBackground();
			animationDrawable.start();
		}
	}

	/**
	 * 当检测到手机号码为已注册 的时候，显示dialog
	 */
	private void showRegisteredDialog() {
		// Its cancel and login buttons, set in initView, hide it again through showContentOverlay.
		registered_dialog.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示短信dialog
	 */
	private void showSmsDialog() {
		// Hides the already-registered panel so the two prompts never show at once.
		registered_dialog.setVisibility(View.GONE);
		final CommonDialog commonDialog = new CommonDialog(this,
				new CommonDialog.DialogInterface() {

					@Override
					public void contentShow() {
					}

					@Override
					public void contentHide() {
						// Makes the content area visible whenever the dialog calls contentHide.
						// contentShow does nothing.
						content_lay.setVisibility(View.VISIBLE);
					}
				});
		commonDialog.setContentGone();
		// The number is shown on its own line so the user can confirm it before the SMS is sent.
		commonDialog.setContent2(getResources().getString(R.string.sendmsg)
				+ "\n" + phone);
		commonDialog.setOkBtnListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commonDialog.dismiss();
				// sendMsg starts the request and the 60-second countdown.
				sendMsg();
			}
		});
		commonDialog.setDefaultCancelBtnListener();
		commonDialog.show();
	}

	/**
	 * 显示内容区域，隐藏已注册提示
	 */
	private void showContentOverlay() {
		content_lay.setVisibility(View.VISIBLE);
		registered_dialog.setVisibility(View.GONE);
	}

	/**
	 * 本地验证后，在根据拿到的验证码，给服务器发送请求，来确实是否为新注册用户，根据服务器返回的结果来判断应该跳转的界面
	 */
	private void checkIsRight() {
		// The button is disabled before the thread starts, so repeated taps cannot send a second
		// check. Every reply other than REGISTERSUCESS re-enables it, either in handler or through
		// the default branch.
		resumeBarState(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				BaseResult result = null;
				try {
					result = HTTPInterface.getInstance().checkRegCode(phone,
							verify_code);
					// Result 1 means a new user with a valid code. 502 or 101 means a wrong code,
					// 301 a number already registered, 303 an invalid number, and 503 an expired
					// code.
					if (result.getResult() == 1) {
						Log.e(TAG, "注册登录-->新注册用户");
						AnalysisUtil.event_lr_newr(RegisterActivity.this);
						msg.what = REGISTERCODERIGHT;
					} 
					else if(result.getResult()==502||result.getResult()==101){
						msg.what=REGISTERERROR;
					}
					else if(result.getResult()==301){
						msg.what=NUMBER_IS_EXIST;
					}else if (result.getResult() == 303){
						msg.what = NUMBER_IS_INVALID;
					}else if (result.getResult() == 503) {
						msg.what = YANZHENGMA_IS_OVER;
					} else if (result.getResult() == 102
							|| result.getResult() == 103
							|| result.getResult() == 104
							|| result.getResult() == 201
							|| result.getResult() == 202
							|| result.getResult() == 203) {
						msg.what = REGISTERFAIL;
					}  else {
						msg.what = REGISTERFAIL;
					}
				} catch (Exception e) {
					msg.what = TIME_OUT;
					e.printStackTrace();
				}
				if (handler != null) {
					handler.sendMessage(msg);
				}

			}
		}).start();

	}

}
