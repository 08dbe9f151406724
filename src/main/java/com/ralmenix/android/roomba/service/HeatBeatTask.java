package com.ralmenix.android.roomba.service;

import android.util.Log;

import com.ralmenix.android.Util.ClientHelp;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.jokoin.client.protocol.Message;

/**
 * Sends MSG_CLIENT_HEATBEAT_REQ on the service's client every HEATBEAT_INTERVAL ms. A missed reply
 * asks the service to reconnect and ends the task; abort() ends it at once.
 */
public class HeatBeatTask implements Runnable {
	private static final String TAG = "HeatBeatTask";
	public static final int HEATBEAT_INTERVAL = 30 * 1000;
	public static final int HEATBEAT_TIMEOUT = 10 * 1000;

	private RolliBotService service;
	private volatile boolean abort = false;
	/**
	 * The thread running this task, so abort() can wake it from its sleep or its wait for a reply.
	 */
	private Thread thread = null;

	public HeatBeatTask(RolliBotService service) {
		this.service = service;
	}

	/**
	 * Also called on this task's own thread, through service.reconnect(); that call needs no
	 * interrupt.
	 */
	public synchronized void abort() {
		abort = true;
		if (thread != null && thread != Thread.currentThread()) {
			thread.interrupt();
		}
	}

	@Override
	public void run() {
		synchronized (this) {
			if (abort) {
				return;
			}
			thread = Thread.currentThread();
		}
		try {
			while (!abort) {
				try {
					Thread.sleep(HEATBEAT_INTERVAL);
				} catch (InterruptedException e) {
					break;
				}
				if (abort) {
					break;
				}
				Message req = new Message();
				req.getHead().setMsgType("MSG_CLIENT_HEATBEAT_REQ");
				ClientHelp.fixHead(req.getHead());
				boolean missed = false;
				try {
					missed = service.client.sendMessage(req, HEATBEAT_TIMEOUT) == null;
				} catch (Exception e) {
					missed = true;
				}
				if (missed) {
					// After the server's exit notice the user logs in again by hand.
					if (!abort && !SmartHomeApplication.Offline) {
						Log.e(TAG, "heartbeat missed, reconnecting");
						service.reconnect();
					}
					break;
				}
			}
		} finally {
			synchronized (this) {
				thread = null;
			}
			// Clears an interrupt from abort(), so the pool thread starts its next task clean.
			Thread.interrupted();
		}
	}
}
