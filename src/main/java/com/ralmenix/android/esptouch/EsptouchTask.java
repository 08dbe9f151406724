package com.ralmenix.android.esptouch;

import android.content.Context;
import android.util.Log;

import com.ralmenix.android.esptouch.util.EspNetUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Searches the robot waiting on the phone's Wi-Fi: sends "ssid\nbssid\npassword" (UTF-8) to the
 * subnet broadcast address, port 7001, every 500 ms from local port 18266 until an 11-byte reply
 * arrives (1 byte, the device's 6-byte BSSID, its 4-byte IPv4), 20 s pass or interrupt() is called.
 */
public class EsptouchTask {

	private static final String TAG = "EsptouchTask";
	private static final int LOCAL_PORT = 18266;
	private static final int TARGET_PORT = 7001;
	private static final int INTERVAL = 500;
	private static final int TIMEOUT = 20 * 1000;
	private static final int REPLY_LENGTH = 11;

	private final String mApSsid;
	private final String mApBssid;
	private final String mApPassword;
	private final Context mContext;
	private volatile boolean mIsInterrupted = false;
	private volatile DatagramSocket mSocket = null;

	public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
		this.mApSsid = apSsid;
		this.mApBssid = apBssid;
		this.mApPassword = apPassword;
		this.mContext = context;
	}

	/**
	 * May be called from any thread; a running executeForResult returns a cancelled result.
	 */
	public void interrupt() {
		mIsInterrupted = true;
		DatagramSocket socket = mSocket;
		if (socket != null) {
			// unblocks receive()
			socket.close();
		}
	}

	/**
	 * Blocks up to 20 s; never returns null.
	 */
	public IEsptouchResult executeForResult() {
		InetAddress localAddress = EspNetUtil.getLocalInetAddress(mContext);
		DatagramSocket socket = null;
		try {
			if (localAddress != null && !mIsInterrupted) {
				socket = new DatagramSocket(new InetSocketAddress(localAddress, LOCAL_PORT));
				mSocket = socket;
				socket.setBroadcast(true);
				socket.setSoTimeout(INTERVAL);
				String localIp = localAddress.getHostAddress();
				InetAddress broadcast = InetAddress.getByName(localIp.substring(0, localIp.lastIndexOf(".")) + ".255");
				byte[] data = (mApSsid + "\n" + mApBssid + "\n" + mApPassword).getBytes(StandardCharsets.UTF_8);
				DatagramPacket request = new DatagramPacket(data, data.length, broadcast, TARGET_PORT);
				byte[] buffer = new byte[64];
				long end = System.currentTimeMillis() + TIMEOUT;
				while (!mIsInterrupted && System.currentTimeMillis() < end) {
					socket.send(request);
					DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(reply);
					} catch (SocketTimeoutException e) {
						continue;
					}
					if (reply.getLength() == REPLY_LENGTH) {
						InetAddress deviceAddress = InetAddress.getByAddress(Arrays.copyOfRange(buffer, 7, 11));
						Log.d(TAG, "found " + deviceAddress);
						return new EsptouchResult(true, false, deviceAddress);
					}
				}
			}
		} catch (IOException e) {
			// interrupt() closing the socket also lands here
			if (!mIsInterrupted) {
				e.printStackTrace();
			}
		} finally {
			mSocket = null;
			if (socket != null) {
				socket.close();
			}
		}
		return new EsptouchResult(false, mIsInterrupted, null);
	}
}
