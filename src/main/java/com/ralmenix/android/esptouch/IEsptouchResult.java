package com.ralmenix.android.esptouch;

import java.net.InetAddress;

/**
 * Outcome of one Wi-Fi search (EsptouchTask.executeForResult).
 */
public interface IEsptouchResult {

	/** true when a device answered */
	boolean isSuc();

	/** true when the search was stopped by EsptouchTask.interrupt() */
	boolean isCancelled();

	/** the device's IPv4 address, null when nothing answered */
	InetAddress getInetAddress();
}
