package com.ralmenix.android.roomba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.Activity.LoginActivity;

import org.junit.Test;

public class LoginJobTest extends AppHarness {

	@Test
	public void loginScreenOpensWithItsForm() {
		LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
		assertNotNull(login.findViewById(R.id.ed_login_username));
		assertNotNull(login.findViewById(R.id.ed_login_password));
		assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
	}

	@Test
	public void demoLoginReachesTheRobotList() {
		login();
		assertEquals("Robot One", Global.mRobotList.get(0).getName());
		assertEquals("Robot Two", Global.mRobotList.get(1).getName());
	}
}
