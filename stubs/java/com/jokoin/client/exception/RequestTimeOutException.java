// Stand-in for com.jokoin.client.exception.RequestTimeOutException (the vendor client library):
// thrown by Client.sendMessage when no reply with the request's MsgSeq arrives in time.
package com.jokoin.client.exception;

public class RequestTimeOutException extends Exception {

	public RequestTimeOutException(String message) {
		super(message);
	}
}
