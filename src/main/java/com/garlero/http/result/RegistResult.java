package com.garlero.http.result;

/**
 * 注册或登录结果
 */
public class RegistResult extends BaseResult {
}
