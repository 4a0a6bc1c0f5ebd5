/*
 * Receives the result of a WeChat share through the WeChat SDK and may start a recharge for it.
 * onCreate builds the API object and passes the launching intent to handleIntent, which reports
 * back through onReq or onResp on this activity. On a successful response with network available,
 * the static WeixinShare.shareType chooses friends or moments, and the per-account preference flag
 * for that target must read "0" before a toast is shown and a RechargeThread is started with
 * mHandler. Failure messages from that thread arrive in WXHandler, which re-reads the same flag.
 * The activity finishes at the end of every onResp.
 */
package com.pingan.pavoipphone.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.common.RechargeThread;
import com.pingan.pavoipphone.share.WeixinShare;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

@NBSInstrumented
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;
	private String shareWenxinFriendsCode;
	private String shareWenxinMomentsCode;
	/**
	 * WXHandler holds the activity only through a WeakReference, so a message that arrives after
	 * finish() does not keep the activity alive.
	 */
	private Handler mHandler = new WXHandler(this);

	private static class WXHandler extends Handler {
		private final WeakReference<WXEntryActivity> mActivity;
		public WXHandler(WXEntryActivity activity) {
			mActivity = new WeakReference<WXEntryActivity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The activity may already be gone, because onResp calls finish() right after starting
			// the thread.
			if (mActivity.get() != null) {
				WXEntryActivity wxEntryActivity = mActivity.get();
				switch (msg.what) {
				// recharge for sharing to WeChat friends failed
				case RechargeThread.MSG_WEICHAT_GIVE_DURATION_FAIL:
					// The flag is read again when the message arrives, so the network toast shows
					// only while the stored value is still "0".
					String shareWenxinFriendsCode = (String)SharePreferenceUtil.getValue(wxEntryActivity, AccountKeeper.getAccount(wxEntryActivity) + "shareWenxinFriends", "0");
					if (shareWenxinFriendsCode.equals("0")) {
						Toast.makeText(wxEntryActivity, "网络连接有问题，请稍候重试", Toast.LENGTH_LONG).show();
					}
					break;
				// recharge for sharing to WeChat moments failed
				case RechargeThread.MSG_WEICHATMOMENTS_GIVE_DURATION_FAIL:
					String shareWenxinMomentsCode = (String)SharePreferenceUtil.getValue(wxEntryActivity, AccountKeeper.getAccount(wxEntryActivity) + "shareWenxinMoments", "0");
					if (shareWenxinMomentsCode.equals("0")) {
						Toast.makeText(wxEntryActivity, "网络连接有问题，请稍候重试", Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		api = WXAPIFactory.createWXAPI(this, WeixinShare.APP_ID, false);
		// handleIntent parses the launching intent and hands it to this object as the event
		// handler.
		api.handleIntent(getIntent(), this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only "weixin_friend" and "weixin_friend_circle" lead to a recharge; any other value,
		// including null, just falls through to finish().
		String shareType = WeixinShare.shareType;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			if (NetworkUtil.isNetworkAvailable(this)) {
				if ("weixin_friend".equals(shareType)){
					shareWenxinFriendsCode = (String)SharePreferenceUtil.getValue(this, AccountKeeper.getAccount(this) + "shareWenxinFriends", "0");
					if (NetworkUtil.isNetworkAvailable(this)) {
						// The preference defaults to "0" when the key is missing, so an account
						// with no stored value takes this path.
						if ("0".equals(shareWenxinFriendsCode)) {
							Toast.makeText(this, R.string.share_recharge_success, Toast.LENGTH_SHORT).show();
							new RechargeThread(this, mHandler, "rxwnp12249303",
									"android_share_wenxin_friends").start();
						}
					}
				}else if("weixin_friend_circle".equals(shareType)){
					shareWenxinMomentsCode = (String)SharePreferenceUtil.getValue(this, AccountKeeper.getAccount(this) + "shareWenxinMoments", "0");
					if (NetworkUtil.isNetworkAvailable(this)) {
						if (shareWenxinMomentsCode.equals("0")) {
							Toast.makeText(this, R.string.share_recharge_success, Toast.LENGTH_SHORT).show();
							new RechargeThread(this, mHandler, "segab68432181", 
								"android_share_wenxin_moments").start();
						}
					}
				}
			}
			break;
		default:
			break;
		}
		// Runs for every errCode, so cancelled or failed shares also close this activity at once.
		finish();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Reports start and stop to the application state monitor so it can track foreground
		// state.
		NBSApplicationStateMonitor.getInstance().activityStarted();
	}

	@Override
	protected void onStop() {
		super.onStop();
		NBSApplicationStateMonitor.getInstance().activityStopped();
	}
	
}
