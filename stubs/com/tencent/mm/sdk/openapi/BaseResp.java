/*
 * Stand-in: WeChat SDK answer, as WeChat hands it back to the app's WXEntryActivity.
 */
package com.tencent.mm.sdk.openapi;

public class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
    public String transaction;
}
