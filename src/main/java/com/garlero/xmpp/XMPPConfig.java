/*
 * Holds process-wide XMPP settings and mutable session state as static fields, so every caller in
 * the process reads and writes the same values. Credentials and the presence status are reached
 * through static accessors, while host, port, flags and the ping fields are assigned directly. The
 * status begins as XMPP_STATUS_AWAY and changes only through setXMPPStatus.
 */
package com.garlero.xmpp;

public class XMPPConfig {

	public static final int MAX_LOST_PACKAGE_COUNT = 3;

	public static final int PING_PERIOD = 40;

	public final static int XMPP_STATUS_AVAILABLE = 0;

	public final static int XMPP_STATUS_REG = 1;

	public final static int XMPP_STATUS_AWAY = 2;

	public static boolean LOG_ENABLE = false;

	public static String XMPP_HOST = "im.chatservice.example";

	public static String SEARCH_XMPP_HOST = "vjud.im.chatservice.example";

	public static int XMPP_PORT = 5222;

	public static String XMPP_RESOURCE_NAME = "VoIPSDK for Android";

	public static String XMPP_USERNAME = "example_user";

	public static String XMPP_PASSWORD = "PASSWORD_PLACEHOLDER";

	public static boolean useSecurityMode = false;

	public static boolean useCompression = false;

	public static String pingMsgId = "";

	public static int lostPingPackegcount = 0;

	/**
	 * Starts at XMPP_STATUS_AWAY (2); setXMPPStatus stores any int it is given, not only the three
	 * status constants.
	 */
	private static int mXMPPStatus = XMPP_STATUS_AWAY;

	public static String getUserName() {
		return XMPP_USERNAME;
	}

	public static String getPassWord() {
		return XMPP_PASSWORD;
	}

	public static void setUserName(String userName) {
		XMPP_USERNAME = userName;
	}

	public static void setPsd(String psd) {
		XMPP_PASSWORD = psd;
	}

	public static int getXMPPStatus() {
		return mXMPPStatus;
	}

	public static void setXMPPStatus(int status) {
		mXMPPStatus = status;

	}

}
