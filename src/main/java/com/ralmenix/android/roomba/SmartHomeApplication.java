package com.ralmenix.android.roomba;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.Activity.LoginActivity;
import com.ralmenix.android.roomba.entity.UserInfo;
import com.ralmenix.android.roomba.service.RolliBotService;

/**
 * The application class. Holds the app-wide state that activities, fragments and the receivers on
 * the client threads share.
 */
public class SmartHomeApplication extends Application {
	public static Context context;
	// Cloud message server: host and TCP port
	public static final int DEFAULT_SERVER_PORT = 9999;
	/**
	 * Replaced in onCreate by the "netAddress" preference that LoginActivity's SettingDialog writes.
	 */
	public static String DEFAULT_REALM_NAME = "cloud.vendor.example";
	public static String IP = "http://" + DEFAULT_REALM_NAME;
	// Where downloads are saved; onCreate sets the default
	public static String CachePath;
	public static UserInfo loginUserInfo = new UserInfo();
	/**
	 * Starts true: the app is only used after a log-in, and only a disconnect broadcast clears it.
	 */
	public static boolean connectState = true;
	/**
	 * Set when the server ends this session (or the user logs out); LoginActivity clears it.
	 */
	public static volatile boolean Offline = false;
	public static String localIp = null;
	public static boolean NEVERREMIND = false;
	// Firmware bundled with the app (file names under assets)
	public static String Module_Version_Normal = "HRWIFI_1.0.6";
	public static String MCU_Version = "HRMCU__1.0.6";
	public static final int MAP_SIZE = 100;

	/**
	 * True after a successful log-in. While it is true LoginActivity does not log in by itself.
	 */
	private static volatile boolean reLogin = false;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		String netAddress = SharedPreferenceUtils.getPrefString(this, "netAddress", null);
		if (!StringUtils.isBlank(netAddress)) {
			DEFAULT_REALM_NAME = netAddress;
			IP = "http://" + netAddress;
		}
		CachePath = getCacheDir() + "/";
	}

	public static boolean isReLogin() {
		return reLogin;
	}

	public static void setReLogin(boolean isReLogin) {
		reLogin = isReLogin;
	}

	/**
	 * Called on the client's dispatcher thread when the server sends MSG_INFORM_CS_EXIT_REQ (the
	 * account logged in elsewhere). Stops the heartbeat, closes the robot screens and shows the
	 * login screen. reLogin stays true, so the login screen waits for the user instead of logging
	 * in again by itself.
	 */
	public static void sendOfflineReconnect() {
		Offline = true;
		setReLogin(true);
		context.sendBroadcast(new Intent(RolliBotService.ACTION_STOPHEATBEAT));
		context.sendBroadcast(new Intent("com.ralmenix.android.action.ACTION_OFFLINE"));
		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Host and port of the update server's FTP.
	 */
	public static class UasInfo {
		public static String getFtpHost() {
			return DEFAULT_REALM_NAME;
		}

		public static int getFtpPort() {
			return 2121;
		}
	}
}
