/*
 * Reads and writes single string and boolean values by key; each call fetches the default
 * preferences again for the given context.
 */
package com.ralmenix.android.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * All keys live in the application's default shared preferences.
 */
public class SharedPreferenceUtils {

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getPrefString(Context context, String key, String defValue) {
		// Returns defValue when the key is absent; a key stored as another type throws
		// ClassCastException.
		return prefs(context).getString(key, defValue);
	}

	public static void setPrefString(Context context, String key, String value) {
		// apply() updates the in-memory values at once, so a later get sees them, and writes to
		// disk in the background without reporting failure.
		prefs(context).edit().putString(key, value).apply();
	}

	public static boolean getPrefBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static void setPrefBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}
}
