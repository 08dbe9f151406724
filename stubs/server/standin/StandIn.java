// Stand-in program for the maker's cloud, its update server and its robots (not the real services),
// on 127.0.0.1 only: the cloud message server (TCP 9999), its HTTP service (port 80), the update
// server (FTP 2121) and simulated robots (standin.Robot, standin.Lan). main() runs it until killed;
// tests call StandIn.start() and stop() in-process.
package standin;

import java.util.ArrayList;
import java.util.List;

public class StandIn {

	public static final String DEMO_ACCOUNT = "demo";
	public static final String DEMO_PASSWORD = "demo123";
	public static final String DEMO_PHONE = "13800000000";

	public Cloud cloud;
	public HttpApi http;
	public UpdateServer update;
	/** Robot One and Robot Two (bound to demo), then the robot waiting to be added (unbound). */
	public final List<Robot> robots = new ArrayList<Robot>();

	public static void main(String[] args) throws Exception {
		// Alone, nothing else holds UDP 10684, so the robots take their command port.
		Robot.listenCommandPort = true;
		StandIn standIn = start();
		standIn.cloud.verbose = true;
		System.out.println("Stand-in running on 127.0.0.1: cloud TCP " + Cloud.PORT + ", HTTP " + HttpApi.PORT
				+ ", FTP " + UpdateServer.PORT + "; account " + DEMO_ACCOUNT + " / " + DEMO_PASSWORD);
		for (Robot robot : standIn.robots) {
			System.out.println("  robot " + robot.serial + " \"" + robot.name + "\""
					+ (standIn.cloud.isBound(robot) ? " bound to " + standIn.cloud.bindings.get(robot.serial) : " waiting to be added"));
		}
		Thread.currentThread().join();
	}

	/** Starts every part; when one fails, the parts already started are stopped again. */
	public static StandIn start() throws Exception {
		StandIn s = new StandIn();
		try {
			s.cloud = new Cloud();
			s.http = new HttpApi(s.cloud);
			s.update = new UpdateServer();
			s.robots.add(new Robot(s.cloud, "018019000000000001", "Robot One", "127.0.0.2"));
			s.robots.add(new Robot(s.cloud, "018019000000000002", "Robot Two", "127.0.0.3"));
			s.robots.add(new Robot(s.cloud, "018019000000000003", "Robot Three", "127.0.0.4"));
			for (Robot robot : s.robots) {
				s.cloud.robots.put(robot.serial, robot);
			}
			s.cloud.bind(DEMO_ACCOUNT, DEMO_PASSWORD, s.robots.get(0));
			s.cloud.bind(DEMO_ACCOUNT, DEMO_PASSWORD, s.robots.get(1));
			s.cloud.start();
			s.http.start();
			s.update.start();
			for (Robot robot : s.robots) {
				robot.start();
			}
			Lan.start();
		} catch (Exception e) {
			s.stop();
			throw e;
		}
		return s;
	}

	/** Closes every socket and thread, so start() can run again. */
	public void stop() {
		try {
			Lan.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Robot robot : robots) {
			try {
				robot.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (cloud != null)
			cloud.stop();
		if (http != null)
			http.stop();
		if (update != null)
			update.stop();
	}

	/** The robot with that serial, or null. */
	public Robot robot(String serial) {
		for (Robot robot : robots) {
			if (robot.serial.equals(serial))
				return robot;
		}
		return null;
	}
}
