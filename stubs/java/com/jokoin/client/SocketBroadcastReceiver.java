// Stand-in for com.jokoin.client.SocketBroadcastReceiver (the vendor client library): gets every
// incoming message, replies included.
package com.jokoin.client;

import com.jokoin.client.protocol.Message;

public interface SocketBroadcastReceiver {

	void onMessageReceived(MessageDispatcher dispatcher, Message message);
}
