/*
 * Carries free and paid durations plus a package list for each, filled by UserBusinessParser.
 */
package com.garlero.http.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户可用套餐：免费时长、付费时长（分钟）及各自的套餐列表
 */
public class UserBusinessResult extends BaseResult {

	private int freeDuation;
	private int payDuation;
	/**
	 * Both lists exist from construction and the getters return them as they are, so the parser
	 * adds wares to them directly.
	 */
	private List<UserWare> freeWares = new ArrayList<UserWare>();
	private List<UserWare> payWares = new ArrayList<UserWare>();

	public int getFreeDuation() {
		return freeDuation;
	}

	public void setFreeDuation(int freeDuation) {
		this.freeDuation = freeDuation;
	}

	public int getPayDuation() {
		return payDuation;
	}

	public void setPayDuation(int payDuation) {
		this.payDuation = payDuation;
	}

	public List<UserWare> getFreeWares() {
		return freeWares;
	}

	public List<UserWare> getPayWares() {
		return payWares;
	}
}
