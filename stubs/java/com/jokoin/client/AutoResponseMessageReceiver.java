// Stand-in for com.jokoin.client.AutoResponseMessageReceiver (the vendor client library): hands each
// message to the wrapped receiver, then acknowledges a *_REQ with *_RSP, the same MsgSeq and
// <RESULT Value="OK" ErrorCode="0"/>, through the dispatcher (no answer when it is null).
package com.jokoin.client;

import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;

public class AutoResponseMessageReceiver implements MessageReceiver {

	private final MessageReceiver receiver;

	public AutoResponseMessageReceiver(MessageReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public Object acceptMessageType() {
		return receiver.acceptMessageType();
	}

	@Override
	public void onMessageReceived(MessageDispatcher dispatcher, Message message) {
		try {
			receiver.onMessageReceived(dispatcher, message);
		} finally {
			String type = message.getHead().getMsgType();
			if (dispatcher != null && type != null && type.endsWith("_REQ")) {
				Message reply = new Message();
				reply.getHead().setMsgType(type.substring(0, type.length() - 4) + "_RSP");
				reply.getHead().setMsgSeq(message.getHead().getMsgSeq());
				reply.getHead().setFrom(message.getHead().getTo());
				reply.getHead().setTo(message.getHead().getFrom());
				reply.getHead().setKeep("0");
				Body result = new Body();
				result.setName("RESULT");
				result.setAttribute("Value", "OK");
				result.setAttribute("ErrorCode", "0");
				reply.getBodies().add(result);
				dispatcher.sendWithoutResponse(reply);
			}
		}
	}
}
