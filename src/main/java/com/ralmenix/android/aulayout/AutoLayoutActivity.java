package com.ralmenix.android.aulayout;

import android.app.Activity;
import android.util.Log;

import com.ralmenix.android.roomba.SmartHomeApplication;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base class of the app's plain activities. It overrides no lifecycle method, so subclasses may
 * call requestWindowFeature after super.onCreate.
 */
public class AutoLayoutActivity extends Activity {
	private static final String TAG = "AutoLayoutActivity";

	/**
	 * Posts one log entry as JSON to the cloud's log servlet on a background thread. Errors are only
	 * written to the log cat, so callers never see an exception.
	 */
	public static void SentLogToCloud(final String type, final String message,
			final String ssid, final String deviceId, final String version) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					JSONObject json = new JSONObject();
					json.put("type", type == null ? JSONObject.NULL : type);
					json.put("message", message == null ? JSONObject.NULL : message);
					json.put("ssid", ssid == null ? JSONObject.NULL : ssid);
					json.put("deviceId", deviceId == null ? JSONObject.NULL : deviceId);
					json.put("version", version == null ? JSONObject.NULL : version);
					URL url = new URL(SmartHomeApplication.IP + "/ucm/servlet/AppLogServlet");
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10 * 1000);
					conn.setReadTimeout(10 * 1000);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
					OutputStream out = conn.getOutputStream();
					out.write(json.toString().getBytes("UTF-8"));
					out.close();
					Log.d(TAG, "SentLogToCloud: " + conn.getResponseCode());
				} catch (Exception e) {
					Log.e(TAG, "SentLogToCloud failed: " + e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
