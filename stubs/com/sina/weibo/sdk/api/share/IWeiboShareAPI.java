/*
 * Stand-in: Sina Weibo SDK share API interface, with only the members the app calls.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
    boolean registerApp();

    boolean isWeiboAppInstalled();

    boolean isWeiboAppSupportAPI();
}
