/*
 * Checks the update offers the app handles after log-in, with the cloud set up per test: an
 * appVersion newer than the app's brings a RoombaDialog offering the APK, and offerModules brings
 * module files that download with no dialog. Downloads land under SmartHomeApplication.CachePath
 * and are compared with the files the update server serves from its home directory. Installing is
 * checked through the ACTION_VIEW intent the app starts.
 */
package com.ralmenix.android.roomba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.jokoin.client.protocol.Message;
import com.ralmenix.android.roomba.widget.RoombaDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import standin.UpdateServer;

/** Issue 11: app and module updates offered by the update server after log-in. */
public class AppUpdateJobTest extends AppHarness {

	/**
	 * Looks at every shown dialog, not just the latest, so a dialog opened later does not hide the
	 * offer.
	 */
	private static boolean offerShown() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof RoombaDialog)
				return true;
		}
		return false;
	}

	/**
	 * Where the app saves a downloaded file of this name.
	 */
	private File cached(String name) {
		return new File(SmartHomeApplication.CachePath + name);
	}

	/**
	 * Reads a file as the update server serves it, from UpdateServer.DIR under its home, as UTF-8
	 * text.
	 */
	private String content(String name) throws Exception {
		return new String(Files.readAllBytes(new File(standIn.update.home, UpdateServer.DIR + "/" + name).toPath()), "UTF-8");
	}

	@Test
	public void anOldVersionGetsTheApkOfferedAndUpdateNowInstallsIt() throws Exception {
		standIn.cloud.appVersion = "2.0";
		login();
		waitFor("the update dialog", 15000, () -> offerShown());
		RoombaDialog offer = (RoombaDialog) ShadowDialog.getLatestDialog();
		// dialog_ok is update-now; the install intent must carry the APK MIME type and point at
		// the cached copy, whose text must equal the served file.
		offer.findViewById(R.id.dialog_ok).performClick();
		File apk = cached(UpdateServer.APK);
		Intent install = nextStarted("the install intent", i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());
		assertEquals(content(UpdateServer.APK), new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
	}

	@Test
	public void updateNowInstallsTheApkEvenWhenModuleNoticesFollowedIt() throws Exception {
		standIn.cloud.appVersion = "2.0";
		standIn.cloud.offerModules = true;
		login();
		waitFor("the update dialog", 15000, () -> offerShown());
		// Waiting for three notify replies lets the module notices arrive after the offer;
		// update-now must still start the APK install, and the wifi module version still moves to
		// 1.0.7.
		waitFor("the module notices", 15000, () -> standIn.cloud.received("MSG_SOFTWARE_UPDATE_NOTIFY_RSP").size() == 3);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		Intent install = nextStarted("the install intent", i -> Intent.ACTION_VIEW.equals(i.getAction()));
		assertEquals(cached(UpdateServer.APK).getPath(), install.getData().getPath());
		assertEquals("HRWIFI_1.0.7", SmartHomeApplication.Module_Version_Normal);
	}

	@Test
	public void anApkMissingOnTheServerEndsInTheDownloadFailedToast() throws Exception {
		standIn.cloud.appVersion = "2.0";
		// With the APK deleted on the server the download fails, the app shows
		// dialog_download_fail and no file is left in the cache.
		new File(standIn.update.home, UpdateServer.DIR + "/" + UpdateServer.APK).delete();
		login();
		waitFor("the update dialog", 15000, () -> offerShown());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		waitForToast(app.getString(R.string.dialog_download_fail));
		assertFalse(cached(UpdateServer.APK).exists());
	}

	@Test
	public void moduleFilesArriveSilentlyAndSetBothVersions() throws Exception {
		standIn.cloud.offerModules = true;
		login();
		// Both cached lengths must match the served files, so the wait ends only when each
		// download is complete.
		waitFor("both module files", 20000, () -> cached(UpdateServer.BIN).length() > 0
				&& cached(UpdateServer.MCU).length() == content(UpdateServer.MCU).length()
				&& cached(UpdateServer.BIN).length() == content(UpdateServer.BIN).length());
		assertEquals("HRMCU__1.0.7", SmartHomeApplication.MCU_Version);
		assertEquals("HRWIFI_1.0.7", SmartHomeApplication.Module_Version_Normal);
		// Module updates arrive without any dialog.
		assertFalse(offerShown());
	}

	@Test
	public void aWifiModuleFileOfferedAloneSetsItsVersion() {
		standIn.cloud.offerModules = true;
		// With only the wifi module offered, just Module_Version_Normal moves to 1.0.7 and
		// MCU_Version keeps the 1.0.6 the harness set.
		standIn.cloud.moduleFiles.remove(UpdateServer.MCU);
		login();
		waitFor("the module file", 20000, () -> cached(UpdateServer.BIN).length() == content(UpdateServer.BIN).length());
		assertEquals("HRWIFI_1.0.7", SmartHomeApplication.Module_Version_Normal);
		assertEquals("HRMCU__1.0.6", SmartHomeApplication.MCU_Version);
	}

	@Test
	public void aCurrentVersionBringsNothing() {
		login();
		// The app reports its name and version 1.0 in one MSG_CS_REPORT_CONFIG_REQ; with
		// appVersion left as it is, after a second no notify request has gone out and no dialog
		// shows.
		waitFor("the version report", 10000, () -> standIn.cloud.received("MSG_CS_REPORT_CONFIG_REQ").size() == 1);
		Message report = standIn.cloud.received("MSG_CS_REPORT_CONFIG_REQ").get(0);
		assertEquals(app.getString(R.string.app_update_name), report.getBody("SOFTWARE_INFO").getAttribute("Name"));
		assertEquals("1.0", report.getBody("SOFTWARE_INFO").getAttribute("Version"));
		settle(1000);
		for (Message m : standIn.cloud.sent) {
			assertFalse(m.toString(), "MSG_SOFTWARE_UPDATE_NOTIFY_REQ".equals(m.getHead().getMsgType()));
		}
		assertFalse(offerShown());
		// length() is 0 for a missing file too, so this holds whether or not the file exists.
		assertTrue(cached(UpdateServer.APK).length() == 0);
	}
}
