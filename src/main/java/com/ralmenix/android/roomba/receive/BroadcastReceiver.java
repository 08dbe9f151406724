/*
 * Receives socket messages as one shared instance. An exit request from the server is logged as
 * XML and triggers an offline reconnect. When isLog is on, each message other than heartbeat
 * responses is also logged with its sequence number.
 */
package com.ralmenix.android.roomba.receive;

import android.util.Log;

import com.ralmenix.android.roomba.SmartHomeApplication;
import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.SocketBroadcastReceiver;
import com.jokoin.client.protocol.Message;
import com.jokoin.client.protocol.ProtocolXmlTool;

public class BroadcastReceiver implements SocketBroadcastReceiver {

    private static BroadcastReceiver broadcastReceiver = null;
    private static volatile boolean isLog = false;

    private BroadcastReceiver() {
    }

    /**
     * Lazily creates the one instance, checking again inside the class lock so that concurrent
     * first calls build it only once.
     */
    public static BroadcastReceiver getInstanc() {
        if (broadcastReceiver == null)
            synchronized (BroadcastReceiver.class) {
                if (broadcastReceiver == null)
                    broadcastReceiver = new BroadcastReceiver();
            }
        return broadcastReceiver;
    }

    @Override
    public void onMessageReceived(MessageDispatcher dispatcher, Message message) {
        if (message.getHead().getMsgType().equals("MSG_INFORM_CS_EXIT_REQ")) {
            Log.e("vivid", ProtocolXmlTool.renderToXml(message));
            SmartHomeApplication.sendOfflineReconnect();
        }
        if (isLog && !message.getHead().getMsgType().equals("MSG_CLIENT_HEATBEAT_RSP"))
            Log.d("BroadcastReceiver", message.getHead().getMsgSeq() + "==" + ProtocolXmlTool.renderToXml(message));
    }
}
