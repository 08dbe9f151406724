/*
 * Opens Robot One's home tab after a login, drives its buttons with touch events, and checks both
 * the Robot from standIn and the RobotInfoBean the app keeps in Global.mRobotList. The @Before
 * method clears HomeFragment's static lastAreaCommand by reflection before opening, so every test
 * starts with no remembered area. The waits poll until the robot's fields and the text on screen
 * agree, because commands reach the robot asynchronously. lastControlFrame reads back the frames
 * the cloud received, which shows what start sends after an area was chosen.
 */
package com.ralmenix.android.roomba;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jokoin.client.protocol.Message;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.fragment.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.Cloud;
import standin.Robot;

/** Issue 7: the home tab of Robot One, driven by touches, against the robot stand-in. */
public class HomeJobTest extends AppHarness {
	static final String AREA_80 = "AA55A55A0CFDE20906000100020000000200";

	Robot robot;
	View home;

	@Before
	public void openHome() throws Exception {
		// The last chosen area is a static and outlives a test.
		Field lastAreaCommand = HomeFragment.class.getDeclaredField("lastAreaCommand");
		lastAreaCommand.setAccessible(true);
		// Passing null as the target works because the field is static.
		lastAreaCommand.set(null, null);
		robot = standIn.robots.get(0);
		home = fragmentOf(openRobotFromItsRow(login(), "Robot One"), HomeFragment.class).getView();
	}

	void touch(int id, int action) {
		// Only the action is set; the position and times are 0. Idling the main looper runs
		// whatever the handlers posted before the test reads the views.
		home.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int id) {
		return text(home, id);
	}

	int stateColor() {
		return ((TextView) home.findViewById(R.id.tv_roomba_state)).getCurrentTextColor();
	}

	RobotInfoBean bean() {
		return Global.mRobotList.get(0);
	}

	void stateShown(int state, int stringId) {
		// Both must hold, the robot's state number and the label for stringId, so a label left
		// over from before the command does not pass.
		waitFor("state " + state, 15000, () -> robot.state == state && app.getString(stringId).equals(text(R.id.tv_roomba_state)));
	}

	@Test
	public void startThenPauseChangesTheState() {
		assertEquals(app.getString(R.string.working_state_charge_finish), text(R.id.tv_roomba_state));
		// btn_stop toggles: the first touch starts the robot (state 1, blue text) and the second
		// pauses it (state 2, red text).
		touch(R.id.btn_stop, MotionEvent.ACTION_UP);
		stateShown(1, R.string.working_state_working);
		assertEquals(app.getColor(R.color.blue), stateColor());
		touch(R.id.btn_stop, MotionEvent.ACTION_UP);
		stateShown(2, R.string.working_state_pause);
		assertEquals(app.getColor(R.color.red), stateColor());
	}

	@Test
	public void chosenModeIsReportedAndTankSpeedReachesTheRobot() {
		touch(R.id.btn_home_model, MotionEvent.ACTION_UP);
		// tv_edge must show as working_mode_contour and set the robot's mode to 3.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_edge).performClick();
		assertEquals(app.getString(R.string.working_mode_contour), text(R.id.btn_home_model));
		waitFor("mode Edge reported", 15000, () -> robot.mode == 3
				&& app.getString(R.string.working_mode_contour).equals(bean().getWorkingMode()));
		touch(R.id.btn_tank_speed, MotionEvent.ACTION_UP);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_tank_speed_30).performClick();
		waitFor("tank cycle 30 s", 15000, () -> robot.tankCycle == 30);
	}

	@Test
	public void directionPadSendsDirectionThenStop() {
		touch(R.id.btn_left, MotionEvent.ACTION_DOWN);
		waitFor("turning left", 15000, () -> robot.direction == 3
				&& app.getString(R.string.moving_direction_left).equals(bean().getMovingDirection()));
		touch(R.id.btn_left, MotionEvent.ACTION_UP);
		// On release the app sends a stop, robot.direction returns to 0 and the bean's moving
		// direction becomes empty.
		waitFor("stopped", 15000, () -> robot.direction == 0 && bean().getMovingDirection().isEmpty());
	}

	@Test
	public void areaIsSentDockGoesHomeAndStartRepeatsTheArea() {
		touch(R.id.btn_home_area, MotionEvent.ACTION_UP);
		// Item 1 of the area list is expected to set robot.area to 2 and be shown with the area_80
		// text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		stateShown(1, R.string.working_state_working);
		assertEquals(2, robot.area);
		waitFor("area shown", 15000, () -> text(R.id.btn_home_area).contains(app.getString(R.string.area_80)));
		touch(R.id.btn_home_power, MotionEvent.ACTION_UP);
		stateShown(4, R.string.working_state_on_charge_way);
		// Starting again after docking must send exactly AREA_80, showing that start repeats the
		// area chosen earlier.
		touch(R.id.btn_stop, MotionEvent.ACTION_UP);
		stateShown(1, R.string.working_state_working);
		assertEquals(AREA_80, lastControlFrame());
	}

	@Test
	public void faultShowsTheFaultLine() {
		View line = home.getRootView().findViewById(R.id.ll_message);
		// Fault 0x800000 must show fault_message_0 and state 7; setFault(0) must hide the line
		// again.
		robot.setFault(0x800000);
		waitFor("fault line", 15000, () -> line.getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.fault_message_0),
				text(home.getRootView(), R.id.tv_message));
		stateShown(7, R.string.working_state_trouble);
		robot.setFault(0);
		waitFor("fault cleared", 15000, () -> line.getVisibility() == View.GONE);
	}

	/** The last control frame (id 2530) the app sent through the cloud. */
	String lastControlFrame() {
		// Overwritten on every match so the latest frame wins; null if no matching frame was
		// received.
		String last = null;
		for (Message m : standIn.cloud.received("MSG_TRANSIT_SHAS_REQ")) {
			String rtu = Cloud.rtu(m);
			// The offset 12 makes startsWith compare from index 12, skipping the frame's leading
			// characters.
			if (rtu.startsWith("E209", 12))
				last = rtu;
		}
		return last;
	}
}
