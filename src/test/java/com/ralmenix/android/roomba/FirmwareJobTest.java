/*
 * Drives Robot One's settings tab and its firmware upgrade offers through the app's screens, and
 * checks the results on the Robot that standIn returns for ONE. openRobotOne caches the
 * StartActivity in start so a test logs in only once, waits for SmartHomeApplication.localIp, then
 * opens the robot's MainActivity from its row. upgradeDialog compares ShadowDialog's latest dialog
 * with one taken before the action, so a dialog left from an earlier step is not taken for the new
 * offer. Downloads are compared byte for byte with the app's bundled assets, and the robot's
 * reported versions must change to the bundled names.
 */
package com.ralmenix.android.roomba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.Activity.RemindNewAppActivity;
import com.ralmenix.android.roomba.fragment.NewsFragment;
import com.ralmenix.android.roomba.widget.RoombaDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import standin.Robot;

/** Issue 10: the robot settings tab and the firmware upgrade of the Wi-Fi module and the MCU. */
public class FirmwareJobTest extends AppHarness {
	/**
	 * Serial of Robot One, also used as the name of the SharedPreferences file that holds its
	 * reminder flag.
	 */
	private static final String ONE = "018019000000000001";
	/**
	 * Cached by openRobotOne so that opening the robot a second time in one test reuses the login;
	 * one test sets it directly instead.
	 */
	private StartActivity start;
	private Robot robot;

	@Before
	public void findRobotOne() {
		robot = standIn.robot(ONE);
	}

	/** Stores the reminder flag as the settings box does (true = never remind). */
	private void neverRemind() {
		// commit writes synchronously, so the flag is stored before openRobotOne runs; tests call
		// this first when they need the settings tab without an offer dialog on top.
		app.getSharedPreferences(ONE, 0).edit().putBoolean("remind", true).commit();
	}

	/** Opens Robot One from its row once the phone knows its local IP (the firmware server needs it). */
	private MainActivity openRobotOne() {
		if (start == null)
			start = login();
		waitFor("the phone's local IP", 20000, () -> SmartHomeApplication.localIp != null);
		return openRobotFromItsRow(start, "Robot One");
	}

	private NewsFragment settingsTab(MainActivity main) {
		click(main, R.id.amuserment_layout);
		return fragmentOf(main, NewsFragment.class);
	}

	/**
	 * All three checks are needed: the latest dialog must differ from before, be a RoombaDialog
	 * and be showing, because an older dialog can still be the latest one.
	 */
	private static RoombaDialog upgradeDialog(Dialog before) {
		waitFor("the upgrade dialog", 15000, () -> ShadowDialog.getLatestDialog() != before
				&& ShadowDialog.getLatestDialog() instanceof RoombaDialog && ShadowDialog.getLatestDialog().isShowing());
		return (RoombaDialog) ShadowDialog.getLatestDialog();
	}

	private byte[] asset(String name) throws Exception {
		try (InputStream in = app.getAssets().open(name)) {
			// readAllBytes takes the whole asset, and try-with-resources closes the stream even if
			// the read fails.
			return in.readAllBytes();
		}
	}

	@Test
	public void settingsTabShowsTheRobotAndSpeechOffIsSentAndReported() {
		neverRemind();
		MainActivity main = openRobotOne();
		View tab = settingsTab(main).getView();
		// The robot starts one patch below the bundled HRWIFI_1.0.6 and HRMCU__1.0.6, which is why
		// opening it offers an upgrade in the other tests.
		assertEquals("HRWIFI_1.0.5", text(tab, R.id.news_roomba_wifiver));
		assertEquals("HRMCU__1.0.5", text(tab, R.id.news_roomba_mcuver));
		assertEquals("100%", text(tab, R.id.news_roomba_power));
		CheckBox speech = (CheckBox) tab.findViewById(R.id.cb_speech);
		assertTrue(speech.isChecked());
		speech.performClick();
		// robot.speech becomes 1 once the robot has received the off command; the app's own report
		// is checked separately next.
		waitFor("speech off on the robot", 10000, () -> robot.speech == 1);
		String closed = app.getString(R.string.speech_control_close);
		waitFor("speech off reported", 10000, () -> closed.equals(Global.mRobotList.get(0).getSpeechControl()));
		assertFalse(speech.isChecked());
	}

	@Test
	public void openingARobotOffersTheUpgradeAndConfirmingUpgradesItsWifiModule() throws Exception {
		// Taken before opening so that upgradeDialog waits for the offer made on opening, not an
		// older dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		MainActivity main = openRobotOne();
		upgradeDialog(before).findViewById(R.id.dialog_ok).performClick();
		byte[] bundled = asset("HRWIFI_1.0.6");
		// lastFirmware stays null until the robot has fetched an image from the phone.
		waitFor("the robot's download", 30000, () -> robot.lastFirmware != null);
		assertArrayEquals(bundled, robot.lastFirmware);
		// On success the app moves on to RemindNewAppActivity, shows the success toast and
		// finishes MainActivity.
		next(RemindNewAppActivity.class);
		assertEquals(app.getString(R.string.module_upgrade_success), ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertEquals("HRWIFI_1.0.6", robot.moduleVersion);
	}

	@Test
	public void closingTheScreenAfterAnUpgradeFreesTheFirmwarePort() throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		MainActivity main = openRobotOne();
		upgradeDialog(before).findViewById(R.id.dialog_ok).performClick();
		next(RemindNewAppActivity.class);
		// Runs MainActivity's teardown; binding port 8910 on the local IP afterwards throws a
		// BindException if the screen still holds that port.
		controllerOf(main).pause().stop().destroy();
		// a later screen can serve the firmware on the port again
		new ServerSocket(8910, 1, InetAddress.getByName(SmartHomeApplication.localIp)).close();
	}

