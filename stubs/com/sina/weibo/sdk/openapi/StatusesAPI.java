/*
 * Stand-in: Sina Weibo SDK statuses API. It plays the service: with a valid token a post is
 * accepted and onComplete gets the new status; otherwise onWeiboException gets the
 * invalid-token error. Answers arrive later on the main thread.
 */
package com.sina.weibo.sdk.openapi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;

public class StatusesAPI {
    private final Oauth2AccessToken token;

    public StatusesAPI(Oauth2AccessToken token) {
        this.token = token;
    }

    /**
     * lat and lon are ignored here, and upload also ignores the bitmap, whereas the SDK's API
     * sends all of them along with the status.
     */
    public void update(String content, String lat, String lon, RequestListener listener) {
        post(content, listener);
    }

    public void upload(String content, Bitmap bitmap, String lat, String lon, RequestListener listener) {
        post(content, listener);
    }

    private void post(final String content, final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    if (token == null || !token.isSessionValid()) {
                        listener.onWeiboException(new WeiboException(new JSONObject()
                                .put("error", "invalid_access_token").put("error_code", "21332").toString()));
                    } else {
                        listener.onComplete(new JSONObject().put("id", System.currentTimeMillis())
                                .put("text", content).toString());
                    }
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
