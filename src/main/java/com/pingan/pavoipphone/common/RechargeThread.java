/*
 * Asks a recharge server, on its own thread, to grant talk time for one channel code and reports
 * the outcome to a Handler as an empty message. run() signs a timestamp and a random nonce with
 * the token key and posts them with the account's phone number. It then parses the JSON reply,
 * stores four per-account share values in preferences and turns the status into a message through
 * sendMessage or sendShareFailMessage. Which code goes out depends on channelCode, so the same
 * status yields different codes for login, first-setup and share channels.
 */
package com.pingan.pavoipphone.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.PAConfig;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.pingan.pavoipphone.util.SignUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 为用户登录/首次登录/分享等赠送时长 采用新线程进行的操作
 * */
public class RechargeThread extends Thread {
    /**
     * Held weakly so a pending thread does not keep an Activity or its Handler alive; both are
     * read once at the start of run(), and if either has been collected by then, run() does
     * nothing.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<Handler> handlerRef;
    private String tokenKey;
    private String channelCode;
    public static final int MSG_LOGIN_GIVE_DURATION_FAIL = 8141;
    public static final int MSG_FIRST_LOGIN_GIVE_DURATION_FAIL = 6149;
    public static final int MSG_GIVE_DURATION_FAIL = 9041;
    public static final int MSG_GIVE_DURATION_SUCCESS = 9011;
    public static final int MSG_FIRST_LOGIN_GIVE_DURATION_SUCCESS = 6148;
    public static final int MSG_LOGIN_GIVE_DURATION_SUCCESS = 9241;
    public static final int MSG_LOGIN_HAS_GIVE_DURATION = 9147;
    public static final int MSG_FIRST_LOGIN_HAS_GIVE_DURATION = 6147;
    public static final int MSG_HAS_GIVE_DURATION = 9141;
    public static final int MSG_UPDATE_VERSION_INFO = 9000;

    private static final int TIME_OUT = 9002;

    /**
     * These channel strings are compared with channelCode by exact string equality to decide which
     * message code is sent.
     */
    private static String login_channelCode = "android_login";
    private static String first_login_channelCode = "android_firstSetup";
    private static String sms_channelCode ="android_share_sms_friends";
    private static String weibo_channelCode = "android_share_wenbo";
    private static String weichat_channelCode = "android_share_wenxin_friends";
    private static String weichatMoments_channelCode = "android_share_wenxin_moments";
    public static final int MSG_SMS_GIVE_DURATION_FAIL = 2041;
    public static final int MSG_WEIBO_GIVE_DURATION_FAIL = 2042;
    public static final int MSG_WEICHAT_GIVE_DURATION_FAIL = 2043;
    public static final int MSG_WEICHATMOMENTS_GIVE_DURATION_FAIL = 2044;

    public RechargeThread(Context context, Handler handler, String tokenKey,
            String channelCode) {
        contextRef = new WeakReference<Context>(context);
        handlerRef = new WeakReference<Handler>(handler);
        this.tokenKey = tokenKey;
        this.channelCode = channelCode;
    }

    public void run() {
        Looper.prepare();
        Context context;
        Handler handler;
        if ((context = contextRef.get()) != null
                && (handler = handlerRef.get()) != null) {
            String url = PAConfig.getConfig("rechrageUrl");
            String timeStamp = System.currentTimeMillis() + "";
            // Math.random() lies in [0,1), so this yields a six-digit value from 100000 to 999999;
            // for example 0.5 gives 550000.
            String nonce = (int) Math.floor(Math.random() * 900000 + 100000)
                    + "";
            // The HMAC-SHA1 of the timestamp followed by the nonce, keyed by tokenKey, is sent
            // together with both inputs.
            String signature = SignUtil.getHmacSHA1(timeStamp + nonce, tokenKey);

            // Stays empty when the request throws or returns a non-200 status, so the parse below
            // then throws on empty input and is caught without sending a second message.
            String strResult = new String();

            HttpPost httpRequest = new HttpPost(url);
            HttpParams httpParams = new BasicHttpParams();
            // The connection must open within 8 s and each read must finish within 10 s; exceeding
            // either throws into the catch below.
            HttpConnectionParams.setConnectionTimeout(httpParams, 8 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 10 * 1000);
            httpRequest.setParams(httpParams);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("phoneNumber", AccountKeeper
                    .getAccount(context)));
            params.add(new BasicNameValuePair("channelCode", channelCode));
            params.add(new BasicNameValuePair("timestamp", timeStamp));
            params.add(new BasicNameValuePair("nonce", nonce));
            params.add(new BasicNameValuePair("signature", signature));

            try {
                httpRequest.setEntity(new UrlEncodedFormEntity(params,
                        HTTP.UTF_8));

                DefaultHttpClient client = new DefaultHttpClient();
                HttpResponse httpResponse = NBSInstrumentation.execute(client, httpRequest);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    strResult = EntityUtils.toString(httpResponse.getEntity());
                    System.out
                            .println("strResult---" + strResult + "--" + channelCode);
                } else {
                    // A failure produces a message only for the four share channels; login and
                    // first-setup requests fail silently.
                    sendShareFailMessage(handler);
                }
            } catch (Exception e) {
                sendShareFailMessage(handler);
            }

