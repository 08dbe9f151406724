// Stand-in for com.jokoin.client.MessageDispatcher (the vendor client library): what a receiver is
// handed to answer the message it got, on the connection it came from.
package com.jokoin.client;

import com.jokoin.client.protocol.Message;

public interface MessageDispatcher {

	void sendWithoutResponse(Message message);
}
