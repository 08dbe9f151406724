// Stand-in for the maker's robot vacuum (not the real robot or its firmware): a simulated robot on
// its own loopback address 127.0.0.N. It applies the command frames the app's YHCmd builds, keeps
// its state, timers and a map that fills in while it cleans, pushes its status, timers and map
// through the cloud stand-in (standin.Cloud) and its status to the app's LAN listener, and answers
// the LAN ports (12002 versions and upgrades, 12003, Wi-Fi search on 7001, configuration on
// 10069). Every socket is bound to loopback and every datagram goes to a loopback address.
package standin;

import com.jokoin.client.protocol.Base64Util;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;
import com.jokoin.client.protocol.ProtocolXmlTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class Robot {

	public static final int MAP_SIZE = 100;
	/** The app's LAN status listener (LANDeviceStatusNotify): the phone is 127.0.0.1. */
	public static final String APP_ADDRESS = "127.0.0.1";
	public static final int APP_PORT = 10684;
	/** Where the app's Wi-Fi search (EsptouchTask) waits for the answer. */
	public static final int ESPTOUCH_REPLY_PORT = 18266;
	/**
	 * Whether robots listen for commands on UDP 10684 of their own address. Off by default: the
	 * app's LAN listener binds 10684 on every address (new DatagramSocket(10684)), so a robot
	 * holding 127.0.0.N:10684 would keep the app from listening, and with the app listening a
	 * robot cannot bind it (and datagrams the app sends there reach the app's own listener).
	 * When on, a robot whose bind fails goes without it.
	 */
	public static volatile boolean listenCommandPort = false;

	/** The room the simulated robot cleans, in map cells (10 cm each): 60 x 40 cells = 24 m². */
	static final int ROOM_X = 20, ROOM_Y = 30, ROOM_W = 60, ROOM_H = 40;
	/** Cells cleaned per status or map query while working. */
	static final int STEPS_PER_QUERY = 40;

	private static final AtomicLong CONTACTS = new AtomicLong();
	private static final String TRANSIT = "MSG_TRANSIT_SHAS_REQ";

	private final Cloud cloud;
	public final String serial;
	public volatile String name;
	public volatile boolean on = true;
	/** Waiting to be added: answers only the Wi-Fi search (7001) and the configuration (10069). */
	public volatile boolean waiting = false;
	public final String ip;
	public volatile String type = "602";
	/** Wi-Fi module firmware, as reported on 12002 and in WIFIVER. */
	public volatile String moduleVersion = "HRWIFI_1.0.5";
	/** MCU firmware, as reported on 12002 and in MCUVER. */
	public volatile String mcuVersion = "HRMCU__1.0.5";

	// status (the payload of status frame 2531)
	/** 1 working, 2 pause, 3 finish, 4 going to the dock, 5 charging, 6 charged, 7 trouble */
	public volatile int state = 6;
	/** 1 random, 2 bow, 3 contour, 4 emphasis, 5 auto */
	public volatile int mode = 5;
	/** 1 off, 2 normal, 3 high */
	public volatile int fan = 2;
	/** 0 none, 1 up, 2 down, 3 left, 4 right */
	public volatile int direction = 0;
	/** 0 auto, 1..3 */
	public volatile int area = 0;
	public volatile int brush = 1;
	public volatile int battery = 100;
	/** 1 off, 2 on */
	public volatile int speech = 2;
	/** 1 off, 2 on */
	public volatile int autoCharge = 2;
	/** Water-tank cycle in seconds. */
	public volatile int tankCycle = 0x28;
	/** Fault bits: bits 16-23 status byte 20, bits 8-15 byte 21, bits 0-7 byte 22. */
	public volatile int faults = 0;

	/** Days 0 (Sunday) .. 6: {active 0/1, hour, minute}. */
	public final int[][] timers = new int[7][3];
	/** Last clock sync (id 2006): weekday, hour, minute, second; null before one. */
	public volatile int[] clock = null;
	/** cells[y][x]: 0 unknown, 1 cleaned, 2 wall. */
	public final int[][] cells = new int[MAP_SIZE][MAP_SIZE];
	/** The path of the current run, {x, y} in map cells: where each row starts and ends. */
	public final List<int[]> track = new CopyOnWriteArrayList<int[]>();
	/** Position in cells (starts on the dock, the room's corner). */
	public volatile int x = ROOM_X, y = ROOM_Y;
	public volatile int cleanedCells = 0;
	/** The bytes of the last firmware file downloaded by an upgrade, or null. */
	public volatile byte[] lastFirmware = null;
	/** What the last Wi-Fi search carried. */
	public volatile String wifiSsid, wifiBssid, wifiPassword;

	/** When the app last sent it a command (orders the answers to broadcasts). */
	volatile long lastContact = 0;

	private int swept = 0;
	private byte[] lastStatus = null;
	private final ExecutorService executor;
	private final List<DatagramSocket> sockets = new ArrayList<DatagramSocket>();
	private final List<Thread> threads = new ArrayList<Thread>();
	private volatile DatagramSocket port12002, port12003, port7001, port10069, port10684, pushSocket;

	public Robot(Cloud cloud, String serial, String name, String ip) {
		if (!ip.startsWith("127."))
			throw new IllegalArgumentException("a robot lives on loopback only: " + ip);
		this.cloud = cloud;
		this.serial = serial;
		this.name = name;
		this.ip = ip;
		// one thread, so frames are handled in order; it ends when idle
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "robot-" + Robot.this.serial);
						t.setDaemon(true);
						return t;
					}
				});
		pool.allowCoreThreadTimeOut(true);
		executor = pool;
	}

	/** Binds its sockets on its own address and joins the broadcast listeners (Lan). */
	public synchronized void start() {
		if (!sockets.isEmpty())
			return;
		if (!cloud.isBound(this))
			waiting = true;
		try {
			InetAddress address = InetAddress.getByName(ip);
			port12002 = listen(address, 12002);
			port12003 = listen(address, 12003);
			port7001 = listen(address, 7001);
			port10069 = listen(address, 10069);
			pushSocket = new DatagramSocket(new InetSocketAddress(address, 0));
			sockets.add(pushSocket);
			if (listenCommandPort) {
				try {
					port10684 = listen(address, APP_PORT);
				} catch (BindException e) {
					// the app holds it
				}
			}
		} catch (IOException e) {
			stop();
			throw new IllegalStateException("robot " + serial + " on " + ip + ": " + e, e);
		}
		Lan.register(this);
	}

	public synchronized void stop() {
		Lan.unregister(this);
		Lan.close(sockets, threads);
		port12002 = port12003 = port7001 = port10069 = port10684 = pushSocket = null;
	}

	private DatagramSocket listen(InetAddress address, final int port) throws IOException {
		final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, port));
		sockets.add(socket);
		threads.add(Lan.receiveLoop(socket, "robot-" + serial + "-" + port, new Lan.Receiver() {
			@Override
			public void received(byte[] data, InetSocketAddress from) {
				if (port == 10069)
					onConfig(data, from);
				else if (port == APP_PORT)
					onUdpCommand(data, from);
				else
					onLan(port, data, from);
			}
		}));
		return socket;
	}

	// ---- commands -------------------------------------------------------------------------

	/** One RTU frame (hex) for this robot, from the cloud or the LAN; handled in order. */
	public void onCommand(final String rtuHex) {
		if (!on)
			return;
		lastContact = CONTACTS.incrementAndGet();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				handle(rtuHex);
			}
		});
	}

	/** Sets the fault bits (see faults): a fault puts it in trouble, clearing them pauses it. */
	public void setFault(final int bits) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				faults = bits & 0xffffff;
				if (faults != 0) {
					state = 7;
					direction = 0;
				} else if (state == 7) {
					state = 2;
				}
				statusOut(true);
			}
		});
	}

	/** Pushes its status now: through the cloud when asked, and to the app's LAN listener (UDP 10684). */
	public void pushStatus(final boolean throughCloud) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (!on)
					return;
				byte[] s = statusPayload();
				lastStatus = s;
				if (throughCloud)
					cloud.push(Robot.this, TRANSIT, statusBody(Frame.build(2531, s)));
				pushLan(s);
			}
		});
	}

	private void handle(String hex) {
		if (!on)
			return;
		byte[] f = Frame.parse(hex);
		if (f == null)
			return;
		byte[] p = Frame.payload(f);
		boolean answer = false;
		switch (Frame.id(f)) {
			case 2529: // status query
				if (state == 1)
					sweep(STEPS_PER_QUERY);
				answer = true;
				break;
			case 2530: // control
				control(p);
				answer = true;
				break;
			case 2002: // timers: query, set, cancel
				timers(p);
				cloud.push(this, TRANSIT, statusBody(Frame.build(2003, timerPayload())));
				break;
			case 2006: // clock
				if (p.length >= 4)
					clock = new int[] { p[0] & 0xff, p[1] & 0xff, p[2] & 0xff, p[3] & 0xff };
				break;
			case 513: // map query
				if (state == 1)
					sweep(STEPS_PER_QUERY);
				pushMap();
				break;
			default:
				break;
		}
		statusOut(answer);
	}

	/** Pushes the status through the cloud when asked for or changed; to the LAN when changed. */
	private void statusOut(boolean always) {
		if (!on)
			return;
		byte[] s = statusPayload();
		boolean changed = !Arrays.equals(s, lastStatus);
		lastStatus = s;
		if (always || changed)
			cloud.push(this, TRANSIT, statusBody(Frame.build(2531, s)));
		if (changed)
			pushLan(s);
	}

	private void control(byte[] p) {
		if (p.length == 0)
			return;
		int b1 = at(p, 1), b2 = at(p, 2), b3 = at(p, 3), b4 = at(p, 4), b5 = at(p, 5);
		switch (p[0] & 0xff) {
			case 1: // dock (with a direction: drive)
				if (b3 != 0)
					drive(b3);
				else
					dock();
				break;
			case 2: // clean (with a direction: drive)
				if (b3 != 0)
					drive(b3);
				else
					startCleaning(b1, b4);
				break;
			case 3: // drive: fan, direction; all zero = pause
				if (b2 != 0)
					fan = b2;
				if (b3 != 0)
					drive(b3);
				if ((b1 | b2 | b3 | b4 | b5) == 0)
					pause();
				break;
			case 4: // settings, told apart by length
				if (p.length == 6 && b5 != 0)
					speech = b5;
				else if (p.length == 8 && at(p, 7) != 0)
					autoCharge = at(p, 7);
				else if (p.length == 9 && at(p, 8) != 0)
					tankCycle = at(p, 8);
				break;
			default:
				break;
		}
	}

	private static int at(byte[] p, int i) {
		return i < p.length ? p[i] & 0xff : 0;
	}

	private void drive(int d) {
		direction = d >= 1 && d <= 4 ? d : 0;
	}

	private void dock() {
		direction = 0;
		if (state != 4 && state != 5 && state != 6 && state != 7)
			state = 4;
	}

	private void pause() {
		direction = 0;
		if (state == 1 || state == 4)
			state = 2;
	}

	/** Starts (mode/area 0 = keep); from anything but pause a new run with a fresh map. */
	private void startCleaning(int newMode, int newArea) {
		if (faults != 0)
			return;
		if (newMode == 6) { // power: auto with the fan high
			mode = 5;
			fan = 3;
		} else if (newMode >= 1 && newMode <= 5) {
			mode = newMode;
		}
		if (newArea >= 1 && newArea <= 3)
			area = newArea;
		if (state != 1 && state != 2)
			newRun();
		direction = 0;
		state = 1;
	}

	private void newRun() {
		for (int[] row : cells) {
			Arrays.fill(row, 0);
		}
		track.clear();
		swept = 0;
		cleanedCells = 0;
	}

	/** Sweeps the room row by row (boustrophedon), marking cells cleaned and walls seen. */
	private void sweep(int steps) {
		for (int k = 0; k < steps && state == 1; k++) {
			if (swept >= ROOM_W * ROOM_H) {
				state = 3;
				break;
			}
			int row = swept / ROOM_W;
			int col = swept % ROOM_W;
			if (row % 2 == 1)
				col = ROOM_W - 1 - col;
			x = ROOM_X + col;
			y = ROOM_Y + row;
			if (cells[y][x] != 1) {
				cells[y][x] = 1;
				cleanedCells++;
			}
			for (int dy = -1; dy <= 1; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					int wx = x + dx, wy = y + dy;
					if (wx < ROOM_X || wx >= ROOM_X + ROOM_W || wy < ROOM_Y || wy >= ROOM_Y + ROOM_H)
						cells[wy][wx] = 2;
				}
			}
			if (swept % ROOM_W == 0 || swept % ROOM_W == ROOM_W - 1)
				track.add(new int[] { x, y });
			swept++;
		}
	}

	private void timers(byte[] p) {
		if (p.length >= 4 && p[0] == 1) {
			for (int d = 0; d < 7; d++) {
				if ((p[1] & 1 << d) != 0) {
					timers[d][0] = 1;
					timers[d][1] = p[2] & 0xff;
					timers[d][2] = p[3] & 0xff;
				}
			}
		} else if (p.length >= 2 && p[0] == 2) {
			for (int d = 0; d < 7; d++) {
				if ((p[1] & 1 << d) != 0)
					Arrays.fill(timers[d], 0);
			}
		}
	}

	// ---- what it sends --------------------------------------------------------------------

	/** The 11-byte payload of status frame 2531. */
	public byte[] statusPayload() {
		int f = faults;
		return new byte[] { (byte) state, (byte) mode, (byte) fan, (byte) direction, (byte) area, (byte) brush,
				(byte) battery, (byte) speech, (byte) (f >> 16), (byte) (f >> 8), (byte) f };
	}

	/** The 21-byte payload of timer frame 2003: days 0..6 {active, hour, minute}. */
	public byte[] timerPayload() {
		byte[] b = new byte[21];
		for (int d = 0; d < 7; d++) {
			for (int i = 0; i < 3; i++) {
				b[d * 3 + i] = (byte) timers[d][i];
			}
		}
		return b;
	}

	/** BODY text of a status-like push: Base64 of NAME, RTU, TYPE, WIFIVER, MCUVER. */
	String statusBody(String rtu) {
		String text = "<NAME>" + name + "</NAME><RTU>" + rtu + "</RTU><TYPE>" + type + "</TYPE><WIFIVER>"
				+ moduleVersion + "</WIFIVER><MCUVER>" + mcuVersion + "</MCUVER>";
		return Base64Util.encode(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Map frame: 0, eight bytes the app skips (0), the packed cells. */
	public byte[] mapFrame() {
		byte[] packed = Frame.packMap(cells);
		byte[] m = new byte[9 + packed.length];
		System.arraycopy(packed, 0, m, 9, packed.length);
		return m;
	}

	/**
	 * Track frame: 1, cleaned area in m², point count (2 bytes LE, the app skips them), then the
	 * points of track and where it is now, each as signed bytes (x, y) counted from the map's centre
	 * (cell 50, 50), as MapView draws them.
	 */
	public byte[] trackFrame() {
		List<int[]> points = new ArrayList<int[]>(track);
		int[] last = points.isEmpty() ? null : points.get(points.size() - 1);
		if (last == null || last[0] != x || last[1] != y)
			points.add(new int[] { x, y });
		byte[] t = new byte[4 + 2 * points.size()];
		t[0] = 1;
		t[1] = (byte) Math.min(127, cleanArea());
		t[2] = (byte) points.size();
		t[3] = (byte) (points.size() >> 8);
		for (int i = 0; i < points.size(); i++) {
			t[4 + 2 * i] = (byte) (points.get(i)[0] - MAP_SIZE / 2);
			t[5 + 2 * i] = (byte) (points.get(i)[1] - MAP_SIZE / 2);
		}
		return t;
	}

	/** Cleaned area in m² (a cell is 10 cm x 10 cm). */
	public int cleanArea() {
		return cleanedCells / 100;
	}

	private void pushMap() {
		cloud.push(this, TRANSIT, Base64Util.encode(mapFrame()));
		cloud.push(this, TRANSIT, Base64Util.encode(trackFrame()));
	}

	/** MSG_TRANSIT_SHAS_REQ From = serial to the app's LAN listener, from its own address. */
	private void pushLan(byte[] status) {
		DatagramSocket s = pushSocket;
		if (s == null || !cloud.isBound(this))
			return;
		Message m = Cloud.message(TRANSIT, cloud.nextSeq(), serial, "020000000000000000");
		Body body = new Body();
		body.setName("BODY");
		body.setText(statusBody(Frame.build(2531, status)));
		m.getBodies().add(body);
		send(s, Cloud.wire(m), new InetSocketAddress(APP_ADDRESS, APP_PORT));
	}

	private static void send(DatagramSocket s, byte[] data, InetSocketAddress to) {
		if (s == null || to.getAddress() == null || !to.getAddress().isLoopbackAddress())
			return;
		try {
			s.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			// closed, or nobody there
		}
	}

	private static void send(DatagramSocket s, String text, InetSocketAddress to) {
		send(s, text.getBytes(StandardCharsets.UTF_8), to);
	}

	private static Message parse(byte[] data) {
		String text = new String(data, StandardCharsets.UTF_8).trim();
		if (text.isEmpty())
			return null;
		try {
			return ProtocolXmlTool.parseToMessage(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return null;
		}
	}

	// ---- LAN ------------------------------------------------------------------------------

	/** A datagram on 12002, 12003 or 7001 (broadcast via Lan, or to its own address). */
	void onLan(int port, byte[] data, InetSocketAddress from) {
		if (!on)
			return;
		String text = new String(data, StandardCharsets.UTF_8);
		if (port == 7001) {
			if (waiting)
				esptouch(text, from);
			return;
		}
		if (waiting)
			return;
		String line = text.trim();
		if (port == 12003) {
			if (line.startsWith("id:"))
				send(port12003, "id:" + serial + "\n", from);
		} else if (port == 12002) {
			if (line.startsWith("version_mcu:")) {
				String id = bracket(line);
				if (id != null && matches(id))
					send(port12002, "version:" + mcuVersion + "," + serial + "\n", from);
			} else if (line.startsWith("version:")) {
				String id = bracket(line);
				if (id == null || id.isEmpty() || matches(id))
					send(port12002, "version:" + moduleVersion + "," + serial + "\n", from);
			} else if (line.startsWith("upgrade_mcu:")) {
				String id = bracket(line);
				int comma = line.indexOf("],");
				if (id != null && matches(id) && comma > 0)
					upgrade(line.substring(comma + 2).trim(), true, from);
			} else if (line.startsWith("upgrade:")) {
				upgrade(line.substring("upgrade:".length()).trim(), false, from);
			}
		}
	}

	private static String bracket(String line) {
		int a = line.indexOf('[');
		int b = line.indexOf(']', a + 1);
		return a < 0 || b < 0 ? null : line.substring(a + 1, b).trim();
	}

	/** Its serial, or the end of it (the app drops the "018019" prefix). */
	private boolean matches(String id) {
		return !id.isEmpty() && serial.endsWith(id);
	}

	/** Downloads the firmware named in an upgrade line, then answers OK or FAIL. */
	private void upgrade(final String url, final boolean mcu, final InetSocketAddress from) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] bytes = download(url);
				boolean ok = bytes != null && bytes.length > 0;
				if (ok) {
					lastFirmware = bytes;
					String file = url.substring(url.lastIndexOf('/') + 1);
					if (mcu && file.endsWith(".mcu"))
						file = file.substring(0, file.length() - 4);
					if (!file.isEmpty()) {
						if (mcu)
							mcuVersion = file;
						else
							moduleVersion = file;
					}
				}
				send(port12002, (mcu ? "upgrade_mcu:" : "upgrade:") + (ok ? "OK" : "FAIL") + "\n", from);
				if (ok)
					pushStatus(true);
			}
		}, "robot-" + serial + "-upgrade");
		t.setDaemon(true);
		t.start();
	}

	/** The whole body of an http URL on 127.0.0.x, or null (other hosts, errors, short bodies). */
	static byte[] download(String url) {
		try {
			URL u = new URL(url);
			if (!"http".equals(u.getProtocol()) || !u.getHost().startsWith("127.0.0."))
				return null;
			HttpURLConnection c = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			try {
				if (c.getResponseCode() != 200)
					return null;
				byte[] body;
				try (InputStream in = c.getInputStream()) {
					body = in.readAllBytes();
				}
				long length = c.getContentLengthLong();
				if (length >= 0 && length != body.length)
					return null;
				return body;
			} finally {
				c.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Wi-Fi search "ssid\nbssid\npassword": answers [1, its BSSID (6), its IPv4 (4)] to port 18266. */
	private void esptouch(String text, InetSocketAddress from) {
		String[] parts = text.split("\n", 3);
		if (parts.length < 3)
			return;
		wifiSsid = parts[0];
		wifiBssid = parts[1];
		wifiPassword = parts[2];
		byte[] r = new byte[11];
		r[0] = 1;
		byte[] mac = bssid();
		System.arraycopy(mac, 0, r, 1, 6);
		byte[] address;
		try {
			address = InetAddress.getByName(ip).getAddress();
		} catch (IOException e) {
			return;
		}
		System.arraycopy(address, 0, r, 7, 4);
		send(port7001, r, new InetSocketAddress(from.getAddress(), ESPTOUCH_REPLY_PORT));
	}

	/** Its Wi-Fi module's MAC: 18:FE:34 and the last six digits of the serial. */
	public byte[] bssid() {
		int n;
		try {
			n = Integer.parseInt(serial.substring(Math.max(0, serial.length() - 6)));
		} catch (NumberFormatException e) {
			n = serial.hashCode();
		}
		return new byte[] { 0x18, (byte) 0xFE, 0x34, (byte) (n >> 16), (byte) (n >> 8), (byte) n };
	}

	/** MSG_DEV_CONFIG_REQ on 10069: binds itself to the account, answers MSG_DEV_NOTIFY_REQ. */
	private void onConfig(byte[] data, InetSocketAddress from) {
		if (!on || !waiting)
			return;
		Message m = parse(data);
		if (m == null || !"MSG_DEV_CONFIG_REQ".equals(m.getHead().getMsgType()))
			return;
		Body list = m.getBody("CONFIG_LIST");
		if (list == null)
			return;
		Body server = child(list, "SERVER_INFO");
		Body newName = child(list, "name");
		String account = server == null ? null : server.getAttribute("Account");
		String password = server == null ? null : server.getAttribute("Password");
		String oldName = name;
		if (newName != null && newName.getText() != null && !newName.getText().trim().isEmpty())
			name = newName.getText().trim();
		boolean ok = cloud.bind(account, password, this);
		if (ok)
			waiting = false;
		else
			name = oldName;
		Message r = Cloud.message("MSG_DEV_NOTIFY_REQ", cloud.nextSeq(), serial,
				m.getHead().getFrom() != null ? m.getHead().getFrom() : "000000000000000000");
		Body bind = new Body();
		bind.setName("BIND_RET");
		bind.setAttribute("ErrorCode", ok ? "0" : "300100");
		r.getBodies().add(bind);
		if (ok) {
			Body login = new Body();
			login.setName("LOGIN_RET");
			login.setAttribute("ErrorCode", "0");
			r.getBodies().add(login);
		}
		Body id = new Body();
		id.setName("DEVICE_ID");
		id.setText(serial);
		r.getBodies().add(id);
		send(port10069, Cloud.wire(r), from);
	}

	private static Body child(Body body, String name) {
		for (Body b : body.getChildren()) {
			if (name.equalsIgnoreCase(b.getName()))
				return b;
		}
		return null;
	}

	/** MSG_TRANSIT_SHAS_REQ on its own UDP 10684: answers RSP ErrorCode 0 and runs the RTU. */
	private void onUdpCommand(byte[] data, InetSocketAddress from) {
		if (!on)
			return;
		Message m = parse(data);
		if (m == null || !TRANSIT.equals(m.getHead().getMsgType()) || !serial.equals(m.getHead().getTo()))
			return;
		// From and To stay as in the request, as in the app's own LAN answer
		Message r = Cloud.reply(m, "0");
		r.getHead().setFrom(m.getHead().getFrom());
		r.getHead().setTo(m.getHead().getTo());
		send(port10684, Cloud.wire(r), from);
		String rtu = Cloud.rtu(m);
		if (rtu != null)
			onCommand(rtu);
	}
}
