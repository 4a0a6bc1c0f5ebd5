/*
 * Hosts the main screen. It swaps RecentCalls, Contacts and "Seetings" fragments into one
 * container and caches them by name through weak references. Once its window gains focus it binds
 * to CallService. On connection it registers a listener and, if the service is not logged in yet,
 * logs in with the credentials stored in AccountKeeper. The listener reacts to registration
 * results by retrying timeouts, clearing the stored user on an auth error or kick-out, and sending
 * the user to login, the first screen or password reset. The activity only stays open when started
 * with START_FLAG set to true, which both actionStart overloads do.
 */
package com.pingan.pavoipphone.ui.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.common.CommonDialog;
import com.pingan.pavoipphone.model.RequestObject;
import com.pingan.pavoipphone.services.CallService;
import com.pingan.pavoipphone.services.CallService.LocalBinder;
import com.pingan.pavoipphone.ui.fragments.BaseFragment;
import com.pingan.pavoipphone.ui.fragments.ContactsFragment;
import com.pingan.pavoipphone.ui.fragments.RecentCallsFragment;
import com.pingan.pavoipphone.ui.fragments.SettingsFragment;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.AnalysisUtil;
import com.pingan.pavoipphone.util.CommonMethod;
import com.pingan.pavoipphone.util.LogUtils;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.Tools;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {
	private static final String TAG = "MainActivity";
	/**
	 * onCreate asks to finish unless this extra is true.
	 */
	public static final String START_FLAG = "start_flag";

	private BaseFragment currentFragment;

	// 两次返回按钮间的时间
	private long firstTime = 0L;
	/**
	 * Weak references let cached fragments be garbage collected, so a lookup can return null and
	 * the caller then builds a new instance.
	 */
	private Map<String, WeakReference<BaseFragment>> fragmentMap = new HashMap<String, WeakReference<BaseFragment>>();

	// 第一次回调 true，第2次false
	private boolean isFirstCallback = true;

	private CallService service;
	// Flag indicating whether we have called bind on the service.
	private boolean mBound = false;
	// 尝试登录次数
	private int tryLoginCount = 0;

	// register event listener
	private CallService.RegisterEventListener regEventListener = new CallService.RegisterEventListener() {

		@Override
		public void onRegisterSuccess() {
			tryLoginCount = 0;
			if (UApplication.isFirstCallback) {
				UApplication.isFirstCallback = false;
			}
		}

		@Override
		public void onRegisterAuthError() {
			notifyErrorAndExit(R.string.auth_error);
			AccountKeeper.clearUserInfo(MainActivity.this);
			LoginActivity.actionStart(MainActivity.this);
			MainActivity.this.exitAll();

			if (service != null) {
				service.logoutAndStop();
			}
		}

		@Override
		public void onRegisterNoAccount() {
			// Only the first registration result in the app shows the no-account toast.
			if (UApplication.isFirstCallback) {
				UApplication.isFirstCallback = false;
				notifyErrorAndExit(R.string.no_account);
			}
		}

		public void onRegisterTimeOut() {
			// Retries stop after 5 attempts, counted 0 to 4. A successful registration resets
			// tryLoginCount, so the limit applies to timeouts in a row.
			if (!NetworkUtil.isNetworkAvailable(MainActivity.this)
					|| tryLoginCount >= 5) {
				return;
			}

			// Retries with the number, password and uid stored in AccountKeeper.
			service.login(AccountKeeper.getNumber(MainActivity.this),
					AccountKeeper.getPassword(MainActivity.this),
					AccountKeeper.getUid(MainActivity.this));
			tryLoginCount++;
		};

		@Override
		public void onRegisterError() {

		}

		@Override
		public void onKickOut() {
			// runOnUiThread lets the kick-out callback arrive on any thread. The dialog cannot be
			// cancelled or dismissed by touching outside it, so the user must choose. Both buttons
			// log out and clear the stored user; cancel returns to FirstActivity, while OK opens
			// ForgetPwdActivity with activityFlag "MainActivity".
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final CommonDialog kickOutAlert = new CommonDialog(
							MainActivity.this, null);
					kickOutAlert.setContent("提示");
					kickOutAlert.setContent2(getResources().getString(
							R.string.kick_out_hint));
					kickOutAlert.setCancelBtnText(getResources().getString(
							R.string.cancel));
					kickOutAlert.setCancelable(false);
					kickOutAlert.setCanceledOnTouchOutside(false);

					kickOutAlert.setCancelBtnListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (service != null) {
								service.logoutAndStop();
							}
							AccountKeeper.clearUserInfo(MainActivity.this);
							MainActivity.this.exitAll();
							FirstActivity.actionStart(MainActivity.this);
							Tools.openActivityAnimation(MainActivity.this);
							MainActivity.this.finish();
							kickOutAlert.dismiss();
						}
					});
					kickOutAlert.setOkBtnText(getResources().getString(
							R.string.reset_password));
					kickOutAlert.setOkBtnListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (service != null) {
								service.logoutAndStop();
							}
							AccountKeeper.clearUserInfo(MainActivity.this);
							Intent intent = new Intent();
							intent.setClass(MainActivity.this,
									ForgetPwdActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("activityFlag", "MainActivity");
							startActivity(intent);
							Tools.openActivityAnimation(MainActivity.this);
							MainActivity.this.finish();
							kickOutAlert.dismiss();
						}
					});
					kickOutAlert.show();
				}
			});
		}
	};

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Exit needs two back presses within 2 seconds. Example: firstTime is 0, a press at 10000
		// ms gives a gap over 2000, so a toast shows and firstTime becomes 10000; a press at 11500
		// gives a gap of 1500, so exitAll runs and control falls through into default and
		// super.onKeyUp.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// 如果两次按键时间间隔大于2秒，则不退出,否则稍退出
			long secondTime = System.currentTimeMillis();
			if (secondTime - firstTime > 2 * 1000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;// 更新为当前按键时间
				return true;
			} else { // 两次按键小于2秒时，退出应用
				exitAll();
			}
		default:
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// We've bound to LocalService, cast the IBinder and get
			// LocalService instance
			try {
				// The cast expects the in-process LocalBinder; any exception in this block is only
				// printed.
				LocalBinder b = (LocalBinder) binder;
				service = b.getService();
				mBound = true;
				service.addRegisterEventListener(regEventListener);

				// The global isLogin flag is set once the login is requested. If the app was
				// opened with an outside number, it goes straight to CallActivity and the flag is
				// cleared so this happens only once.
				if (!service.alreadyLogined()) {
					String number = AccountKeeper.getNumber(MainActivity.this);
					String password = AccountKeeper
							.getPassword(MainActivity.this);
					String uid = AccountKeeper.getUid(MainActivity.this);
					service.login(number, password, uid);
					UApplication.isLogin = true;
					if (UApplication.isOutsideNumber) {
						jumpToCallActivity();
						UApplication.isOutsideNumber = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.e(TAG, "onServiceDisconnected");
			// Clearing mBound lets the next window-focus event bind again.
			mBound = false;
			service = null;

		}
	};

	private void jumpToCallActivity() {
		CallActivity.actionStart(MainActivity.this, null,
				UApplication.numberFromOutside);
		finish();

	}

	/**
	 * Only shows a short toast on the UI thread; it closes nothing itself.
	 */
	protected void notifyErrorAndExit(final int hintId) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, hintId, Toast.LENGTH_SHORT)
						.show();
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// finish() only asks for the activity to close; the rest of onCreate still runs.
			if (!intent.getBooleanExtra(START_FLAG, false)) {
				finish();
			}
		} else {
			finish();
		}
		System.out.println("MainActivity--onCreate");
		RecentCallsFragment frag = new RecentCallsFragment();
		inflateContentWithFragment(frag);

		checkUpdate();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus changes can fire many times; mBound keeps the service from being bound again while
		// a connection is held.
		UApplication.isLoadMainActivity = true;
		if (hasFocus && !mBound) {
			CallService.actionBind(this, connection);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// A restored instance is not rebuilt: every activity is closed and the app restarts from
		// SplashActivity.
		super.onRestoreInstanceState(savedInstanceState);
		LogUtils.log("######## restore instace");
		exitAll();
		SplashActivity.actionStart(this);
		finish();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtils.log("######## restart");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * 基础bottom的fragment和content的fragment
	 * 
	 * @param fragment
	 */
	private void inflateContentWithFragment(BaseFragment fragment) {
		// Nothing changes when the requested fragment has the same name as the current one, so
		// choosing the active tab again does no work and sends no analytics event.
		if (currentFragment == null
				|| !currentFragment.getName().equals(fragment.getName())) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.linearlayout_container, fragment);
			try {
				// Exceptions from commit are printed, and the cache and currentFragment are still
				// updated afterwards.
				ft.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			saveFragment(fragment);
			currentFragment = fragment;
    
			String currentname = currentFragment.getName();
			if ("RecentCalls".equals(currentname)) {
				Log.e(TAG, "底部导航-->最近通话");
				AnalysisUtil.event_bottom_recentcalls(this);
			} else if ("Contacts".equals(currentname)) {
				Log.e(TAG, "底部导航-->联系人");

				AnalysisUtil.event_bottom_contacts(this);
			} else if ("Seetings".equals(currentname)) {
				AnalysisUtil.event_bottom_settings(this);
				Log.e(TAG, "底部导航-->设置");
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is removed first, and the service is unbound only if a bind is held.
		if (service != null) {
			service.removeRegisterEventListener(regEventListener);
		}
		if (mBound) {
			unbindService(connection);
			mBound = false;
		}
	}

	public CallService getService() {
		return service;
	}

	/**
	 * 根据fragment 名称，替换当前的fragment
	 * 
	 * @param name
	 */
	public void inflateContentWithFragment(String name) {
		// A cached instance is reused when its weak reference is still alive; otherwise a new one
		// is built from the name.
		BaseFragment frag = getFragmentByName(name);

		if (frag == null)
			frag = newFragmentByName(name);
		inflateContentWithFragment(frag);

	}

	/**
	 * 根据 fragment 名称， 获取对应的fragment 实例
	 * 
	 * @param name
	 */
	private BaseFragment newFragmentByName(String name) {
		BaseFragment frag = null;
		if ("RecentCalls".equals(name)) {
			frag = new RecentCallsFragment();
		} else if ("Contacts".equals(name)) {
			frag = new ContactsFragment();
		} else if ("Seetings".equals(name)) {
			frag = new SettingsFragment();
		}

		return frag;
	}

	/**
	 * 保存fragment 对象，以便再次引用
	 * 
	 * @param fragment
	 */
	private void saveFragment(BaseFragment fragment) {
		fragmentMap.put(fragment.getName(), new WeakReference<BaseFragment>(
				fragment));

	}

	/**
	 * 根据fragment 名称， 获取先前缓存中的fragment 对象
	 * 
	 * @param name
	 */
	private BaseFragment getFragmentByName(String name) {
		WeakReference<BaseFragment> ref = fragmentMap.get(name);
		return ref != null ? ref.get() : null;
	}

	@Override
	public void onBackPressed() {
		// The current fragment gets the back key first. If it does not use it and the back stack
		// holds more than one entry, the top entry is popped and currentFragment is looked up in
		// the cache under the name of the entry below; otherwise the activity finishes.
		if (currentFragment == null || !currentFragment.handleBackKey()) {
			FragmentManager fm = getSupportFragmentManager();
			int count = fm.getBackStackEntryCount();
			if (count > 1) {
				BackStackEntry entry = fm.getBackStackEntryAt(count - 2);
				fm.popBackStack();
				currentFragment = fragmentMap.get(entry.getName()).get();
			} else {
				finish();
			}

		}
	}

	public static void actionStart(Context context) {
		Intent it = new Intent(context, MainActivity.class);
		// CLEAR_TOP reuses a MainActivity already in the task and closes the activities above it.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra(START_FLAG, true);
		context.startActivity(it);
	}

	private static RequestObject requestObject;

	public static void actionStart(Context context, RequestObject requestobj) {
		Intent it = new Intent(context, MainActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra(START_FLAG, true);
		// The request object is kept in a static field, not in the intent.
		requestObject = requestobj;
		context.startActivity(it);

	}

	@Override
	public void onResume() {
		super.onResume();

		// The header gradient is set again on every resume.
		getHeadView().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.title_gradient));
		System.out.println("fragment_mainActivity_onResume");
	}

	public Activity getMainActivity() {
		return MainActivity.this;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The keyboard is hidden on both pause and stop, and any exception is only printed.
		try {
			CommonMethod.HideKeyboard(getHeadView());
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {

		super.onPause();
		try {
			CommonMethod.HideKeyboard(getHeadView());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
