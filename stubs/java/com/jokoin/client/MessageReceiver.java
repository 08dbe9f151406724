// Stand-in for com.jokoin.client.MessageReceiver (the vendor client library): gets the incoming
// messages whose MsgType equals acceptMessageType().
package com.jokoin.client;

import com.jokoin.client.protocol.Message;

public interface MessageReceiver {

	Object acceptMessageType();

	void onMessageReceived(MessageDispatcher dispatcher, Message message);
}
