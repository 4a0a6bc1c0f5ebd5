/*
 * Keeps one XMPP connection for the process. The singleton reads xmpp_host from PAConfig once.
 * login connects and authenticates on a background thread and reports through XMPPListener, and a
 * periodic caller drives sendPingPacket. Each ping records its id and increments a lost-ping
 * counter that the matching IQ reply resets. When the counter reaches its limit or the connection
 * is gone, the engine logs out and logs in again. A closure carrying a stream error counts as a
 * kick and stops relogin until login is called again.
 */
package com.garlero.xmpp;

import android.content.Context;
import android.util.Log;

import com.garlero.sip.OnVoIPStatusListener;
import com.pingan.pavoipphone.util.PAConfig;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * XMPP 连接（smack）：登录、XEP-0199 心跳、异地登录（conflict 流错误）踢下线
 */
public class XMPPEngine {
	private static final String LOG_TAG = "XMPPEngine";

	private static XMPPEngine engine = null;

	private XMPPListener xmppListener;
	private OnVoIPStatusListener statusListener;
	private XMPPConnection connection;
	private boolean logining = false;
	/** 被踢下线后不再自动重连，直到再次 login */
	private volatile boolean kicked = false;

	private XMPPEngine(Context context, XMPPListener listener) {
		this.xmppListener = listener;
		PAConfig.init(context);
		String host = PAConfig.getConfig("xmpp_host");
		if (host != null) {
			XMPPConfig.XMPP_HOST = host;
		}
	}

	/**
	 * The context and listener are used only on the first call; later calls return the existing
	 * engine unchanged.
	 */
	public static synchronized XMPPEngine getInstance(Context context, XMPPListener listener) {
		if (engine == null) {
			engine = new XMPPEngine(context, listener);
		}
		return engine;
	}

	/**
	 * Returns null until getInstance has run.
	 */
	public static XMPPEngine getXMPPEngine() {
		return engine;
	}

	public void setLoginInfo(String userName, String passwd) {
		XMPPConfig.setUserName(userName);
		XMPPConfig.setPsd(passwd);
	}

	public void setVoIPStatusListener(OnVoIPStatusListener listener) {
		this.statusListener = listener;
	}

	public boolean isOnline() {
		XMPPConnection conn = connection;
		return conn != null && conn.isConnected() && conn.isAuthenticated();
	}

	/** 在后台线程连接并登录 */
	public synchronized void login() {
		// Checked under the engine lock, so overlapping calls start at most one login thread.
		if (logining || isOnline()) {
			return;
		}
		logining = true;
		kicked = false;
		new Thread("XMPPLogin") {
			@Override
			public void run() {
				// 0 reports success and -1 failure to onLoginEvent.
				int result = 0;
				try {
					doLogin();
					XMPPConfig.setXMPPStatus(XMPPConfig.XMPP_STATUS_AVAILABLE);
				} catch (Exception e) {
					result = -1;
					if (XMPPConfig.LOG_ENABLE) {
						Log.e(LOG_TAG, "login failed", e);
					}
				} finally {
					// Cleared under the same lock that login checks, so the listener may start a
					// new attempt right away.
					synchronized (XMPPEngine.this) {
						logining = false;
					}
				}
				if (xmppListener != null) {
					xmppListener.onLoginEvent(result);
				}
			}
		}.start();
	}

	private void doLogin() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration(XMPPConfig.XMPP_HOST, XMPPConfig.XMPP_PORT,
				XMPPConfig.XMPP_HOST);
		config.setSecurityMode(XMPPConfig.useSecurityMode ? ConnectionConfiguration.SecurityMode.enabled
				: ConnectionConfiguration.SecurityMode.disabled);
		config.setCompressionEnabled(XMPPConfig.useCompression);
		// Smack's own reconnection is off; recovery is left to sendPingPacket.
		config.setReconnectionAllowed(false);
		config.setRosterLoadedAtLogin(false);
		final XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		// Only IQ packets reach this listener, and only a reply carrying the most recent ping id
		// counts as proof of life.
		conn.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// 心跳应答
				if (packet.getPacketID() != null && packet.getPacketID().equals(XMPPConfig.pingMsgId)) {
					resetAliveData();
				}
			}
		}, new PacketTypeFilter(IQ.class));
		conn.addConnectionListener(new ConnectionListener() {
			@Override
			public void connectionClosedOnError(Exception e) {
				// 同一帐号在别处登录：服务器以 conflict 流错误结束本连接。
				// smack 3.1.0 只保留 stream:error 的最后一个子元素（conflict 之后的 text），故以流错误判断
				if (e instanceof XMPPException && ((XMPPException) e).getStreamError() != null) {
					connection = null;
					kicked = true;
					if (statusListener != null) {
						statusListener.onKick();
					}
				}
			}

			public void connectionClosed() {
			}

			public void reconnectingIn(int seconds) {
			}

			public void reconnectionSuccessful() {
			}

			public void reconnectionFailed(Exception e) {
			}
		});
		try {
			conn.login(XMPPConfig.getUserName(), XMPPConfig.getPassWord(), XMPPConfig.XMPP_RESOURCE_NAME);
		} catch (XMPPException e) {
			// The unauthenticated connection is dropped, and connection is assigned only after
			// login succeeds, so isOnline never sees a half-open session.
			conn.disconnect();
			throw e;
		}
		connection = conn;
	}

	public void logout() {
		XMPPConnection conn = connection;
		// The field is cleared before disconnecting so that isOnline and later pings stop using
		// the connection at once.
		connection = null;
		XMPPConfig.setXMPPStatus(XMPPConfig.XMPP_STATUS_AWAY);
		if (conn != null) {
			conn.disconnect();
		}
	}

	public void stop() {
		logout();
		resetAliveData();
	}

	public void resetAliveData() {
		XMPPConfig.lostPingPackegcount = 0;
		XMPPConfig.pingMsgId = "";
	}

	public int getPingPeriod() {
		return XMPPConfig.PING_PERIOD;
	}

	/**
	 * 发送心跳；未应答数达到 MAX_LOST_PACKAGE_COUNT 时视为断线并重新登录
	 */
	public void sendPingPacket() {
		XMPPConnection conn = connection;
		// After a kick there is neither a ping nor a relogin until login clears the flag.
		if (kicked) {
			return;
		}
		// With a limit of 3, three unanswered pings raise the counter to 3, and the fourth call
		// relogs instead of sending.
		if (conn == null || !conn.isConnected() || XMPPConfig.lostPingPackegcount >= XMPPConfig.MAX_LOST_PACKAGE_COUNT) {
			logout();
			resetAliveData();
			login();
			return;
		}
		IQ ping = new IQ() {
			@Override
			public String getChildElementXML() {
				return "<ping xmlns=\"urn:xmpp:ping\"/>";
			}
		};
		ping.setType(IQ.Type.GET);
		ping.setTo(XMPPConfig.XMPP_HOST);
		// The id is recorded before sending so that even an immediate reply can match it.
		XMPPConfig.pingMsgId = ping.getPacketID();
		XMPPConfig.lostPingPackegcount++;
		conn.sendPacket(ping);
	}
}
