/*
 * Keeps one process-wide XMPP coordinator that owns the XMPPEngine and is that engine's listener.
 * It drives a repeating alarm whose broadcasts reach XMPPTimerReceiver, which calls keepAlive to
 * send a ping. startTimer and stopTimer reset the engine's keep-alive data before rescheduling,
 * and the engine may reschedule through onKeepAlive. onExit stops the alarm and the engine, then
 * sets the shared exit flag.
 */
package com.garlero.common;

import android.content.Context;

import com.garlero.xmpp.XMPPEngine;
import com.garlero.xmpp.XMPPListener;

import org.jivesoftware.smack.packet.Message;

/**
 * xmpp 处理类
 */
public class XMPPCore implements XMPPListener {
	private static final String LOG_TAG = XMPPCore.class.getSimpleName();

	public static boolean bExit = false;

	/**
	 * Set once by getInstance; getXMPPCore returns null until then.
	 */
	private static XMPPCore xmppCore = null;

	private Context context = null;

	private XMPPEngine xmppEngine = null;

	private int RETRY_TIME = 3 * 60;// XMPP心跳包轮询时长

	private XMPPCore(Context context) {
		this.context = context;
		xmppEngine = XMPPEngine.getInstance(context, this);
	}

	public static synchronized XMPPCore getInstance(Context context) {
		if (xmppCore == null) {
			// Only the first caller's context is kept; contexts passed on later calls are ignored.
			xmppCore = new XMPPCore(context);
		}
		return xmppCore;
	}

	public static XMPPCore getXMPPCore() {
		return xmppCore;
	}

	public XMPPEngine getXmppEngine() {
		return XMPPEngine.getXMPPEngine();
	}

	public boolean isOnline() {
		return xmppEngine.isOnline();
	}

	@Override
	public void onLoginEvent(int event) {

	}

	@Override
	public void onStatusEvent(int event) {
	}

	@Override
	public void onMessageEvent(String uid, int event) {
	}

	@Override
	public void onRecvMessage(Message msg) {
	}

	/**
	 * 开启心跳轮询
	 */
	public void startTimer() {
		xmppEngine.resetAliveData();
		runTimer(xmppEngine.getPingPeriod());
	}

	/**
	 * 关闭心跳轮询
	 */
	public void stopTimer() {
		xmppEngine.resetAliveData();
		runTimer(0);
	}

	/**
	 * The start, stop, exit and engine keep-alive paths all schedule through here, so they share
	 * one alarm target.
	 */
	public synchronized void runTimer(int period) {
		AlarmUtil.alarm(context, period, XMPPTimerReceiver.class);
	}

	@Override
	public void onKeepAlive(int period) {
		runTimer(period);
	}

	public void onExit() {
		runTimer(0);
		xmppEngine.stop();

		XMPPCore.bExit = true;
	}

	public void keepAlive() {
		xmppEngine.sendPingPacket();
	}

}
