/*
 * Tests the robot list after a demo login: row names, state texts, colours and battery icons,
 * pull-to-refresh, returning to the list, tapping, unbinding and status pushes over the LAN. row
 * asks the app's adapter for a fresh view each time, so every check reads current data rather than
 * a view that may be stale. list.RoombaNum is read as the number of status queries still open:
 * nonzero during a refresh and 0 once a round is done. Robots are changed through standIn.robot by
 * serial, and online state is read from the bean for that serial.
 */
package com.ralmenix.android.roomba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.fragment.StartFragment;
import com.ralmenix.android.roomba.widget.XListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Robot;
import standin.StandIn;

/** Issue 5: the robot list (states, refresh, open, unbind) and status pushes from the robots. */
public class RobotListJobTest extends AppHarness {

	/**
	 * Serials of the two demo robots, shown in rows 0 and 1 in that order.
	 */
	private static final String ONE = "018019000000000001", TWO = "018019000000000002";

	private StartFragment list;

	private StartActivity loginToList() {
		StartActivity start = login();
		list = robotListOf(start);
		assertNotNull(list);
		return start;
	}

	/** The list once its first status queries have all answered. */
	private StartActivity listAfterFirstQueries() {
		StartActivity start = loginToList();
		waitState(1, R.string.working_state_charge_finish);
		// RoombaNum reaching 0 means the first round is over, so a refresh started afterwards
		// begins a new round.
		waitFor("the first query round", 10000, () -> list.RoombaNum == 0);
		return start;
	}

	/** The row the app's adapter makes for this position. */
	private View row(int position) {
		// A null old view makes the adapter build a new row.
		return list.adapter.getView(position, null, null);
	}

	private String state(int position) {
		return text(row(position), R.id.tv_roomba_state);
	}

	private static int resId(Drawable d) {
		// 0 when there is no drawable, otherwise the resource id it was created from.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private void waitState(final int position, int stringId) {
		final String text = StringUtils.getString(stringId);
		waitFor("row " + position + " " + text, 15000, () -> text.equals(state(position)));
	}

	private void tap(int position) {
		row(position).findViewById(R.id.ll_content).performClick();
	}

	@Test
	public void listShowsTheDemoRobotsWithTheirStates() {
		Robot two = standIn.robot(TWO);
		// State 5 and 50% battery must show as charging, red text and ic_power_3; Robot One's
		// defaults give charge finished, blue text and ic_power_all.
		two.state = 5;
		two.battery = 50;
		loginToList();
		waitState(0, R.string.working_state_charge_finish);
		waitState(1, R.string.working_state_charging);
		View r0 = row(0), r1 = row(1);
		assertEquals("Robot One", text(r0, R.id.tv_roomba_name));
		assertEquals("Robot Two", text(r1, R.id.tv_roomba_name));
		int blue = app.getResources().getColor(R.color.blue), red = app.getResources().getColor(R.color.red);
		assertEquals(blue, ((TextView) r0.findViewById(R.id.tv_roomba_state)).getCurrentTextColor());
		assertEquals(red, ((TextView) r1.findViewById(R.id.tv_roomba_state)).getCurrentTextColor());
		assertEquals(R.drawable.ic_power_all, resId(((ImageView) r0.findViewById(R.id.image_power)).getDrawable()));
		assertEquals(R.drawable.ic_power_3, resId(((ImageView) r1.findViewById(R.id.image_power)).getDrawable()));
	}

	@Test
	public void aRecycledRowOfARobotWithNoPowerReportShowsNoBatteryIcon() {
		// Switched off, Robot Two never reports its power, so its bean keeps -1.
		standIn.robot(TWO).on = false;
		loginToList();
		waitState(0, R.string.working_state_charge_finish);
		View recycled = row(0);
		assertEquals(R.drawable.ic_power_all, resId(((ImageView) recycled.findViewById(R.id.image_power)).getDrawable()));
		// the list hands Robot One's row to Robot Two, which has never reported its power
		assertEquals(-1, bean(TWO).getPower());
		// Reusing Robot One's row as the old view checks that the adapter removes the battery icon
		// rather than leaving Robot One's.
		View r1 = list.adapter.getView(1, recycled, null);
		assertEquals("Robot Two", text(r1, R.id.tv_roomba_name));
		assertNull(((ImageView) r1.findViewById(R.id.image_power)).getDrawable());
	}

	@Test
	public void pullToRefreshMarksASwitchedOffRobotOffline() {
		// The phone is used by touch: no row is selected, the list shows its (hidden) header first.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		StartActivity start = listAfterFirstQueries();
		standIn.robot(TWO).on = false;
		XListView lv = pullDown(start);
		// Right after the pull, queries are open and the header shows the loading hint.
		assertTrue(list.RoombaNum != 0);
		TextView hint = (TextView) lv.findViewById(R.id.xlistview_header_hint_textview);
		assertEquals(StringUtils.getString(R.string.xlistview_header_hint_loading), hint.getText().toString());
		waitState(1, R.string.connect_fail);
		// Online state "2" marks Robot Two offline and "1" keeps Robot One online; Robot One's row
		// keeps its state.
		assertEquals("2", bean(TWO).getOnlineState());
		assertEquals("1", bean(ONE).getOnlineState());
		assertEquals(StringUtils.getString(R.string.working_state_charge_finish), state(0));
		// Once the round ends, the header returns to its normal hint.
		waitFor("refresh end", 5000, () -> list.RoombaNum == 0);
		assertEquals(StringUtils.getString(R.string.xlistview_header_hint_normal), hint.getText().toString());
	}

