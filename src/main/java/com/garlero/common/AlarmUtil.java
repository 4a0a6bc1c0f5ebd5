/*
 * Schedules or cancels a repeating wake-up broadcast to one receiver class through AlarmManager.
 */
package com.garlero.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * 定时广播工具
 */
public class AlarmUtil {

	/**
	 * 每隔 seconds 秒向 receiver 发一次广播；seconds 为 0 时取消
	 */
	public static void alarm(Context context, int seconds, Class<?> receiver) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and the same receiver give a matching PendingIntent each time, so cancel
		// removes the alarm set earlier.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, receiver),
				PendingIntent.FLAG_UPDATE_CURRENT);
		if (seconds <= 0) {
			am.cancel(pi);
		} else {
			// E.g. 30 seconds fires 30000 ms from now, then every 30000 ms; 1000L keeps the
			// product in long.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L,
					seconds * 1000L, pi);
		}
	}
}
