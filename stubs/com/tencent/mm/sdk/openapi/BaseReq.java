/*
 * Stand-in: WeChat SDK request base class, with only the members the app uses.
 */
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;
}
