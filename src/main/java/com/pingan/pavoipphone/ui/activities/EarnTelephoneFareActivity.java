/*
 * Shows whether the current account has already earned call time on each of four share channels,
 * and starts the share flows that earn it. Each channel's flag is read from SharePreferenceUtil
 * under a key made of the account string and a fixed suffix. updateShareStatus turns each flag
 * into a choice between a done layout and a duration number. It runs when the views are built, on
 * every resume and whenever the update_share_activity broadcast arrives. For the SMS channel, a
 * ContentObserver on the SMS provider watches the newest outbox message for the share link and
 * then starts a RechargeThread, whose failure messages come back to mHandler.
 */
package com.pingan.pavoipphone.ui.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.common.RechargeThread;
import com.pingan.pavoipphone.share.SinaWeiboShare;
import com.pingan.pavoipphone.share.WeixinShare;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.pingan.pavoipphone.util.Tools;

public class EarnTelephoneFareActivity extends BaseActivity implements
        View.OnClickListener {
    private TextView tv_give_duration_number_friends_circle,
            tv_give_duration_number_weichat, tv_give_duration_number_weibo;
    private RelativeLayout rl_share_wechat_friend_circle, rl_share_wechat_friend, rl_share_weibo, rl_share_sms;
    private LinearLayout ll_give_over_friends_circle, ll_give_over_weichat,
            ll_give_over_weibo, ll_give_over_message;
    private RelativeLayout rl_download_txt;
    private TextView tv_give_duration_number_message;
    /**
     * Cached flags set by updateShareStatus; SmsObserver also checks shareSMSCode, so it sees the
     * value from the last refresh, not whatever is stored at that moment.
     */
    private String shareWenboCode, shareWenxinMomentsCode, shareWenxinFriendsCode, shareSMSCode;
    private String htmlUrl;
    private String htmlTitle;
    private String htmlDes;
    private String sinaWeiboTitle;
    private String sinaWeiboUrl;
    /**
     * Gate for SmsObserver: while false, the next matching outbox change gets through and sets it
     * true, so later changes are ignored until the SMS entry is clicked again. It starts false, so
     * one match can pass even before any click.
     */
    private boolean first;
    private TextView tv_title_regist_give_duration;
    private static final String TAG = "EarnTelephoneFareActivity";
    UpdateShareViewReceiver shareViewReceiver;
    private SmsObserver smsObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout goes into the container that BaseActivity's own content view provides, so the
        // findViewById calls in initView reach both the base views and this layout.
        View view = getLayoutInflater().inflate(
                R.layout.activity_earn_telephone_fare, null);
        FrameLayout f = (FrameLayout) findViewById(R.id.linearlayout_container);
        f.addView(view);
        initView();

        shareViewReceiver = new UpdateShareViewReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_share_activity");
        // This registration is paired with unregisterReceiver in onDestroy; leaving a receiver
        // registered after the activity is destroyed leaks it.
        registerReceiver(shareViewReceiver, intentFilter);

        //create a Observer
        smsObserver = new SmsObserver(new Handler());
        // With notifyForDescendants set to true, changes anywhere under the SMS provider,
        // including the outbox, reach SmsObserver.onChange on this Handler's thread, which is the
        // main thread because onCreate runs there.
        getContentResolver().registerContentObserver(Uri.parse("content://sms"), true, smsObserver);
    }

    private void initView() {
        tv_give_duration_number_friends_circle = (TextView) findViewById(R.id.tv_give_duration_number_friends_circle);
        tv_give_duration_number_weichat = (TextView) findViewById(R.id.tv_give_duration_number_wechat);
        tv_give_duration_number_weibo = (TextView) findViewById(R.id.tv_give_duration_number_weibo);
        tv_give_duration_number_message = (TextView) findViewById(R.id.tv_give_duration_number_message);
        tv_title_regist_give_duration = (TextView) findViewById(R.id.tv_title_regist_give_duration);
        ll_give_over_friends_circle = (LinearLayout) findViewById(R.id.ll_give_over_friends_circle);
        ll_give_over_weichat = (LinearLayout) findViewById(R.id.ll_give_over_wechat);
        ll_give_over_weibo = (LinearLayout) findViewById(R.id.ll_give_over_weibo);
        ll_give_over_message = (LinearLayout) findViewById(R.id.ll_give_over_message);
        // Must run after the four duration numbers and four done layouts are looked up, because it
        // sets their visibility.
        updateShareStatus();
        // The title is formatted with an empty argument, and then the characters at indices 7 and
        // 8 are recoloured, doubled in size and given normal style (end index 9 is exclusive). The
        // indices are fixed, so rewording the string moves the styling onto other characters, and
        // a string shorter than 9 characters makes setSpan throw.
        String title = getResources().getString(R.string.title_regist_give_duration, "");
        SpannableStringBuilder styleSpannable = new SpannableStringBuilder(title);
        int startIndex = 7;
        int endIndex = 9;
        styleSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.last_call_duration_dialog_text_color)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styleSpannable.setSpan(new RelativeSizeSpan(2.0f), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        styleSpannable.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_title_regist_give_duration.setText(styleSpannable);
        rl_download_txt = (RelativeLayout) findViewById(R.id.rl_download_txt);
        rl_download_txt.setOnClickListener(this);
        rl_share_wechat_friend_circle = (RelativeLayout) findViewById(R.id.rl_share_wechat_friend_circle);
        rl_share_wechat_friend_circle.setOnClickListener(this);
        rl_share_wechat_friend = (RelativeLayout) findViewById(R.id.rl_share_wechat_friend);
        rl_share_wechat_friend.setOnClickListener(this);
        rl_share_weibo = (RelativeLayout) findViewById(R.id.rl_share_weibo);
        rl_share_weibo.setOnClickListener(this);
        rl_share_sms = (RelativeLayout) findViewById(R.id.rl_share_sms);
        rl_share_sms.setOnClickListener(this);
        // head
        this.getHeadView().setRightBtnVisibility(View.INVISIBLE);
        this.getHeadView().setTitle(R.string.earn_telephone_fare);
        this.setLeftButtonText("");
    }

    /**
     * Rereads the four flags for the current account, so each account keeps its own status and a
     * missing key reads as "0". For each channel, "1" shows the done layout and hides the duration
     * number; any other value does the reverse.
     */
    private void updateShareStatus() {
        shareWenboCode = (String) SharePreferenceUtil.getValue(this, AccountKeeper.getAccount(this) + "shareWenbo", "0");
        shareWenxinMomentsCode = (String) SharePreferenceUtil.getValue(this, AccountKeeper.getAccount(this) + "shareWenxinMoments", "0");
        shareWenxinFriendsCode = (String) SharePreferenceUtil.getValue(this, AccountKeeper.getAccount(this) + "shareWenxinFriends", "0");
        shareSMSCode = (String) SharePreferenceUtil.getValue(this, AccountKeeper.getAccount(this) + "shareSMSFriends", "0");
        if ("1".equals(shareWenboCode)) {
            ll_give_over_weibo.setVisibility(View.VISIBLE);
            tv_give_duration_number_weibo.setVisibility(View.GONE);
        } else {
            ll_give_over_weibo.setVisibility(View.GONE);
            tv_give_duration_number_weibo.setVisibility(View.VISIBLE);
        }
        if ("1".equals(shareWenxinMomentsCode)) {
            ll_give_over_friends_circle.setVisibility(View.VISIBLE);
            tv_give_duration_number_friends_circle.setVisibility(View.GONE);
        } else {
            ll_give_over_friends_circle.setVisibility(View.GONE);
            tv_give_duration_number_friends_circle.setVisibility(View.VISIBLE);
        }
        if ("1".equals(shareWenxinFriendsCode)) {
            ll_give_over_weichat.setVisibility(View.VISIBLE);
            tv_give_duration_number_weichat.setVisibility(View.GONE);
        } else {
            ll_give_over_weichat.setVisibility(View.GONE);
            tv_give_duration_number_weichat.setVisibility(View.VISIBLE);
        }
        if ("1".equals(shareSMSCode)) {
            ll_give_over_message.setVisibility(View.VISIBLE);
            tv_give_duration_number_message.setVisibility(View.GONE);
        } else {
            ll_give_over_message.setVisibility(View.GONE);
            tv_give_duration_number_message.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the status on return from a share screen, since a flag may have been written
        // while this activity was paused. The offline toast only warns; it blocks nothing here.
        updateShareStatus();
        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, "网络链接不可用，无法赠送时长", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_download_txt:
                Intent intent = new Intent();
                intent.setClass(EarnTelephoneFareActivity.this,
                        DownLoadTXTActivity.class);
                startActivity(intent);
                Tools.openActivityAnimation(this);
                break;
            case R.id.rl_share_wechat_friend_circle:
                // shareType is a static field on WeixinShare and is set before the helper is
                // built. The two Weixin cases differ only in this value and in the boolean passed
                // to shareWebPage: true here, false for the friend entry.
                WeixinShare.shareType = "weixin_friend_circle";
                WeixinShare weixinShareTimeLine = new WeixinShare(this);
                htmlUrl = getResources().getString(R.string.share_wx_url);
                htmlTitle = getResources().getString(R.string.share_wx_title);
                htmlDes = getResources().getString(R.string.share_wx_description);
                weixinShareTimeLine.shareWebPage(htmlUrl, htmlDes, htmlTitle, true);
                weixinShareTimeLine.destroy();
                break;
            case R.id.rl_share_wechat_friend:
                WeixinShare.shareType = "weixin_friend";
                WeixinShare weixinShare = new WeixinShare(this);
                htmlUrl = getResources().getString(R.string.share_wx_url);
                htmlTitle = getResources().getString(R.string.share_wx_title);
                htmlDes = getResources().getString(R.string.share_wx_description);
                weixinShare.shareWebPage(htmlUrl, htmlDes, htmlTitle, false);
                weixinShare.destroy();
                break;
            case R.id.rl_share_weibo:
                SinaWeiboShare sinaWeiboShare = new SinaWeiboShare(this);
                sinaWeiboUrl = getResources().getString(R.string.share_wx_url);
                sinaWeiboTitle = getResources().getString(R.string.share_sina_weibo_title);
                // onActivityResult below forwards only requests with
                // SinaWeiboShare.REQUEST_SINA_RESULT back to SinaWeiboShare.
                sinaWeiboShare.share(sinaWeiboUrl, sinaWeiboTitle, null);
                Tools.openActivityAnimation(this);
                break;
            case R.id.rl_share_sms:
                // Re-arms SmsObserver, so that the first matching outbox message after contacts
                // are chosen can trigger the reward.
                first = false;
                Intent intentSMS = new Intent(this, ContactCheckActivity.class);
                startActivity(intentSMS);
                Tools.openActivityAnimation(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
            finish();
            Tools.finishActivityAnimation(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Weibo request code is handled; any other result goes just to the superclass.
        if (SinaWeiboShare.REQUEST_SINA_RESULT == requestCode) {
            Log.v(TAG, "onActivityResult");
            SinaWeiboShare.onActivityResult(requestCode, resultCode, data, this);
        }
    }

    class UpdateShareViewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("update_share_activity")) {
                updateShareStatus();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the two registrations in onCreate. SmsObserver is an inner class and so holds
        // this activity; leaving it registered would keep the activity reachable.
        unregisterReceiver(shareViewReceiver);
        getContentResolver().unregisterContentObserver(smsObserver);
    }

    /**
     * 监听发件箱 短信发送成功
     */
    private final class SmsObserver extends ContentObserver {
        public SmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Cursor cursor = null;
            try {
                ContentResolver cr = getContentResolver();
                Uri uri = Uri.parse("content://sms/outbox");
                cursor = cr.query(uri, new String[]{"date", "address", "body"}, null, null, "_id desc limit 1");
                if (cursor.moveToNext()) {
                    String smsContent = cursor.getString(cursor
                            .getColumnIndex("body"));
                    if (smsContent != null && smsContent.contains("http://share.example/vp")) {
                        // The gate closes before the network check, so a match while offline still
                        // uses up the one allowed trigger until the SMS entry is clicked again.
                        if (!first) {
                            first = true;
                        } else {
                            return;
                        }
                        if (!NetworkUtil.isNetworkAvailable(EarnTelephoneFareActivity.this)) {
                            return;
                        }
                        if ("0".equals(shareSMSCode)) {
                            // The success toast appears as soon as the thread starts, before its
                            // result arrives; only failures come back to mHandler.
                            Toast.makeText(EarnTelephoneFareActivity.this, R.string.share_recharge_success, Toast.LENGTH_LONG).show();
                            new RechargeThread(EarnTelephoneFareActivity.this, mHandler, "clywm68152148", "android_share_sms_friends").start();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Created while the activity is being constructed on the main thread, so messages from
     * RechargeThread are handled on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RechargeThread.MSG_SMS_GIVE_DURATION_FAIL:
                    showShareFailToast(ll_give_over_message);
                    break;
                case RechargeThread.MSG_WEIBO_GIVE_DURATION_FAIL:
                    showShareFailToast(ll_give_over_weibo);
                    break;
                case RechargeThread.MSG_WEICHAT_GIVE_DURATION_FAIL:
                    showShareFailToast(ll_give_over_weichat);
                    break;
                case RechargeThread.MSG_WEICHATMOMENTS_GIVE_DURATION_FAIL:
                    showShareFailToast(ll_give_over_friends_circle);
                    break;
            }
        }

        // Shows a failure toast only when that channel's done layout is hidden, so a channel
        // already shown as rewarded gets no failure message.
        private void showShareFailToast(LinearLayout view) {
            if (view.getVisibility() != View.VISIBLE) {
                Toast.makeText(EarnTelephoneFareActivity.this, R.string.share_recharge_failed, Toast.LENGTH_LONG).show();
            }
        }
    };
}
