// Stand-in for the Wi-Fi side of the maker's robots (not the real robots or network): one listener
// on the loopback "broadcast" address 127.0.0.255 for each broadcast port (12002 versions/upgrades,
// 12003 LAN ids, 7001 Wi-Fi search), handing each datagram to every simulated robot
// (standin.Robot), which answers from its own socket on its own 127.0.0.N address.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Lan {

	public static final String BROADCAST = "127.0.0.255";
	public static final int[] PORTS = { 12002, 12003, 7001 };

	private static final List<Robot> robots = new CopyOnWriteArrayList<Robot>();
	private static final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
	private static final List<Thread> threads = new ArrayList<Thread>();

	public static synchronized void start() {
		if (!sockets.isEmpty())
			return;
		try {
			InetAddress address = InetAddress.getByName(BROADCAST);
			for (final int port : PORTS) {
				final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, port));
				sockets.add(socket);
				threads.add(receiveLoop(socket, "lan-" + port, new Receiver() {
					@Override
					public void received(byte[] data, InetSocketAddress from) {
						dispatch(port, data, from);
					}
				}));
			}
		} catch (IOException e) {
			stop();
			throw new IllegalStateException("LAN listeners on " + BROADCAST + ": " + e, e);
		}
	}

	public static synchronized void stop() {
		close(sockets, threads);
	}

	/** Closes the sockets, waits for their receive loops to end and empties both lists. */
	static void close(List<DatagramSocket> sockets, List<Thread> threads) {
		for (DatagramSocket s : sockets) {
			s.close();
		}
		for (Thread t : threads) {
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		sockets.clear();
		threads.clear();
	}

	/** What a receive loop hands each datagram to. */
	interface Receiver {
		void received(byte[] data, InetSocketAddress from);
	}

	/**
	 * Starts a daemon thread that hands each datagram the socket gets to the receiver, until the
	 * socket is closed.
	 */
	static Thread receiveLoop(final DatagramSocket socket, String name, final Receiver receiver) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[65536];
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(p);
					} catch (IOException e) {
						return;
					}
					try {
						receiver.received(Arrays.copyOf(p.getData(), p.getLength()), (InetSocketAddress) p.getSocketAddress());
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		}, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void register(Robot robot) {
		if (!robots.contains(robot))
			robots.add(robot);
	}

	static void unregister(Robot robot) {
		robots.remove(robot);
	}

	/**
	 * Every robot gets the datagram, in random order. On 12002 (version:? names no robot) the one
	 * the app sent a command to last answers first, as the app takes the first answer for the
	 * robot it shows.
	 */
	private static void dispatch(int port, byte[] data, InetSocketAddress from) {
		List<Robot> order = new ArrayList<Robot>(robots);
		Collections.shuffle(order);
		if (port == 12002) {
			Collections.sort(order, new Comparator<Robot>() {
				@Override
				public int compare(Robot a, Robot b) {
					return Long.compare(b.lastContact, a.lastContact);
				}
			});
		}
		for (Robot robot : order) {
			try {
				robot.onLan(port, data, from);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
