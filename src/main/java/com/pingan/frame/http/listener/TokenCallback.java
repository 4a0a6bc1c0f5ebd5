package com.pingan.frame.http.listener;

/**
 * 下载、上传请求携带的 token 回调
 */
public interface TokenCallback {
}
