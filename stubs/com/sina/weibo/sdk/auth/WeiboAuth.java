/*
 * Stand-in: Sina Weibo SDK auth holder; AuthInfo gives the bundle for the client's SSO screen.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

public class WeiboAuth {
    private final AuthInfo authInfo;

    public WeiboAuth(Context context, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public static class AuthInfo {
        private final Bundle bundle = new Bundle();

        public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
            bundle.putString("appKey", appKey);
            bundle.putString("redirectUri", redirectUrl);
            bundle.putString("scope", scope);
            // Unlike the SDK's AuthInfo, this stub puts no key_hash (the app's signature hash) in
            // the bundle.
            bundle.putString("packagename", context.getPackageName());
        }

        public Bundle getAuthBundle() {
            return bundle;
        }
    }
}
