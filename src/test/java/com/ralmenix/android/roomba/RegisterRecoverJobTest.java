/*
 * Exercises the register and password-recovery screens against standIn's cloud and HTTP service.
 * openRegister and openRecovery start at LoginActivity and follow its links. fill types all four
 * register fields and taps confirm. Each test then checks either the account stored in
 * standIn.cloud or the toast, and whether the screen stayed open. The last test replaces
 * standIn.http with a server that answers every request with status 500.
 */
package com.ralmenix.android.roomba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;

import com.ralmenix.android.Util.MD5Util;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.Activity.ForgetPwdActivity;
import com.ralmenix.android.roomba.Activity.LoginActivity;
import com.ralmenix.android.roomba.Activity.RegisterActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Issue 4: register an account and recover a password over the cloud's HTTP service. */
public class RegisterRecoverJobTest extends AppHarness {

	private RegisterActivity openRegister() {
		click(open(LoginActivity.class), R.id.tv_login_resiget);
		return next(RegisterActivity.class);
	}

	private static void fill(RegisterActivity r, String account, String phone, String pwd, String pwd2) {
		type(r, R.id.ed_register_account, account);
		type(r, R.id.ed_user_phone, phone);
		type(r, R.id.ed_register_password, pwd);
		type(r, R.id.ed_register_password_sure, pwd2);
		click(r, R.id.btn_register_sure);
	}

	private ForgetPwdActivity openRecovery(String account) {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.ed_login_username, account);
		// The typed account is carried into ForgetPwdActivity, where the recovery test reads it
		// back.
		click(login, R.id.tv_login_setting);
		return next(ForgetPwdActivity.class);
	}

	@Test
	public void registerThenLogInWithTheNewAccount() {
		fill(openRegister(), "new_user1", "13900000000", "secret1", "secret1");
		// The login screen comes back with the account remembered and logs in with it.
		LoginActivity login = next(LoginActivity.class);
		// The cloud holds the MD5 of the password, so the expected value is hashed with MD5Util.
		assertEquals(MD5Util.MD5("secret1"), standIn.cloud.passwords.get("new_user1"));
		assertEquals("13900000000", standIn.cloud.phones.get("new_user1"));
		assertEquals("new_user1", text(login, R.id.ed_login_username));
		// The remembered account logs in by itself and reaches StartActivity; a new account has no
		// robots.
		next(StartActivity.class);
		assertTrue(standIn.cloud.loggedIn().contains("new_user1"));
		assertEquals("new_user1", SmartHomeApplication.loginUserInfo.getAccount());
		assertTrue(Global.mRobotList.isEmpty());
	}

	@Test
	public void registeringAnExistingAccountShowsTheExistsHint() {
		RegisterActivity r = openRegister();
		fill(r, StandIn.DEMO_ACCOUNT, "13900000000", "other1", "other1");
		waitForToast(StringUtils.getString(R.string.accunt_exist_hint));
		// The demo password must be unchanged, so registering an existing name overwrote nothing.
		assertEquals(MD5Util.MD5(StandIn.DEMO_PASSWORD), standIn.cloud.passwords.get(StandIn.DEMO_ACCOUNT));
		assertFalse(r.isFinishing());
	}

	@Test
	public void eachBadFieldShowsItsHintAndSendsNothing() {
		RegisterActivity r = openRegister();
		// Each call breaks one rule: an account starting with a digit, an account with a dash,
		// passwords that differ, and an empty phone.
		fill(r, "1abc", "13900000000", "secret1", "secret1");
		assertEquals(StringUtils.getString(R.string.register_account_letter_hint), ShadowToast.getTextOfLatestToast());
		fill(r, "ab-c", "13900000000", "secret1", "secret1");
		assertEquals(StringUtils.getString(R.string.register_account_format_error_hint), ShadowToast.getTextOfLatestToast());
		fill(r, "abcd", "13900000000", "secret1", "secret2");
		assertEquals(StringUtils.getString(R.string.pawword_different_hint), ShadowToast.getTextOfLatestToast());
		fill(r, "abcd", "", "secret1", "secret1");
		assertEquals(StringUtils.getString(R.string.phone_hint_null), ShadowToast.getTextOfLatestToast());
		settle(500);
		// Only the demo account is stored and no activity was started, so none of the bad forms
		// reached the cloud.
		assertEquals(1, standIn.cloud.passwords.size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void recoveryWithTheRightPhoneReturnsToLogin() {
		ForgetPwdActivity f = openRecovery(StandIn.DEMO_ACCOUNT);
		assertEquals(StandIn.DEMO_ACCOUNT, text(f, R.id.ed_forgetpwd_account));
		type(f, R.id.ed_forgetpwd_phone, StandIn.DEMO_PHONE);
		click(f, R.id.btn_forgetpwd_sure);
		LoginActivity login = next(LoginActivity.class);
		assertEquals(StringUtils.getString(R.string.request_success), ShadowToast.getTextOfLatestToast());
		assertEquals(StandIn.DEMO_ACCOUNT, text(login, R.id.ed_login_username));
		assertTrue(f.isFinishing());
	}

	@Test
	public void recoveryWithAWrongPhoneHintsAndWithoutTheServiceFails() {
		ForgetPwdActivity f = openRecovery(StandIn.DEMO_ACCOUNT);
		// A phone that does not belong to the account gives phone_account_error; after the HTTP
		// service stops, the same tap gives request_fail, and the screen stays open both times.
		type(f, R.id.ed_forgetpwd_phone, "13811111111");
		click(f, R.id.btn_forgetpwd_sure);
		waitForToast(StringUtils.getString(R.string.phone_account_error));
		assertFalse(f.isFinishing());
		standIn.http.stop();
		click(f, R.id.btn_forgetpwd_sure);
		waitForToast(StringUtils.getString(R.string.request_fail));
		assertFalse(f.isFinishing());
	}

	@Test
	public void anHttpErrorShowsRegisterFailed() throws Exception {
		// In place of the cloud's HTTP service: one that answers every request with an error.
		standIn.http.stop();
		HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		broken.createContext("/", x -> {
			byte[] b = "server error".getBytes("UTF-8");
			// The body length is given, so the 500 reply is sent with a fixed length; close ends
			// the exchange.
			x.sendResponseHeaders(500, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		broken.start();
		try {
			RegisterActivity r = openRegister();
			fill(r, "new_user2", "13900000000", "secret1", "secret1");
			waitForToast(StringUtils.getString(R.string.register_fail_hint));
			assertFalse(r.isFinishing());
		} finally {
			// stop(0) frees the port at once, even when an assertion above fails.
			broken.stop(0);
		}
	}
}
