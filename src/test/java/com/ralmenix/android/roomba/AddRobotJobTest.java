/*
 * Drives the add-robot screen end to end: each test logs in, opens AddRoomBaActivity from the
 * robot list's add button and checks what the app sends and shows. The helpers depend on order:
 * openAdd comes first, then search, which waits for the robot panel, and only after that can
 * rename or the add button img_add_roomba act on the found robot. Results are checked on screen,
 * in the standIn's robot and cloud records, in shared preferences and in Global.mRobotList.
 */
package com.ralmenix.android.roomba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.ralmenix.android.Util.MD5Util;
import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.Activity.AddRoomBaActivity;
import com.ralmenix.android.roomba.widget.EditDeviceDialog;
import com.ralmenix.android.roomba.widget.RoombaDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Robot;
import standin.StandIn;

public class AddRobotJobTest extends AppHarness {

	/**
	 * Serial of the robot waiting to be added; tests fetch it with standIn.robot and expect it as
	 * the key in the cloud's bindings and in preferences.
	 */
	private static final String WAITING = "018019000000000003";

	/** Logs in and taps "+" on the robot list. */
	private AddRoomBaActivity openAdd() {
		// login asserts two robots are listed, so every add starts from that count; next waits for
		// the app to start AddRoomBaActivity and then opens it.
		StartActivity start = login();
		click(start, R.id.btn_add);
		return next(AddRoomBaActivity.class);
	}

	/** Searches and waits for the robot panel. */
	private static void search(final AddRoomBaActivity add) {
		click(add, R.id.btn_add_roomba);
		// ll_roomba turns visible only once a robot is found, so the 25 s wait covers the whole
		// search; waitFor fails the test if the panel stays hidden.
		waitFor("robot panel", 25000, () -> add.findViewById(R.id.ll_roomba).getVisibility() == View.VISIBLE);
	}

	private static void rename(AddRoomBaActivity add, String name) {
		click(add, R.id.btn_edit);
		Dialog d = ShadowDialog.getLatestDialog();
		// The type check makes the test fail at once if btn_edit opened some other dialog.
		assertTrue(d instanceof EditDeviceDialog);
		((EditText) d.findViewById(R.id.ed_device_name)).setText(name);
		d.findViewById(R.id.btn_edit_device_sure).performClick();
	}

	@Test
	public void addedRobotIsListedUnderItsNewNameAfterTheReconnect() {
		final AddRoomBaActivity add = openAdd();
		assertEquals("HomeWifi", text(add, R.id.ed_wifi));
		type(add, R.id.ed_wifi_password, "wifipass");
		search(add);
		// The robot records the Wi-Fi settings the app handed over in search: the SSID and BSSID
		// come from the harness's WifiInfo, the password from the field.
		Robot three = standIn.robot(WAITING);
		assertEquals("HomeWifi", three.wifiSsid);
		assertEquals("18:fe:34:00:00:01", three.wifiBssid);
		assertEquals("wifipass", three.wifiPassword);
		// the password is kept for this SSID
		assertEquals("wifipass", SharedPreferenceUtils.getPrefString(app, "HomeWifi", ""));

		String before = text(add, R.id.tv_roomba_name);
		// A name of only spaces is refused and the shown name stays; a padded name is trimmed, so
		// "  Kitchen " shows as "Kitchen".
		rename(add, "   ");
		assertEquals(before, text(add, R.id.tv_roomba_name));
		rename(add, "  Kitchen ");
		assertEquals("Kitchen", text(add, R.id.tv_roomba_name));

		click(add, R.id.img_add_roomba);
		// Finishing the screen is the only on-screen sign of success, so the checks after it read
		// the cloud bindings, preferences and robot list.
		waitFor("screen closed after ADDROOMBA_SUCCESS", 20000, add::isFinishing);
		assertTrue(standIn.cloud.isBound(three));
		assertEquals(StandIn.DEMO_ACCOUNT, standIn.cloud.bindings.get(WAITING));
		assertEquals("Kitchen", SharedPreferenceUtils.getPrefString(app, WAITING, ""));
		// Login left two robots, so three means the new one joined the list exactly once.
		assertEquals(3, Global.mRobotList.size());
		assertEquals("Kitchen", bean(WAITING).getName());
	}

	@Test
	public void searchWithNoRobotWaitingFailsWithTheHint() {
		AddRoomBaActivity add = openAdd();
		// With the waiting robot stopped nothing answers the search, so it ends with
		// search_error_hint and the panel stays GONE.
		standIn.robot(WAITING).stop();
		type(add, R.id.ed_wifi_password, "");
		click(add, R.id.btn_add_roomba);
		// an empty password still searches, with its hint
		assertEquals(add.getString(R.string.empty_wifi_password_hint), ShadowToast.getTextOfLatestToast());
		waitForToast(add.getString(R.string.search_error_hint));
		assertEquals(View.GONE, add.findViewById(R.id.ll_roomba).getVisibility());
	}

	@Test
	public void refusedBindShowsTheSolutionDialog() {
		AddRoomBaActivity add = openAdd();
		// the account's password was changed elsewhere after this log-in
		standIn.cloud.passwords.put(StandIn.DEMO_ACCOUNT, MD5Util.MD5("changed"));
		// With the account's hash changed in the cloud, the bind is refused, a RoombaDialog shows
		// and the robot stays unbound.
		search(add);
		click(add, R.id.img_add_roomba);
		waitFor("solution dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof RoombaDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		assertFalse(standIn.cloud.isBound(standIn.robot(WAITING)));
		// Hiding the solution dialog through lv_btn_hide also closes the add screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.lv_btn_hide).performClick();
		assertTrue(add.isFinishing());
	}

	@Test
	public void aSecondAddGetsItsOwnFullTimeout() {
		AddRoomBaActivity add = openAdd();
		search(add);
		// With the robot off, the first add cannot succeed, so its timeout is still pending when
		// its dialog is cancelled.
		standIn.robot(WAITING).on = false;
		click(add, R.id.img_add_roomba);
		// the user gives up on the first try and adds again ten seconds later
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		ShadowToast.reset();
		click(add, R.id.img_add_roomba);
		Dialog second = ShadowDialog.getLatestDialog();
		assertTrue(second.isShowing());
		// After 45 s of the second try no toast has shown, though 55 s have passed since the first
		// try; 6 s later, 51 s in, the dialog closes with register_outtime, so each add's timeout
		// counts from its own start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		assertTrue(second.isShowing());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(second.isShowing());
		assertEquals(add.getString(R.string.register_outtime), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutWifiTheConnectHintShows() {
		StartActivity start = login();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Turning Wi-Fi off before the screen opens leaves the SSID field empty and shows
		// connect_wifi_hint at once; pressing search shows it again.
		wifi.setWifiEnabled(false);
		click(start, R.id.btn_add);
		AddRoomBaActivity add = next(AddRoomBaActivity.class);
		assertEquals("", text(add, R.id.ed_wifi));
		assertEquals(add.getString(R.string.connect_wifi_hint), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		click(add, R.id.btn_add_roomba);
		assertEquals(add.getString(R.string.connect_wifi_hint), ShadowToast.getTextOfLatestToast());
	}
}
