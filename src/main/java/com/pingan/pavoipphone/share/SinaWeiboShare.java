/*
 * Shares a link and title to Sina Weibo through one of three routes: posting directly with a
 * stored access token, single sign-on through the installed Weibo client, or a separate web
 * authorization activity. The link-sharing share reads the token through AccessTokenKeeper and
 * opens the send screen when it is valid. Otherwise it launches the client's SSO activity for a
 * result and parks the link, title and image URL in static fields. The static onActivityResult,
 * which the launching activity must forward to, reads those fields and then clears them. The
 * text-sharing share posts through StatusesAPI, and its default listener may start a recharge on
 * success or drop the token on an invalid-token error.
 */
package com.pingan.pavoipphone.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.common.RechargeThread;
import com.pingan.pavoipphone.util.AccountKeeper;
import com.pingan.pavoipphone.util.NetworkUtil;
import com.pingan.pavoipphone.util.SharePreferenceUtil;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.sina.weibo.sdk.openapi.StatusesAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.utils.LogUtil;
import com.sina.weibo.sdk.utils.SecurityHelper;
import com.sina.weibo.sdk.utils.Utility;

import java.lang.ref.WeakReference;

public class SinaWeiboShare {

    public static final String TAG = "share";
    /**
     * Static, so every new instance replaces it, and the static onActivityResult, the default
     * listener and the handler all use whichever activity was set last.
     */
    private static Activity activity;
    /**
     * Pending share parameters, set only when SSO was launched and consumed and cleared by
     * onActivityResult.
     */
    private static String mUrl;
    private static String mTitle;
    private static String mImageUrl;

    /**
     * validateVersionForIntent needs versionCode strictly above this, so 280 is rejected and 281
     * accepted.
     */
    public static final int MIN_SINA_VERSION = 280;// 微博客户端最小版本号

    /**
     * 微博微博分享接口实例
     */
    private IWeiboShareAPI weiboShareAPI;

    public final static String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

    // 这里是认证信息，填写你在微博申请应用时注册的信息

    public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";// 应用的APP_KEY
    public static final String SCOPE = "all";//应用申请的高级权限
    public static final String ERROR_INVALID_ACCESS_TOKEN = "21332";
    /**
     * Request code used when launching the client's SSO activity for a result.
     */
    public static final int REQUEST_SINA_RESULT = 812;

    private WeiboAuth.AuthInfo authInfo;
    /**
     * Last value read from the per-account preference in onComplete; "0" means the share reward
     * has not been given.
     */
    private String shareWenboCode;

    /**
     * Builds the web authorization URL from the app constants plus this package's name and its
     * signature hash, all encoded as query parameters.
     */
    public static String getOauthURL(Context context) {
        WeiboParameters requestParams = new WeiboParameters();
        requestParams.put("client_id", SinaWeiboShare.APP_KEY);
        requestParams.put("redirect_uri", SinaWeiboShare.REDIRECT_URL);
        requestParams.put("scope", SinaWeiboShare.SCOPE);
        requestParams.put("response_type", "code");
        requestParams.put("display", "mobile");
        requestParams.put("packagename", context.getPackageName());
        requestParams.put("key_hash", Utility.getSign(context, context.getPackageName()));
        return "https://open.weibo.cn/oauth2/authorize?"
                + requestParams.encodeUrl();
    }

    public static String createSendText(Context context, String title, String url) {
        StringBuilder sb = new StringBuilder();
        sb.append(title);
        sb.append(url);
        return sb.toString();
    }

    public SinaWeiboShare(Activity activity) {
        // Writes the static field through the instance, replacing the activity used by all static
        // callbacks.
        this.activity = activity;
        initializeWeiboAPI(activity);
    }

    /**
     * 初始化 WeiboAPI 和 sso授权所需要的参数 authInfo
     *
     * @param context
     */
    private void initializeWeiboAPI(Context context) {
        // 创建微博实例
        authInfo = new WeiboAuth.AuthInfo(context, APP_KEY, REDIRECT_URL, SCOPE);
        // The share API is always created, but it is registered only when the client is installed
        // and supports the SDK.
        weiboShareAPI = WeiboShareSDK.createWeiboAPI(context, APP_KEY);
        // 注册到微博
        if (isSupportAppShare()) {//判断微博版本是否支持应用分享
            weiboShareAPI.registerApp();
        }
    }

    public boolean isSupportAppShare() {
        // 是否安装了微博客户端且支持 SDK
        return weiboShareAPI.isWeiboAppInstalled() && weiboShareAPI.isWeiboAppSupportAPI();
    }

