/*
 * Runs the full-screen screen for one outgoing VoIP call, from the network and login checks before
 * launch through dialing, the live call and the summary shown after it ends. The static
 * actionStart checks the network and CallService's offline state before starting the activity;
 * onCreate then normalises the callee number in initData and binds CallService, either at once or
 * when the "SDK_IS_ININT_OVER" broadcast arrives. Once bound, serviceConnection either posts
 * MSG_DELAY_CALL to dial or syncs the UI to a call already in progress. Service events arrive
 * through callEventListener and are turned into handler messages, which drive the status and timer
 * text, the failure sound and a delayed finish with a cost toast. A 40-second timer hangs up
 * unless some event has set isCallSuccess, and a lazily inflated ViewFlipper holds the DTMF keypad
 * (child 0), the recent-calls list (child 1) or its empty view (child 2).
 */
package com.pingan.pavoipphone.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.AQuery;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.common.CommonDialog;
import com.pingan.pavoipphone.contacts.Contact;
import com.pingan.pavoipphone.contacts.ContactManager;
import com.pingan.pavoipphone.db.DBHelper;
import com.pingan.pavoipphone.model.RecentCallRecord;
import com.pingan.pavoipphone.services.CallService;
import com.pingan.pavoipphone.util.AnalysisUtil;
import com.pingan.pavoipphone.util.LogUtils;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.pingan.pavoipphone.util.SystemCallLogHelper;
import com.pingan.pavoipphone.util.TimeUtil;
import com.pingan.pavoipphone.util.Tools;
import com.tendcloud.tenddata.TCAgent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CallActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Marks intents built by startCallActivity; initData reads the "calleeName" extra and rejects
	 * an empty number only when the action matches.
	 */
	private static final String ACTION_CALL = "action_call";

	/**
	 * Message codes for handler: callEventListener posts the call events, durationTask posts
	 * MSG_COUNTER, serviceConnection posts MSG_DELAY_CALL, and the 40-second timer in onCreate
	 * posts MSG_SAME_TIME_NO_CALL_SUCCESS.
	 */
	protected static final int MSG_CALL_RING = 0;
	protected static final int MSG_CALL_IN = 1;
	protected static final int MSG_CALL_HUNGUP = 2;
	protected static final int MSG_CALL_FAIL = 3;
	protected static final int MSG_COUNTER = 4;
	protected static final int MSG_DELAY_CALL = 5;
	protected static final int MSG_DELAY_FINISH = 6;
	protected static final int MSG_CALL_ANSWER = 7;
	protected static final int MSG_CALL_END = 8;
	protected static final int MSG_CALLEE_NAME_UPDATED = 9;
	protected static final int MSG_SAME_TIME_NO_CALL_SUCCESS = 111;

	private static final String TAG = "CallActivity";

	/**
	 * Maps each keypad button id to the DTMF character that onClick appends to the display and
	 * sends through senddtmf; the static block below fills it.
	 */
	private static Map<Integer, Character> keyValueMap = new HashMap<>();

	private Uri uri;
	/**
	 * Mirrors the "call_log_show" preference, so the recent-calls panel opens in the same state it
	 * was left in on the previous call.
	 */
	private boolean isCallLogVisble;
	private String calleeName;
	private String calleeNumber;
	
	private TextView contactName;
	private ImageButton hangUp;
	private CheckBox handfree;
	private CheckBox keyboard;
	private CheckBox mute;
	private CheckBox recentCalls;
	private ListView recentCallsList;
	private RecentCallsAdapter adapter;
	private View animationHost;
	private AnimationDrawable analyseAnim;
	private ViewFlipper flipper;
	private ViewStub flipperStub;
	private ViewFlipper timerFlipper;
	private TextView tvTimer;
	private Timer mDuration;
	/**
	 * While true, the next keypad press clears the name display before appending; each click on
	 * the keyboard button sets it back to true, so each keypad session starts a fresh digit
	 * string.
	 */
	private boolean isFirstKey = true;
	private CallService callService;
	private boolean mBound = false;
	private Toast mToast;
	/**
	 * Text of contactName saved in onPause and written back in onResume, so DTMF digits typed
	 * before a pause are still shown afterwards.
	 */
	private String input;
	private ConnectivityManager connectivityManager;
	private NetworkInfo info;
	private PowerManager.WakeLock wl;
	private SensorManager sensorManager;
	private Sensor proximitySensor;
	AudioManager audioManager;

	private SoundPool pool;
	/**
	 * Sound id returned by SoundPool.load for the call-failure sound; playCallFailSound plays it.
	 */
	private int id;

	/**
	 * Set by the ring, call-in, hung-up, answer, call-end, delayed-call and delayed-finish
	 * messages. MSG_DELAY_CALL is posted right after the service binds, so the 40-second timeout
	 * only fires when binding or the following events never happen.
	 */
	private boolean isCallSuccess = false;
	/**
	 * Result code compared in the MSG_CALL_END case; a match shows the toast_content message.
	 */
	private int hasNoLastDuration = 771;

	static {
		keyValueMap.put(R.id.btn_0, '0');
		keyValueMap.put(R.id.btn_1, '1');
		keyValueMap.put(R.id.btn_2, '2');
		keyValueMap.put(R.id.btn_3, '3');
		keyValueMap.put(R.id.btn_4, '4');
		keyValueMap.put(R.id.btn_5, '5');
		keyValueMap.put(R.id.btn_6, '6');
		keyValueMap.put(R.id.btn_7, '7');
		keyValueMap.put(R.id.btn_8, '8');
		keyValueMap.put(R.id.btn_9, '9');
		keyValueMap.put(R.id.btn_star, '*');
		keyValueMap.put(R.id.btn_pound, '#');
	}

	/**
	 * Installs callEventListener on connect. Dialing happens only when the service reports no call
	 * in progress; otherwise the UI is synced to the existing call, so reopening the screen
	 * mid-call does not place a second call. onCreate binds it when the SDK is already
	 * initialised; otherwise the receiver binds it on "SDK_IS_ININT_OVER".
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			callService = ((CallService.LocalBinder) service).getService();
			mBound = true;
			callService.setCallEventListener(callEventListener);
			System.out.println("CallActivity得到service");
			if (!callService.isCalling()) {
				System.out.println("发送MSG_DELAY_CALL消息");
				handler.sendEmptyMessage(MSG_DELAY_CALL);
			} else {
				refreshCallStateUI();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
			callService.setCallEventListener(null);
			callService = null;
		}
	};

	/**
	 * Entry point for placing a call. Without a network it shows the no-network dialog. With a
	 * network but CallService offline, it shows a dialog whose OK button only dismisses it. The
	 * other button finishes the calling activity, sends a logout action to CallService and opens
	 * LoginActivity. Only an online service with a network leads to startCallActivity.
	 */
	public static void actionStart(final Activity context, String name,
			final String phoneNumber) {
		if (NetworkUtil.isNetworkAvailable(context)) {
			if (CallService.isOffline()) {
				final CommonDialog offline = new CommonDialog(context, null);
				offline.setContentGone();
				offline.setContent2(context.getResources().getString(
						R.string.offline_hint));
				offline.setOkBtnText(context.getResources().getString(
						R.string.retry_connect));
				offline.setCancelBtnText(context.getResources().getString(
						R.string.confirm));
				offline.setOkBtnListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (offline.isShowing()) {
							offline.dismiss();
						}
					}
				});
				offline.setCancelBtnListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						context.finish();
						if (offline.isShowing()) {
							offline.dismiss();
						}
						Intent logout = new Intent(context, CallService.class);
						logout.setAction("action_logout_event");
						context.startService(logout);
						Intent it = new Intent(context, LoginActivity.class);
						// CLEAR_TOP with NEW_TASK removes activities above an existing login
						// screen, and NO_HISTORY keeps the login screen off the back stack once
						// the user leaves it.
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						context.startActivity(it);
					}
				});
				offline.show();
			} else {
				startCallActivity(context, name, phoneNumber);
			}
		} else {
			noNetNotify(context);
		}
	}

	/**
	 * Records a call-failure analytics event, then shows a dialog whose button opens system
	 * settings: the general settings screen above API level 10, the wireless settings screen on
	 * older levels.
	 */
	private static void noNetNotify(final Activity context) {
		Log.e("CallActivity", "通话记录-->网络原因呼叫失败");
		AnalysisUtil.event_calllog_call_failure_net(context);
		Tools.showBlackDialogWithoutCloseBtn(context,
				context.getResources().getString(R.string.no_network_tips),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Tools.hideNetDialog();
						if (Build.VERSION.SDK_INT > 10) {
							context.startActivity(new Intent(
									Settings.ACTION_SETTINGS));
						} else {
							context.startActivity(new Intent(
									Settings.ACTION_WIRELESS_SETTINGS));
						}
					}
				}, context.getResources().getString(R.string.ok));
	}

	/**
	 * Extras are added only when phoneNumber is non-null; without them initData finds no number
	 * and routes to SplashActivity. The cast requires an Activity context, which actionStart
	 * always passes.
	 */
	private static void startCallActivity(Context context, String name,
			String phoneNumber) {
		Intent intent = new Intent(context, CallActivity.class);
		intent.setAction(ACTION_CALL);
		if (phoneNumber != null) {
			intent.putExtra("calleeName", name);
			intent.putExtra("phoneNumber", phoneNumber);
		}
		context.startActivity(intent);
		Tools.openActivityAnimation((Activity) context);

		Log.d(TAG, String.format("action call: name %s number %s", name,
				phoneNumber));
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CallService.hangupOnNetworkLoss=true;
		System.out.println("before on create");
		// The receiver is registered before the network check because onDestroy unregisters it
		// unconditionally, including after the early finish() below; unregistering a receiver that
		// was never registered throws.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("SDK_IS_ININT_OVER");
		registerReceiver(receiver, filter);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Each call starts with the speakerphone off; onClickSpeaker switches it through the
		// service afterwards.
		audioManager.setSpeakerphoneOn(false);
		if (!NetworkUtil.isNetworkAvailable(CallActivity.this)) {
			Toast.makeText(CallActivity.this, R.string.no_network_tips,
					Toast.LENGTH_LONG).show();
			finish();
		} else {
			try {
				setContentView(R.layout.call_activity);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The pool allows at most five streams on the music stream. The failure sound is
			// loaded up front so playCallFailSound can play it without waiting for a load.
			pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
			id = pool.load(this, R.raw.call_fail_sound, 0);

			Log.d(TAG, "on create");
			initView();
			initData();

			// isLogin is set before routing to SplashActivity, so the next launch passes this
			// check; this instance then finishes without binding.
			if (!UApplication.isLogin) {
				UApplication.isLogin = true;
				SplashActivity.actionStart(this);
				finish();
			} else {
				// When the SDK is not yet initialised, binding waits until the receiver gets
				// "SDK_IS_ININT_OVER".
				if (UApplication.isSDKinit) {
					CallService.actionBind(this, serviceConnection);
				}
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				System.out.println("after create");
				// Starts the calling animation one second after creation by setting the animation
				// list as the background and starting the AnimationDrawable. Any exception is
				// printed and the view stays static; hideAnim stops it later.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							animationHost.setBackgroundResource(R.anim.calling);
							analyseAnim = (AnimationDrawable) animationHost
									.getBackground();
							analyseAnim.start();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1000);

				sensorManager = (SensorManager) this
						.getSystemService(Context.SENSOR_SERVICE);
				proximitySensor = sensorManager
						.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				// The wake-lock level is read by reflection from the
				// PROXIMITY_SCREEN_OFF_WAKE_LOCK field name; if the lookup throws, 32 is kept and
				// the fallback is logged to file.
				int value = 32;
				try {
					Field field = PowerManager.class.getClass().getField(
							"PROXIMITY_SCREEN_OFF_WAKE_LOCK");
					value = field.getInt(null);
				} catch (Throwable ignored) {
					LogUtils.logToDefaultFile(this,
							"can not get proximity field, use 32");
				}

				PowerManager systemService = (PowerManager) CallActivity.this
						.getSystemService(Context.POWER_SERVICE);
				try {
					// Acquired once here. sensorEventListener releases and re-acquires it as the
					// proximity reading changes, and onDestroy releases it if it is still held.
					wl = systemService.newWakeLock(value, "PAVoipPhone");
					wl.acquire();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				LogUtils.log("after on create");

				// Timeout: 40 seconds after creation, if no handler message has set isCallSuccess
				// and the activity is not finishing, it posts MSG_SAME_TIME_NO_CALL_SUCCESS, which
				// hangs up and finishes.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (!isCallSuccess) {
							if (!CallActivity.this.isFinishing()) {
								handler.sendEmptyMessage(MSG_SAME_TIME_NO_CALL_SUCCESS);
							}
						}
					}
				}, 40000);

			}
		}
	}

	/**
	 * Does nothing when the animation was never started, as happens when onCreate finished early.
	 */
	private void hideAnim() {
		if (analyseAnim != null) {
			analyseAnim.stop();
		}
	}

	/**
	 * Keypad buttons are not wired here because they live inside the ViewStub; inflateFlipper
	 * attaches their listeners when the stub is inflated.
	 */
	private void initView() {
		contactName = (TextView) findViewById(R.id.contact_name);
		timerFlipper = (ViewFlipper) findViewById(R.id.timerFlipper);
		tvTimer = (TextView) findViewById(R.id.contact_time);
		animationHost = findViewById(R.id.animation);
		hangUp = (ImageButton) findViewById(R.id.call_end);
		handfree = (CheckBox) findViewById(R.id.hands_free);
		keyboard = (CheckBox) findViewById(R.id.keyboard);
		mute = (CheckBox) findViewById(R.id.mute);
		recentCalls = (CheckBox) findViewById(R.id.recent_calls);

		recentCalls.setOnClickListener(this);
		hangUp.setOnClickListener(this);
		handfree.setOnClickListener(this);
		mute.setOnClickListener(this);
		keyboard.setOnClickListener(this);

		flipperStub = (ViewStub) findViewById(R.id.flipper_stub);

	}

	/**
	 * Restores the recent-calls panel first, then takes the number. An intent data Uri wins over
	 * the "phoneNumber" extra: its blank-free scheme-specific part goes into realCallNumber and
	 * numberFromOutside with dashes kept, and the dashes are stripped only from calleeNumber. A
	 * missing extra routes to SplashActivity and returns before any prefix handling.
	 */
	private void initData() {
		isCallLogVisble = (boolean) SharePreferenceUtil.getValue(this,
				"call_log_show", false);
		recentCalls.setChecked(isCallLogVisble);
		if (isCallLogVisble) {
			if (flipper == null) {
				LogUtils.log("flipper is null");
				inflateFlipper();
			}
			showRecentCallList();
		}

		Intent intent = getIntent();
		if (intent == null) {
			SplashActivity.actionStart(this);
		} else {
			uri = intent.getData();
			if (uri != null) {
				String data = uri.getSchemeSpecificPart();
				if (data != null) {
					data = Tools.replaceBlank(data);
					calleeNumber = data;
					UApplication.realCallNumber = calleeNumber;
					calleeNumber = calleeNumber.replace("-", "");
					UApplication.numberFromOutside = data;
					UApplication.isOutsideNumber = true;
					refreshContactName();
				}
			} else {
				calleeNumber = intent.getStringExtra("phoneNumber");
				UApplication.realCallNumber = calleeNumber;
				if (calleeNumber == null) {
					SplashActivity.actionStart(this);
					return;
				}
				try {
					if(calleeNumber.contains("-")){
						calleeNumber = calleeNumber.replace("-", "");
					}
					calleeNumber = Tools.replaceBlank(calleeNumber);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			// Prefix normalisation: "+8613800000000" loses "+86" and becomes "13800000000";
			// "8613800000000" (13 chars) loses "86", while an 8-character number starting with
			// "86" stays intact. "95013" is stripped only when the "86" branch did not apply, e.g.
			// "9501313800000000" becomes "13800000000".
			if (calleeNumber.startsWith("+86")) {
				calleeNumber = calleeNumber.substring(3);
			}
			if (calleeNumber.startsWith("86") && calleeNumber.length() != 8) {
				calleeNumber = calleeNumber.substring(2);
			} else if (calleeNumber.startsWith("95013")) {
				calleeNumber = calleeNumber.substring(5);
			}
			// Uri-launched calls skip this block, so calleeName stays null and refreshContactName
			// shows the number.
			if (ACTION_CALL.equals(intent.getAction())) {
				if (TextUtils.isEmpty(calleeNumber)) {
					showTip("获取被叫号码失败！！");
					finish();
				} else {
					calleeName = intent.getStringExtra("calleeName");
					refreshContactName();
				}
			}
		}

	}

	/**
	 * Shows the name when one is known, otherwise the number; it also overwrites any keypad digits
	 * on the display.
	 */
	public void refreshContactName() {
		this.contactName
				.setText(TextUtils.isEmpty(calleeName) ? calleeNumber
						: calleeName);
	}

	/**
	 * refreshCallStateUI does nothing until the service is bound. Restoring input shows digits
	 * typed before the pause in place of the name. The proximity listener is active only between
	 * onResume and onPause, so the wake lock is toggled only while the screen is in the
	 * foreground.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			TCAgent.onResume(this);
			refreshCallStateUI();

			if (input != null) {
				contactName.setText(input);
			}
			System.out
					.println("after on resume: " + System.currentTimeMillis());
			sensorManager.registerListener(sensorEventListener, proximitySensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Syncs the screen with a bound service. A differing requested number (other than the two
	 * compared service numbers) shows cannot_anotherCall, then the service's callee number is
	 * adopted. "02195511" and "02195512" map back to their short forms when isAutoAdd_zeroTwoOne
	 * is set, undoing the "021" prefix added by MSG_DELAY_CALL. The contact name looked up by
	 * realCallNumber is pushed to the service and read back. A duration timer is started here when
	 * the service is already speaking and none exists, which covers reopening mid-call.
	 */
	private void refreshCallStateUI() {
		if (callService != null) {
			if (!"95511".equals(calleeNumber) && !"95512".equals(calleeNumber)
					&& calleeNumber != null
					&& (!calleeNumber.equals(callService.getCalleeNumber()))) {
				Toast.makeText(CallActivity.this, R.string.cannot_anotherCall,
						2000).show();
			}
			if (!"95511".equals(calleeNumber) || !"95512".equals(calleeNumber)) {
				calleeNumber = callService.getCalleeNumber();
				if("02195511".equals(calleeNumber)){		
					if(CallService.isAutoAdd_zeroTwoOne){															
						calleeNumber = "95511";
					}
				}
				if("02195512".equals(calleeNumber)){					
					if(CallService.isAutoAdd_zeroTwoOne){						
						calleeNumber = "95512";
					}	
				}				
				calleeName = ContactManager.getDisplayNameByNumber(this,
						UApplication.realCallNumber);
				callService.setCalleeName(calleeName);
				calleeName = callService.getCalleeName();
			}
			refreshContactName();

			if (callService.isSpeaking() && mDuration == null) {
				mDuration = new Timer(true);
				mDuration.scheduleAtFixedRate(durationTask, 0, 1000);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			input = contactName.getText().toString();
			TCAgent.onPause(this);
			sensorManager.unregisterListener(sensorEventListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats seconds as mm:ss, switching to hh:mm:ss from one hour, with each part padded to two
	 * digits: 75 gives "01:15" and 3725 gives "01:02:05". Hours of 100 or more print unpadded at
	 * full width.
	 */
	private String chang2Time(int durSeconds) {

		String sec, mini, hour;
		if (durSeconds % 60 >= 10) {
			sec = "" + durSeconds % 60;
		} else {
			sec = "0" + durSeconds % 60;
		}
		if ((durSeconds / 60 % 60) >= 10) {
			mini = "" + durSeconds / 60 % 60;
		} else {
			mini = "0" + durSeconds / 60 % 60;
		}
		if ((durSeconds / 3600) >= 10) {
			hour = "" + durSeconds / 3600;
		} else {
			hour = "0" + durSeconds / 3600;
		}

		String time = "";
		if ((durSeconds / 3600) > 0) {
			time = hour + ":" + mini + ":" + sec;
		} else {
			time = mini + ":" + sec;
		}

		return time;
	}

	/**
	 * Reuses a single Toast so quick successive tips replace one another instead of queueing;
	 * empty or null text is ignored.
	 */
	private void showTip(String str) {
		if (!TextUtils.isEmpty(str)) {
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			mToast.setText(str);
			mToast.show();
		}
	}

	/**
	 * Reads the current mute state from the service and inverts it; clicks before binding are
	 * ignored.
	 */
	private void onClickMute() {
		if (callService == null) {
			return;
		}
		boolean isMute = callService.isMute();
		callService.setMute(!isMute);
	}

	private void onClickSpeaker() {
		if (callService == null)
			return;
		boolean isSpeakerOn = callService.isSpeakerOn();
		callService.setSpeaker(!isSpeakerOn);
	}

	/**
	 * call_end disables the button and sets isMyselfClickCallend before hanging up, so the hang-up
	 * or end event that follows plays no failure sound; the activity finishes at once without
	 * waiting for MSG_DELAY_FINISH.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.call_end:
			hangUp.setClickable(false);
			isMyselfClickCallend = true;
			if (callService != null) {
				callService.hungup();
			}
			finish();
			break;
		case R.id.recent_calls:
			Log.e("CallActivity", "呼叫-->最近通话");

			AnalysisUtil.event_call_recentcall(CallActivity.this);
			toggleRecentCalls();
			break;
		case R.id.mute:
			Log.e("CallActivity", "呼叫-->静音");

			AnalysisUtil.event_call_mute(CallActivity.this);
			onClickMute();
			break;
		case R.id.keyboard:
			Log.e("CallActivity", "呼叫-->键盘");

			AnalysisUtil.event_call_keybord(CallActivity.this);
			isFirstKey = true;
			toggleKeyboard();
			break;
		case R.id.hands_free:
			Log.e("CallActivity", "呼叫-->免提");

			AnalysisUtil.event_call_speaker(CallActivity.this);
			onClickSpeaker();
			break;
		case R.id.btn_1:
		case R.id.btn_2:
		case R.id.btn_3:
		case R.id.btn_4:
		case R.id.btn_5:
		case R.id.btn_6:
		case R.id.btn_7:
		case R.id.btn_8:
		case R.id.btn_9:
		case R.id.btn_star:
		case R.id.btn_0:
		case R.id.btn_pound:
			if (isFirstKey) {
				contactName.setText("");
				isFirstKey = false;
			}
			// Every keypad id is in keyValueMap, so unboxing the char cannot hit a missing key.
			// The digit is shown even before binding but is sent as DTMF only once the service is
			// bound.
			char value = keyValueMap.get(v.getId());
			contactName.append("" + value);

			if (callService != null) {
				callService.senddtmf(value);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Hidden panel: show the list. Visible and showing the list or its empty view (child 1 or 2):
	 * hide it and store false. Visible keypad (child 0): switch to the list.
	 */
	private void toggleRecentCalls() {
		if (flipper == null) {
			inflateFlipper();
		}
		if (flipper.getVisibility() != View.VISIBLE) {
			showRecentCallList();
		} else {
			int displayIndex = flipper.getDisplayedChild();
			if (displayIndex == 1 || displayIndex == 2) {
				flipper.setVisibility(View.GONE);
				SharePreferenceUtil.setValue(this, "call_log_show", false);
			} else {
				showRecentCallList();
			}
		}
	}

	/**
	 * Reloads the grouped system call records on each call and picks child 2 (empty view) when the
	 * adapter count is zero, otherwise child 1. It then stores true so the next call screen opens
	 * with the list. Callers must have inflated the flipper first.
	 */
	private void showRecentCallList() {
		keyboard.setChecked(false);
		if (adapter == null) {
			adapter = new RecentCallsAdapter();
			recentCallsList.setAdapter(adapter);
		}
		adapter.init(SystemCallLogHelper.getGroupedCallRecords(this));
		flipper.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
		if (adapter.getCount() == 0) {
			flipper.setDisplayedChild(2);
		} else {
			flipper.setDisplayedChild(1);
		}
		SharePreferenceUtil.setValue(this, "call_log_show", true);
	}

	/**
	 * Hidden panel: show the keypad with the slide-in animation. Keypad visible: hide it and
	 * restore the contact name over the typed digits. List visible: switch to the keypad. Showing
	 * the keypad always unchecks the recent-calls box.
	 */
	private void toggleKeyboard() {
		if (flipper == null) {
			inflateFlipper();
		}
		if (flipper.getVisibility() != View.VISIBLE) {
			flipper.setVisibility(View.VISIBLE);
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.show_keybord));
			flipper.setDisplayedChild(0);
			recentCalls.setChecked(false);
		} else {
			int displayIndex = flipper.getDisplayedChild();
			if (displayIndex == 0) {
				flipper.setVisibility(View.GONE);
				refreshContactName();
			} else {
				flipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.show_keybord));
				flipper.setDisplayedChild(0);
				recentCalls.setChecked(false);
			}
		}
	}

	/**
	 * A ViewStub can be inflated only once, so each caller first checks that flipper is null. All
	 * twelve keypad buttons are wired to onClick here.
	 */
	private void inflateFlipper() {
		View flipperLayout = flipperStub.inflate();
		flipper = (ViewFlipper) flipperLayout.findViewById(R.id.flipper);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this,
				R.anim.show_keybord));
		recentCallsList = (ListView) flipperLayout
				.findViewById(R.id.recent_calls_list);

		flipperLayout.findViewById(R.id.btn_0).setOnClickListener(this);
		flipperLayout.findViewById(R.id.btn_1).setOnClickListener(this);
		flipperLayout.findViewById(R.id.btn_2).setOnClickListener(this);
		flipperLayout.findViewById(R.id.btn_3).setOnClickListener(this);
		flipperLayout.findViewById(R.id.btn_4).setOnClickListener(this);
		flipperLayout.findViewById(R.id.btn_5).setOnClickListener(this);
		flipperLayout.findViewById(R.id.btn_6).setOnClickListener(this);
		flipperLayout.findViewById(R.id.btn_7).setOnClickListener(this);
		flipperLayout.findViewById(R.id.btn_8).setOnClickListener(this);
		flipperLayout.findViewById(R.id.btn_9).setOnClickListener(this);
		flipperLayout.findViewById(R.id.btn_star).setOnClickListener(this);
		flipperLayout.findViewById(R.id.btn_pound).setOnClickListener(this);

	}

	/**
	 * Work runs in this order: stop broadcasts, save the call record, cancel the duration timer,
	 * then unbind, stop the animation, release the wake lock and return the audio mode to normal.
	 * Exceptions in the last group are printed and swallowed.
	 */
	@SuppressLint("Wakelock")
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		if (callService != null) {
			// When bound, the service saves the call record. Otherwise, once initData has read a
			// number, a record with zero duration is stored here under the original dialed number.
			callService.saveCallRecord();
			callService.setCallEventListener(null);// 防止内存泄漏
		} else if (calleeNumber != null) {
			DBHelper.getInstance(this).saveRecentCallRecord(calleeName,
					UApplication.realCallNumber, System.currentTimeMillis(), 0L);

		}
		if (mDuration != null) {
			mDuration.cancel();
		}
		super.onDestroy();
		try {
			if (mBound) {
				unbindService(serviceConnection);
				mBound = false;
			}
			hideAnim();
			if (wl.isHeld()) {
				wl.release();
			}
			if (audioManager != null) {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 屏蔽返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the hang-up button is the user's way off this screen;
		// other keys, volume included, reach the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs each second on a Timer thread and only posts MSG_COUNTER, keeping view updates on the
	 * main thread. The hung-up, fail and end cases cancel it.
	 */
	TimerTask durationTask = new TimerTask() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = MSG_COUNTER;
			handler.sendMessage(message);
		}
	};

	/**
	 * Switches timerFlipper to its text child and stops the calling animation; used for both
	 * status text and elapsed time.
	 */
	private void updateTimerView(String msg) {
		timerFlipper.setDisplayedChild(1);
		tvTimer.setText(msg);
		hideAnim();
	}

	/**
	 * A proximity reading of 0 means the phone is near, which releases the screen-off wake lock;
	 * any other reading acquires it again.
	 */
	private SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			LogUtils.log("sensor changed: " + event.values[0]);
			if (event.values[0] == 0.0f) {// 贴近手机
				if (wl.isHeld()) {
					wl.release();
				}
			} else {// 远离手机
				if (!wl.isHeld()) {
					wl.acquire();
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Each callback only posts a handler message. onEventCallEnd disables hang-up immediately and
	 * passes the result code in arg1. onEventCallAnswer vibrates for 300 ms and starts the
	 * per-second timer. onEventCalleeNameUpdate adopts the service's name only when none is known,
	 * so an intent or contact name keeps priority.
	 */
	private CallService.CallEventListener callEventListener = new CallService.CallEventListener() {

		@Override
		public void onEventCallRing() {
			handler.sendEmptyMessage(MSG_CALL_RING);
		}

		@Override
		public void onEventCallIn(String callInNumber) {
			Message msg = Message.obtain();
			msg.what = MSG_CALL_IN;
			msg.obj = callInNumber;
			handler.sendMessage(msg);
		}

		@Override
		public void onEventCallHungup() {
			handler.sendEmptyMessage(MSG_CALL_HUNGUP);
		}

		@Override
		public void onEventCallFail() {
			handler.sendEmptyMessage(MSG_CALL_FAIL);
		}

		@Override
		public void onEventCallEnd(final int code) {
			hangUp.setClickable(false);
			Message message = Message.obtain();
			message.arg1 = code;
			message.what = MSG_CALL_END;
			handler.sendMessage(message);

		}

		@Override
		public void onEventCallAnswer() {
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(300);
			mDuration = new Timer(true);
			mDuration.scheduleAtFixedRate(durationTask, 0, 1000);
			handler.sendEmptyMessage(MSG_CALL_ANSWER);

		}

		@Override
		public void onEventCalleeNameUpdate(String calleeName) {

			if (TextUtils.isEmpty(CallActivity.this.calleeName)) {
				CallActivity.this.calleeName = calleeName;
			}

			handler.sendEmptyMessage(MSG_CALLEE_NAME_UPDATED);
		}

	};

	/**
	 * All UI changes driven by call events run here on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			System.out.println("msg.what" + msg.what);
			switch (msg.what) {
			// The toast appears only if no event arrived, but the hang-up and finish happen
			// whenever this message is handled.
			case MSG_SAME_TIME_NO_CALL_SUCCESS:
				if (!isCallSuccess) {
					if (!CallActivity.this.isFinishing()) {
						Toast.makeText(CallActivity.this,
								R.string.login_fail_tips, 1000).show();
					}
				}
				if (callService != null) {
					callService.hungup();
				}
				finish();
				break;
			case MSG_CALL_RING:
				isCallSuccess = true;
				updateTimerView("对方振铃");
				break;
			case MSG_CALL_IN:
				isCallSuccess = true;
				showTip(msg.obj + "来电");
				break;
			// The hung-up, fail and end cases share one pattern: stop the counter, show a status
			// line, play the failure sound unless the user pressed hang-up, and finish after 2 s
			// through MSG_DELAY_FINISH so the status stays readable.
			case MSG_CALL_HUNGUP:
				isCallSuccess = true;
				if (durationTask != null) {
					durationTask.cancel();
				}
				updateTimerView("电话结束");
				if (!isMyselfClickCallend) {
					playCallFailSound();
				}
				handler.sendEmptyMessageDelayed(MSG_DELAY_FINISH, 2000);
				break;
			case MSG_CALL_FAIL:
				if (durationTask != null) {
					durationTask.cancel();
				}
				updateTimerView("呼叫失败");
				if (!isMyselfClickCallend) {
					playCallFailSound();
				}
				handler.sendEmptyMessageDelayed(MSG_DELAY_FINISH, 2000);
				break;
			// Elapsed time comes from the service's getDuration rather than a tick count, so
			// missed ticks do not drift the display.
			case MSG_COUNTER:
				if (callService != null) {
					updateTimerView(chang2Time(callService.getDuration()));
				}
				break;
			// Dials "95511" and "95512" as "02195511" and "02195512" and sets
			// isAutoAdd_zeroTwoOne, which refreshCallStateUI uses to map them back for display.
			case MSG_DELAY_CALL:
				isCallSuccess = true;

				System.out.println("MSG_DELAY_CALL");
				if(callService != null){
					if("95511".equals(calleeNumber) || "95512".equals(calleeNumber)){						
						callService.startCall(calleeName, "021"+calleeNumber);	
						CallService.isAutoAdd_zeroTwoOne = true;
					}else{
						System.out.println("startCall");
						callService.startCall(calleeName, calleeNumber);		
					}
				}
				refreshCallStateUI();
				break;
			// Charges per started minute at the times rate. 125 s gives units {0,2,5}, so
			// minuteCost is 2+1 = 3 and cost "1.5". 40 s is billed as one minute, "0.5", and 1 h 0
			// m 0 s as 60 minutes, "30.0". A zero duration shows no toast and just finishes.
			case MSG_DELAY_FINISH:
				isCallSuccess = true;
				if (callService != null) {
					int duration = callService.getDuration();
					float times = 0.5f;
					if (!UApplication.isChina) {
						times = 0.5f;
					}
					String cost = "";
					String defaultLine2 = "";
					String defaultLine1 = "";
					if (duration > 0) {
						int[] units = TimeUtil
								.deconstructTime(duration * 1000);
						if (units[0] == 0) { // 小时为0
							if (units[1] == 0) { // 分钟为0，则按1分钟计费
								cost = 1.0f * times + "";
								defaultLine1 = getResources()
										.getString(
												R.string.colorful_toast_call_duration_s_line1,
												units[2]);
								defaultLine2 = getResources()
										.getString(
												R.string.colorfal_toast_call_duration_s_line2,
												cost);
							} else {
								int minuteCost = units[1]
										+ (units[2] > 0 ? 1 : 0);
								cost = minuteCost * times + "";
								defaultLine1 = getResources()
										.getString(
												R.string.colorful_toast_call_duration_ms_line1,
												units[1], units[2]);
								defaultLine2 = getResources()
										.getString(
												R.string.colorful_toast_call_duration_ms_line2,
												cost);
							}
						} else {
							int minuteCost = units[0] * 60 + units[1]
									+ (units[2] > 0 ? 1 : 0);
							cost = minuteCost * times + "";
							defaultLine1 = getResources()
									.getString(
											R.string.colorful_toast_call_duration_hms_line1,
											units[0], units[1], units[2]);
							defaultLine2 = getResources()
									.getString(
											R.string.colorful_toast_call_duration_hms_line2,
											cost);
						}

						Tools.showColorfulToast(getApplicationContext(),
								defaultLine1, defaultLine2,
								3000,
								cost.length());
					}
				}
				finish();
				break;
			// Result codes 525 and 528 and the hasNoLastDuration value each map to their own
			// toast; other codes only show the ended status.
			case MSG_CALL_END:
				if (!isMyselfClickCallend) {
					playCallFailSound();
				}
				isCallSuccess = true;
				if (durationTask != null) {
					durationTask.cancel();
				}
				updateTimerView("电话结束");
				int code = msg.arg1;
				System.out.println("code---" + code);
				if (code == hasNoLastDuration) {
					Toast.makeText(CallActivity.this, R.string.toast_content,
							Toast.LENGTH_LONG).show();
				}
				if (code == 525) {
					Toast.makeText(CallActivity.this,
							R.string.call_too_frequently, Toast.LENGTH_LONG).show();
				}
				if (code == 528) {
					Toast.makeText(CallActivity.this, R.string.call_inval_number,
							Toast.LENGTH_LONG).show();
				}
				if (!isMyselfClickCallend) {
					playCallFailSound();
				}
				handler.sendEmptyMessageDelayed(MSG_DELAY_FINISH, 2000);
				break;
			case MSG_CALLEE_NAME_UPDATED:
				contactName.setText(calleeName);
				break;
			// Marks CallService.hasCall and sets the keyboard listener again once the call
			// connects.
			case MSG_CALL_ANSWER:
				updateTimerView("电话接通");
				isCallSuccess = true;
				CallService.hasCall=true;
				keyboard.setOnClickListener(CallActivity.this);
				hideAnim();
				break;
			default:
				break;
			}
		}

		// With hands-free checked, the audio is first routed to the speaker in communication mode;
		// the mode then becomes MODE_IN_CALL before the sound plays once at 0.35 volume on both
		// channels, with no loop at normal rate. onDestroy restores MODE_NORMAL.
		private void playCallFailSound() {
			if (handfree.isChecked()) {
				audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				audioManager.setMicrophoneMute(false);
				audioManager.setSpeakerphoneOn(true);
			}
			if (audioManager != null) {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
			pool.play(id, 0.35f, 0.35f, 0, 0, 1);
		}
	};

	/**
	 * Set only by the call_end click, and read to suppress the failure sound for hang-ups the user
	 * made.
	 */
	boolean isMyselfClickCallend = false;

	/**
	 * Any broadcast that arrives while no network is available finishes the screen. With a
	 * network, a connectivity change toasts when the active network is mobile, and the SDK-ready
	 * action binds the service.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!NetworkUtil.isNetworkAvailable(CallActivity.this)) {
				finish();
				Tools.finishActivityAnimation(CallActivity.this);
			} else {
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					info = connectivityManager.getActiveNetworkInfo();
					if (info != null && info.isAvailable()
							&& info.getType() == ConnectivityManager.TYPE_MOBILE) {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.calling_mobile),
								2000).show();
					}
				} else if (action.equals("SDK_IS_ININT_OVER")) {
					System.out.println("执行广播SDK_IS_ININT_OVER");
					CallService.actionBind(CallActivity.this, serviceConnection);
				}
			}
		}
	};

	/**
	 * Each item is a group of call records shown by its first record, and getCount caps the list
	 * at three groups.
	 */
	class RecentCallsAdapter extends BaseAdapter {

		private List<List<RecentCallRecord>> records;

		public void init(List<List<RecentCallRecord>> records) {
			this.records = records;
		}

		@Override
		public int getCount() {
			int count = 0;
			if (records != null) {
				int recordSize = records.size();
				if (recordSize > 3) {
					count = 3;
				} else {
					count = recordSize;
				}
			}
			return count;
		}

		@Override
		public List<RecentCallRecord> getItem(int position) {
			return records != null ? records.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(CallActivity.this).inflate(
						R.layout.list_item_recent_calls_list, null);
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			String durationTxt = "";
			int durationColor;
			List<RecentCallRecord> recordList = getItem(position);
			RecentCallRecord record = recordList.get(0);

			// Names come from the application's number-to-contact map; numbers or names of "-1" or
			// "-2" are shown as the unknown string.
			UApplication app = (UApplication) getApplication();
			Map<String, Contact> map = app.getNumberContactMap();
			Contact contact = null;
			if (map != null) {
				contact = map.get(record.number);
			}
			String name = "";
			if (contact != null) {
				name = contact.getContactName();
			}

			AQuery aq = new AQuery(convertView);
			aq.id(R.id.i_icon).gone();
			if (TextUtils.isEmpty(name)) {
				if (TextUtils.isEmpty(record.number)
						|| "-1".equals(record.number)
						|| "-2".equals(record.number)) {
					aq.id(R.id.name).text(R.string.unknown);
				} else {
					aq.id(R.id.name).text(record.number);
				}
			} else {
				if ("-2".equals(name) || "-1".equals(name)) {
					aq.id(R.id.name).text(R.string.unknown);
				} else {
					aq.id(R.id.name).text(name);
				}

			}
			if (record.isCalledByApp) {
				aq.id(R.id.vp_icon).visible();
			} else {
				aq.id(R.id.vp_icon).invisible();
			}

			aq.id(R.id.date).text(TimeUtil.parseDate2(record.date));

			// The number is shown in parentheses only when the contact has more than one number,
			// so the user can tell which one was called.
			if (contact != null) {
				if (contact.getContactNumbers().size() > 1) {
					aq.id(R.id.number).visible()
							.text(String.format("(%s)", record.number));
				} else {
					aq.id(R.id.number).gone();
				}
			} else {
				aq.id(R.id.number).gone();
			}

			// record.duration is split into {hours, minutes, seconds} as milliseconds, matching
			// the seconds*1000 passed in MSG_DELAY_FINISH, and the most compact format is chosen:
			// seconds only, minutes and seconds, or all three.
			int[] timeUnits = TimeUtil.deconstructTime(record.duration);
			if (timeUnits[0] == 0) { // 小时为0
				if (timeUnits[1] == 0) { // 分钟为0，则只显示秒数
					durationTxt = getResources().getString(
							R.string.call_duration_s, timeUnits[2]);
				} else {
					durationTxt = getResources().getString(
							R.string.call_duration_ms, timeUnits[1],
							timeUnits[2]);
				}
			} else {
				durationTxt = getResources().getString(
						R.string.call_duration_hms, timeUnits[0],
						timeUnits[1], timeUnits[2]);
			}

			durationColor = getResources().getColor(R.color.white90);
			// A group of more than one record shows its size, e.g. "(3)", in the same color as the
			// duration text.
			int count = recordList.size();
			if (count > 1) {
				aq.id(R.id.call_count)
						.text(String.format("(%d)", count))
						.getTextView()
						.setTextColor(
								durationColor);
				aq.id(R.id.call_count).visibility(View.VISIBLE);
			} else {
				aq.id(R.id.call_count).gone();
			}
			switch (record.type) {
			case CallLog.Calls.INCOMING_TYPE:
				aq.id(R.id.call_state).image(R.drawable.call_in);
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				aq.id(R.id.call_state).image(R.drawable.call_out);
				break;
			// Missed calls replace the duration text and color with the missed label and color.
			case CallLog.Calls.MISSED_TYPE:
				durationTxt = "未接";
				durationColor = getResources().getColor(R.color.missed_calls);
				aq.id(R.id.call_state).image(R.drawable.missed);
				break;
			}
			aq.id(R.id.duration).text(durationTxt).getTextView()
					.setTextColor(durationColor);

			return convertView;
		}

	}
}