            if (strResult != null) {
                try {
                    JSONTokener jsonParser = new JSONTokener(strResult);
                    // 此时还未读取任何json文本,直接读取就是一个JSONObject对象。
                    JSONObject object = (JSONObject) jsonParser.nextValue();

                    // A missing key here or in the lines below throws, is caught at the end and
                    // leaves the Handler without any message.
                    JSONObject resultObject = (JSONObject)object.get("resultMessage");
                    String status = resultObject.getString("status");

                     // Written before the status is checked, so these four values are updated for
                     // every reply that parses, whatever its status; each key is the account
                     // number followed by the field name.
                     SharePreferenceUtil.setValue(context, AccountKeeper.getAccount(context)+"shareWenbo",
                             resultObject.getString("shareWenbo"));
                    SharePreferenceUtil.setValue(context, AccountKeeper.getAccount(context)+"shareWenxinMoments",
                            resultObject.getString("shareWenxinMoments"));
                     SharePreferenceUtil.setValue(context, AccountKeeper.getAccount(context)+"shareWenxinFriends",
                             resultObject.getString("shareWenxinFriends"));
                     SharePreferenceUtil.setValue(context, AccountKeeper.getAccount(context)+"shareSMSFriends",
                             resultObject.getString("shareSMSFriends"));

                    // Status "1" is a successful grant: listeners are told to refresh, and a
                    // second broadcast goes out only when channelCode equals the login channel
                    // code from the string resources.
                    if ("1".equals(status)) {
                        sendMessage(context,handler,MSG_LOGIN_GIVE_DURATION_SUCCESS,MSG_GIVE_DURATION_SUCCESS,MSG_FIRST_LOGIN_GIVE_DURATION_SUCCESS);
                        Intent intent = new Intent("update_share_activity");
                        context.sendBroadcast(intent);
                        if(channelCode.equals(context.getResources().getString(R.string.login_channelCode))){
                            Intent intent1 = new Intent("login_give_duration_success");
                            context.sendBroadcast(intent1);
                        }
                    }
                    // Status "2" means the time was already granted; status "3" is handled the
                    // same way as a network failure.
                    if ("2".equals(status)) {
                        sendMessage(context,handler,MSG_LOGIN_HAS_GIVE_DURATION,MSG_HAS_GIVE_DURATION,MSG_FIRST_LOGIN_HAS_GIVE_DURATION);
                    }
                    if ("3".equals(status)) {
                        sendShareFailMessage(handler);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Sends at most one code, chosen by exact match with a share channel; for example
     * "android_share_sms_friends" sends 2041, while any other channel, login included, sends
     * nothing.
     */
    private void sendShareFailMessage(Handler handler) {
        if(channelCode.equals(sms_channelCode)){
            handler.sendEmptyMessage(MSG_SMS_GIVE_DURATION_FAIL);
        }
        if(channelCode.equals(weibo_channelCode)){
            handler.sendEmptyMessage(MSG_WEIBO_GIVE_DURATION_FAIL);
        }
        if(channelCode.equals(weichat_channelCode)){
            handler.sendEmptyMessage(MSG_WEICHAT_GIVE_DURATION_FAIL);
        }
        if(channelCode.equals(weichatMoments_channelCode)){
            handler.sendEmptyMessage(MSG_WEICHATMOMENTS_GIVE_DURATION_FAIL);
        }
    }

    /**
     * Picks one of three codes by channel: the login channel gets LoginCode, the first-setup
     * channel gets firstLoginCode, and every other channel, including the share channels, gets
     * otherCode; for example status "1" on "android_login" sends 9241.
     */
    private void sendMessage(Context context, Handler handler ,int LoginCode,int otherCode,int firstLoginCode){
        if(channelCode.equals(login_channelCode)){
            handler.sendEmptyMessage(LoginCode);
        }else if(channelCode.equals(first_login_channelCode)){
            handler.sendEmptyMessage(firstLoginCode);
        }else{
            handler.sendEmptyMessage(otherCode);
        }
    }
}
