package com.pingan.pavoipphone.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.UApplication;
import com.pingan.pavoipphone.share.SinaWeiboAuthActivity;
import com.pingan.pavoipphone.share.SinaWeiboShare;
import com.pingan.pavoipphone.share.SinaWeiboShareSendActivity;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.PAConfig;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.pingan.pavoipphone.util.Tools;
import com.pingan.pavoipphone.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.host.Host;
import standin.providers.ContactsProvider;
import standin.providers.SmsProvider;
import standin.server.AccountApi;

/** Earn minutes (issue 7): each share channel from the Settings tab, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EarnSharesTest {
    /**
     * Set by openEarnScreen; assertGranted and the balance checks read the account through it.
     */
    private String phone;

    @Before
    public void startStandIns() throws Exception {
        // Runs before every test, so each one starts against freshly started servers and
        // providers.
        Host.startStandIns();
    }

    @After
    public void resetWeChat() {
        // USER_ANSWER is static; one test sets it to a cancel, and it must not leak into the next.
        WXAPIFactory.USER_ANSWER = BaseResp.ErrCode.ERR_OK;
    }

    /** Signed in as a new account, Settings tab, then the earn-minutes entry. */
    private Activity openEarnScreen(String number) throws Exception {
        phone = number;
        // A new account with the server's default balance; tests read the balance afterwards
        // instead of assuming it.
        AccountApi.addUser(phone, "Pw123456");
        AccountKeeper.saveAccount(RuntimeEnvironment.getApplication(), phone);
        AccountKeeper.savePassword(RuntimeEnvironment.getApplication(), "Pw123456");
        // Today's login bonus already taken, so only the shares change the minutes.
        SharePreferenceUtil.setValue(RuntimeEnvironment.getApplication(), phone + "nowDate", Tools.getNowDate());
        Activity main = Host.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.START_FLAG, true));
        // Settings tab first, then its earn entry; the earn screen is awaited for up to 3 s.
        tap(main, R.id.setting);
        tap(main, R.id.get_item);
        Activity earn = Host.awaitActivity(EarnTelephoneFareActivity.class, 3000);
        assertNotNull(earn);
        return earn;
    }

    private static void tap(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so the assert also proves the
        // view is wired.
        assertTrue(activity.findViewById(id).performClick());
        Host.settle(0);
    }

    private static boolean given(Activity earn, int layoutId) {
        // Each channel has its own layout that is shown once that channel's minutes were granted.
        return earn.findViewById(layoutId).getVisibility() == View.VISIBLE;
    }

    /** Waits until the channel shows as given, and checks the recharge stand-in added its minutes. */
    private void assertGranted(Activity earn, int layoutId, int minutesBefore) {
        assertTrue(Host.waitFor(() -> given(earn, layoutId), 5000));
        // Exactly 10 more: with 0 before, 10 passes, and a duplicate grant making 20 fails.
        assertEquals(minutesBefore + 10, AccountApi.minutes(phone));
    }

    @Test
    public void weChatMomentsGrantsOnceThenShowsAlreadyGiven() throws Exception {
        Activity earn = openEarnScreen("13800007001");
        int before = AccountApi.minutes(phone);
        assertTrue(Host.click(earn, "微信朋友圈"));
        Activity entry = Host.awaitActivity(WXEntryActivity.class, 2000);
        // WXEntryActivity handles the reply from WXAPIFactory.USER_ANSWER and finishes at once.
        assertTrue(entry.isFinishing());
        assertGranted(earn, R.id.ll_give_over_friends_circle, before);
        assertNotNull(Host.find(earn.getWindow().getDecorView(), "已赠送"));

        // Second share: WeChat answers OK again, but nothing more is asked for or granted.
        assertTrue(Host.click(earn, "微信朋友圈"));
        assertTrue(Host.awaitActivity(WXEntryActivity.class, 2000).isFinishing());
        // Half a second for any late grant to land before the balance is checked again.
        Host.settle(500);
        assertEquals(before + 10, AccountApi.minutes(phone));
        assertTrue(given(earn, R.id.ll_give_over_friends_circle));
    }

    @Test
    public void weChatFriendCancelledGrantsNothingThenSentGrants() throws Exception {
        Activity earn = openEarnScreen("13800007002");
        int before = AccountApi.minutes(phone);
        // The WeChat reply is now a user cancel: the entry screen still finishes, but nothing may
        // be granted.
        WXAPIFactory.USER_ANSWER = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(Host.click(earn, "微信好友"));
        assertTrue(Host.awaitActivity(WXEntryActivity.class, 2000).isFinishing());
        Host.settle(500);
        assertEquals(before, AccountApi.minutes(phone));
        assertTrue(!given(earn, R.id.ll_give_over_wechat));

        WXAPIFactory.USER_ANSWER = BaseResp.ErrCode.ERR_OK;
        assertTrue(Host.click(earn, "微信好友"));
        Host.awaitActivity(WXEntryActivity.class, 2000);
        assertGranted(earn, R.id.ll_give_over_wechat, before);
        // Grants are per channel: sending to a friend leaves the Moments layout hidden.
        assertTrue(!given(earn, R.id.ll_give_over_friends_circle));
    }

    @Test
    public void weiboAuthThenSendGrantsAndSavedTokenOpensSendDirectly() throws Exception {
        Activity earn = openEarnScreen("13800007003");
        int before = AccountApi.minutes(phone);
        assertTrue(Host.click(earn, "新浪微博"));
        SinaWeiboAuthActivity auth = Host.awaitActivity(SinaWeiboAuthActivity.class, 2000);
        WebView web = auth.findViewById(R.id.web_view);
        // The auth screen's WebView must have started at Weibo's OAuth authorize page.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://open.weibo.cn/oauth2/authorize?"));
        // The user signs in on Weibo's page, which redirects with the token.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // Loading the redirect URL with the token in its fragment must make the auth screen take
        // the token and finish.
        web.loadUrl(SinaWeiboShare.REDIRECT_URL + "#access_token=2.00tok&expires_in=86400&uid=42");
        Host.settle(0);
        assertTrue(auth.isFinishing());

        SinaWeiboShareSendActivity send = Host.awaitActivity(SinaWeiboShareSendActivity.class, 2000);
        TextView text = send.findViewById(R.id.edit_text);
        // The rest tip counts down from 140 by the prefilled text's length; a 60-character text
        // must show 80.
        int rest = 140 - text.getText().length();
        assertTrue(text.getText().toString().endsWith("http://share.example/vp"));
        assertEquals("还可以输入" + rest + "字", ((TextView) send.findViewById(R.id.rest_tip)).getText().toString());
        // Sending finishes the send screen at once; the grant follows asynchronously and
        // assertGranted waits for it.
        assertTrue(Host.click(send, "发送"));
        assertTrue(send.isFinishing());
        assertGranted(earn, R.id.ll_give_over_weibo, before);

        // With the saved token the send screen opens at once; a second post grants nothing.
        assertTrue(Host.click(earn, "新浪微博"));
        // No auth screen this time: the saved token leads straight to the send screen.
        send = Host.awaitActivity(SinaWeiboShareSendActivity.class, 2000);
        assertNotNull(send);
        assertTrue(Host.click(send, "发送"));
        Host.settle(500);
        assertEquals(before + 10, AccountApi.minutes(phone));
    }

    @Test
    public void smsInviteSentFromOutboxGrants() throws Exception {
        // Added before the earn screen opens, so the application's contact load includes it; the
        // wait below expects exactly one contact.
        ContactsProvider.addContact("张三", "13900001111");
        Activity earn = openEarnScreen("13800007004");
        UApplication app = (UApplication) RuntimeEnvironment.getApplication();
        assertTrue(Host.waitFor(() -> app.getContacts() != null && app.getContacts().size() == 1, 5000));
        int before = AccountApi.minutes(phone);
        assertTrue(Host.click(earn, "短信邀请"));
        Activity check = Host.awaitActivity(ContactCheckActivity.class, 2000);
        Host.settle(100);
        // Select-all is found by its string resource; the send button's label then carries the
        // selected count, "(1)".
        assertTrue(Host.click(check, check.getString(R.string.all_check)));
        assertTrue(Host.click(check, "短信邀请 (1)"));
        // The invite goes out as an ACTION_SENDTO intent to smsto: plus the contact's number.
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900001111", sms.getDataString());

        // The SMS app sends the body: it lands in the outbox, which the earn screen observes.
        ContentValues row = new ContentValues();
        row.put("address", "13900001111");
        row.put("body", sms.getStringExtra("sms_body"));
        // The inserted row carries the body from the intent's sms_body extra; the earn screen's
        // outbox observer grants on seeing it.
        earn.getContentResolver().insert(SmsProvider.OUTBOX, row);
        assertGranted(earn, R.id.ll_give_over_message, before);
        // After the grant the latest toast is the share_recharge_success string.
        assertEquals(earn.getString(R.string.share_recharge_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closedEarnScreenStopsWatchingTheOutbox() throws Exception {
        Activity earn = openEarnScreen("13800007006");
        // Back, then stop and destroy, as Android would close the screen.
        earn.onBackPressed();
        Host.stop(earn);
        Host.destroy(earn);
        assertTrue(shadowOf(earn.getContentResolver()).getContentObservers(Uri.parse("content://sms")).isEmpty());
    }

    @Test
    public void txtDownloadPageShowsTheTxtUrlAndGoesBack() throws Exception {
        Activity earn = openEarnScreen("13800007005");
        assertTrue(Host.click(earn, "下载TXT"));
        Activity txt = Host.awaitActivity(DownLoadTXTActivity.class, 2000);
        WebView web = txt.findViewById(R.id.webView_download_txt);
        // The download page loads exactly the URL configured under txt_download_url.
        assertEquals(PAConfig.getConfig("txt_download_url"), shadowOf(web).getLastLoadedUrl());
        assertTrue(Host.click(txt, "返回"));
        assertTrue(txt.isFinishing());
    }
}
