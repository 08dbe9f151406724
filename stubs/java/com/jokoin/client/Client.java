// Stand-in for com.jokoin.client.Client (the vendor client library): a TCP or UDP client for cloud
// messages (the XML of ProtocolXmlTool). On TCP each message ends with "\r\n\r\n"; over UDP one datagram
// holds one message. A reader thread completes the request waiting for the same MsgSeq, hands other
// messages to the receivers whose acceptMessageType() equals their MsgType, and every message to the
// broadcast receivers.
package com.jokoin.client;

import com.jokoin.client.exception.RequestTimeOutException;
import com.jokoin.client.protocol.Message;
import com.jokoin.client.protocol.ProtocolXmlTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Client implements MessageDispatcher {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final byte[] END = "\r\n\r\n".getBytes(UTF8);

	private final boolean tcp;
	private volatile InetSocketAddress remoteAddress;
	private volatile InetSocketAddress localAddress;
	private volatile int requestTimeout = 20000;

	private volatile boolean started;
	private volatile Socket socket;
	private volatile OutputStream out;
	private volatile DatagramSocket datagramSocket;
	private Thread reader;
	private final Object writeLock = new Object();

	private final List<AutoResponseMessageReceiver> receivers = new CopyOnWriteArrayList<AutoResponseMessageReceiver>();
	private final List<SocketBroadcastReceiver> broadcastReceivers = new CopyOnWriteArrayList<SocketBroadcastReceiver>();
	private final Map<String, Waiter> waiters = new ConcurrentHashMap<String, Waiter>();

	private static class Waiter {
		final CountDownLatch latch = new CountDownLatch(1);
		volatile Message reply;
	}

	private Client(boolean tcp) {
		this.tcp = tcp;
	}

	public static Client newTcpClient() {
		return new Client(true);
	}

	public static Client newUdpClient() {
		return new Client(false);
	}

	public void setRemoteAddress(InetSocketAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public void setLocalAddress(InetSocketAddress localAddress) {
		this.localAddress = localAddress;
	}

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * TCP: connects to the remote address. UDP: binds to the local address, or to any free port.
	 * A failure is printed and leaves isStarted() false.
	 */
	public synchronized void start() {
		if (started)
			return;
		try {
			if (tcp) {
				final Socket s = new Socket();
				try {
					s.connect(remoteAddress, requestTimeout);
				} catch (IOException | RuntimeException e) {
					s.close();
					throw e;
				}
				socket = s;
				out = s.getOutputStream();
				started = true;
				startThread(new Runnable() {
					@Override
					public void run() {
						readTcp(s);
					}
				});
			} else {
				final DatagramSocket ds = localAddress != null ? new DatagramSocket(localAddress) : new DatagramSocket();
				datagramSocket = ds;
				started = true;
				startThread(new Runnable() {
					@Override
					public void run() {
						readUdp(ds);
					}
				});
			}
		} catch (IOException | RuntimeException e) {
			System.err.println("Client: cannot start " + (tcp ? "TCP to " + remoteAddress : "UDP on " + localAddress) + ": " + e);
		}
	}

	/**
	 * Closes the socket; waiting requests fail at once. Waits (up to a second) for the reader
	 * thread to end, so the local port is free again when stop() returns.
	 */
	public void stop() {
		Thread t;
		synchronized (this) {
			started = false;
			Socket s = socket;
			DatagramSocket ds = datagramSocket;
			socket = null;
			out = null;
			datagramSocket = null;
			closeQuietly(s, ds);
			failWaiters();
			t = reader;
			reader = null;
		}
		if (t != null && t != Thread.currentThread()) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void registerMessageReceiver(AutoResponseMessageReceiver receiver) {
		receivers.add(receiver);
	}

	public void unregisterMessageReceiver(AutoResponseMessageReceiver receiver) {
		receivers.remove(receiver);
	}

	public void unregisterAllMessageReceiver() {
		receivers.clear();
	}

	public void registerBroadcastReceiver(SocketBroadcastReceiver receiver) {
		broadcastReceivers.add(receiver);
	}

	/**
	 * Sends without waiting; a failure is printed, never thrown.
	 */
	@Override
	public void sendWithoutResponse(Message message) {
		send(message, remoteAddress);
	}

	public Message sendMessage(Message message) throws RequestTimeOutException {
		return sendMessage(message, requestTimeout);
	}

	/**
	 * Waits for the message with the same MsgSeq. No reply in time, a client that is not started
	 * or a failed send all end in RequestTimeOutException.
	 */
	public Message sendMessage(Message message, int timeout) throws RequestTimeOutException {
		String seq = String.valueOf(message.getHead().getMsgSeq());
		Waiter waiter = new Waiter();
		waiters.put(seq, waiter);
		try {
			if (!started || !send(message, remoteAddress))
				throw new RequestTimeOutException("not sent: " + message.getHead().getMsgType() + " seq=" + seq);
			if (!waiter.latch.await(timeout, TimeUnit.MILLISECONDS))
				throw new RequestTimeOutException("no reply in " + timeout + " ms: " + message.getHead().getMsgType() + " seq=" + seq);
			if (waiter.reply == null)
				throw new RequestTimeOutException("connection closed: " + message.getHead().getMsgType() + " seq=" + seq);
			return waiter.reply;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RequestTimeOutException("interrupted: " + message.getHead().getMsgType() + " seq=" + seq);
		} finally {
			waiters.remove(seq, waiter);
		}
	}

	private boolean send(Message message, SocketAddress target) {
		try {
			byte[] data = ProtocolXmlTool.renderToXml(message).getBytes(UTF8);
			if (tcp) {
				synchronized (writeLock) {
					OutputStream o = out;
					if (o == null)
						throw new IOException("not connected");
					o.write(data);
					o.write(END);
					o.flush();
				}
			} else {
				DatagramSocket ds = datagramSocket;
				if (ds == null || target == null)
					throw new IOException(ds == null ? "not started" : "no remote address");
				ds.send(new DatagramPacket(data, data.length, target));
			}
			return true;
		} catch (IOException | RuntimeException e) {
			System.err.println("Client: cannot send " + message.getHead().getMsgType() + ": " + e);
			return false;
		}
	}

	private void startThread(Runnable runnable) {
		reader = new Thread(runnable, tcp ? "Client-tcp-reader" : "Client-udp-reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void readTcp(Socket s) {
		try {
			InputStream in = s.getInputStream();
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				pending.write(buffer, 0, n);
				byte[] data = pending.toByteArray();
				int start = 0;
				int end;
				while ((end = indexOf(data, END, start)) != -1) {
					handle(Arrays.copyOfRange(data, start, end), this);
					start = end + END.length;
				}
				pending.reset();
				pending.write(data, start, data.length - start);
			}
		} catch (IOException e) {
			if (socket == s)
				System.err.println("Client: connection lost: " + e);
		} finally {
			synchronized (this) {
				if (socket == s) {
					started = false;
					closeQuietly(s, null);
					socket = null;
					out = null;
					failWaiters();
				}
			}
		}
	}

	private void readUdp(DatagramSocket ds) {
		byte[] buffer = new byte[65536];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				ds.receive(packet);
				final SocketAddress sender = packet.getSocketAddress();
				handle(Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()),
						new MessageDispatcher() {
							@Override
							public void sendWithoutResponse(Message message) {
								send(message, sender);
							}
						});
			}
		} catch (IOException e) {
			if (datagramSocket == ds)
				System.err.println("Client: UDP receive failed: " + e);
		} finally {
			synchronized (this) {
				if (datagramSocket == ds) {
					started = false;
					ds.close();
					datagramSocket = null;
					failWaiters();
				}
			}
		}
	}

	private void handle(byte[] data, MessageDispatcher dispatcher) {
		if (new String(data, UTF8).trim().isEmpty())
			return;
		Message message;
		try {
			message = ProtocolXmlTool.parseToMessage(new ByteArrayInputStream(data));
		} catch (Exception e) {
			System.err.println("Client: unreadable message: " + e);
			return;
		}
		String type = message.getHead().getMsgType();
		Waiter waiter = type != null && type.endsWith("_REQ") ? null : waiters.get(String.valueOf(message.getHead().getMsgSeq()));
		if (waiter != null) {
			waiter.reply = message;
			waiter.latch.countDown();
		} else if (type != null) {
			for (AutoResponseMessageReceiver receiver : receivers) {
				if (type.equals(receiver.acceptMessageType())) {
					try {
						receiver.onMessageReceived(dispatcher, message);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
		for (SocketBroadcastReceiver receiver : broadcastReceivers) {
			try {
				receiver.onMessageReceived(dispatcher, message);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private void failWaiters() {
		for (Waiter waiter : waiters.values()) {
			waiter.latch.countDown();
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	private static void closeQuietly(Socket s, DatagramSocket ds) {
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
		}
		if (ds != null)
			ds.close();
	}
}
