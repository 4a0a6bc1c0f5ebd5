/*
 * On each alarm broadcast, sends one XMPP ping through the core, which XMPPCore.getInstance must
 * already have created.
 */
package com.garlero.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 定时心跳广播接收器
 */
public class XMPPTimerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		XMPPCore core = XMPPCore.getXMPPCore();
		core.keepAlive();

	}
}
