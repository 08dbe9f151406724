package com.ralmenix.android.constant;

/**
 * Whether an update download is running, and its local file.
 */
public class StatisticStore {
	public static volatile boolean isDownloading = false;
	public static String downloadFile;
}
