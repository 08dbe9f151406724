package com.ralmenix.android.esptouch.upd;

import android.content.Context;
import android.util.Log;

import com.ralmenix.android.esptouch.util.EspNetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * Plain-text UDP requests to the robots (id, version and upgrade lines).
 * The socket is opened on first use and kept until close(): one broadcast may be answered by
 * several robots, and each later receive() returns the next reply already waiting. A call after
 * close() opens a new socket.
 */
public class UDPSocketClient {

	private static final String TAG = "UDPSocketClient";
	/** Sends per receive/update call. Static, so a change applies to every client. */
	public static int COUNT = 1;
	private static final int RECEIVE_TIMEOUT = 3 * 1000;
	// the robot downloads the firmware before it answers
	private static final int UPDATE_TIMEOUT = 30 * 1000;

	private volatile DatagramSocket mSocket = null;

	public UDPSocketClient() {
	}

	/**
	 * Returns the first reply as "<reply text>/" + sender InetAddress ("/a.b.c.d"), so the text
	 * after the first "/" and one more character is the sender's IP; "" when nothing comes.
	 */
	public String receive(byte[] data, String broadcastIp, int port, Context context) {
		DatagramPacket reply = request(data, broadcastIp, port, context, RECEIVE_TIMEOUT);
		if (reply == null) {
			return "";
		}
		return new String(reply.getData(), 0, reply.getLength()) + "/" + reply.getAddress().toString();
	}

	/**
	 * Returns the reply text, "" when nothing comes.
	 */
	public String update(byte[] data, String ip, int port, Context context) {
		DatagramPacket reply = request(data, ip, port, context, UPDATE_TIMEOUT);
		if (reply == null) {
			return "";
		}
		return new String(reply.getData(), 0, reply.getLength());
	}

	public void sendData(byte[] data, String ip, int port) throws IOException {
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
		} finally {
			socket.close();
		}
	}

	public void close() {
		DatagramSocket socket = mSocket;
		mSocket = null;
		if (socket != null) {
			socket.close();
		}
	}

	private DatagramPacket request(byte[] data, String ip, int port, Context context, int timeout) {
		try {
			DatagramSocket socket = mSocket;
			if (socket == null) {
				socket = new DatagramSocket(new InetSocketAddress(EspNetUtil.getLocalInetAddress(context), 0));
				socket.setBroadcast(true);
				mSocket = socket;
			}
			socket.setSoTimeout(timeout);
			DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(ip), port);
			byte[] buffer = new byte[1024];
			for (int i = 0; i < COUNT; i++) {
				socket.send(packet);
				DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
				try {
					socket.receive(reply);
					return reply;
				} catch (SocketTimeoutException e) {
					Log.d(TAG, "no reply from " + ip + ":" + port);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
