/*
 * Covers the timer screens of a robot's MainActivity: the appointment tab lists Robot One's timers
 * by weekday, AddAppointmentFragment adds them, UpdateAppointDialog re-times one and delete mode
 * removes the selected ones. Each test seeds robot.timers, indexed by weekday with Monday as 1 and
 * holding {flag, hour, minute} with flag 1 when set and 0 when cleared, then openRobotOne logs in
 * and opens the robot, setting the robot and main fields every helper reads. rows reads the list
 * as shown, timerFrames reads the set and cancel frames the cloud received, and assertions compare
 * both with the robot's timers. main.position tells the shown tab: 2 for the list, 4 for the add
 * form.
 */
package com.ralmenix.android.roomba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jokoin.client.protocol.Message;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.fragment.AddAppointmentFragment;
import com.ralmenix.android.roomba.fragment.AppointmentFragment;
import com.ralmenix.android.roomba.fragment.NewsFragment;
import com.ralmenix.android.roomba.widget.UpdateAppointDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Cloud;
import standin.Robot;

/** Issue 9: Robot One's timers listed, added, re-timed and deleted from the appointment tab. */
public class AppointmentJobTest extends AppHarness {

	/**
	 * Set by openRobotOne; the other helpers assume it has run.
	 */
	private Robot robot;
	private MainActivity main;

	/** Gives Robot One timers at 07:15 on these days, logs in and opens it from its row. */
	private void openRobotOne(int... days) {
		// Robot One is the first robot; each listed day gets a set timer at 07:15, so
		// openRobotOne(1, 3) sets Monday and Wednesday.
		robot = standIn.robots.get(0);
		for (int d : days) {
			robot.timers[d] = new int[] { 1, 7, 15 };
		}
		main = openRobotFromItsRow(login(), "Robot One");
	}

	/** Opens the appointment tab and waits for the robot's 2003 answer to be shown. */
	private AppointmentFragment appointments(String... expected) {
		click(main, R.id.appointment_layout);
		// Waits until the list shows exactly these rows in Monday-first order, then returns the
		// fragment.
		waitFor("timers " + Arrays.toString(expected), 10000, () -> rows().equals(Arrays.asList(expected)));
		return fragmentOf(main, AppointmentFragment.class);
	}

	private View view(Class<? extends Fragment> cls, int id) {
		return fragmentOf(main, cls).getView().findViewById(id);
	}

