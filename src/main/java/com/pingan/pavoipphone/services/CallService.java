/*
 * Runs as a foreground service that owns the SIP controller and the state of the current call.
 * login waits on the application's contacts-loading lock on a background thread, then builds,
 * starts and registers a fresh controller. Results come back through voIPStatusListener. It
 * broadcasts registration states, starts a 20-second keepalive timer on the first success and
 * forwards each state to every RegisterEventListener. It passes call events to handleCallEvent,
 * which drives isCalling, isSpeaking and the per-second duration count and notifies the single
 * CallEventListener. Connectivity broadcasts end a call on network loss when hangupOnNetworkLoss
 * is set, and start a new login when the network returns.
 */
package com.pingan.pavoipphone.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.garlero.sip.OnVoIPStatusListener;
import com.garlero.sip.SIPCore;
import com.garlero.sip.VoIPController;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.common.LoginGiveNumberDurationDialog;
import com.pingan.pavoipphone.contacts.ContactManager;
import com.pingan.pavoipphone.db.DBHelper;
import com.pingan.pavoipphone.ui.activities.BaseActivity;
import com.pingan.pavoipphone.ui.activities.CallActivity;
import com.pingan.pavoipphone.ui.activities.LoginActivity;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.AnalysisUtil;
import com.pingan.pavoipphone.util.LogUtils;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.UIUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class CallService extends Service {
	public static final String ACTION_LOGIN_EVENT = "action_login_event";
	public static final String ACTION_LOGOUT_EVENT = "action_logout_event";
	public static final String CATEGORY_REGISTER_EVENT = "category_register_event";
	public static final String EXTRA_REGISTER_EVENT = "register_event";
	public static final String REFRESHUI = "refreshui";
	private static final String TAG = "CallService";
	/**
	 * Read and reset by saveCallRecord: when true and the saved number equals one of two fixed
	 * numbers, the record is stored under a shorter number, and the flag is cleared so this
	 * happens once.
	 */
	public static boolean isAutoAdd_zeroTwoOne = false;

	public static boolean hasCall = false;//是否已经打过电话

	/**
	 * Returned by onBind, so clients in the same process that bind through actionBind get this
	 * service instance directly.
	 */
	public class LocalBinder extends Binder {
		public CallService getService() {
			return CallService.this;
		}
	}

	/**
	 * Only one listener is held, set through setCallEventListener. Each handleCallEvent case calls
	 * at most one of these methods, and only when a listener is set.
	 */
	public interface CallEventListener {
		public void onEventCallIn(String number);

		public void onEventCallRing();

		public void onEventCallAnswer();

		public void onEventCallHungup();

		public void onEventCallFail();
		public void onEventCallEnd(int code);

		public void onEventCalleeNameUpdate(String name);
	}

	/**
	 * Any number of these are kept in registerEventListeners. onRegEvent calls the one method
	 * matching the registration state on each of them, and onKick calls onKickOut on each.
	 */
	public interface RegisterEventListener {
		public void onRegisterTimeOut();

		public void onRegisterNoAccount();

		public void onRegisterAuthError();

		public void onRegisterSuccess();

		public void onRegisterError();

		public void onKickOut();
	}

	/**
	 * onStartCommand then moves the service to the foreground. An intent without the logout action
	 * does nothing else.
	 */
	public static void actionStart(Context context) {
		Intent it = new Intent(context, CallService.class);
		context.startService(it);
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running, and the LocalBinder from onBind
	 * reaches the connection.
	 */
	public static void actionBind(Context context,
			ServiceConnection connection) {
		Intent it = new Intent(context, CallService.class);
		context.bindService(it, connection, Service.BIND_AUTO_CREATE);
	}

	/**
	 * Counted in seconds by durationTask and reset to 0 by startCall. saveCallRecord multiplies it
	 * by 1000 to get milliseconds.
	 */
	private int iDuration = 0; // 通话时长
	private String calleeName = null; // 号码对应的名字
	private String calleeNumber = null;
	private boolean isCalling = false; // 是否正在呼叫
	private boolean isSpeaking = false; // 是否处于通话状态
	private boolean isSpeakerOn = false; // 扬声器是否打开
	private boolean isMute = false;
	private CallEventListener callEventListener;
	private VoIPController mVoIPController;
	/**
	 * Seconds since the epoch, sent as the analytics start time. The startTime field keeps the
	 * same moment in milliseconds for the database.
	 */
	private long timestamp;//拨打电话的时间戳

	private LocalBinder mBinder;
	private boolean isLogined = false; // 是否已经登陆登陆成功
	private boolean isLoging = false; // 是否正在登陆中
	/**
	 * Cleared on each successful registration and set 30 seconds after the most recent one by
	 * reportHeartBeatStopTask.
	 */
	private static boolean offline = false;
	/**
	 * Static and public. Here it is only read by the connectivity receiver and cleared after every
	 * hang-up, end and fail event, so a later network loss does not act on a call that is already
	 * over.
	 */
	public static boolean hangupOnNetworkLoss = false;

	private Handler handler = new Handler();
	private Runnable reportHeartBeatStopTask = new Runnable() {

		@Override
		public void run() {
			offline = true;
		}
	};

	/**
	 * Given to the controller by initVoIPSdk. The two-argument call event is forwarded with a code
	 * of 0.
	 */
	private OnVoIPStatusListener voIPStatusListener = new OnVoIPStatusListener() {

		@Override
		public void onCallEvent(int event, String number) {
			handleCallEvent(event, number, 0);
		}

		@Override
		public void onCallEvent(int event, String number, int reason) {
			handleCallEvent(event, number, reason);
		}

		@Override
		public void onRegEvent(int state,int expire) {
			// Sent before any state change, for every state, including ones the switches below
			// ignore.
			sendLoginEventBroadcast(state);

			// Any registration result ends the pending login, which lets the connectivity receiver
			// start another one.
			isLoging = false;
			switch(state){
				case SIPCore.REG_ERR:
					LogUtils.logToDefaultFile(CallService.this,"on reg event: error");
					break;
				case SIPCore.REG_OK:
					LogUtils.log("########### reg ok");
					offline = false;
					handler.removeCallbacks(reportHeartBeatStopTask);
					// Removing before reposting keeps at most one pending task. For example,
					// successes at 0 s and 20 s make offline become true at 50 s.
					handler.postDelayed(reportHeartBeatStopTask, 30* 1000);
					// 不在呼叫中时，广播SDK初始化完成
					Intent tempintent = new Intent("SDK_IS_ININT_OVER");
					// The SDK-ready broadcast is skipped while a call is being placed.
					if(!isCalling)
					{
						Log.e(TAG, "发送-->sdk is intnt_over");
						sendBroadcast(tempintent);
					}

					// Only the first success after a login runs this block. Later re-registrations
					// just refresh the offline timer. isLogined is reset by logout and onDestroy.
					if(!isLogined){
						if (mTimer != null) {
							mTimer.purge();
						}
						// A daemon timer, so it does not keep the process alive. The first
						// keepalive runs after 20 s and then every 20 s. startCounting schedules
						// its tasks on this same timer.
						mTimer = new Timer(true);
						mTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								// An exception escaping a TimerTask cancels the whole Timer, which
								// would stop the keepalives and the duration count, so it is
								// caught here.
								try {
									mVoIPController.keepalive();
								} catch (Exception e) {
									e.printStackTrace();
								}

								LogUtils.log("---------- send keep alive");
							}
						}, 20 * 1000, 20 * 1000);

						isLogined = true;
						LogUtils.logToDefaultFile(CallService.this,"============on reg event: success");

						Log.e(TAG, "登录-->登录成功");
						AnalysisUtil.event_login_login(CallService.this, "sucess");//登录成功
					}

					break;
			}
			// States other than these five reach no listener.
			if (registerEventListeners != null) {
				for (RegisterEventListener listener : registerEventListeners) {
					switch(state){
						case SIPCore.REG_OK:
							listener.onRegisterSuccess();
							break;
						case SIPCore.REG_TIMEOUT:
							listener.onRegisterTimeOut();
							break;
						case SIPCore.REG_NOACCOUNT:
							listener.onRegisterNoAccount();
							break;
						case SIPCore.REG_AUTHERR:
							listener.onRegisterAuthError();
							break;
						case SIPCore.REG_ERR:
							listener.onRegisterError();
							LogUtils.logToDefaultFile(CallService.this,"on reg event: error");
							break;
					}
				}
			}
		}

		// Receivers must match both the action and the category. The registration state is carried
		// as an int extra.
		private void sendLoginEventBroadcast(int state){
			Intent it = new Intent();
			it.setAction(ACTION_LOGIN_EVENT);
			it.addCategory(CATEGORY_REGISTER_EVENT);
			it.putExtra(EXTRA_REGISTER_EVENT, state);
			sendBroadcast(it);
		}

		@Override
		public void onKick() {
			LogUtils.logToDefaultFile(CallService.this,"kick out");

			// Only logs and notifies. Login state and the controller are left as they are.
			for (RegisterEventListener listener : registerEventListeners) {
				listener.onKickOut();
			}
		}
	};

	private Vector<RegisterEventListener> registerEventListeners = new Vector<RegisterEventListener>();

	/**
	 * At most one is active: startCounting cancels the previous task before creating a new one.
	 */
	private TimerTask durationTask;

	private long startTime;//开始时间 

	/**
	 * Created on the first successful registration, so startCounting relies on a registration
	 * having succeeded first.
	 */
	private Timer mTimer; // 每隔一段时间上报心跳
	AudioManager am;
	View view;
	WindowManager windowManager;
	WindowManager.LayoutParams mParams;
	@Override
	public IBinder onBind(Intent intent) {
		if (mBinder == null) {
			mBinder = new LocalBinder();
		}
		return mBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "service create");
		// Used by handleCallEvent to request audio focus on answer and give it up on hang-up or
		// end.
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Both receivers registered here are unregistered in onDestroy.
		registerReceiver(receiver, filter);
		IntentFilter exitfilter = new IntentFilter();
		exitfilter.addAction("com.pingan.pavoipphone.service.exit");
		registerReceiver(exitReceiver, exitfilter);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On loss, a call is ended only when hangupOnNetworkLoss is set. Clearing the flag
			// afterwards stops repeated connectivity broadcasts from hanging up again.
			if (!NetworkUtil.isNetworkAvailable(CallService.this)) {
				if (CallService.hangupOnNetworkLoss) {
					hungup();
					Toast.makeText(CallService.this,"网络中断，请检查网络设置" ,Toast.LENGTH_LONG).show();
					finishCall();
					Log.e(TAG,"网络原因通话中断");
					AnalysisUtil.event_calllog_call_dropped_net(getApplicationContext());
					hangupOnNetworkLoss = false;
				}
			}else{
				// A new login starts only when not logged in, no login is pending and the
				// main-activity flag is set. The credentials come from AccountKeeper.
				if(NetworkUtil.isNetworkAvailable(CallService.this)&&!isLogined&&!isLoging&&UApplication.isLoadMainActivity) {
					login(AccountKeeper.getNumber(CallService.this),
						AccountKeeper.getPassword(CallService.this), AccountKeeper.getUid(CallService.this));
				}
			}
		}
	};
	// 清空应用退出
	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "CallServiceexitReceiver");
			logoutAndStop();
		}
	};

	/**
	 * The dialog uses the service as its context. A Handler bound to the calling thread's looper
	 * dismisses it after 1000 ms.
	 */
	public void showLoginGiveNumberDurationDialog() {
		// 显示对话框，1秒后关闭
		final LoginGiveNumberDurationDialog giveNumberDurationDialog = new LoginGiveNumberDurationDialog(CallService.this);

		giveNumberDurationDialog.show();

		new android.os.Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				//消失
				giveNumberDurationDialog.dismiss();
			}
		}, 1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command posts the foreground notification again. Its id is the app_name
		// resource, separate from the call notifications' id.
		startForeground(R.string.app_name, new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).getNotification());

		if (intent != null && ACTION_LOGOUT_EVENT.equals(intent.getAction())) {
			logout();
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Only the call notifications are removed; the service itself keeps running.
		super.onTaskRemoved(rootIntent);

		// 移除通知栏
		showNotification(false);
		showNotificationCalling(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "service destroy");
		System.out.println("service destroy");
		// Teardown unregisters the receivers, then unregisters and stops the controller and marks
		// the SDK uninitialised. It then cancels the timer, which also stops any duration count,
		// and removes the call notifications.
		stopForeground(true);
		unregisterReceiver(receiver);
		unregisterReceiver(exitReceiver);
		isLogined = false;
		if (mVoIPController != null) {
			mVoIPController.unregister();
			mVoIPController.stop();
			mVoIPController = null;
			UApplication.isSDKinit = false;
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		showNotification(false);
		showNotificationCalling(false);
	}

	/**
	 * Runs on the login thread. The controller is set up in a fixed order: init, listener,
	 * credentials (note the account, uid, password order), start, register. Success arrives later
	 * through onRegEvent. On an exception, the code clears isLoging, opens LoginActivity with
	 * FLAG_ACTIVITY_NEW_TASK (required when starting an activity from a non-activity context) and
	 * finishes the foreground activity. isSDKinit is left unchanged.
	 */
	private void initVoIPSdk(String account,String password,String uid) {
		Log.d(TAG, "init sdk");
		LogUtils.logToDefaultFile(this,"============init sdk");
		mVoIPController = new VoIPController();

		try {
			mVoIPController.init(getApplicationContext());
			mVoIPController.setVoIPStatusListener(voIPStatusListener);
			mVoIPController.setAcctPasswd(account,uid,password);
			mVoIPController.start();
			mVoIPController.register();
		}catch(Exception e){
			isLoging = false;
			UIUtils.showToastSafe("服务器异常，请重新登录....");
			Intent intent = new Intent(getBaseContext(), LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplication().startActivity(intent);
			BaseActivity.getForegroundActivity().finish();
			e.printStackTrace();
			return;
		}
		UApplication.isSDKinit = true;
	}

	/**
	 * Exceptions are only printed. Call state is cleared by the hang-up event that follows,
	 * through finishCall.
	 */
	public void hungup() {
		try {
			mVoIPController.hungup();
			showNotification(false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Ignored while a call is already in progress. It resets mute, speaker and duration and
	 * records both start times. The state and the notification are set even when there is no
	 * controller.
	 */
	public void startCall(String calleeName, String calleeNumber) {
		if (!isCalling) {
			timestamp = System.currentTimeMillis()/1000;
			Log.e(TAG, "timestamp-->" + timestamp);
			isCalling = true;
            isMute = false;
            isSpeakerOn = false;
			iDuration = 0;
			startTime = System.currentTimeMillis();
			this.calleeName = calleeName;
			this.calleeNumber = calleeNumber;
			if(null != mVoIPController)
			mVoIPController.call(calleeNumber);

			showNotification(true);
		}
	}

	/**
	 * 显示或取消"正在呼叫"通知
	 *
	 * @param show
	 */
	public void showNotification(boolean show) {
		// Both call notifications use the id R.layout.call_activity, so showing one replaces the
		// other, and either cancel removes whichever is shown.
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (show) {
			Intent activityIntent = new Intent(this, CallActivity.class);
			// FLAG_UPDATE_CURRENT reuses an existing PendingIntent for CallActivity and updates
			// its extras instead of creating another.
			PendingIntent intent = PendingIntent.getActivity(this, 0,
					activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle("VP通话进行中")
							.setContentText("正在呼叫");
			mBuilder.setContentIntent(intent);
			nm.notify(R.layout.call_activity, mBuilder.getNotification());
		} else {
			if (nm != null) {
				nm.cancel(R.layout.call_activity);
			}
		}
	}

	/**
	 * 显示或取消"正在通话"通知
	 *
	 * @param show
	 */
	private void showNotificationCalling(boolean show) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (show) {
			Intent activityIntent = new Intent(this, CallActivity.class);
			PendingIntent intent = PendingIntent.getActivity(this, 0,
					activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle("VP通话进行中")
							.setContentText("正在通话");
			mBuilder.setContentIntent(intent);
			nm.notify(R.layout.call_activity, mBuilder.getNotification());
		} else {
			nm.cancel(R.layout.call_activity);
		}
	}

	/**
	 * isSpeakerOn changes only if the controller call does not throw.
	 */
	public void setSpeaker(boolean on) {
		try {
			mVoIPController.setSpeaker(on);
			isSpeakerOn = on;//将扬声器从现在起，改变为当前打开状态
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void setMute(boolean on) {
		mVoIPController.setMute(on);
		isMute = on;
	}

	public void senddtmf(char c) {
		mVoIPController.senddtmf(c);
	}

	/**
	 * Duplicates are allowed; remove drops only the first occurrence of a listener.
	 */
	public void addRegisterEventListener(RegisterEventListener listener) {
		registerEventListeners.add(listener);
	}

	public void removeRegisterEventListener(RegisterEventListener listener) {
		if (registerEventListeners.contains(listener)) {
			registerEventListeners.remove(listener);
		}
	}

	/**
	 * Replaces any previous listener; passing null stops call notifications.
	 */
	public void setCallEventListener(CallEventListener callEventListener) {
		this.callEventListener = callEventListener;
	}

	/**
	 * 处理事件: 电话事件处理
	 *
	 * @param event
	 * @param number
	 * @param code
	 */
	private void handleCallEvent(int event, String number, int code){

		Log.d(TAG, String.format("call event: %d, number: %s, code: %d", event, number, code));
		LogUtils.logToDefaultFile(this,String.format("call event: %d, code: %d", event, code));
		System.out.println("event----"+event);
		System.out.println("code----"+code);
		switch(event){
			case SIPCore.CALL_IN: // 来电
				if(this.callEventListener != null){
					this.callEventListener.onEventCallIn(number);
				}
				break;
			case SIPCore.CALL_RING: // 振铃
				if(this.callEventListener != null){
					this.callEventListener.onEventCallRing();
				}
				break;
			case SIPCore.CALL_ANSWER: // 接通
				// Focus is abandoned in the HANGUP and END cases using the same afChangeListener
				// instance.
				am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN);
				answerCall();
				Log.e(TAG, "通话记录-->呼叫成功");
				AnalysisUtil.event_calllog_call_sucess(this);
				if(this.callEventListener != null){
					this.callEventListener.onEventCallAnswer();
				}
				break;
			case SIPCore.CALL_HANGUP: // 挂断
				if(am != null)
					am.abandonAudioFocus(afChangeListener);
				Log.d(TAG, "call hungup");
				// isCalling and isSpeaking are read here, before finishCall clears them, to tell a
				// hang-up before answer from one during speech.
				if(isCalling && !isSpeaking){
					Log.e(TAG, "呼叫-->未接通时挂断");
					AnalysisUtil.event_call_hangup_accessfail(this);
				}else if(isCalling && isSpeaking){
					Log.e(TAG, "呼叫-->正在通话时挂断");
					Log.e(TAG, "最近通话-->被挂断");
					AnalysisUtil.event_call_hangup_calling(this);
					AnalysisUtil.event_calllog_hangup_by_other(this);
				}
				hangupOnNetworkLoss = false;
				finishCall();
				if(NetworkUtil.isNetworkAvailable(this)){
					Log.e(TAG, "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
				}
				if(this.callEventListener != null){
					this.callEventListener.onEventCallHungup();
				}
					break;
			// code is the SIP reason, or 0 when the event came through the two-argument overload.
			case SIPCore.CALL_END: // 通话结束
				if(am != null)
					am.abandonAudioFocus(afChangeListener);
				showNotification(false);
				Log.d(TAG, "call end");
				Log.e(TAG, "通话记录-->通话中断");
				AnalysisUtil.event_calllog_call_dropped(this);
				finishCall();
				hangupOnNetworkLoss = false;
				if(this.callEventListener != null){
					this.callEventListener.onEventCallEnd(code);
				}
				break;
			case SIPCore.CALL_FAIL: // 呼叫失败
				Log.d(TAG, "call fail");
				Log.e(TAG, "通话记录-->呼叫失败");
				AnalysisUtil.event_calllog_call_failure(getApplicationContext());
				// finishCall also cancels the shared notification id, so nothing else is needed
				// here.
				finishCall();
				hangupOnNetworkLoss = false;
				if(this.callEventListener != null){
					this.callEventListener.onEventCallFail();
				}
				break;
		}

	}

	/**
	 * Does nothing on focus changes. It exists because AudioManager matches abandon requests by
	 * listener instance.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {}
	};

	/**
	 * Marks the call as spoken, starts the duration count and shows the in-call notification.
	 */
	public void answerCall() {
		isSpeaking = true;
		startCounting();
		showNotificationCalling(true);
	}

	/**
	 * Stops only the duration task; the keepalive timer keeps running.
	 */
	public void finishCall(){
		isCalling = false;
		isSpeaking = false;
		stopCounting();
		showNotification(false);
	}

	// 每秒累加一次通话时长
	private void startCounting() {
		if (durationTask != null)
			durationTask.cancel();

		durationTask = new TimerTask() {

			@Override
			public void run() {
				iDuration++;
			}
		};
		mTimer.scheduleAtFixedRate(durationTask, 0, 1000);
	}

	private void stopCounting() {
		if (durationTask != null) {
			durationTask.cancel();
			durationTask = null;
		}
	}

	public int getDuration() {
		return iDuration;
	}


	public boolean isMute() {
		return isMute;
	}

	public boolean isSpeakerOn() {
		return isSpeakerOn;
	}

	/**
	 * The refresh broadcast goes first. Analytics get the number passed to startCall as the
	 * callee. calleeNumber is then overwritten with UApplication.realCallNumber, and that value is
	 * what the fixed-number checks and the database use. Duration is saved in milliseconds, for
	 * example 42 s becomes 42000.
	 */
	public void saveCallRecord() {
		try {
			Intent intent = new Intent();
			intent.setAction(REFRESHUI);
			sendBroadcast(intent);
			Context cxt = this.getApplicationContext();
			Map<String, Object> map = new HashMap<String, Object>();//  通话详单
			String caller = AccountKeeper.getAccount(cxt);
			String callee = calleeNumber;
			calleeNumber = UApplication.realCallNumber;
			map.put("caller", caller);
			map.put("callee", callee);
			map.put("startTime", timestamp + "");
			map.put("duration", iDuration + "");
			Log.e(TAG, "通话记录-->通话详单");
			AnalysisUtil.event_calllog_detail(cxt, map);

			// When one of the two fixed numbers is matched and the flag is set, the record is
			// stored under a shorter number and the flag is cleared.
			if("02195511".equals(calleeNumber) && isAutoAdd_zeroTwoOne){
				DBHelper.getInstance(this).saveRecentCallRecord(calleeName, "95511", startTime, iDuration * 1000);
				isAutoAdd_zeroTwoOne = false;
			}
			else if("02195512".equals(calleeNumber) && isAutoAdd_zeroTwoOne){
				DBHelper.getInstance(this).saveRecentCallRecord(calleeName, "95512", startTime, iDuration * 1000);
				isAutoAdd_zeroTwoOne = false;
			}
			else{
				DBHelper.getInstance(this).saveRecentCallRecord(calleeName, calleeNumber, startTime, iDuration * 1000);
			}


		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean isCalling() {
		return isCalling;
	}

	public boolean isSpeaking() {
		return isSpeaking;
	}

	public String getCalleeName() {
		return calleeName;
	}

	public String getCalleeNumber() {
		return calleeNumber;
	}

	public void setCalleeName(String calleeName) {
		this.calleeName = calleeName;
	}

	public boolean alreadyLogined() {
		return isLogined;
	}

	/**
	 * Returns at once when already logged in. Otherwise it sets isLoging and does the rest on a
	 * new thread, so the caller never blocks on the contacts wait.
	 */
	public void login(final String account,final String Password,final String uid) {
		LogUtils.logToDefaultFile(this,"============do login");
		if (isLogined) {
			Log.d(TAG, "already login");
			return;
		}
		isLoging = true;
		Log.d(TAG, String.format("login: account %s;", account));


		new Thread() {
			@Override
			public void run() {
				UApplication app = (UApplication) getApplication();
				Object lock = app.getLoadContactsLock();
				// 等待联系人加载完成后再初始化SDK
				synchronized (lock) {
					// The check and the wait both happen while holding the lock. If interrupted,
					// the thread logs the exception and goes on to init anyway.
					if (app.isLoadContactTasksAllComplete()) {
						LogUtils.logToDefaultFile(CallService.this,"============load contacts already finished");
					} else {
						try {
							LogUtils.logToDefaultFile(CallService.this,"============start wait load contacts");
							lock.wait();
							LogUtils.logToDefaultFile(CallService.this,"============load contacts finished");
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// Any earlier controller is unregistered and stopped first. Failures there are
				// swallowed so the new controller is still built.
				if(mVoIPController != null){
					LogUtils.logToDefaultFile(CallService.this,"============mVoIPController.unregister");
					try {
						mVoIPController.unregister();
						mVoIPController.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				initVoIPSdk(account,Password,uid);
			}
		}.start();
	}

	public void logoutAndStop(){
		logout();
	}

	/**
	 * Runs on a new thread. The timer, with the keepalive and any duration task, is cancelled only
	 * when a controller exists. isLoging is not touched.
	 */
	private void logout(){
		new Thread(){
			@Override
			public void run(){
				try{

					LogUtils.logToDefaultFile(CallService.this,"============do logout");
					isLogined = false;
					if(mVoIPController != null){
						if (mTimer != null) {
							mTimer.purge();
							mTimer.cancel();
						}
						mVoIPController.stop();
						mVoIPController = null;
					}

					LogUtils.logToDefaultFile(CallService.this, "============about logout over");
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();

	}

	public static boolean isOffline(){
		return offline;
	}
	/**
	 * True before any login has created a controller, and after logout or onDestroy has cleared
	 * it.
	 */
	public boolean isUninit(){
		return mVoIPController==null;
	}
	/**
	 * stopSelf leads to onDestroy once no clients remain bound.
	 */
	public void cleanUp(){
		showNotification(false);
		showNotificationCalling(false);
		stopSelf();
	}


	/**
	 * Looks up a display name for UApplication.realCallNumber, not for the number given. It fills
	 * calleeName only when it is empty, falling back to the given number, then reports the
	 * resulting name to the listener.
	 */
	class GetNameFromNumberTask extends Thread {
		String number = null;

		public GetNameFromNumberTask(String num) {
			this.number = num;
		}

		@Override
		public void run() {
			try {
				super.run();
				String name = ContactManager.getDisplayNameByNumber(CallService.this,UApplication.realCallNumber);

				if (name != null && TextUtils.isEmpty(calleeName)) {
					calleeName = name;
				} else if (TextUtils.isEmpty(calleeName)) {
					calleeName = number;
				}

				if (callEventListener != null) {
					callEventListener.onEventCalleeNameUpdate(calleeName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
