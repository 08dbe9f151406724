// Stand-in for com.jokoin.client.protocol.Head (the vendor client library): the HEADER of a cloud
// message (MsgType, MsgSeq, From, To, Keep).
package com.jokoin.client.protocol;

public class Head {

	private String msgType;
	private String msgSeq;
	private String from;
	private String to;
	private String keep;

	public String getMsgType() {
		return msgType;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public String getMsgSeq() {
		return msgSeq;
	}

	public void setMsgSeq(String msgSeq) {
		this.msgSeq = msgSeq;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getKeep() {
		return keep;
	}

	public void setKeep(String keep) {
		this.keep = keep;
	}

	@Override
	public String toString() {
		return msgType + " seq=" + msgSeq + " from=" + from + " to=" + to + " keep=" + keep;
	}
}
