/*
 * Stand-in: WeChat SDK factory. It hands out the stand-in API below, which plays an installed
 * WeChat: a sent request is answered by starting the app's <package>.wxapi.WXEntryActivity with
 * the answer, as WeChat does. USER_ANSWER is what the user does in WeChat (OK by default; a test
 * may set ERR_USER_CANCEL).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public final class WXAPIFactory {
    public static int USER_ANSWER = BaseResp.ErrCode.ERR_OK;
    /** A WeChat version that supports sharing to moments. */
    public static final int INSTALLED_SUPPORT_API = 0x21020001;

    private static final String EXTRA_ERR_CODE = "standin_wx_errCode";
    private static final String EXTRA_TRANSACTION = "standin_wx_transaction";

    private WXAPIFactory() {
    }

    /**
     * appId and checkSignature are ignored in this stub; with checkSignature true, the real SDK
     * verifies the installed WeChat's signature.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String id) {
                return true;
            }

            public void unregisterApp() {
            }

            public boolean isWXAppInstalled() {
                return true;
            }

            public int getWXAppSupportAPI() {
                return INSTALLED_SUPPORT_API;
            }

            public boolean sendReq(BaseReq req) {
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_ERR_CODE, USER_ANSWER);
                intent.putExtra(EXTRA_TRANSACTION, req.transaction);
                context.startActivity(intent);
                return true;
            }

            // Only onResp is ever called here; the real SDK also passes WeChat's requests to
            // onReq.
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
