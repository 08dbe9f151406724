/*
 * Checks the login screen's form, the hint shown when the background service could not be bound,
 * and that the demo account's login fills Global.mRobotList with its two robots in order.
 */
package com.ralmenix.android.roomba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;

import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.Activity.LoginActivity;
import com.ralmenix.android.roomba.service.RolliBotService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

public class LoginJobTest extends AppHarness {

	@Test
	public void loginScreenOpensWithItsForm() {
		LoginActivity login = open(LoginActivity.class);
		assertNotNull(login.findViewById(R.id.ed_login_username));
		assertNotNull(login.findViewById(R.id.ed_login_password));
		assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
	}

	@Test
	public void loginTappedBeforeTheServiceIsBoundHints() {
		// Robolectric then refuses to bind RolliBotService, and clearing the static
		// LoginActivity.service removes a binding left by an earlier test, so the tap finds no
		// service.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, RolliBotService.class));
		LoginActivity.service = null;
		LoginActivity login = loginWith(StandIn.DEMO_ACCOUNT, StandIn.DEMO_PASSWORD);
		click(login, R.id.btn_login);
		assertEquals(app.getString(R.string.login_fail_hint), ShadowToast.getTextOfLatestToast());
		// Without the service the app must show only the hint and open no dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void demoLoginReachesTheRobotList() {
		login();
		assertEquals("Robot One", Global.mRobotList.get(0).getName());
		assertEquals("Robot Two", Global.mRobotList.get(1).getName());
	}
}