	/** Pulls the list down by touch, which refreshes it. */
	private static XListView pullDown(StartActivity start) {
		XListView lv = (XListView) start.findViewById(R.id.listview_roomba);
		// A press at y=10, a drag to y=1500 and a release there pull the header far enough down to
		// refresh.
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 50, 1500, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 50, 1500, 0));
		return lv;
	}

	private static int udpClientsRunning() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Counts live threads named Client-udp-reader, the name the app's UDP reader threads
			// carry.
			if (t.isAlive() && "Client-udp-reader".equals(t.getName()))
				n++;
		}
		return n;
	}

	@Test
	public void theUdpRetryForARefusedQueryLeavesNoClientRunning() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		StartActivity start = listAfterFirstQueries();
		// Lets threads from the first round end before the count is taken.
		settle(500);
		int before = udpClientsRunning();
		// the cloud refuses commands for it, the robot itself still answers on the LAN
		standIn.cloud.bindings.remove(TWO);
		pullDown(start);
		waitState(1, R.string.connect_fail);
		settle(1000);
		// After the retry for Robot Two, the number of UDP reader threads must be back to what it
		// was.
		assertEquals(before, udpClientsRunning());
	}

	@Test
	public void comingBackToTheListMarksARobotSwitchedOffMeanwhileOffline() {
		StartActivity start = listAfterFirstQueries();
		standIn.robot(TWO).on = false;
		// the user leaves the app and comes back to the list
		controllerOf(start).pause().stop().restart().resume();
		waitState(1, R.string.connect_fail);
		assertEquals("2", bean(TWO).getOnlineState());
		assertEquals("1", bean(ONE).getOnlineState());
	}

	@Test
	public void tappingAnOnlineRobotOpensItAndAnOfflineOneOnlyHints() {
		standIn.robot(TWO).on = false;
		StartActivity start = loginToList();
		waitState(0, R.string.working_state_charge_finish);
		assertEquals(StringUtils.getString(R.string.connect_fail), state(1));
		tap(1);
		// An offline row only shows a toast and starts no activity.
		assertEquals(StringUtils.getString(R.string.online), ShadowToast.getTextOfLatestToast());
		settle(300);
		assertNull(shadowOf(app).getNextStartedActivity());
		MainActivity main = openRobotFromItsRow(start, "Robot One");
		// The intent carries the tapped row's position, 0 for Robot One.
		assertEquals(0, main.getIntent().getIntExtra(MainActivity.INTENT_KEY_POSITION, -1));
		assertEquals("Robot One", text(main, R.id.tv_roomba_name));
		// the clock sync reached the robot
		waitFor("clock sync", 5000, () -> standIn.robot(ONE).clock != null);
	}

	@Test
	public void unbindingRemovesTheRobotHereAndAtTheNextLogIn() {
		StartActivity start = loginToList();
		click(start, R.id.btn_show_delete);
		// In delete mode a tap on row 0 selects Robot One instead of opening it.
		tap(0);
		click(start, R.id.btn_delete);
		waitFor("robot one removed", 10000, () -> Global.mRobotList.size() == 1 && list.adapter.getCount() == 1);
		assertEquals(TWO, Global.mRobotList.get(0).getId());
		assertFalse(standIn.cloud.bindings.containsKey(ONE));
		// the next log-in, as after a restart of the app
		Global.mRobotList.clear();
		// Clearing the list and resetting the re-login flag lets this login run like the first one
		// after a start, so the list comes from the cloud, which now binds only Robot Two.
		SmartHomeApplication.setReLogin(false);
		click(loginWith(StandIn.DEMO_ACCOUNT, StandIn.DEMO_PASSWORD), R.id.btn_login);
		next(StartActivity.class);
		assertEquals(1, Global.mRobotList.size());
		assertEquals(TWO, Global.mRobotList.get(0).getId());
	}

	@Test
	public void aRefusedUnbindKeepsTheRobotAndHints() {
		StartActivity start = loginToList();
		// With no binding for ONE the cloud refuses the unbind, so both robots and both rows must
		// remain.
		standIn.cloud.bindings.remove(ONE);
		click(start, R.id.btn_show_delete);
		tap(0);
		click(start, R.id.btn_delete);
		waitForToast(StringUtils.getString(R.string.unband_fail_hint));
		assertEquals(2, Global.mRobotList.size());
		assertEquals(2, list.adapter.getCount());
	}

	@Test
	public void aLanStatusPushChangesTheRowAndTheBatteryIcon() {
		StartActivity start = loginToList();
		waitState(0, R.string.working_state_charge_finish);
		MainActivity main = openRobotFromItsRow(start, "Robot One");
		final View power = main.findViewById(R.id.image_roomba_power);
		assertEquals(R.drawable.ic_power_all, resId(power.getBackground()));
		settle(1000);
		// The cloud's sent count is taken before the push to show afterwards that the update did
		// not pass through the cloud.
		int cloudSent = standIn.cloud.sent.size();
		Robot one = standIn.robot(ONE);
		one.battery = 30;
		one.state = 2;
		one.pushStatus(false);
		// 30% battery must show as ic_power_2 on the robot's screen and then in its list row, with
		// the state shown as paused.
		waitFor("battery icon", 10000, () -> resId(power.getBackground()) == R.drawable.ic_power_2);
		// it came over the LAN: the cloud sent nothing meanwhile
		assertEquals(cloudSent, standIn.cloud.sent.size());
		waitState(0, R.string.working_state_pause);
		assertEquals(R.drawable.ic_power_2, resId(((ImageView) row(0).findViewById(R.id.image_power)).getDrawable()));
	}
}
