/*
 * Robolectric tests of the log-in session. Each test drives LoginActivity or StartActivity through
 * the AppHarness helpers, then checks three kinds of result: what reached the cloud side (received
 * requests, logged-in sessions, posted logs), which broadcasts the application sent, and which
 * toast or activity followed. Some tests set shared static state directly before acting: the
 * reLogin flag on SmartHomeApplication, or the client held by TcpClient.setTcpClient.
 */
package com.ralmenix.android.roomba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.jokoin.client.Client;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;
import com.ralmenix.android.Util.ClientHelp;
import com.ralmenix.android.Util.MD5Util;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.Util.YHCmd;
import com.ralmenix.android.roomba.Activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import standin.StandIn;

/** Issue 3: log in, stay connected, log out. */
public class SessionJobTest extends AppHarness {

	/**
	 * Counts the intents with this action among all broadcasts the shadowed application has
	 * recorded, so the count is cumulative within a test. For example, after login() LOGIN_SUCCESS
	 * counts 1, and four network changes later it counts 5.
	 */
	private int broadcasts(String action) {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction()))
				n++;
		}
		return n;
	}

	@Test
	public void rememberedCredentialsLogInAtTheNextStart() {
		LoginActivity login = loginWith(StandIn.DEMO_ACCOUNT, StandIn.DEMO_PASSWORD);
		((CheckBox) login.findViewById(R.id.cb_checkBox)).setChecked(true);
		// Checking the remember box before this tap is what should make the next start fill in the
		// fields.
		click(login, R.id.btn_login);
		next(StartActivity.class);
		// The next start of the app: a new process has reLogin false.
		SmartHomeApplication.setReLogin(false);
		// With saved credentials, the log-in screen is expected to fill both fields and go on to
		// StartActivity without any tap.
		LoginActivity again = open(LoginActivity.class);
		assertEquals(StandIn.DEMO_ACCOUNT, text(again, R.id.ed_login_username));
		assertEquals(StandIn.DEMO_PASSWORD, text(again, R.id.ed_login_password));
		next(StartActivity.class);
		// One request for each log-in: the tapped one and the automatic one.
		assertEquals(2, standIn.cloud.received("MSG_ED_LOGIN_REQ").size());
	}

	@Test
	public void emptyAccountOrPasswordOnlyShowsItsHint() {
		LoginActivity login = loginWith("", StandIn.DEMO_PASSWORD);
		click(login, R.id.btn_login);
		assertEquals(StringUtils.getString(R.string.username_null_hint), ShadowToast.getTextOfLatestToast());
		type(login, R.id.ed_login_username, StandIn.DEMO_ACCOUNT);
		type(login, R.id.ed_login_password, "");
		click(login, R.id.btn_login);
		assertEquals(StringUtils.getString(R.string.password_null_hint), ShadowToast.getTextOfLatestToast());
		// Waits a little so any request the taps might have sent can arrive, then checks that the
		// empty fields stopped both attempts before they reached the cloud.
		settle(300);
		assertTrue(standIn.cloud.received.isEmpty());
	}

	@Test
	public void wrongPasswordShowsTheFailureHintAndLogsToTheCloud() {
		LoginActivity login = loginWith(StandIn.DEMO_ACCOUNT, "wrong");
		click(login, R.id.btn_login);
		waitForToast(StringUtils.getString(R.string.login_fail_hint));
		assertEquals(View.VISIBLE, login.findViewById(R.id.ll_login).getVisibility());
		// The failed attempt must leave the form visible and must neither finish the screen nor
		// start another activity.
		assertTrue(!login.isFinishing() && shadowOf(app).getNextStartedActivity() == null);
		// The log is posted separately from the toast, so the test polls for it for up to 20 s.
		waitFor("log posted", 20000, () -> standIn.http.logs.size() == 1);
		String log = standIn.http.logs.get(0);
		assertTrue(log, log.contains("\"type\":\"Login\"") && log.contains(StandIn.DEMO_ACCOUNT));
	}

	@Test
	public void unreachableServerEndsInDisconnectAndLoginFailed() {
		// With the cloud stopped, the connection itself fails rather than the credentials.
		standIn.cloud.stop();
		click(loginWith(StandIn.DEMO_ACCOUNT, StandIn.DEMO_PASSWORD), R.id.btn_login);
		waitForToast(StringUtils.getString(R.string.login_fail_hint));
		assertEquals(1, broadcasts("com.ralmenix.android.action.ACTION_DISCONNECTED"));
	}

	@Test
	public void exitNoticeBringsBackTheLoginScreen() throws Exception {
		login();
		// The same account logs in from another phone.
		Client other = Client.newTcpClient();
		// Connects a second client to the same port the app uses, so the cloud sees two log-ins
		// for one account.
		other.setRemoteAddress(new InetSocketAddress("127.0.0.1", SmartHomeApplication.DEFAULT_SERVER_PORT));
		other.start();
		Message req = new Message();
		req.getHead().setMsgType("MSG_ED_LOGIN_REQ");
		ClientHelp.fixHead(req.getHead());
		Body body = new Body();
		body.setName("LOGIN_INFO");
		body.setAttribute("Account", StandIn.DEMO_ACCOUNT);
		// Response is MD5(MD5(password) + account), built from the same account and password the
		// app logged in with.
		body.setAttribute("Response", MD5Util.MD5(MD5Util.MD5(StandIn.DEMO_PASSWORD) + StandIn.DEMO_ACCOUNT));
		req.getBodies().add(body);
		try {
			// Waits up to 10 s for the reply with the request's MsgSeq, then expects the app to
			// drop back to the log-in screen with Offline and reLogin set.
			other.sendMessage(req, 10000);
			next(LoginActivity.class);
			assertTrue(SmartHomeApplication.Offline && SmartHomeApplication.isReLogin());
			assertEquals(1, broadcasts("com.ralmenix.android.action.ACTION_OFFLINE"));
		} finally {
			// Stopped in finally so the second connection does not outlive a failed assertion.
			other.stop();
		}
	}

	@Test
	public void networkChangesLogInAgainWithoutADisconnect() {
		login();
		// More than the three reconnect attempts: the count restarts after each log-in.
		for (int i = 2; i <= 5; i++) {
			// A final copy of the loop index so the lambda can use it.
			final int n = i;
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// Waiting for exactly n log-ins shows that each network change adds exactly one
			// log-in.
			waitFor("log-in " + n, 20000, () -> broadcasts("com.ralmenix.android.action.LOGIN_SUCCESS") == n);
		}
		assertEquals(5, standIn.cloud.received("MSG_ED_LOGIN_REQ").size());
		assertEquals(0, broadcasts("com.ralmenix.android.action.ACTION_DISCONNECTED"));
		// Polled rather than asserted at once; each new log-in is expected to replace the earlier
		// session, not add to it.
		waitFor("one session", 5000, () -> standIn.cloud.loggedIn().size() == 1);
	}

	@Test
	public void afterAReconnectFromPauseANetworkChangeArrivesOnce() {
		login();
		service.get().reconntFromPause();
		waitFor("log-in 2", 20000, () -> broadcasts("com.ralmenix.android.action.LOGIN_SUCCESS") == 2);
		// Baseline taken after the pause reconnect, so the assertion below checks that the network
		// change alone adds exactly one ACTION_CONNECTED_SUCCESS.
		int connected = broadcasts("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("log-in 3", 20000, () -> broadcasts("com.ralmenix.android.action.LOGIN_SUCCESS") >= 3);
		assertEquals(connected + 1, broadcasts("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS"));
	}

	@Test
	public void logoutSendsItAndTheLoginButtonLogsInAgain() {
		StartActivity start = login();
		click(start, R.id.rb_tab_account);
		// Runs the queued main-thread work so the account tab's fragment is shown before its
		// confirm button is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		click(start, R.id.btn_sure);
		waitFor("logout", 10000, () -> standIn.cloud.received("MSG_ED_LOGOUT_REQ").size() == 1);
		LoginActivity login = next(LoginActivity.class);
		assertTrue(start.isFinishing() && standIn.cloud.loggedIn().isEmpty());
		type(login, R.id.ed_login_username, StandIn.DEMO_ACCOUNT);
		type(login, R.id.ed_login_password, StandIn.DEMO_PASSWORD);
		click(login, R.id.btn_login);
		next(StartActivity.class);
		assertEquals(2, standIn.cloud.received("MSG_ED_LOGIN_REQ").size());
	}

	@Test
	public void logoutWithoutAClientShowsTheFailureToast() {
		StartActivity start = login();
		// Without a client the logout request cannot be sent, so the failure toast is expected
		// instead of the log-in screen.
		TcpClient.setTcpClient(null);
		click(start, R.id.rb_tab_account);
		shadowOf(Looper.getMainLooper()).idle();
		click(start, R.id.btn_sure);
		waitForToast("操作失败");
	}

	@Test
	public void unansweredCommandReturnsNullAfterItsTimeout() throws Exception {
		// Port 0 takes any free port, and this socket is never accepted or answered. The client
		// can still connect, but no reply ever comes back.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Client client = Client.newTcpClient();
		client.setRemoteAddress(new InetSocketAddress("127.0.0.1", silent.getLocalPort()));
		client.start();
		TcpClient.setTcpClient(client);
		try {
			long t0 = System.currentTimeMillis();
			assertNull(TcpClient.sendMommand("018019000000000001", YHCmd.setMcu()));
			// The 1450 ms lower bound shows that the null came from waiting out the timeout, not
			// from an immediate failure.
			assertTrue(System.currentTimeMillis() - t0 >= 1450);
		} finally {
			// Closing the client before the server socket lets the reader thread end and frees the
			// port.
			client.stop();
			silent.close();
		}
	}
}
