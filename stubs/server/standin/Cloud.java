// Stand-in for the maker's cloud message server (not the real service): a TCP server on
// 127.0.0.1:9999 speaking the com.jokoin.client wire format (the XML of ProtocolXmlTool), with accounts and
// robot bindings kept in memory. Robots (standin.Robot) push their messages through it.
package standin;

import com.jokoin.client.protocol.Base64Util;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;
import com.jokoin.client.protocol.ProtocolXmlTool;

import com.ralmenix.android.Util.MD5Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Cloud {

	public static final int PORT = 9999;
	/** From of the messages the cloud itself sends. */
	public static final String SERVER = "000000000000000000";
	private static final byte[] END = "\r\n\r\n".getBytes(StandardCharsets.UTF_8);

	/** account -> MD5(password) */
	public final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
	/** account -> phone */
	public final Map<String, String> phones = new ConcurrentHashMap<String, String>();
	/** serial -> robot, in the order added (the order of DEVICE_LIST) */
	public final Map<String, Robot> robots = Collections.synchronizedMap(new LinkedHashMap<String, Robot>());
	/** serial -> the account the robot is bound to */
	public final Map<String, String> bindings = new ConcurrentHashMap<String, String>();
	/** Every message received, in order. */
	public final List<Message> received = new CopyOnWriteArrayList<Message>();
	/** Every message sent, in order. */
	public final List<Message> sent = new CopyOnWriteArrayList<Message>();
	/**
	 * Version of UpdateServer.APK: a reported app version older than this gets the apk offered.
	 * It starts at the app's own version (1.0), so nothing is offered until a test (or the user of
	 * main) sets a newer one, e.g. "2.0".
	 */
	public volatile String appVersion = "1.0";
	/**
	 * When set, every report gets the module files of moduleFiles offered, after the apk when that
	 * is offered too.
	 */
	public volatile boolean offerModules = false;
	/** The module files offered, in order: the .mcu, then the .bin. */
	public final List<String> moduleFiles = new CopyOnWriteArrayList<String>(Arrays.asList(UpdateServer.MCU, UpdateServer.BIN));
	/** Print each message received and sent (the program run by main). */
	public volatile boolean verbose = false;

	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final Map<String, CountDownLatch> waiting = new ConcurrentHashMap<String, CountDownLatch>();
	private final AtomicInteger seq = new AtomicInteger(0);
	private ServerSocket serverSocket;
	private Thread acceptThread;

	public Cloud() {
		passwords.put(StandIn.DEMO_ACCOUNT, MD5Util.MD5(StandIn.DEMO_PASSWORD));
		phones.put(StandIn.DEMO_ACCOUNT, StandIn.DEMO_PHONE);
	}

	public void start() throws IOException {
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		serverSocket = ss;
		acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					Session session;
					try {
						session = new Session(ss.accept());
					} catch (IOException e) {
						return;
					}
					sessions.add(session);
					session.thread.start();
				}
			}
		}, "cloud-accept");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public void stop() {
		try {
			if (serverSocket != null)
				serverSocket.close();
		} catch (IOException e) {
		}
		for (Session session : sessions) {
			session.close();
		}
		for (CountDownLatch latch : waiting.values()) {
			latch.countDown();
		}
		try {
			if (acceptThread != null)
				acceptThread.join(2000);
			for (Session session : sessions) {
				session.thread.join(2000);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		sessions.clear();
	}

	/** The messages received of that type. */
	public List<Message> received(String msgType) {
		List<Message> list = new ArrayList<Message>();
		for (Message m : received) {
			if (msgType.equals(m.getHead().getMsgType()))
				list.add(m);
		}
		return list;
	}

	/** The accounts logged in now, one entry per connection. */
	public List<String> loggedIn() {
		List<String> list = new ArrayList<String>();
		for (Session session : sessions) {
			if (session.account != null)
				list.add(session.account);
		}
		return list;
	}

	/** A fresh MsgSeq for messages the cloud (or a robot) starts. */
	public String nextSeq() {
		return String.valueOf(seq.incrementAndGet());
	}

	/**
	 * Sends to every session logged in to the account the robot is bound to: msgType, From = the
	 * robot's serial, To = the session's client serial, a new MsgSeq, one body BODY with bodyText.
	 */
	public void push(Robot robot, String msgType, String bodyText) {
		String account = bindings.get(robot.serial);
		if (account == null)
			return;
		for (Session session : sessions) {
			if (account.equals(session.account)) {
				Message m = message(msgType, nextSeq(), robot.serial, session.client);
				Body body = new Body();
				body.setName("BODY");
				body.setText(bodyText);
				m.getBodies().add(body);
				session.send(m);
			}
		}
	}

	/** Binds the robot to the account when the account exists and the password is right. */
	public boolean bind(String account, String plainPassword, Robot robot) {
		String password = account == null ? null : passwords.get(account);
		if (password == null || plainPassword == null || !password.equals(MD5Util.MD5(plainPassword)))
			return false;
		robots.put(robot.serial, robot);
		bindings.put(robot.serial, account);
		return true;
	}

	public boolean isBound(Robot robot) {
		return bindings.containsKey(robot.serial);
	}

	/** True when response = MD5(MD5(password) + account) for an existing account. */
	public boolean checkResponse(String account, String response) {
		String password = account == null ? null : passwords.get(account);
		return password != null && response != null && MD5Util.MD5(password + account).equalsIgnoreCase(response);
	}

	private void handle(Session session, Message m) {
		received.add(m);
		if (verbose)
			System.out.println("<- " + m);
		String type = m.getHead().getMsgType();
		if (type == null)
			return;
		if (type.endsWith("_RSP")) {
			CountDownLatch latch = waiting.remove(String.valueOf(m.getHead().getMsgSeq()));
			if (latch != null)
				latch.countDown();
			return;
		}
		if (type.equals("MSG_ED_LOGIN_REQ")) {
			login(session, m);
		} else if (type.equals("MSG_CLIENT_HEATBEAT_REQ")) {
			session.send(reply(m, "0"));
		} else if (type.equals("MSG_ED_LOGOUT_REQ")) {
			session.account = null;
			session.send(reply(m, "0"));
		} else if (type.equals("MSG_TRANSIT_SHAS_REQ")) {
			transit(session, m);
		} else if (type.equals("MSG_CS_REPORT_CONFIG_REQ")) {
			session.send(reply(m, "0"));
			Body info = m.getBody("SOFTWARE_INFO");
			final String version = info == null ? null : info.getAttribute("Version");
			final Session s = session;
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					offerUpdates(s, version);
				}
			}, "cloud-update-offer");
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void login(Session session, Message m) {
		Body info = m.getBody("LOGIN_INFO");
		String account = info == null ? null : info.getAttribute("Account");
		boolean ok = checkResponse(account, info == null ? null : info.getAttribute("Response"));
		Message rsp = reply(m, ok ? "0" : "1");
		if (ok) {
			for (Session other : sessions) {
				if (other != session && account.equals(other.account)) {
					other.account = null;
					other.send(message("MSG_INFORM_CS_EXIT_REQ", nextSeq(), SERVER, other.client));
				}
			}
			session.client = m.getHead().getFrom();
			session.account = account;
			Body list = new Body();
			list.setName("DEVICE_LIST");
			synchronized (robots) {
				for (Robot robot : robots.values()) {
					if (account.equals(bindings.get(robot.serial))) {
						Body device = new Body();
						device.setName("DEVICE");
						device.setAttribute("Serial", robot.serial);
						device.setAttribute("Name", robot.name);
						device.setAttribute("Online", robot.on ? "1" : "2");
						list.getChildren().add(device);
					}
				}
			}
			rsp.getBodies().add(list);
		}
		session.send(rsp);
	}

	private void transit(Session session, Message m) {
		String serial = m.getHead().getTo();
		Robot robot = serial == null ? null : robots.get(serial);
		String account = session.account;
		boolean ok = robot != null && robot.on && account != null && account.equals(bindings.get(serial));
		Message rsp = reply(m, ok ? "0" : "1");
		rsp.getHead().setTo(serial);
		session.send(rsp);
		if (ok) {
			String rtu = rtu(m);
			if (rtu != null) {
				try {
					robot.onCommand(rtu);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/** The RTU hex of a TRANSIT_INFO body, or null. */
	public static String rtu(Message m) {
		Body body = m.getBody("BODY");
		if (body == null || body.getText() == null)
			return null;
		String text;
		try {
			text = new String(Base64Util.decode(body.getText().trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int start = text.indexOf("<RTU>");
		int end = text.indexOf("</RTU>");
		return start < 0 || end < start ? null : text.substring(start + 5, end).trim();
	}

	/** Offers the app or the module files, one notice at a time (each waits for the app's RSP). */
	private void offerUpdates(Session session, String version) {
		List<String> files = new ArrayList<String>();
		if (compareVersions(version, appVersion) < 0) {
			files.add(UpdateServer.APK);
		}
		if (offerModules) {
			files.addAll(moduleFiles);
		}
		for (String file : files) {
			if (session.socket.isClosed())
				return;
			String s = nextSeq();
			Message notify = message("MSG_SOFTWARE_UPDATE_NOTIFY_REQ", s, SERVER, session.client);
			Body download = new Body();
			download.setName("SOFTWARE_DOWNLOAD");
			download.setAttribute("Accout", UpdateServer.USER);
			download.setAttribute("Password", UpdateServer.PASSWORD);
			Body addr = new Body();
			addr.setName("ADDR");
			addr.setText("ftp://127.0.0.1:21/" + UpdateServer.DIR + "/" + file);
			download.getChildren().add(addr);
			notify.getBodies().add(download);
			CountDownLatch latch = new CountDownLatch(1);
			waiting.put(s, latch);
			session.send(notify);
			try {
				latch.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return;
			} finally {
				waiting.remove(s);
			}
		}
	}

	/** Compares dotted versions part by part as numbers; null or missing parts count as 0. */
	static int compareVersions(String a, String b) {
		String[] x = (a == null ? "" : a).split("\\.");
		String[] y = (b == null ? "" : b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? number(x[i]) : 0;
			int q = i < y.length ? number(y[i]) : 0;
			if (p != q)
				return p < q ? -1 : 1;
		}
		return 0;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static Message message(String type, String msgSeq, String from, String to) {
		Message m = new Message();
		m.getHead().setMsgType(type);
		m.getHead().setMsgSeq(msgSeq);
		m.getHead().setFrom(from);
		m.getHead().setTo(to);
		m.getHead().setKeep("0");
		return m;
	}

	/** The message as sent: its XML, then the "\r\n\r\n" that ends it. */
	static byte[] wire(Message m) {
		return (ProtocolXmlTool.renderToXml(m) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
	}

	/** *_REQ -> *_RSP, same MsgSeq, To = the sender, with RESULT Value/ErrorCode. */
	static Message reply(Message req, String errorCode) {
		String type = req.getHead().getMsgType();
		Message m = message(type.substring(0, type.length() - 4) + "_RSP", req.getHead().getMsgSeq(), SERVER, req.getHead().getFrom());
		Body result = new Body();
		result.setName("RESULT");
		result.setAttribute("Value", "0".equals(errorCode) ? "OK" : "FAIL");
		result.setAttribute("ErrorCode", errorCode);
		m.getBodies().add(result);
		return m;
	}

	/** One client connection. */
	private class Session implements Runnable {
		final Socket socket;
		final Thread thread;
		volatile String account;
		volatile String client = "020000000000000000";

		Session(Socket socket) {
			this.socket = socket;
			thread = new Thread(this, "cloud-session");
			thread.setDaemon(true);
		}

		@Override
		public void run() {
			try {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				int matched = 0;
				int c;
				while ((c = in.read()) != -1) {
					frame.write(c);
					matched = c == END[matched] ? matched + 1 : (c == END[0] ? 1 : 0);
					if (matched == END.length) {
						byte[] data = frame.toByteArray();
						frame.reset();
						matched = 0;
						if (new String(data, StandardCharsets.UTF_8).trim().isEmpty())
							continue;
						Message m;
						try {
							m = ProtocolXmlTool.parseToMessage(new ByteArrayInputStream(data, 0, data.length - END.length));
						} catch (Exception e) {
							System.err.println("Cloud: unreadable message: " + e);
							continue;
						}
						handle(this, m);
					}
				}
			} catch (IOException e) {
			} finally {
				close();
				sessions.remove(this);
			}
		}

		synchronized void send(Message m) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(wire(m));
				out.flush();
				sent.add(m);
				if (verbose)
					System.out.println("-> " + m);
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
