/*
 * Application subclass that at startup records main-thread handles, sets isChina from the
 * telephony country, starts analytics agents, CallService and ContactService, and keeps itself as
 * a static instance. It also holds the loaded contact list and its name and number lookup maps.
 * setContacts publishes them under loadContactsLock, broadcasts "getcontactmapreceiver", marks
 * loading finished and wakes waiters, then posts MSG_CONTACTS_CHANGED so each registered
 * OnContactsChangedListener is called on the handler's thread.
 */
package com.pingan.pavoipphone;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.networkbench.agent.impl.NBSAppAgent;
import com.pingan.pavoipphone.contacts.Contact;
import com.pingan.pavoipphone.contacts.OnContactsChangedListener;
import com.pingan.pavoipphone.services.CallService;
import com.pingan.pavoipphone.services.ContactService;
import com.pingan.pavoipphone.util.LocationUtil;
import com.pingan.pavoipphone.util.LogUtils;
import com.pingan.pavoipphone.util.PAConfig;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UApplication extends Application{
	public static final int MSG_BEIJING_TIME = 0;
    public static final int MSG_CONTACTS_CHANGED = 1;
	/**
	 * Exposed through getLoadContactsLock so callers can wait on it; setContacts calls notifyAll
	 * on it once the contacts are stored.
	 */
	private Object loadContactsLock = new Object();
	private static int mMainThreadId = -1;
	private static Thread mMainThread;
	private static Handler mMainThreadHandler;
	public static int width;
	public static int height;
	private static Looper mMainLooper;
	private List<Contact> contacts;
	private Map<String, List<Contact>> nameContactMap;
	private Map<String, Contact> numberContactMap;
	/**
	 * Volatile so isLoadContactTasksAllComplete, read without the lock from any thread, sees the
	 * true written in setContacts.
	 */
	private volatile boolean loadContactsFinished;
	private boolean hasCheckUpdate;
	public static boolean isFirstShowLoginGive = true;
	public static boolean isLogin;
	public static String beijingTime;
	public static boolean isSDKinit;
	public static boolean isChina = true;
	public static boolean isLoadMainActivity = false;
	private List<OnContactsChangedListener> onContactsChangedListeners = new ArrayList<OnContactsChangedListener>();
	/**
	 * A listener already registered is ignored, so each listener is called at most once per
	 * change.
	 */
	public void addContactsChangedListener(OnContactsChangedListener l){
		if(!onContactsChangedListeners.contains(l)){
			onContactsChangedListeners.add(l);
		}
	}
	
	public void removeContactsChangedListener(OnContactsChangedListener l){
		if(onContactsChangedListeners.contains(l)){
			onContactsChangedListeners.remove(l);
		}
	}
	/**
	 * Created while the application is constructed, so it is bound to that thread's Looper; only
	 * MSG_CONTACTS_CHANGED does work, calling listeners in registration order.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_CONTACTS_CHANGED:
				for(OnContactsChangedListener l : onContactsChangedListeners){
					l.onContactsChanged();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	public static boolean isFirstCallback = true;
	public static String numberFromOutside;
	public static boolean isFirstInStall = true;
	
	
	public static boolean isOutsideNumber;
	public static String realCallNumber = new String();
	
	@Override
	public void onCreate() {
		super.onCreate();
		PAConfig.init(this);
		mMainThreadId = android.os.Process.myTid();
		mMainThread = Thread.currentThread();
		mMainThreadHandler = new Handler();
		mMainLooper = getMainLooper();
		// Set only here, so getApplication returns null until onCreate has run.
		mInstance = this;
		String country = LocationUtil.getCurrentCountryNameByTelephony(this);
		// isChina turns false only for a non-empty code other than "cn": "us" gives false, while
		// "" or "cn" leave it true.
		if (!country.equals("cn") && !"".equals(country)) {
			  isChina = false;
		 }
		TCAgent.init(this);
		TCAgent.setReportUncaughtExceptions(true);
		NBSAppAgent.setLicenseKey(PAConfig.getConfig("network_bench_appkey")).
        withLocationServiceEnabled(true).start(this);
		LogUtils.logToDefaultFile(this, "/////////////VP START////////////\n");
		CallService.actionStart(this);
		ContactService.actionStart(this);

	}

	private static UApplication mInstance;
	
	public static UApplication getApplication(){
		return mInstance;
	}

	public static int getMainThreadId() {
		return mMainThreadId;
	}

	public static Thread getMainThread() {
		return mMainThread;
	}

	public static Handler getAppMainThreadHandler() {
		return mMainThreadHandler;
	}

	public static Looper getMainThreadLooper() {
		return mMainLooper;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	public void setContacts(List<Contact> contacts,
			Map<String, List<Contact>> nameContactMap,
			Map<String, Contact> numberContactMap) {
		synchronized (loadContactsLock) {
			 LogUtils.log("set contacts");
			// The list is copied, so later changes to the caller's list are not seen here; the two
			// maps are kept as the same references.
			this.contacts = new ArrayList<Contact>(contacts);
			this.nameContactMap = nameContactMap;
			this.numberContactMap = numberContactMap;
			Intent intent = new Intent();
			intent.setAction("getcontactmapreceiver");
			sendBroadcast(intent);
			System.out.println("Application--setContacts");
			// The flag is set and notifyAll called while holding the lock, so a waiter that checks
			// the flag under the same lock cannot miss the wakeup.
			loadContactsFinished = true;
			 LogUtils.log("notify load contats finished");
			loadContactsLock.notifyAll();
		}
		// Sent after leaving the lock, so listeners run later on the handler's thread rather than
		// inside setContacts.
		handler.sendEmptyMessage(MSG_CONTACTS_CHANGED);
	}
	
	public List<Contact> getContacts(){
		return contacts;
	}
	
	public boolean isLoadContactTasksAllComplete() {
		return loadContactsFinished;
	}
	
	public Object getLoadContactsLock(){
		return loadContactsLock;
	}
	
	public Map<String, List<Contact>> getNameContactMap(){
		return nameContactMap;
	}
	
	public Map<String, Contact> getNumberContactMap(){
		return numberContactMap;
	}

	public boolean hasCheckUpdate(){
		return hasCheckUpdate;
	}
	
	public void setCheckUpdate(boolean b){
		this.hasCheckUpdate = b;
	}
}
