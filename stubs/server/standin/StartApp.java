// The README's start command (not a stand-in): runs the stand-in program on 127.0.0.1 and the app
// in Robolectric, its host, beside it. It opens LoginActivity, logs in as the demo account and
// prints what the robot list shows.
package standin;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralmenix.android.roomba.AppHarness;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.StartActivity;
import com.ralmenix.android.roomba.entity.RobotInfoBean;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class StartApp extends AppHarness {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartApp.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		System.out.println("Stand-in running on 127.0.0.1; opening LoginActivity and logging in as "
				+ StandIn.DEMO_ACCOUNT + " / " + StandIn.DEMO_PASSWORD);
		StartActivity start = login();
		final ListView list = (ListView) start.findViewById(R.id.listview_roomba);
		waitFor("the robot list", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Let the status queries the list sends on start come back.
		settle(3000);
		ListAdapter adapter = list.getAdapter();
		System.out.println("Robot list:");
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof RobotInfoBean) {
				RobotInfoBean robot = (RobotInfoBean) item;
				System.out.println("  " + robot.getName() + " (" + robot.getId() + "): online "
						+ robot.getOnlineState() + ", " + robot.getWorkingState() + ", battery " + robot.getPowerDetails() + "%");
			}
		}
	}
}
