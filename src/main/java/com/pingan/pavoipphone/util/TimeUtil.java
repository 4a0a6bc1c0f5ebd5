/*
 * Formats millisecond values as clock times, dates, relative day labels and durations. The clock
 * and date formatters share one Date object, which each call sets before formatting, so those
 * formatters are synchronized. The relative labels compare the age of a time against the
 * milliseconds elapsed since local midnight, as read from Calendar.
 */
package com.pingan.pavoipphone.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

	/**
	 * Shared by every formatter below. Each call overwrites its time before formatting, so the
	 * formatters are synchronized.
	 */
	private static Date date = new Date();

	/**
	 * 根据毫秒显示时间：00:00:00
	 */
	public static synchronized String generateLongTime(long time) {
		// The value is treated as an epoch instant in the default time zone, not as an elapsed
		// duration.
		date.setTime(time);
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		return format.format(date);
	}

	/**
	 * 根据毫秒显示时间：00:00
	 */
	public static synchronized String generateTime(long time) {
		date.setTime(time);
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
		return format.format(date);
	}

	/**
	 * 根据毫秒显示日期：0000-00-00
	 */
	public static synchronized String generateDate(long time) {
		date.setTime(time);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return format.format(date);
	}

	/**
	 * 根据毫秒显示日期：00-00
	 */
	public static synchronized String generateDate2(long time) {
		date.setTime(time);
		SimpleDateFormat format = new SimpleDateFormat("MM-dd", Locale.getDefault());
		return format.format(date);
	}

	/**
	 * 根据毫秒显示日期：00-00-00
	 */
	public static synchronized String generateShortDate(long time) {
		date.setTime(time);
		SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd", Locale.getDefault());
		return format.format(date);

	}

	/**
	 * 1分钟之内？刚刚:今天之内?时间:日期
	 * 
	 * @param createTime
	 * @return
	 */
	public static String parseDate2(long createTime) {
		// ms is the time since local midnight plus 14 ms. For example, at 10:00:00 ms is 36000014,
		// and a call at 09:30 is 1800000 ms old, so it shows as "09:30". Times in the future have
		// a negative age and show as "刚刚".
		String d = null;
		Calendar calendar_now = Calendar.getInstance();
		// 今天的毫秒
		long ms = ((calendar_now.get(Calendar.HOUR_OF_DAY) * 3600)
				+ (calendar_now.get(Calendar.MINUTE) * 60)
				+ calendar_now.get(Calendar.SECOND)) * 1000 + 14;
		long ms_now = calendar_now.getTimeInMillis();
		long minute = 60 * 1000;
		if (ms_now - createTime < minute) {
			d = "刚刚";
		} else if (ms_now - createTime < ms) {
			d = generateTime(createTime);
		} else {
			d = generateDate2(createTime);
		}
		return d;
	}

	/**
	 * 今天、昨天、前天、显示日期
	 */
	public static String parseDate(long createTime) {
		String d = null;
		try {
			Calendar calendar_now = Calendar.getInstance();
			// 今天的毫秒
			long ms = ((calendar_now.get(Calendar.HOUR_OF_DAY) * 3600)
					+ (calendar_now.get(Calendar.MINUTE) * 60)
					+ calendar_now.get(Calendar.SECOND)) * 1000 + 14;
			long ms_now = calendar_now.getTimeInMillis();
			final long ms_days = 24 * 3600 * 1000;
			// The day boundaries fall at local midnight. At 10:00, a call from 20:00 the day
			// before is 14 hours old, which is more than ms and less than ms_days + ms, so it is
			// labelled "昨天".
			if (ms_now - createTime < ms) {
				d = "今天";
			} else if (ms_now - createTime < ms_days + ms) {
				d = "昨天";
			} else if (ms_now - createTime < ms_days * 2 + ms) {
				d = "前天";
			} else {
				d = generateShortDate(createTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 *
	 * @param times
	 *            以毫秒为单位的时间
	 * @return 返回有小时（x小时x分x秒）,有分钟（x分x秒）,有秒（x秒）
	 */
	static public String generateDuration(long times) {
		String time = "";
		// Leftover milliseconds are dropped. For example, 3725000 ms is 3725 s, giving ss=5, m=62
		// and h=1, then m=2, so the result is "1小时2分5秒".
		long second = times / 1000;
		Long ss = second % 60;
		Long m = second / 60;
		Long h = m / 60;
		if (h > 0) {
			m = m - (h * 60);
			time = h + "小时" + m + "分" + ss + "秒";
		} else if (m > 0) {
			time = m + "分" + ss + "秒";
		} else {
			time = ss + "秒";
		}
		return time;
	}

	/**
	 * 获取手机24小时制还是12小时制
	 */
	public static boolean is24HourMode(Context context) {
		return DateFormat.is24HourFormat(context);
	}

	/**
	 * Deconstruct time into unit of time.
	 * 
	 * @param all
	 *            Total time in millliseconds.
	 * @return [hour, minute, second]
	 */
	public static int[] deconstructTime(long all) {
		int[] result = new int[3];

		// milisecond to second.
		all = all % 1000 > 0 ? all / 1000 + 1 : all / 1000;

		// calculate seconds.
		result[2] = (int) (all % 60);
		all /= 60;

		result[1] = (int) (all % 60);
		result[0] = (int) (all / 60);

		return result;
	}

}
