/*
 * Callbacks reporting XMPP login results, per-message outcomes by id, received Smack messages,
 * keep-alive loss counts and status changes.
 */
package com.garlero.xmpp;

import org.jivesoftware.smack.packet.Message;

public interface XMPPListener {

	public void onLoginEvent(final int resultCode);

	public void onMessageEvent(final String id, final int resultCode);

	public void onRecvMessage(final Message msg);

	public void onKeepAlive(final int lostCount);

	public void onStatusEvent(final int resultStatus);

}
