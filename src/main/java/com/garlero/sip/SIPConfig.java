/*
 * Holds process-wide SIP account and server settings in a lazily created singleton. Account fields
 * are public instance fields, while the server addresses are static and start at a local default.
 * setContext stores the context, initialises PAConfig with it and, when a sip_server entry exists,
 * overwrites both the master and slave address with that one value. It must therefore run before
 * those addresses are read for them to reflect configuration.
 */
package com.garlero.sip;

import android.content.Context;

import com.pingan.pavoipphone.util.PAConfig;

/**
 * SIP 帐号与服务器配置，单例，持有 Context（同 VoiceConfig）
 */
public class SIPConfig {

	public static boolean LOG_ENABLE = false;

	public static final int MASTER_SERVERPORT = 5060;
	public static final int SLAVE_SERVERPORT = 5060;

	/** 域名解析失败时使用的服务器地址 host:port，由配置 sip_server 指定 */
	public static String MASTER_SERVER = "127.0.0.1:5060";
	public static String SLAVE_SERVER = "127.0.0.1:5060";

	/** 呼叫超时的释放原因 */
	public static final int RR_TIMEOUT = 408;

	public static String devMode = android.os.Build.MODEL;

	public String username;
	public String passwd;
	public String uid;
	public String realm;
	public String contact_url;
	public String from_url;
	public boolean mmtel = false;
	public String qvalue = null;
	/** 注册有效期（秒） */
	public int refresh_time = 60;

	private Context mContext;

	private static SIPConfig sipConfig = null;

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized SIPConfig getInstance() {
		if (sipConfig == null) {
			sipConfig = new SIPConfig();
		}
		return sipConfig;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context ctx) {
		mContext = ctx;
		PAConfig.init(ctx);
		String server = PAConfig.getConfig("sip_server");
		if (server != null) {
			MASTER_SERVER = server;
			SLAVE_SERVER = server;
		}
	}
}
