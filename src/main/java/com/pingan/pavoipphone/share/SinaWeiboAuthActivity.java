package com.pingan.pavoipphone.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.pingan.pavoipphone.R;
import com.pingan.pavoipphone.ui.activities.BaseActivity;
import com.pingan.pavoipphone.util.Tools;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.utils.Utility;

/**
 * 新浪微博网页授权：WebView 打开授权页，在回调地址处取出 token，保存后打开发送页。
 */
public class SinaWeiboAuthActivity extends BaseActivity {

    private String mTitle;
    private String mImageUrl;
    private String mUrl;
    private WebView webView;

    public static void actionStart(Activity context, String url, String title, String ImageUrl) {
        Intent intent = new Intent(context, SinaWeiboAuthActivity.class);
        intent.putExtra(SinaWeiboShareSendActivity.WebPageParam.PARAM_TITLE, title);
        intent.putExtra(SinaWeiboShareSendActivity.WebPageParam.PARAM_URL, url);
        intent.putExtra(SinaWeiboShareSendActivity.WebPageParam.PARAM_IMAGE_URL, ImageUrl);
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrl = getIntent().getStringExtra(SinaWeiboShareSendActivity.WebPageParam.PARAM_URL);
        mTitle = getIntent().getStringExtra(SinaWeiboShareSendActivity.WebPageParam.PARAM_TITLE);
        mImageUrl = getIntent().getStringExtra(SinaWeiboShareSendActivity.WebPageParam.PARAM_IMAGE_URL);
        View view = getLayoutInflater().inflate(R.layout.sina_weibo_auth, null);
        FrameLayout container = (FrameLayout) findViewById(R.id.linearlayout_container);
        container.addView(view);

        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AuthWebViewClient());
        webView.loadUrl(SinaWeiboShare.getOauthURL(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getHeadView().setBackgroundResource(R.color.title_bar_blue);
        getHeadView().setTitle(R.string.share_sina_title);
        setLeftButtonText("");
        getHeadView().setRightBtnVisibility(View.GONE);
    }

    /**
     * 到达回调地址时解析参数：有 token 则保存并打开发送页，否则提示授权失败。
     */
    private void handleRedirectUrl(String url) {
        Bundle values = Utility.parseUrl(url);
        Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
        if (accessToken != null && accessToken.isSessionValid()) {
            AccessTokenKeeper.writeAccessToken(this, accessToken);
            Toast.makeText(this, R.string.share_sina_weibo_auth_success, Toast.LENGTH_SHORT).show();
            SinaWeiboShareSendActivity.actionStart(this, mUrl, mTitle, mImageUrl);
        } else {
            Toast.makeText(this, R.string.share_sina_weibo_auth_failed, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    private class AuthWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (url.startsWith(SinaWeiboShare.REDIRECT_URL)) {
                view.stopLoading();
                handleRedirectUrl(url);
                return;
            }
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        Tools.finishActivityAnimation(this);
    }
}
