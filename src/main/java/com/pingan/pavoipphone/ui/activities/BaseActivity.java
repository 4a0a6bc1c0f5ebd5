/*
 * Common base for the app's screens. It supplies the shared title layout and head view, and keeps
 * every live instance in a static list and the resumed one in a static field. Those instances can
 * be closed together through a private exit broadcast or through finishAll. It also drives the
 * update flow. manuallyCheckUpdate registers a download-complete receiver on the application
 * context and starts CheckUpdateThread. Results from both reach baseHandler, which calls the
 * onCheckUpdateFinished hook and then shows the update dialog, a failure dialog or a toast. The
 * update dialog either enqueues the APK with DownloadManager or opens the installer for a file
 * already downloaded.
 */
package com.pingan.pavoipphone.ui.activities;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.common.UpdateDialog;
import com.pingan.pavoipphone.update.CheckUpdateThread;
import com.pingan.pavoipphone.update.UpdateStatusReceiver;
import com.pingan.pavoipphone.update.VersionInfo;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.Tools;
import com.pingan.widget.PAHeadView;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

@NBSInstrumented
public abstract class BaseActivity extends FragmentActivity {
	
	/**
	 * Sent by exitAll. Each instance registers exitReceiver for it in onCreate and finishes when
	 * it arrives.
	 */
	private static final String ACTION_EXIT = "com.pingan.pavoipphone.action_exit";
	
	private static final String TAG = "BaseActivity";
	/**
	 * Assigned in onResume and cleared in onPause, so it is null while no BaseActivity is resumed.
	 */
	private static BaseActivity mForegroundActivity = null;
    /**
     * Holds every instance from onCreate until onDestroy. All access except hasActivity
     * synchronizes on the list itself.
     */
    private final static List<BaseActivity> mActivities = new LinkedList<BaseActivity>();
    
    private PAHeadView mHeadView;
    /**
     * Runs on the main thread for messages from CheckUpdateThread and UpdateStatusReceiver.
     * onCheckUpdateFinished is called first for every message, including unknown codes, so
     * subclasses can always reset their progress UI. Dialogs are skipped once the activity is
     * finishing, so none is attached to a closing window.
     */
    private Handler baseHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			onCheckUpdateFinished();
			switch(msg.what) {
			case CheckUpdateThread.MSG_UPDATE_VERSION_INFO:
				final VersionInfo versionInfo = (VersionInfo) msg.obj;
				if(!isFinishing()) {
					showUpdateDialog(versionInfo);
				}
				break;
			case UpdateStatusReceiver.MSG_DOWNLOAD_FAILED:
				if(!isFinishing()) {
					showUpdateFailedDialog(null, null);
				}
				break;
			case CheckUpdateThread.MSG_NO_UPDATE:
				Toast.makeText(getApplicationContext(), "已是最新版本", 2000).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
    };
    
	/**
	 * Hook invoked before each update message is dispatched. It does nothing here, and
	 * AboutActivity overrides it.
	 */
	protected void onCheckUpdateFinished() {
		
	}
	
