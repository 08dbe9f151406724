/*
 * Covers Robot One's map tab and the unpacking of the robot's map and track frames. The screen
 * tests log in, open the map tab, start and pause with map_botcontrol, then read MapView's private
 * cells field by reflection and compare it with the robot's grid. mapPollers counts threads whose
 * stacks run a nested class of MapFragment, and the receiver test hands DeviceStatusNotifyReq
 * frames wrapped by push the way the cloud delivers them.
 */
package com.ralmenix.android.roomba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jokoin.client.protocol.Base64Util;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;
import com.ralmenix.android.observerable.OverAllObservable;
import com.ralmenix.android.roomba.entity.MapData;
import com.ralmenix.android.roomba.fragment.MapFragment;
import com.ralmenix.android.roomba.receive.DeviceStatusNotifyReq;
import com.ralmenix.android.roomba.widget.MapView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.Robot;

/** Issue 8: the map tab of Robot One and the map frames' unpacking. */
public class MapJobTest extends AppHarness {

	@Test
	public void startAndPauseFromTheMapThenItShowsTheCellsAndArea() throws Exception {
		Robot robot = standIn.robots.get(0);
		MainActivity main = openRobotFromItsRow(login(), "Robot One");
		main.findViewById(R.id.map_layout).performClick();
		View map = fragmentOf(main, MapFragment.class).getView();
		ImageButton control = (ImageButton) map.findViewById(R.id.map_botcontrol);
		control.performClick();
		// icon reads the resource the drawable was made from, so the button's look is tied to the
		// robot's state.
		waitFor("cleaning, stop icon", 15000, () -> robot.state == 1 && icon(control) == R.drawable.ic_fan_stop);
		// Waiting for at least 1 m² ensures there is something on the map before the pause.
		waitFor("1 m² cleaned", 15000, () -> robot.cleanArea() >= 1);
		control.performClick();
		waitFor("paused, run icon", 15000, () -> robot.state == 2 && icon(control) == R.drawable.ic_fan_run);
		MapView view = (MapView) ((ViewGroup) map.findViewById(R.id.maplayout)).getChildAt(0);
		TextView area = (TextView) map.findViewById(R.id.map_cleanarea);
		// deepEquals compares the 2D grids row by row; the map and the area text must both match
		// the robot.
		waitFor("the robot's map and area", 15000, () -> Arrays.deepEquals(robot.cells, cells(view))
				&& String.valueOf(robot.cleanArea()).equals(area.getText().toString()));
	}

	@Test
	public void theMapTabPollsWithOneThreadAndLetsGoWhenTheScreenCloses() {
		MainActivity main = openRobotFromItsRow(login(), "Robot One");
		main.findViewById(R.id.map_layout).performClick();
		fragmentOf(main, MapFragment.class);
		// The settle and second check catch a second poller that starts late.
		waitFor("one map poller", 5000, () -> mapPollers() == 1);
		settle(300);
		assertEquals(1, mapPollers());
		int observers = OverAllObservable.overAllObservable.mapObservable.countObservers();
		click(main, R.id.ll_back);
		controllerOf(main).pause().stop().destroy();
		// Closing the screen must remove exactly one observer from mapObservable.
		assertEquals(observers - 1, OverAllObservable.overAllObservable.mapObservable.countObservers());
		waitFor("no map poller", 5000, () -> mapPollers() == 0);
	}

	/** Threads running the map tab's polling loop. */
	static long mapPollers() {
		// A thread counts once however many of its frames belong to classes named MapFragment$...,
		// since count works on whole stacks.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(MapFragment.class.getName() + "$"))).count();
	}

	static int icon(ImageButton b) {
		// getCreatedFromResId gives the resource id the drawable was created from.
		return shadowOf(b.getDrawable()).getCreatedFromResId();
	}

	static int[][] cells(MapView v) throws Exception {
		Field f = MapView.class.getDeclaredField("cells");
		f.setAccessible(true);
		return (int[][]) f.get(v);
	}

	@Test
	public void receiverUnpacksTheRobotsMapAndTrack() {
		Robot robot = standIn.robots.get(0);
		// long runs (two-digit counts), single and double bytes, and value 3 after a byte's first cell
		for (int y = 0; y < Robot.MAP_SIZE; y++) {
			for (int x = 0; x < Robot.MAP_SIZE; x++) {
				// Rows below 10 are 0, rows 10 to 19 are 1, rows 20 to 39 mix values 0 to 3, the
				// rest are 0. For example y=20, x=4 gives (4+20)%3=0; x=5 gives (5*20)%4=0; y=21,
				// x=3 gives 63%4=3.
				robot.cells[y][x] = y < 10 ? 0 : y < 20 ? 1 : y < 40 ? (x % 4 == 0 ? (x + y) % 3 : (x * y) % 4) : 0;
			}
		}
		robot.track.add(new int[] { 20, 30 });
		robot.track.add(new int[] { 79, 30 });
		robot.x = 79;
		robot.y = 31;
		robot.cleanedCells = 1234;
		DeviceStatusNotifyReq receiver = DeviceStatusNotifyReq.getInstance(app);
		// The map frame alone sets mapData.maps and id; the track frame then fills the tracks of
		// the same mapData.
		receiver.onMessageReceived(null, push(robot, robot.mapFrame()));
		assertArrayEquals(robot.cells, DeviceStatusNotifyReq.mapData.maps);
		assertEquals(robot.serial, DeviceStatusNotifyReq.mapData.id);
		receiver.onMessageReceived(null, push(robot, robot.trackFrame()));
		MapData data = DeviceStatusNotifyReq.mapData;
		// This frame must give three track entries; the checks pin the first entry's type and the
		// third entry's converted coordinates and type.
		assertEquals(3, data.tracks.size());
		assertEquals(12, data.tracks.get(0).type);
		assertTrue(data.tracks.get(2).x == 29 && data.tracks.get(2).y == -19 && data.tracks.get(2).type == 9);
	}

	/** A frame as the cloud hands a robot's push to the app. */
	static Message push(Robot robot, byte[] frame) {
		// The receiver sees the message type and the sender's serial in the head, with the frame
		// Base64-encoded in a body named BODY.
		Message m = new Message();
		m.getHead().setMsgType("MSG_TRANSIT_SHAS_REQ");
		m.getHead().setFrom(robot.serial);
		Body body = new Body();
		body.setName("BODY");
		body.setText(Base64Util.encode(frame));
		m.getBodies().add(body);
		return m;
	}
}
