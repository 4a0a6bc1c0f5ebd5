/*
 * Stand-in: WeChat SDK web page media object.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
    public String webpageUrl;
}
