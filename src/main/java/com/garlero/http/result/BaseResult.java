/*
 * Holds the server return code, which stays 0 until a parser sets it.
 */
package com.garlero.http.result;

/**
 * 接口返回结果：result 为服务端返回码（1 成功）
 */
public class BaseResult {

	private int result;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}
}
