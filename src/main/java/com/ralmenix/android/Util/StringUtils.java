package com.ralmenix.android.Util;

import com.ralmenix.android.roomba.SmartHomeApplication;

public class StringUtils {

	/**
	 * Resource string through the application context, so it works from any thread.
	 */
	public static String getString(int resId) {
		return SmartHomeApplication.context.getString(resId);
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
