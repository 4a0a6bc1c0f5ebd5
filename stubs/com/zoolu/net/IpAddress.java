/*
 * Stand-in: the IP address class of the zoolu SIP stack (outside code no registry serves),
 * written from SIPCore's calls. Here the device's address is the loopback address.
 */
package com.zoolu.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddress {
	/** The device's own address as the SIP stack advertises it (Via, Contact, SDP). */
	public static String localIpAddress = "127.0.0.1";

	private final InetAddress inetAddress;

	public IpAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public static void setLocalIpAddress() {
		localIpAddress = InetAddress.getLoopbackAddress().getHostAddress();
	}

	public static IpAddress getByName(String host) throws UnknownHostException {
		return new IpAddress(InetAddress.getByName(host));
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	@Override
	public String toString() {
		return inetAddress.getHostAddress();
	}
}
