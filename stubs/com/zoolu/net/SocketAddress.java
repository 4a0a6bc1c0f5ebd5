/*
 * Stand-in: a host and port pair of the zoolu SIP stack, written from SIPCore's calls.
 * toString gives "host:port".
 */
package com.zoolu.net;

public class SocketAddress {
	private final IpAddress address;
	private final int port;

	public SocketAddress(IpAddress address, int port) {
		this.address = address;
		this.port = port;
	}

	@Override
	public String toString() {
		return address + ":" + port;
	}
}
