package com.pingan.pavoipphone.share;

import android.content.Context;
import android.widget.Toast;

import com.pingan.pavoipphone.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * 微信分享：网页分享到好友会话或朋友圈。结果由 wxapi.WXEntryActivity 接收。
 */
public class WeixinShare {

    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    // 支持朋友圈的最低微信版本
    private static final int TIMELINE_SUPPORTED_SDK_INT = 0x21020001;

    /**
     * "weixin_friend" 或 "weixin_friend_circle"，WXEntryActivity 据此决定赠送的渠道。
     */
    public static String shareType;

    private Context context;
    private IWXAPI api;

    public WeixinShare(Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, APP_ID, false);
        api.registerApp(APP_ID);
    }

    /**
     * @param timeline true 分享到朋友圈，false 分享给好友
     */
    public void shareWebPage(String url, String desc, String title, boolean timeline) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, R.string.share_weixin_not_installed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (timeline && api.getWXAppSupportAPI() < TIMELINE_SUPPORTED_SDK_INT) {
            Toast.makeText(context, R.string.share_weixin_lower_installed_version, Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    public void destroy() {
        api.unregisterApp();
    }
}
