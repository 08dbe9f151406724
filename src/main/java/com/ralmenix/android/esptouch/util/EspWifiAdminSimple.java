package com.ralmenix.android.esptouch.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class EspWifiAdminSimple {

	private final Context mContext;

	public EspWifiAdminSimple(Context context) {
		mContext = context;
	}

	/**
	 * The SSID without quotes, or null when not connected to Wi-Fi.
	 */
	public String getWifiConnectedSsid() {
		WifiInfo wifiInfo = getConnectedWifiInfo();
		if (wifiInfo == null) {
			return null;
		}
		String ssid = wifiInfo.getSSID();
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * The access point's BSSID, or null when not connected to Wi-Fi.
	 */
	public String getWifiConnectedBssid() {
		WifiInfo wifiInfo = getConnectedWifiInfo();
		return wifiInfo == null ? null : wifiInfo.getBSSID();
	}

	/**
	 * Connected means Wi-Fi is on and the connection has an SSID; a phone off Wi-Fi reports
	 * "<unknown ssid>".
	 */
	private WifiInfo getConnectedWifiInfo() {
		WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			return null;
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null || wifiInfo.getSSID() == null || wifiInfo.getSSID().isEmpty()
				|| wifiInfo.getSSID().equals("<unknown ssid>")) {
			return null;
		}
		return wifiInfo;
	}
}
