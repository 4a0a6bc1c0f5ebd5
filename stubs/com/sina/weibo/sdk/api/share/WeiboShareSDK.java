/*
 * Stand-in: Sina Weibo SDK factory. The device it plays has no Weibo client installed, so the
 * app signs in through its web auth page.
 */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public final class WeiboShareSDK {
    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new IWeiboShareAPI() {
            public boolean registerApp() {
                return true;
            }

            public boolean isWeiboAppInstalled() {
                return false;
            }

            public boolean isWeiboAppSupportAPI() {
                return false;
            }
        };
    }
}
