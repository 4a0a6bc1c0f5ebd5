/*
 * Holds the uid and number read from the user info reply; each stays null if absent.
 */
package com.garlero.http.result;

/**
 * 用户信息结果
 */
public class UserInfoResult extends BaseResult {

	private String uid;
	private String number;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