	private UpdateStatusReceiver receiver;
	// 强制升级时页面会先关闭：接收器注册在 Application 上并保留到下载完成，才能打开安装界面
	private boolean forceDownloading;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView. The platform rejects
        // feature requests once content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Every screen shares this title layout. Subclasses add their own views into the container
        // whose id getContendId returns.
        setContentView(R.layout.layout_include_title);
        mHeadView = (PAHeadView)findViewById(R.id.headview);
        mHeadView.getBtnLeft().setText(R.string.back);
        mHeadView.setLeftBtnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onLeftButtonClick();
			}});
        
        IntentFilter filter = new IntentFilter();
    	filter.addAction(ACTION_EXIT);
    	registerReceiver(exitReceiver, filter);
        synchronized (mActivities) {
            mActivities.add(this);
        }
    }
    
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		finish();
    	}
	};
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The update receiver is registered on the application context. It stays registered while
    	// a forced update download is running, and is otherwise removed together with this
    	// activity.
    	if (receiver != null && !forceDownloading){
    		getApplicationContext().unregisterReceiver(receiver);
    	}
    	unregisterReceiver(exitReceiver);
        synchronized (mActivities) {
            mActivities.remove(this);
        }
    }
    
    protected boolean shouldCheckUpdateInfo() {
    	return false;
    }
    
    /**
     * Runs at most once while the application flag is unset. The flag is set before checking, so
     * later calls from any screen do nothing.
     */
    protected void checkUpdate() {
		UApplication app = (UApplication)getApplication();
		if(!app.hasCheckUpdate()) {
			app.setCheckUpdate(true);
			manuallyCheckUpdate();
		}
	}
    
    protected void manuallyCheckUpdate() {
    	// The receiver is created and registered once per activity and reused by later checks.
    	// Without a network, only the receiver is set up and no thread starts. In that case no
    	// message, and therefore no onCheckUpdateFinished call, follows.
    	if(receiver == null){
    		receiver = new UpdateStatusReceiver(baseHandler);
    		IntentFilter filter = new IntentFilter();
    		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    		getApplicationContext().registerReceiver(receiver, filter);
    	}
    	if (NetworkUtil.isNetworkAvailable(this)){
			CheckUpdateThread task = new CheckUpdateThread(this,
					baseHandler);
			task.start();
    	}
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the menu key keeps any options menu from opening.
		if(keyCode == KeyEvent.KEYCODE_MENU){        
			return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onStart() {
    	NBSApplicationStateMonitor.getInstance().activityStarted();
    	super.onStart();
    }

    @Override
    protected void onStop() {
    	NBSApplicationStateMonitor.getInstance().activityStopped();
    	super.onStop();
    }
    
	@Override
    protected void onPause() {
		mForegroundActivity = null;
    	super.onPause();
    	TCAgent.onPause(this);
    }

    @Override
    protected void onResume() {
    	mForegroundActivity = this;
    	super.onResume();
    	TCAgent.onResume(this);
    }

    protected int getContendId() {
    	return R.id.linearlayout_container;
	}
    
    /**
     * Replaces whatever is in the given container. commitAllowingStateLoss lets the transaction
     * run even after state has been saved. Any exception is swallowed, leaving the screen as it
     * was. A null fragment does nothing.
     */
    protected void showFragment(int id, Fragment fragment) {
		if (fragment != null) {
			try {
				FragmentTransaction trac = getSupportFragmentManager().beginTransaction();
				trac.replace(id, fragment);
				trac.commitAllowingStateLoss();
			} catch (Exception e) {
			}
		}
	}

    public PAHeadView getHeadView() {
        return mHeadView;
    }
    
    /**
     * Default action for the head view's left button. A subclass that sets its own left listener,
     * as AboutActivity does, bypasses this.
     */
    protected void onLeftButtonClick() {
    	onBackPressed();
    }
    
    @Override
    public void onBackPressed() {
		super.onBackPressed();
		finish();
		Tools.finishActivityAnimation(this);
	}

	protected void setLeftButtonText(String text) {
		mHeadView.setLeftBtnText(text);
	}

	public void showTopZone(boolean show) {
		mHeadView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showBackButton(boolean show) {
		mHeadView.getBtnLeft().setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showRightButton(boolean show) {
		mHeadView.getBtnRight().setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void setRightButtonBackground(int resId) {
		mHeadView.getBtnRight().setBackgroundResource(resId);
	}

	public void showTitle(boolean show) {
		mHeadView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void setTitle(String text) {
		mHeadView.setTitle(text);
	}
	
	/**
	 * Accepts exactly eleven digits that start with 1. For example, 12345678901 passes, while
	 * 22345678901 and the ten-digit 1234567890 fail. Each failure shows its own toast and returns
	 * false.
	 */
	protected boolean checkPhoneNumber(String phone) {
		if(TextUtils.isEmpty(phone)) {
			Toast.makeText(this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		String regex = "\\d{11}";
		if(!phone.startsWith("1") || !Pattern.matches(regex, phone)) {
			Toast.makeText(this, "手机号码不正确", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	/**
	 * Requires one or more ASCII digits, with no length limit. For example, 0042 passes and 12a
	 * fails. Empty or null input gets a separate toast.
	 */
	protected boolean checkVerifyCode(String verify_code) {
		if(TextUtils.isEmpty(verify_code)) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		String regex = "\\d+";
		if(!Pattern.matches(regex, verify_code)) {
			Toast.makeText(this, "验证码应该为数字", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	/**
	 * When the dialog content hides and the update is forced, this activity finishes too. A forced
	 * update therefore cannot be declined while staying on this screen.
	 */
	protected void showUpdateDialog(final VersionInfo versionInfo) {
		final UpdateDialog commonDialog = new UpdateDialog(this,new UpdateDialog.DialogInterface(){
			@Override
			public void contentShow() {
				
			}

			@Override
			public void contentHide() {
				if(versionInfo.isForceUpdate){
					finish();
					Tools.finishActivityAnimation(BaseActivity.this);
				}
			}
			
		});
 		commonDialog.setContent(getResources().getString(R.string.update_hint));
		commonDialog.setContent2(versionInfo.versionLog);
		commonDialog.setOkBtnText(getResources().getString(R.string.update_now));
		commonDialog.setCancelBtnText(getResources().getString(R.string.do_not_update));
		commonDialog.setOkBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// True only when a download was actually enqueued for a forced update. That keeps
				// the receiver registered past onDestroy so the finished download can still be
				// handled. An existing file or an enqueue failure leaves it false.
				forceDownloading = startDownloadApk(versionInfo) && versionInfo.isForceUpdate;
				commonDialog.dismiss();
			}
		});
		
		commonDialog.setCancelBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commonDialog.dismiss();
			}
		});
		
		commonDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		commonDialog.show();
	}
	
	/**
	 * Both listeners may be null, as baseHandler passes them. The positive button then just closes
	 * the dialog.
	 */
	protected void showUpdateFailedDialog(DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).
		setTitle(R.string.update_hint).
		setMessage(R.string.update_failed).
		setPositiveButton(R.string.confirm, listener).
		setOnCancelListener(cancelListener).
		create().
		show();
	}
	/**
	 * Returns true only when a new download was enqueued. The target name carries the version
	 * code; for example, version 42 maps to Download/PAVoipPhoneTrunk-42.apk on external storage.
	 * If that file exists, the installer opens directly and false is returned. An
	 * IllegalArgumentException from enqueue shows a toast and also returns false.
	 */
	protected boolean startDownloadApk(VersionInfo versionInfo) {
		int versionCode = versionInfo.versionCode;
		File downloadFile = new File(Environment.getExternalStorageDirectory(), String.format("Download/PAVoipPhoneTrunk-%d.apk", versionCode));
		if(!downloadFile.exists()) {
			String versionAddress = versionInfo.versionAddress;
			DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(versionAddress));
			request.setTitle(getResources().getString(R.string.download_title));
			request.setDestinationUri(Uri.fromFile(downloadFile));
			try {
				dm.enqueue(request);
			}catch(IllegalArgumentException e) {
				Toast.makeText(this, R.string.download_manager_closed, Toast.LENGTH_LONG).show();
				return false;
			}
		}else {
			Uri uri = Uri.fromFile(downloadFile);
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(uri, "application/vnd.android.package-archive");
			startActivity(it);
			return false;
		}
		return true;
	}
	
	/**
	 * Finishes every BaseActivity whose exitReceiver is still registered, this one included.
	 */
	protected void exitAll() {
		Intent it = new Intent();
		it.setAction(ACTION_EXIT);
		sendBroadcast(it);
	}

    /**
     * The list is copied under the lock and finish is called outside it. Removals made by
     * onDestroy therefore never touch the list being iterated.
     */
    public static void finishAll() {
    	List<BaseActivity> copy;
        synchronized (mActivities) {
            copy = new ArrayList<BaseActivity>(mActivities);
        }
        for (BaseActivity act : copy) {
            act.finish();
        }
    }
    
    /**
     * Same as finishAll, but the given instance is kept. Passing null finishes every instance.
     */
    public static void finishAll(BaseActivity except) {
    	List<BaseActivity> copy;
        synchronized (mActivities) {
            copy = new ArrayList<BaseActivity>(mActivities);
        }
        for (BaseActivity act : copy) {
            if (act != except)
                act.finish();
        }
    }

    /**
     * True while any instance sits between onCreate and onDestroy.
     */
    public static boolean hasActivity() {
        return mActivities.size() > 0;
    }

    public static BaseActivity getForegroundActivity() {
        return mForegroundActivity;
    }
}
