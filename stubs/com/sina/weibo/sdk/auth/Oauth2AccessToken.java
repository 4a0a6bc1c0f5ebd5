/*
 * Stand-in: Sina Weibo SDK access token (uid, token, expiry time in ms).
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String uid = "";
    private String token = "";
    private long expiresTime;

    /** From the sign-in answer: access_token, expires_in (seconds) and uid; null without a token. */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null || TextUtils.isEmpty(bundle.getString("access_token"))) {
            return null;
        }
        // Unlike the SDK, which also reads refresh_token from the bundle, this stub keeps no
        // refresh token.
        Oauth2AccessToken t = new Oauth2AccessToken();
        t.setToken(bundle.getString("access_token"));
        t.setUid(bundle.getString("uid", ""));
        try {
            t.setExpiresTime(System.currentTimeMillis() + Long.parseLong(bundle.getString("expires_in", "0")) * 1000);
        } catch (NumberFormatException e) {
            t.setExpiresTime(0);
        }
        return t;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(token) && System.currentTimeMillis() < expiresTime;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }
}
