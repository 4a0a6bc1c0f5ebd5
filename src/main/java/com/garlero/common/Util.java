/*
 * Static helpers: OS and model strings, MAC, IMEI and local IPv4 lookups that fall back to an
 * empty string on failure, a free UDP port search, callee number cleanup, and reading a stream to
 * bytes.
 */
package com.garlero.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * SDK 公共工具：设备信息、端口、号码整理、流读取
 */
public class Util {

	/** 客户端操作系统信息 */
	public static String getClientInfo() {
		return "Android " + Build.VERSION.RELEASE;
	}

	/** 平台信息（机型_系统版本），用于 SIP UA */
	public static String getDevInfo(Context context) {
		return Build.MODEL + "_" + Build.VERSION.RELEASE;
	}

	/** 网卡 Mac 地址，取不到时为空串 */
	public static String getMac(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null && info.getMacAddress() != null) {
				return info.getMacAddress();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** 设备 IMEI，取不到时为空串 */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			if (imei != null) {
				return imei;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** 本机第一个非回环的 IPv4 地址，没有时为空串 */
	public static String getIP() {
		try {
			// Interfaces and addresses are walked in the order the system reports them; the first
			// IPv4 address that is not loopback is returned.
			for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();) {
				for (Enumeration<InetAddress> ads = nis.nextElement().getInetAddresses(); ads.hasMoreElements();) {
					InetAddress ad = ads.nextElement();
					if (!ad.isLoopbackAddress() && ad instanceof Inet4Address) {
						return ad.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** 从 port 起找一个可用的 UDP 端口 */
	public static int getAvailablePort(int port) {
		for (int p = port; p < 65536; p++) {
			try {
				// Binding is the test: a port that throws is taken. E.g. with 21000 busy and 21001
				// free, 21001 comes back. The probe socket is closed before returning.
				DatagramSocket socket = new DatagramSocket(p);
				socket.close();
				return p;
			} catch (IOException e) {
				// 已占用，试下一个
			}
		}
		// When no port from the start value up to 65535 binds, the start value comes back
		// unchanged.
		return port;
	}

	/** 整理被叫号码：去掉空格、横线等，去掉 +86，其他 + 换成 00 */
	public static String adjustNumber(String number) {
		// Keeps only digits, +, * and #; e.g. "+86 138-0000-0001" becomes "13800000001" and "+1
		// 555" becomes "001555". A null number throws NullPointerException.
		String n = number.replaceAll("[^0-9+*#]", "");
		if (n.startsWith("+86")) {
			n = n.substring(3);
		} else if (n.startsWith("+")) {
			n = "00" + n.substring(1);
		}
		return n;
	}

	/** 读出流的全部字节 */
	public static byte[] InputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = is.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		// The caller's stream is closed here once the loop ends.
		is.close();
		return out.toByteArray();
	}
}
