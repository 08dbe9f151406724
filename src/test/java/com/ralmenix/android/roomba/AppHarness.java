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
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.constant.StatisticStore;
import com.ralmenix.android.esptouch.upd.UDPSocketClient;
import com.ralmenix.android.roomba.Activity.LoginActivity;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.fragment.StartFragment;
import com.ralmenix.android.roomba.service.RolliBotService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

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
		SmartHomeApplication.Module_Version_Normal = "HRWIFI_1.0.6"; // the bundled versions
		SmartHomeApplication.MCU_Version = "HRMCU__1.0.6";
		StatisticStore.isDownloading = false;
		UDPSocketClient.COUNT = 1;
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

	/** How far the main looper's clock moves on per poll, about the real time a poll takes. */
	private static final long POLL_MS = 50;

	/** Runs the main looper's work, its clock moving on with real time (delayed posts fire as on a phone). */
	private static void runMainLooperOneStep() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(POLL_MS));
		try {
			Thread.sleep(POLL_MS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs the main looper with its clock until the condition holds, or fails after the timeout. */
	public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			runMainLooperOneStep();
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
			} catch (Exception ignored) {
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
		}
	}

	/** Runs the main looper with its clock for a while (lets threads and delayed work run). */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			runMainLooperOneStep();
		}
	}

	/** Opens an activity as the system would, and closes it after the test. */
	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	/** Opens an activity with an intent naming only its class. */
	protected <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(app, cls));
	}

	/** The controller of an activity opened here, to take it through its lifecycle as the system does. */
	protected ActivityController<?> controllerOf(Activity a) {
		for (ActivityController<?> c : opened) {
			if (c.get() == a)
				return c;
		}
		throw new AssertionError("not opened: " + a);
	}

	/** Waits for the app to start an activity with an intent that matches (others are passed over); returns it. */
	protected Intent nextStarted(String what, Predicate<Intent> match) {
		final Intent[] found = new Intent[1];
		waitFor(what, 20000, () -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null) {
				if (match.test(i)) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Waits for the app to start an activity of this class and opens it. */
	protected <T extends Activity> T next(Class<T> cls) {
		return open(cls, nextStarted("start of " + cls.getSimpleName(),
				i -> i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())));
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The text of the TextView (or EditText) with this id. */
	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
	}

	/** Opens the login screen with this account and password typed in. */
	protected LoginActivity loginWith(String account, String password) {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.ed_login_username, account);
		type(login, R.id.ed_login_password, password);
		return login;
	}

	/** Logs in as the stand-in's demo account through the login screen; returns the robot list. */
	protected StartActivity login() {
		LoginActivity login = loginWith(StandIn.DEMO_ACCOUNT, StandIn.DEMO_PASSWORD);
		click(login, R.id.btn_login);
		StartActivity start = next(StartActivity.class);
		assertEquals(2, Global.mRobotList.size());
		return start;
	}

	/** The app's entry in Global.mRobotList for the robot with this serial, or null. */
	protected static RobotInfoBean bean(String serial) {
		for (RobotInfoBean b : Global.mRobotList) {
			if (b.getId().equals(serial))
				return b;
		}
		return null;
	}

	/** The robot list (StartFragment) of the start screen. */
	protected static StartFragment robotListOf(StartActivity start) {
		return (StartFragment) start.getSupportFragmentManager().findFragmentById(R.id.start_content);
	}

	/**
	 * Opens the named robot from its row in the robot list, as a user would: waits until the app
	 * has it online with a known area (before that its row opens nothing), clicks the row's
	 * ll_content and opens the MainActivity the app starts.
	 */
	protected MainActivity openRobotFromItsRow(StartActivity start, String robotName) {
		StartFragment robotList = robotListOf(start);
		waitFor(robotName + " online with a known area", 20000, () -> {
			for (RobotInfoBean robot : robotList.mDevices) {
				if (robotName.equals(robot.getName()))
					return "1".equals(robot.getOnlineState()) && !StringUtils.isBlank(robot.getArea());
			}
			return false;
		});
		ViewGroup listView = (ViewGroup) start.findViewById(R.id.listview_roomba);
		View[] row = new View[1];
		waitFor(robotName + "'s row", 5000, () -> (row[0] = rowWith(listView, R.id.tv_roomba_name, robotName)) != null);
		row[0].findViewById(R.id.ll_content).performClick();
		return next(MainActivity.class);
	}

	/** The list's row whose view with this id shows the text, or null; lays the list out first. */
	protected static View rowWith(ViewGroup list, int id, String text) {
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
				return list.getChildAt(i);
		}
		return null;
	}

	/** Waits until the latest toast shows this text. */
	protected static void waitForToast(String text) {
		waitFor("toast " + text, 30000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** MainActivity's fragment of this class, waiting until it is added with its view. */
	protected static <F extends Fragment> F fragmentOf(MainActivity main, Class<F> cls) {
		waitFor(cls.getSimpleName() + " in MainActivity", 10000, () -> main.getSupportFragmentManager().getFragments()
				.stream().anyMatch(f -> cls.isInstance(f) && f.getView() != null));
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f))
				return cls.cast(f);
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}
}