	/** The appointment list's rows as "day HH:MM". */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// A list that is not visible yields no rows.
		View list = view(AppointmentFragment.class, R.id.listview_apponintment);
		if (list.getVisibility() != View.VISIBLE)
			return rows;
		// Rows are looked up by day name from Monday to Sunday, so the result has a fixed order
		// whatever the list's order, and a day with no row is skipped.
		for (int day : new int[] { R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday,
				R.string.friday, R.string.saturday, R.string.sunday }) {
			View r = rowWith((ViewGroup) list, R.id.tv_appointment_date, main.getString(day));
			if (r != null)
				rows.add(text(r, R.id.tv_appointment_date) + " " + text(r, R.id.tv_appointment_time));
		}
		return rows;
	}

	private View row(int dayName) {
		return rowWith((ViewGroup) view(AppointmentFragment.class, R.id.listview_apponintment), R.id.tv_appointment_date,
				main.getString(dayName));
	}

	/** The timer set and cancel frames (id 2002, not the bare query) the app sent to Robot One. */
	private List<String> timerFrames() {
		List<String> frames = new ArrayList<String>();
		for (Message m : standIn.cloud.received("MSG_TRANSIT_SHAS_REQ")) {
			String rtu = Cloud.rtu(m);
			// Counts only frames to Robot One with D207 at offset 12 and longer than 24
			// characters; the query sent to Robot Two below is exactly 24, and the characters from
			// 24 on carry the set or cancel data read by the 0228 check.
			if (robot.serial.equals(m.getHead().getTo()) && rtu.startsWith("D207", 12) && rtu.length() > 24)
				frames.add(rtu);
		}
		return frames;
	}

	private String mon() {
		return main.getString(R.string.monday);
	}

	@Test
	public void addMondayAndWednesdayAt0830FromTheEmptyList() {
		openRobotOne();
		Robot two = standIn.robots.get(1);
		two.timers[1] = new int[] { 1, 6, 0 };
		// Robot Two gets a Monday timer, so mRobotappoint holds an entry for each serial while
		// Robot One's list must stay empty, showing the timers are kept per robot.
		two.onCommand("AA55A55A28FDD20700000100"); // Robot Two answers a query with its timers
		click(main, R.id.appointment_layout);
		waitFor("both answers", 10000, () -> Global.mRobotappoint.get(robot.serial) != null
				&& Global.mRobotappoint.get(two.serial) != null);
		settle(100);
		assertEquals(View.VISIBLE, view(AppointmentFragment.class, R.id.ll_apponintment_no_roomba).getVisibility());
		assertEquals(View.GONE, view(AppointmentFragment.class, R.id.listview_apponintment).getVisibility());

		view(AppointmentFragment.class, R.id.btn_apponintment_bigger_add).performClick();
		settle(100);
		// Position 4 is the add form; after a successful add the app returns to 2, the list.
		assertEquals(4, main.position);
		view(AddAppointmentFragment.class, R.id.rb_monday).performClick();
		view(AddAppointmentFragment.class, R.id.rb_wednesday).performClick();
		TimePicker time = (TimePicker) view(AddAppointmentFragment.class, R.id.timePicker);
		time.setHour(8);
		time.setMinute(30);
		view(AddAppointmentFragment.class, R.id.btn_apponintment_add).performClick();

		waitFor("both listed", 15000, () -> rows().equals(Arrays.asList(mon() + " 08:30",
				main.getString(R.string.wednesday) + " 08:30")));
		assertEquals(2, main.position);
		// Both chosen days are set on the robot at 08:30, Tuesday stays cleared, and the day
		// choices are reset afterwards.
		assertArrayEquals(new int[] { 1, 8, 30 }, robot.timers[1]);
		assertArrayEquals(new int[] { 1, 8, 30 }, robot.timers[3]);
		assertArrayEquals(new int[] { 0, 0, 0 }, robot.timers[2]);
		assertFalse(view(AddAppointmentFragment.class, R.id.rb_monday).isSelected());
	}

	@Test
	public void cancelSendsNothingAndUnansweredRequestsShowTheFailure() {
		openRobotOne(1);
		appointments(mon() + " 07:15");
		view(AppointmentFragment.class, R.id.btn_apponintment_add).performClick();
		settle(100);
		view(AddAppointmentFragment.class, R.id.rb_friday).performClick();
		view(AddAppointmentFragment.class, R.id.btn_addapponintment_cancel).performClick();
		settle(300);
		// Cancel returns to the list without sending any frame.
		assertEquals(2, main.position);
		assertEquals(0, timerFrames().size());

		main.setTabSelection(4);
		// With the cloud stopped the add gets no answer: the failure toast shows, the form stays
		// at 4 and Friday stays selected for a retry.
		standIn.cloud.stop();
		view(AddAppointmentFragment.class, R.id.btn_apponintment_add).performClick();
		waitForToast(main.getString(R.string.appointment_fail));
		assertEquals(4, main.position);
		assertTrue(view(AddAppointmentFragment.class, R.id.rb_friday).isSelected());
		assertArrayEquals(new int[] { 0, 0, 0 }, robot.timers[5]);

		// a delete nobody answers: the wait ends after 10 s with the time-out hint, the list stays
		view(AddAppointmentFragment.class, R.id.btn_addapponintment_cancel).performClick();
		settle(100);
		view(AppointmentFragment.class, R.id.btn_apponintment_delete_show).performClick();
		row(R.string.monday).performClick();
		view(AppointmentFragment.class, R.id.btn_apponintment_delete).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(main.getString(R.string.delect_outtime), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(mon() + " 07:15"), rows());
	}

	@Test
	public void anAddTheRobotRefusesShowsTheFailureAndKeepsTheDays() {
		openRobotOne(1);
		appointments(mon() + " 07:15");
		view(AppointmentFragment.class, R.id.btn_apponintment_add).performClick();
		settle(100);
		view(AddAppointmentFragment.class, R.id.rb_friday).performClick();
		robot.on = false; // the cloud answers ErrorCode 1 for it
		view(AddAppointmentFragment.class, R.id.btn_apponintment_add).performClick();
		waitForToast(main.getString(R.string.appointment_fail));
		// A refused add ends like an unanswered one: failure toast, form kept at position 4,
		// Friday still selected.
		assertEquals(4, main.position);
		assertTrue(view(AddAppointmentFragment.class, R.id.rb_friday).isSelected());
	}

	@Test
	public void leavingWhileADeleteAndAnAddWaitShowsNothing() {
		openRobotOne(1);
		appointments(mon() + " 07:15");
		robot.on = false; // the cloud refuses its requests and no timers follow
		view(AppointmentFragment.class, R.id.btn_apponintment_delete_show).performClick();
		row(R.string.monday).performClick();
		view(AppointmentFragment.class, R.id.btn_apponintment_delete).performClick();
		view(AppointmentFragment.class, R.id.btn_apponintment_add).performClick();
		settle(100);
		view(AddAppointmentFragment.class, R.id.rb_friday).performClick();
		view(AddAppointmentFragment.class, R.id.btn_apponintment_add).performClick();
		// MainActivity is destroyed while both requests wait; running past the 10 s wait must then
		// show neither the delete timeout nor the add failure.
		controllerOf(main).pause().stop().destroy();
		settle(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNotEquals(main.getString(R.string.delect_outtime), ShadowToast.getTextOfLatestToast());
		assertNotEquals(main.getString(R.string.appointment_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingATimerChangesItsTime() {
		openRobotOne(1, 3);
		appointments(mon() + " 07:15", main.getString(R.string.wednesday) + " 07:15");
		// Tapping a row outside delete mode opens UpdateAppointDialog for that day, preset to its
		// hour.
		row(R.string.monday).performClick();
		UpdateAppointDialog dialog = (UpdateAppointDialog) ShadowDialog.getLatestDialog();
		assertEquals(mon(), text(dialog.getWindow().getDecorView(), R.id.tv_dialog_date));
		TimePicker time = (TimePicker) dialog.findViewById(R.id.timePicker_update);
		assertEquals(7, time.getHour());
		time.setHour(9);
		time.setMinute(45);
		dialog.findViewById(R.id.btn_dialog_sure).performClick();

		waitFor("the new time", 15000, () -> rows().equals(Arrays.asList(mon() + " 09:45",
				main.getString(R.string.wednesday) + " 07:15")));
		// Only Monday changes on the robot; Wednesday keeps 07:15.
		assertArrayEquals(new int[] { 1, 9, 45 }, robot.timers[1]);
		assertArrayEquals(new int[] { 1, 7, 15 }, robot.timers[3]);
	}

	@Test
	public void deleteModeDeletesTheSelectedTimersInOneCommand() {
		openRobotOne(1, 3, 5);
		String wed = main.getString(R.string.wednesday) + " 07:15", fri = main.getString(R.string.friday) + " 07:15";
		appointments(mon() + " 07:15", wed, fri);
		view(AppointmentFragment.class, R.id.btn_apponintment_delete_show).performClick();
		assertEquals(View.VISIBLE, view(AppointmentFragment.class, R.id.ll_apponintment_operate).getVisibility());
		row(R.string.monday).performClick();
		// In delete mode a row click checks that row's rb_select and leaves the others unchecked.
		assertTrue(((RadioButton) row(R.string.monday).findViewById(R.id.rb_select)).isChecked());
		assertFalse(((RadioButton) row(R.string.friday).findViewById(R.id.rb_select)).isChecked());
		view(AppointmentFragment.class, R.id.btn_apponintment_delete).performClick();
		waitFor("Monday gone", 15000, () -> rows().equals(Arrays.asList(wed, fri)));
		// The deleted day's flag drops to 0 on the robot.
		assertEquals(0, robot.timers[1][0]);

		// select all: the rest go in one cancel frame (mask Wednesday | Friday = 0x28)
		int sent = timerFrames().size();
		view(AppointmentFragment.class, R.id.btn_apponintment_delete_show).performClick();
		view(AppointmentFragment.class, R.id.btn_apponintment_select).performClick();
		view(AppointmentFragment.class, R.id.btn_apponintment_delete).performClick();
		waitFor("the empty layout", 15000,
				() -> view(AppointmentFragment.class, R.id.ll_apponintment_no_roomba).getVisibility() == View.VISIBLE);
		List<String> frames = timerFrames();
		// Select all sends exactly one more frame covering both remaining days.
		assertEquals(sent + 1, frames.size());
		assertEquals("0228", frames.get(sent).substring(24));
		assertEquals(0, robot.timers[3][0] + robot.timers[5][0]);
	}

	@Test
	public void settingsTabCountFollowsTheTimers() {
		openRobotOne(1, 3);
		click(main, R.id.amuserment_layout);
		settle(100);
		TextView count = (TextView) view(NewsFragment.class, R.id.tv_work_number);
		appointments(mon() + " 07:15", main.getString(R.string.wednesday) + " 07:15");
		// tv_work_number on the settings tab counts the set timers, here 2.
		assertEquals("2", count.getText().toString());

		// A change made on the robot shows only after the appointment tab is opened again and the
		// timers are read once more; the count then falls to 1 and stays so when the settings tab
		// is shown again.
		robot.timers[3] = new int[3]; // cleared on the robot itself
		click(main, R.id.appointment_layout);
		waitFor("the count to follow", 10000, () -> "1".equals(count.getText().toString()));
		click(main, R.id.amuserment_layout);
		settle(100);
		assertTrue(fragmentOf(main, NewsFragment.class).isVisible());
		assertEquals("1", count.getText().toString());
	}
}