	@Test
	public void aVersionReplyAfterTheScreenClosedBringsNoDialog() {
		start = login();
		// Waiting for the area means the list has already seen Robot One answer before on is
		// cleared below.
		waitFor("Robot One's area", 20000, () -> !StringUtils.isBlank(Global.mRobotList.get(0).getArea()));
		Dialog before = ShadowDialog.getLatestDialog();
		// the robot answers the version query only after the screen is gone
		robot.on = false;
		MainActivity main = openRobotOne();
		controllerOf(main).pause().stop().destroy();
		robot.on = true;
		// Turning the robot back on lets the version query that is still waiting be answered late;
		// 4.5 s gives that reply time to arrive, and the latest dialog must still be the one from
		// before.
		settle(4500);
		assertTrue(ShadowDialog.getLatestDialog() == before);
	}

	@Test
	public void reminderBoxOffStopsTheOfferForThatRobot() {
		Dialog before = ShadowDialog.getLatestDialog();
		MainActivity main = openRobotOne();
		// Cancel only closes the offer; the reminder is switched off through cb_upgrade, which
		// starts checked.
		RoombaDialog offer = upgradeDialog(before);
		offer.findViewById(R.id.dialog_cancel).performClick();
		CheckBox remind = (CheckBox) settingsTab(main).getView().findViewById(R.id.cb_upgrade);
		assertTrue(remind.isChecked());
		remind.performClick();
		// Back finishes MainActivity; the second openRobotOne reuses the cached login and must
		// show no new dialog, so the cancelled offer stays the latest.
		click(main, R.id.ll_back);
		assertTrue(main.isFinishing());
		openRobotOne();
		settle(1500);
		assertTrue(ShadowDialog.getLatestDialog() == offer);
	}

	@Test
	public void theMcuRowUpgradesTheMcu() throws Exception {
		neverRemind();
		MainActivity main = openRobotOne();
		NewsFragment tab = settingsTab(main);
		Dialog before = ShadowDialog.getLatestDialog();
		// The test uses _linear1 as the MCU row and _linear as the module row.
		tab.getView().findViewById(R.id._linear1).performClick();
		upgradeDialog(before).findViewById(R.id.dialog_ok).performClick();
		waitFor("the robot's download", 30000, () -> robot.lastFirmware != null);
		// The MCU image is bundled under a name ending in .mcu, the module image under its bare
		// version name.
		assertArrayEquals(asset("HRMCU__1.0.6.mcu"), robot.lastFirmware);
		next(RemindNewAppActivity.class);
		assertEquals("HRMCU__1.0.6", robot.mcuVersion);
		assertTrue(main.isFinishing());
		controllerOf(main).pause().stop().destroy();
		new ServerSocket(8910, 1, InetAddress.getByName(SmartHomeApplication.localIp)).close();
	}

	@Test
	public void theMcuRowWeighsTheMcuVersionNotTheWifiOne() {
		neverRemind();
		// A higher module version in Module_Version_Normal must not sway the MCU row: with the MCU
		// already at 1.0.6 it answers with the toast and opens no dialog.
		SmartHomeApplication.Module_Version_Normal = "HRWIFI_1.0.9";
		robot.mcuVersion = "HRMCU__1.0.6";
		NewsFragment tab = settingsTab(openRobotOne());
		Dialog before = ShadowDialog.getLatestDialog();
		tab.getView().findViewById(R.id._linear1).performClick();
		waitForToast("无需更新");
		assertTrue(ShadowDialog.getLatestDialog() == before);
	}

	@Test
	public void anUpgradeThePhoneCannotServeFails() {
		neverRemind();
		// Raising Module_Version_Normal above the bundled 1.0.6 makes the module row offer a
		// version the phone does not serve.
		SmartHomeApplication.Module_Version_Normal = "HRWIFI_1.0.9";
		MainActivity main = openRobotOne();
		NewsFragment tab = settingsTab(main);
		Dialog before = ShadowDialog.getLatestDialog();
		tab.getView().findViewById(R.id._linear).performClick();
		upgradeDialog(before).findViewById(R.id.dialog_ok).performClick();
		waitFor("the failure", 30000, () -> main.isFinishing());
		assertEquals(app.getString(R.string.module_upgrade_failed), ShadowToast.getTextOfLatestToast());
		// Exactly one log request is expected for the failure, and robot.lastFirmware must stay
		// null because nothing was downloaded.
		waitFor("the failure logged to the cloud", 10000, () -> standIn.http.logs.size() == 1);
		assertTrue(standIn.http.logs.get(0).contains("upgrade:FAIL"));
		assertEquals(null, robot.lastFirmware);
	}

	@Test
	public void aRobotOnTheBundledVersionBringsNoDialog() {
		// Both versions already match the bundled ones, so neither opening the robot nor either
		// row should lead to an offer.
		robot.moduleVersion = "HRWIFI_1.0.6";
		robot.mcuVersion = "HRMCU__1.0.6";
		MainActivity main = openRobotOne();
		NewsFragment tab = settingsTab(main);
		// settle gives a possible offer time to appear before before is taken and checked not to
		// be a RoombaDialog.
		settle(1000);
		Dialog before = ShadowDialog.getLatestDialog();
		assertFalse(before instanceof RoombaDialog);
		tab.getView().findViewById(R.id._linear).performClick();
		waitForToast("无需更新");
		// Clears the first toast so the next wait has to see a new toast from the MCU row.
		ShadowToast.reset();
		tab.getView().findViewById(R.id._linear1).performClick();
		waitForToast("无需更新");
		assertTrue(ShadowDialog.getLatestDialog() == before);
	}
}
