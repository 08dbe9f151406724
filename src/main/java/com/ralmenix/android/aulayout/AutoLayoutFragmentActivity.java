package com.ralmenix.android.aulayout;

import android.support.v4.app.FragmentActivity;

/**
 * Base class of the activities that host support fragments. Like AutoLayoutActivity it overrides
 * no lifecycle method.
 */
public class AutoLayoutFragmentActivity extends FragmentActivity {

	/**
	 * Same as AutoLayoutActivity.SentLogToCloud, so subclasses can call it unqualified.
	 */
	public static void SentLogToCloud(String type, String message, String ssid,
			String deviceId, String version) {
		AutoLayoutActivity.SentLogToCloud(type, message, ssid, deviceId, version);
	}
}
