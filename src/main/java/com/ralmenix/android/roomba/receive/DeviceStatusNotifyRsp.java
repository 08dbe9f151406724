/*
 * Singleton receiver for "MSG_TRANSIT_SHAS_RSP" messages that only logs each one it receives;
 * getIntance creates the single instance on its first call under a class lock.
 */
package com.ralmenix.android.roomba.receive;

import android.util.Log;

import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.MessageReceiver;
import com.jokoin.client.protocol.Message;

import java.util.Observable;

public class DeviceStatusNotifyRsp extends Observable implements MessageReceiver {
	private  static DeviceStatusNotifyRsp statusNotify=null;
	private DeviceStatusNotifyRsp() {
	}
	public static DeviceStatusNotifyRsp getIntance(){
		if (statusNotify == null) {
			synchronized (DeviceStatusNotifyRsp.class) {
				if (statusNotify == null) {
					 statusNotify=new DeviceStatusNotifyRsp();
				}
			}
		}
		return statusNotify;
	}
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onMessageReceived(MessageDispatcher transporter, Message msg) {
		// Nothing is parsed or published; the message's text form goes to the debug log.
		Log.d(TAG, msg.toString());
	}


	@Override
	public Object acceptMessageType() {
		return "MSG_TRANSIT_SHAS_RSP";
	}

}
