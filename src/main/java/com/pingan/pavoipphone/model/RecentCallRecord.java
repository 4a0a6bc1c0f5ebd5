/*
 * Describes one call, from the app's table or from the system log as isCalledByApp tells, with
 * display text for its date and duration and a copy of the duration rounded up to whole minutes.
 * The two comparators order records by date in opposite directions.
 */
package com.pingan.pavoipphone.model;

import com.pingan.pavoipphone.util.TimeUtil;

import java.util.Comparator;
import java.util.Locale;

public class RecentCallRecord {

	/**
	 * Column name DBHelper uses for the rounded duration.
	 */
	public static final String KEY_INACCURATE_DURATION = "inaccurate_duration";

	public boolean isCalledByApp;
	/**
	 * Defaults to true, and nothing in this class sets it to false.
	 */
	public boolean hasName = true;

	public String name;
	public String number;
	public long duration;
	public String formatDuration;
	public long inaccurateDuration;
	public long date;
	public String formatDate;
	public int type;

	public RecentCallRecord() {
	}

	/**
	 * Create a record about a call
	 *
	 * @param name     name of the call
	 * @param number   calling number
	 * @param date     date of the call
	 * @param duration duration of the call
	 * @param type     type of the call
	 */
	public RecentCallRecord(String name, String number, long date, long duration, int type) {
		this.name = name;
		this.number = number;
		this.date = date;
		this.formatDate = TimeUtil.parseDate2(date);
		this.duration = duration;
		this.formatDuration = formatDurationText(duration);
		this.type = type;
		this.inaccurateDuration = convertDurationToInaccurate(duration);
	}

	@Override
	public String toString() {
		return String.format("{name:%s;number:%s;isCalledByApp:%b}", name == null ? "" : name,
				number == null ? "" : number, isCalledByApp);
	}

	/**
	 * Picks the shortest form from the parts TimeUtil.deconstructTime returns, read as hours,
	 * minutes and seconds: {0,0,5} gives 5秒, {0,2,5} gives 2分5秒, and {1,0,5} gives 1小时0分5秒.
	 */
	public String formatDurationText(long duration) {
		int[] times = TimeUtil.deconstructTime(duration);
		String format;
		if (times[0] == 0) {
			if (times[1] == 0) {
				format = "%1$d秒";
				return String.format(Locale.US, format, times[2]);
			}
			format = "%1$d分%2$d秒";
			return String.format(Locale.US, format, times[1], times[2]);
		}
		format = "%1$d小时%2$d分%3$d秒";
		return String.format(Locale.US, format, times[0], times[1], times[2]);
	}

	/**
	 * Treats duration as milliseconds and rounds up, first to whole seconds and then to whole
	 * minutes, returning milliseconds: 61500 becomes 62 s, then 2 min, then 120000. 60000 stays
	 * 60000, and zero or negative input gives 0.
	 */
	public static long convertDurationToInaccurate(long duration) {
		long inaccurateInMillis = 0;
		if (duration > 0) {
			long seconds;
			if (duration % 1000 > 0) {
				seconds = duration / 1000 + 1;
			} else {
				seconds = duration / 1000;
			}
			long minutes;
			if (seconds % 60 > 0) {
				minutes = seconds / 60 + 1;
			} else {
				minutes = seconds / 60;
			}
			inaccurateInMillis = minutes * 60 * 1000;
		}
		return inaccurateInMillis;
	}


	/**
	 * 通话记录按日期排序，从近到远
	 */
	public static final Comparator<RecentCallRecord> DATE_COMPARATOR = new Comparator<RecentCallRecord>() {
		@Override
		public int compare(RecentCallRecord lhs, RecentCallRecord rhs) {
			// A later date returns -1 so it sorts ahead; equal dates compare as 0.
			return lhs.date > rhs.date ? -1 : lhs.date < rhs.date ? 1 : 0;
		}
	};

	public static final Comparator<RecentCallRecord> REVERSED_DATE_COMPARATOR = new Comparator<RecentCallRecord>() {
		@Override
		public int compare(RecentCallRecord lhs, RecentCallRecord rhs) {
			// Oldest first, the exact reverse of DATE_COMPARATOR.
			return lhs.date > rhs.date ? 1 : lhs.date < rhs.date ? -1 : 0;
		}
	};

}
