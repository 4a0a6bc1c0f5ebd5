/*
 * Runs a background thread that, every five seconds, lists running processes and asks
 * ActivityManager to kill each package unless it is this app, one of a fixed reserved set, or on a
 * white list read from preferences. onCreate fills the reserved set, loads the white list,
 * resolves the kill method by reflection and starts the thread; onDestroy interrupts it.
 */
package com.pingan.pavoipphone.services;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TaskKillerService extends Service {
	private static final String TAG = "TaskKiller";
	private ActivityManager activityManager;
	private List<String> runningPackages = new ArrayList<String>();
	private List<String> reservedPackages = new ArrayList<String>();
	/**
	 * Preference keys are "WhiteList0", "WhiteList1" and so on in this file.
	 */
	private static final String PREFS_FILENAME = "GenKiller.conf";
	private static final String PREFS_WHITE_LIST = "WhiteList";
	private SharedPreferences prefs;
	private List<String> whiteListPackages = new ArrayList<String>();
	private KillerThread killerThread;
	private Method killMethod;

	public static void actionStart(Context context) {
		Intent it = new Intent(context.getApplicationContext(),
				TaskKillerService.class);
		context.getApplicationContext().startService(it);
	}

	public static void actionStop(Context context) {
		Intent it = new Intent(context.getApplicationContext(),
				TaskKillerService.class);
		context.getApplicationContext().stopService(it);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "Task Killer Service start");
		activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (reservedPackages.isEmpty()) {
			reservedPackages.add("system");
			reservedPackages.add("com.google.process.gapps");
			reservedPackages.add("android.process.acore");
			reservedPackages.add("android.process.media");
		}

		loadWhiteList();
		// Tries killBackgroundProcesses first and falls back to restartPackage; if neither
		// resolves, killMethod stays null and kill does nothing.
		initializeKillMethod();

		killerThread = new KillerThread();
		killerThread.start();
	}

	private void initializeKillMethod() {
		try {
			killMethod = ActivityManager.class.getMethod(
					"killBackgroundProcesses",
					new Class[] { String.class });
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		if (killMethod == null) {
			try {
				killMethod = ActivityManager.class.getMethod("restartPackage",
						new Class[] { String.class });
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	private void loadWhiteList() {
		whiteListPackages.clear();
		// Reads at most 64 entries and stops at the first missing key, so with only WhiteList0 and
		// WhiteList2 set, just the first is loaded.
		for (int i = 0; i < 64; i++) {
			String packageName = prefs.getString(PREFS_WHITE_LIST + i, null);
			if (packageName == null) {
				break;
			}
			whiteListPackages.add(packageName);
		}
	}

	private void refreshTaskList() {
		List<RunningAppProcessInfo> processList = activityManager
				.getRunningAppProcesses();
		// Rebuilt on each pass from the killer thread only.
		runningPackages.clear();
		for (RunningAppProcessInfo procInfo : processList) {
			// A process name such as "pkg:remote" is reduced to "pkg", so every process of a
			// package maps to one entry.
			String packageName = procInfo.processName.split(":")[0];
			if (getPackageName().equals(packageName)) {
				continue;
			}

			if (reservedPackages.contains(packageName)) {
				continue;
			}

			if (runningPackages.contains(packageName)) {
				continue;
			}

			runningPackages.add(packageName);
		}
	}

	private void kill(String packageName) {
		if (killMethod != null) {
			try {
				killMethod.invoke(activityManager, packageName);
				Log.d(TAG, "killing: " + packageName);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	class KillerThread extends Thread {
		@Override
		public void run() {
			// interrupted() clears the flag as it reads it; an interrupt during sleep clears it
			// too, so interrupt() sets it again and the next check ends the loop.
			while (!interrupted()) {
				killRunningProcesses();
				try {
					sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					interrupt();
				}
			}
		}
	}

	private void killRunningProcesses() {
		refreshTaskList();
		for (String packageName : runningPackages) {
			if (!whiteListPackages.contains(packageName)) {
				kill(packageName);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (killerThread != null) {
			// The thread exits at its next check or during its sleep.
			killerThread.interrupt();
			killerThread = null;
		}
	}
}
