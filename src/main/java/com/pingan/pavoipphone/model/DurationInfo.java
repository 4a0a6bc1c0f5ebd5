/*
 * Flattens a UserBusinessResult into a total duration and a list of per-package entries, with free
 * packages first and then paid ones.
 */
package com.pingan.pavoipphone.model;

import com.garlero.http.result.UserBusinessResult;
import com.garlero.http.result.UserWare;

import java.util.ArrayList;
import java.util.List;

public class DurationInfo {

	private int totalDuration;

	private List<DurationItem> items = new ArrayList<DurationItem>();

	public DurationInfo(UserBusinessResult bis) {
		// The total is the sum of the free and paid figures the result reports, not a sum over the
		// items built below.
		this.totalDuration = bis.getFreeDuation() + bis.getPayDuation();
		// free
		List<UserWare> freeWares = bis.getFreeWares();
		// A null list is skipped, so items can end up empty.
		if (freeWares != null) {
			for (UserWare ware : freeWares) {
				DurationItem item = new DurationItem();
				item.setDuration(ware.getDuration());
				item.setDescription(ware.getName());
				item.setExpireDate(ware.getExpiredate());
				items.add(item);
			}
		}
		// not free
		List<UserWare> payWares = bis.getPayWares();
		if (payWares != null) {
			for (UserWare ware : payWares) {
				DurationItem item = new DurationItem();
				item.setDuration(ware.getDuration());
				item.setDescription(ware.getName());
				item.setExpireDate(ware.getExpiredate());
				items.add(item);
			}
		}
	}

	public int getTotalDuration() {
		return totalDuration;
	}

	/**
	 * Returns the live internal list, so changes the caller makes show up in this object.
	 */
	public List<DurationItem> getDurationItems() {
		return items;
	}

	/**
	 * One package: its duration, its name stored as the description, and its expiry date kept as
	 * the text the result gives.
	 */
	public static class DurationItem {
		int duration;
		String description;
		String expireDate;

		public int getDuration() {
			return duration;
		}

		public void setDuration(int duration) {
			this.duration = duration;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getExpireDate() {
			return expireDate;
		}

		public void setExpireDate(String expireDate) {
			this.expireDate = expireDate;
		}
	}

}
