/*
 * Shows the app's version on an about screen, lets the user start a manual update check, and lets
 * the user log out from the title bar's right button. onCreate binds CallService so that logout
 * can be refused during a call and the service can be stopped once logout is confirmed. onDestroy
 * releases that binding. A manual check spins a progress image and blanks the button.
 * onCheckUpdateFinished, which BaseActivity's handler calls for every update result, restores
 * both. Title, colour and button state are reapplied on every resume.
 */
package com.pingan.pavoipphone.ui.activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.common.CommonDialog;
import com.pingan.pavoipphone.services.CallService;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.AnalysisUtil;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.Tools;

public class AboutActivity extends BaseActivity
{
	protected static final String TAG = "AboutActivity";
	private TextView version;
	private String versionName;
	private Button bt_check_newVersion;
	private AnimationDrawable animationDrawable;
	private ImageView about_progress;
	private ProgressDialog progressDialog;


	/**
	 * Reverts what the check button's click did, but only when the progress image is visible and
	 * its animation is running. A result that arrives while no manual check is showing its spinner
	 * therefore leaves the views unchanged.
	 */
	@Override
	protected void onCheckUpdateFinished() {
		super.onCheckUpdateFinished();
		if(about_progress!=null&&bt_check_newVersion!=null){
			AnimationDrawable background = (AnimationDrawable)about_progress.getBackground();
			if(about_progress.getVisibility()==View.VISIBLE){
	    		if (background.isRunning()) {
	    			about_progress.setVisibility(View.GONE);
	    			background.stop();
	    			bt_check_newVersion.setText(R.string.check_new_version);
	    			bt_check_newVersion.setEnabled(true);
	    		}
			}

		}
	}

	/**
	 * Non-null only while bound. It is null before onServiceConnected and after a disconnect, so
	 * both logout handlers test it before use.
	 */
	private CallService service;
	private ServiceConnection connection = new ServiceConnection()
	{

		public void onServiceConnected(ComponentName className, IBinder binder)
		{

			// The binder must be a CallService.LocalBinder, otherwise this cast throws.
			service = ((CallService.LocalBinder) binder).getService();

		}

		public void onServiceDisconnected(ComponentName className)
		{
			service = null;
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with unbindService in onDestroy. Until the connection callback runs, service
		// stays null, so an early logout tap skips the active-call check.
		CallService.actionBind(this, connection);

		// The about layout goes into the container that BaseActivity's title layout provides. The
		// findViewById calls below only find its views after addView.
		View view = getLayoutInflater().inflate(R.layout.acitivity_about, null);
		FrameLayout frameLayout=(FrameLayout)findViewById(R.id.linearlayout_container);
		frameLayout.addView(view);
		
		bt_check_newVersion=(Button) findViewById(R.id.about_check_new_btn);
		about_progress = (ImageView) findViewById(R.id.about_progress);
		version=(TextView) findViewById(R.id.tv_about_appName);
		
        PackageManager pm;
		try {
			pm = this.getPackageManager();
			// Flag 0 asks for basic package info. The version name is appended after two spaces to
			// the app-name text already in the view. If the lookup fails, the text keeps no
			// version.
			PackageInfo pi = pm.getPackageInfo(getPackageName(),0);
            versionName = pi.versionName;
            version.append("  " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        setListener();
        AccountKeeper.getAccount(this);
        AccountKeeper.getPassword(this);
        
        getHeadView().setRightBtnMarginRight(this, 15);
        getHeadView().setRightBtnVisibility(View.VISIBLE);
        getHeadView().setRightBtnText(R.string.exit_login);
        getHeadView().setRightBtnMarginRight(this, 30);
        getHeadView().getBtnRight().setBackgroundDrawable(null);
        
        getHeadView().setRightBtnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Logout is refused while the bound service reports an active call. If the service
				// is not bound yet, the confirmation dialog is shown anyway.
				if (service != null && service.isCalling()) {
					Toast.makeText(AboutActivity.this, R.string.can_not_exit, Toast.LENGTH_LONG).show();
				} else {
					Log.e(TAG, "设置-->退出");
					AnalysisUtil.event_setting_exit(AboutActivity.this);
					try{
						final CommonDialog commonDialog = new CommonDialog(AboutActivity.this, null);
						commonDialog.setContentGone();
						commonDialog.setContent2(getResources().getString(R.string.confirm_exit));
						
						commonDialog.setOkBtnListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Confirmed logout does the following: it finishes this screen,
								// logs out and stops the service, clears the login flags and
								// stored user info, finishes every other BaseActivity via the exit
								// broadcast, and then opens FirstActivity.
								finish();
								if (service != null) {
									service.logoutAndStop();
								}
								UApplication.isLogin = false;
								UApplication.isFirstCallback = false;
								AccountKeeper.clearUserInfo(AboutActivity.this);
								exitAll();
								FirstActivity.actionStart(AboutActivity.this);
								Tools.openActivityAnimation(AboutActivity.this);
								if (commonDialog.isShowing()) {
									commonDialog.dismiss();
								}
							}
						});
					
						commonDialog.setDefaultCancelBtnListener();
						commonDialog.show();
					}catch(Resources.NotFoundException e){
						e.printStackTrace();
					}
				}
				
				
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		Tools.finishActivityAnimation(this);
	}

	private void setListener()
	{

		getHeadView().setLeftBtnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				finish();
				Tools.finishActivityAnimation(AboutActivity.this);
			}
		});

		bt_check_newVersion.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (NetworkUtil.isNetworkAvailable(AboutActivity.this))
				{
					// Disabling and blanking the button prevents a second concurrent check.
					// onCheckUpdateFinished undoes this when the handler receives a result.
					about_progress.setVisibility(View.VISIBLE);
					animationDrawable = (AnimationDrawable) about_progress
							.getBackground();
					animationDrawable.start();
					bt_check_newVersion.setEnabled(false);
					bt_check_newVersion.setText("");
	    			manuallyCheckUpdate();
				} else
				{
					// With no network, no check starts. Instead, a dialog offers to open the
					// system settings screen.
					Tools.showBlackDialogWithoutCloseBtn(AboutActivity.this,
							getResources().getString(R.string.no_network_tips),
							new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									Tools.hideNetDialog();
									// 跳转到系统的网络设置界面
									if (Build.VERSION.SDK_INT > 10)
									{
										// 3.0以上打开设置界面
										startActivity(new Intent(
												android.provider.Settings.ACTION_SETTINGS));
									}
									else
									{
										startActivity(new Intent(
												android.provider.Settings.ACTION_WIRELESS_SETTINGS));
									}
								}
							}, getResources().getString(R.string.ok));
				}
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reapplied on every resume, after BaseActivity.onResume has recorded this instance as the
		// foreground activity.
		getHeadView().setBackgroundResource(R.color.title_bar_blue);
		getHeadView().setTitle(R.string.about);
		showRightButton(true);
		setLeftButtonText("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(connection);
	}

}
