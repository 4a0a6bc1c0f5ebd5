package com.garlero.http.result;

/**
 * 获取短信验证码结果
 */
public class CodeResult extends BaseResult {
}
