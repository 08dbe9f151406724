package com.ralmenix.android.roomba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.Activity.LoginActivity;
import com.ralmenix.android.roomba.service.RolliBotService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandIn;

/**
 * Runs the app under Robolectric against the stand-in on 127.0.0.1: the phone's Wi-Fi has the
 * address 127.0.0.1, the "netAddress" setting points at it, and binding RolliBotService hands over
 * a real service, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected StandIn standIn;
	protected Application app;
	protected ServiceController<RolliBotService> service;
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void startStandIn() throws Exception {
		standIn = StandIn.start();
		app = (Application) SmartHomeApplication.context;
		// What LoginActivity's SettingDialog does with an address.
		SharedPreferenceUtils.setPrefString(app, "netAddress", "127.0.0.1");
		SmartHomeApplication.DEFAULT_REALM_NAME = "127.0.0.1";
		SmartHomeApplication.IP = "http://127.0.0.1";
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("HomeWifi");
		shadowOf(info).setBSSID("18:fe:34:00:00:01");
		shadowOf(wifi).setConnectionInfo(info);
		// The app's statics outlive one test's Application.
		Global.mRobotList.clear();
		Global.mRobotappoint.clear();
		SmartHomeApplication.setReLogin(false);
		SmartHomeApplication.Offline = false;
		SmartHomeApplication.loginUserInfo = new com.ralmenix.android.roomba.entity.UserInfo();
		TcpClient.setTcpClient(null);
		service = Robolectric.buildService(RolliBotService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RolliBotService.class), service.get().onBind(null));
	}

	@After
	public void stopStandIn() {
		for (ActivityController<?> c : opened) {
			try {
				c.pause().stop().destroy();
			} catch (Throwable ignored) {
			}
		}
		service.destroy();
		standIn.stop();
	}

	/** Idles the main looper until the condition holds, or fails after the timeout. */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
			} catch (Exception ignored) {
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Idles the main looper for a while (lets threads and posted work run). */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Opens an activity as the system would, and closes it after the test. */
	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Waits for the app to start an activity of this class and opens it. */
	protected <T extends Activity> T next(Class<T> cls) {
		final Intent[] found = new Intent[1];
		waitFor("start of " + cls.getSimpleName(), 20000, () -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return open(cls, found[0]);
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	/** Logs in as the stand-in's demo account through the login screen; returns the robot list. */
	protected StartActivity login() {
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		type(login, R.id.ed_login_username, StandIn.DEMO_ACCOUNT);
		type(login, R.id.ed_login_password, StandIn.DEMO_PASSWORD);
		click(login, R.id.btn_login);
		StartActivity start = next(StartActivity.class);
		assertEquals(2, Global.mRobotList.size());
		return start;
	}
}
