package com.ralmenix.android.esptouch.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class EspNetUtil {

	/**
	 * The phone's Wi-Fi IPv4 address. toString() gives "/a.b.c.d" (no host name); 0.0.0.0 when
	 * Wi-Fi has no address.
	 */
	public static InetAddress getLocalInetAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// WifiInfo keeps the address as a little-endian int: the lowest byte is the first part
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		byte[] address = new byte[] { (byte) (ip & 0xff), (byte) ((ip >> 8) & 0xff),
				(byte) ((ip >> 16) & 0xff), (byte) ((ip >> 24) & 0xff) };
		try {
			return InetAddress.getByAddress(address);
		} catch (UnknownHostException e) {
			// only thrown for a wrong array length
			return null;
		}
	}
}