    /**
     * Uses a valid stored token when there is one; otherwise it tries SSO, and if SSO cannot
     * start, falls back to the authorization activity with the parameters passed in its intent.
     */
    public void share(String url, String title, String ImageUrl) {
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity);
        if (accessToken != null && accessToken.isSessionValid()) {
            SinaWeiboShareSendActivity.actionStart(activity, url, title, ImageUrl);
        } else {
            WeiboAuth sinaWeiboAuth = new WeiboAuth(activity, authInfo);
            // 这里直接调用 sso 授权
            boolean isSSOAuth = startSingleSignOn(sinaWeiboAuth, activity);
            if (!isSSOAuth) {
                // 当 sso 不可用的时候，启动新的authorize流程
                SinaWeiboAuthActivity.actionStart(activity, url, title, ImageUrl);
            } else {
                // Kept only on the SSO path, because the result comes back asynchronously through
                // the static onActivityResult, which has no other way to get them.
                mUrl = url;
                mTitle = title;
                mImageUrl = ImageUrl;
            }
        }
    }

    /**
     * Reads the stored token again on each call; a bitmap that is non-null and not recycled is
     * uploaded, otherwise a text-only status is posted, and a null listener falls back to
     * mListener.
     */
    public void share(String text, RequestListener listener, Bitmap bm) {
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(activity);
        StatusesAPI statusesAPI = new StatusesAPI(accessToken);
        if (bm != null && !bm.isRecycled()) {
            statusesAPI.upload(text, bm, null, null, listener == null ? mListener : listener);
        } else {
            statusesAPI.update(text, null, null, listener == null ? mListener : listener);
        }
    }

    /**
     * Returns true only if the client's signature and version checks pass and the explicit launch
     * does not throw ActivityNotFoundException.
     */
    private boolean startSingleSignOn(WeiboAuth sinaWeiboAuth, Activity activity) {
        boolean result = false;
        Intent intent = new Intent();
        intent.setClassName("com.sina.weibo", "com.sina.weibo.SSOActivity");
        intent.putExtras(sinaWeiboAuth.getAuthInfo().getAuthBundle());
        intent.putExtra("_weibo_command_type", 3);
        // Current time in milliseconds, sent as the transaction value.
        intent.putExtra("_weibo_transaction", String.valueOf(System.currentTimeMillis()));
        if (SecurityHelper.validateAppSignatureForIntent(
                activity, intent) && validateVersionForIntent(activity, intent)) {
            boolean bSucceed = true;
            try {
                activity.startActivityForResult(intent, REQUEST_SINA_RESULT);
            } catch (ActivityNotFoundException e) {
                bSucceed = false;
            }
            result = bSucceed;
        }
        return result;
    }

    /**
     * Resolves which package handles the intent and compares its versionCode with
     * MIN_SINA_VERSION; no package manager, no resolved activity, or any exception all give false.
     */
    public static boolean validateVersionForIntent(Context context, Intent intent) {
        boolean result = false;

        PackageManager pkgMgr = context.getPackageManager();
        if (pkgMgr != null) {
            ResolveInfo resolveInfo = pkgMgr.resolveActivity(intent, 0);
            if (resolveInfo != null) {
                String packageName = resolveInfo.activityInfo.packageName;
                try {
                    PackageInfo pkgInfo = pkgMgr.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                    if (pkgInfo.versionCode > MIN_SINA_VERSION) {
                        result = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // unable to find the package
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }


    /**
     * Default result listener used when share(text, …) gets a null listener.
     */
    private RequestListener mListener = new RequestListener() {

        @Override
        public void onComplete(String response) {
            if (!TextUtils.isEmpty(response)) {
                Log.i(TAG, response);

                // The preference key is the current account followed by "shareWenbo", with a
                // default of "0" when the key is unset.
                shareWenboCode = (String)SharePreferenceUtil.getValue(activity, AccountKeeper.getAccount(activity)+"shareWenbo", "0");
                // The success toast and the RechargeThread start only when the network is up and
                // the preference is still "0".
                if(NetworkUtil.isNetworkAvailable(activity) && "0".equals(shareWenboCode)){
                    Toast.makeText(activity, R.string.share_recharge_success, Toast.LENGTH_SHORT).show();
                    (new RechargeThread(activity, mHandler, "toyjx32750572", "android_share_wenbo")).start();
                }
            }
        }

        @Override
        public void onWeiboException(WeiboException e) {

            Log.d(TAG, e.getMessage());
            // Parses the error message; on code 21332 the stored token is cleared, so the next
            // link share goes through authorization again.
            ErrorInfo info = ErrorInfo.parse(e.getMessage());
            if (info != null) {
                if (ERROR_INVALID_ACCESS_TOKEN.equals(info.error_code)) {
                    AccessTokenKeeper.clear(activity);
                }
            }
        }
    };

    /**
     * Static SSO result handler that the activity which called startActivityForResult must call
     * from its own onActivityResult. It does not check requestCode itself.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        // SSO 授权回调
        // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResults
        if (resultCode == Activity.RESULT_OK) {
            // 从 Intent 中获取微博 SDK 封装好的 Oauth2AccessToken 以便代表该用户的微博请求
            //  获取的 token 有可能为空, 请用户自己判断后自行处理
            if (!SecurityHelper.checkResponseAppLegal(activity, data)) {
                // This early return bypasses the clearing of the pending fields at the end of the
                // method.
                return;
            }

            String error = data.getStringExtra("error");
            if (error == null) {
                // If the "error" extra is absent, it falls back to "error_type".
                error = data.getStringExtra("error_type");
            }

            if (error != null) {
                // A user cancellation is only logged, with no toast.
                if (error.equals("access_denied") ||
                        error.equals("OAuthAccessDeniedException")) {
                    LogUtil.d("Weibo_SSO_login", "Login canceled by user.");
                } else {
                    String description = data.getStringExtra("error_description");
                    if (description != null) {
                        // For example, "invalid_client" with the description "bad key" is shown as
                        // "invalid_client:bad key".
                        error = error + ":" + description;
                    }

                    Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
                }
            } else {
                Bundle extras = data.getExtras();
                Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(extras);
                // A valid token is saved, and then the send screen opens with the pending fields;
                // an invalid or null token falls back to the authorization activity with the same
                // fields.
                if (accessToken != null && accessToken.isSessionValid()) {
                    LogUtil.d("Weibo_SSO_login", "Login Success!");
                    AccessTokenKeeper.writeAccessToken(activity, accessToken);
                    Toast.makeText(activity, R.string.share_sina_weibo_auth_success, Toast.LENGTH_LONG).show();
                    SinaWeiboShareSendActivity.actionStart(activity, mUrl, mTitle, mImageUrl);
                } else {
                    LogUtil.d("Weibo_SSO_login", "Failed to receive access token by SSO");
                    SinaWeiboAuthActivity.actionStart(activity, mUrl, mTitle, mImageUrl);
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel with data shows the client's error text; a cancel with no data is treated
            // as the user backing out.
            if (data != null) {
                LogUtil.d("Weibo_SSO_login", "Login failed: " + data.getStringExtra("error"));
                Toast.makeText(activity, data.getStringExtra("error"), Toast.LENGTH_SHORT).show();
            } else {
                LogUtil.d("Weibo_SSO_login", "Login canceled by user.");
            }
        }
        // Reached for every result code except the illegal-response return above, so pending
        // parameters do not carry over to a later share.
        mUrl = null;
        mTitle = null;
        mImageUrl = null;
    }

    /**
     * Holds its SinaWeiboShare weakly so that a pending message does not keep the instance alive,
     * but it still reads the static activity.
     */
    private static class SinaWeiboHandler extends Handler {
        private final WeakReference<SinaWeiboShare> mShare;

        public SinaWeiboHandler(SinaWeiboShare share) {
            mShare = new WeakReference<SinaWeiboShare>(share);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SinaWeiboShare share = mShare.get();
            if (share == null) return;
            switch (msg.what){
                case RechargeThread.MSG_WEIBO_GIVE_DURATION_FAIL:
                    // Shows the failure toast only if the reward preference for the current
                    // account is still "0".
                    if(((String)SharePreferenceUtil.getValue(activity, AccountKeeper.getAccount(activity)+"shareWenbo", "0")).equals("0")){
                        Toast.makeText(activity, "网络连接有问题，请稍候重试", Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps the server's "repeat content!" error to a localized message; any other string is
     * returned unchanged.
     */
    private String formatInfoError(String error) {
        if ("repeat content!".equals(error)) {
            error = "分享内容重复，请稍后再试！";
        }
        return error;
    }

    /**
     * Passed to RechargeThread from mListener; declaring it after mListener is harmless because
     * the listener reads it only when a callback runs.
     */
    private Handler mHandler = new SinaWeiboHandler(this);
}
