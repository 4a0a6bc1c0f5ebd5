/*
 * One package entry from the user package reply; duration is parsed as an int while expiredate
 * keeps the reply's text as read.
 */
package com.garlero.http.result;

/**
 * 用户套餐（时长包）
 */
public class UserWare {

	private String name;
	private int duration;
	private String expiredate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getExpiredate() {
		return expiredate;
	}

	public void setExpiredate(String expiredate) {
		this.expiredate = expiredate;
	}
}
