/*
 * Stand-in: Sina Weibo SDK error; the message is the service's JSON error.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
