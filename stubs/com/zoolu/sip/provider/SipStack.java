/*
 * Stand-in: the zoolu SIP stack's global settings, only those that SIPCore sets and the
 * UDP transport stand-in (SipProvider) reads.
 */
package com.zoolu.sip.provider;

public class SipStack {
	public static int debug_level = 0;
	/** Milliseconds a request is retransmitted without any answer before its transaction times out. */
	public static long max_retransmission_timeout = 4000;
	/** First retransmission interval in milliseconds; it doubles after each send. */
	public static long retransmission_timeout = 500;
	public static String[] default_transport_protocols = { "udp" };
	public static int default_port = 5060;
	public static String ua_info = null;
	public static String qua_info = null;

	/**
	 * Empty here; zoolu's own init reads these settings from the file.
	 */
	public static void init(String file) {
	}
}
