/*
 * Builds and reads messages of the client protocol. Outgoing heads get a number from the shared
 * sequence in getMsgSeq and keep "0"; most also get ClientSerial as sender. Transit messages carry
 * a Base64-encoded TRANSIT_INFO XML in a single BODY, and replies are read through getResult or
 * getSubBodyByName.
 */
package com.ralmenix.android.Util;

import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.Result;
import com.ralmenix.android.roomba.entity.UserInfo;
import com.jokoin.client.protocol.Base64Util;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Head;
import com.jokoin.client.protocol.Message;

import java.util.Iterator;

public class ClientHelp {
	
	public static String ClientSerial = "020000000000000000";
	
	/**
	 * Incremented before it is returned, so the first value getMsgSeq hands out is "2".
	 */
	public static volatile int msgseq = 1;

	/**
	 * Returns null when the reply has no RESULT body; otherwise copies its Value and ErrorCode
	 * attributes.
	 */
	public static Result getResult(Message reply) {
		Result result = null;
		Body mbody = reply.getBody("RESULT");
		if (mbody == null)
			return null;
		result = new Result();
		result.setValue(mbody.getAttribute("Value"));
		result.setErrorCode(mbody.getAttribute("ErrorCode"));
		return result;
	}

	public static void fixHead(final Head head) {
		head.setMsgSeq(getMsgSeq());
		head.setFrom(ClientSerial);
		head.setTo("000000000000000000");
		head.setKeep("0");
	}

	/**
	 * Matches names case-insensitively and returns the first matching direct child, or null.
	 */
	public static Body getSubBodyByName(Body body, String name) {
		Body b = null;
		Iterator<Body> i = body.getChildren().iterator();
		while (i.hasNext()) {
			b = i.next();
			if (b.getName().equalsIgnoreCase(name)) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Example: rtu "AB" becomes
	 * "<TRANSIT_INFO><COMMAND>ROBOT_CMD</COMMAND><RTU>AB</RTU></TRANSIT_INFO>", and its bytes are
	 * Base64-encoded into the BODY text. rtu is inserted verbatim.
	 */
	public static Message createTransitMessage(final String serial,
			final String rtu, String msgType) {
		final Message req = new Message();
		final Head head = req.getHead();
		head.setMsgType(msgType);
		head.setFrom(ClientSerial);
		head.setMsgSeq(ClientHelp.getMsgSeq());
		head.setTo(serial);
		head.setKeep("0");

		final String xmlcontent = "<TRANSIT_INFO><COMMAND>ROBOT_CMD</COMMAND><RTU>"
				+ rtu + "</RTU></TRANSIT_INFO>";
		final String content = Base64Util.encode(xmlcontent.getBytes());
		final Body body = new Body();
		body.setName("BODY");
		body.setText(content);
		req.getBodies().add(body);
		return req;
	}

	/**
	 * Same as the overload above, except the caller supplies the sequence value.
	 */
	public static Message createTransitMessage(final String serial,
			final String rtu, String msgType, String msgSeq) {
		final Message req = new Message();
		final Head head = req.getHead();
		head.setMsgType(msgType);
		head.setFrom(ClientSerial);
		head.setMsgSeq(msgSeq);
		head.setTo(serial);
		head.setKeep("0");

		final String xmlcontent = "<TRANSIT_INFO><COMMAND>ROBOT_CMD</COMMAND><RTU>"
				+ rtu + "</RTU></TRANSIT_INFO>";
		final String content = Base64Util.encode(xmlcontent.getBytes());
		final Body body = new Body();
		body.setName("BODY");
		body.setText(content);
		req.getBodies().add(body);
		return req;
	}

	/**
	 * Needs SmartHomeApplication.loginUserInfo to be set, because its account and password are
	 * read without a check. Unlike fixHead, this sets no From or To.
	 */
	public static Message createConfigMessage(final String name) {
		final UserInfo edUserBean = SmartHomeApplication.loginUserInfo;
		final Message req = new Message();
		final Head head = req.getHead();
		head.setMsgSeq(getMsgSeq());
		head.setMsgType("MSG_DEV_CONFIG_REQ");
		head.setKeep("0");
		final Body configlist = new Body();
		configlist.setName("CONFIG_LIST");
		final Body serverinfo = new Body();
		serverinfo.setName("SERVER_INFO");
		serverinfo.setAttribute("Addr", SmartHomeApplication.DEFAULT_REALM_NAME);
		serverinfo.setAttribute("Port", SmartHomeApplication.DEFAULT_SERVER_PORT + "");
		serverinfo.setAttribute("Account", edUserBean.getAccount());
		serverinfo.setAttribute("Password", edUserBean.getPassword());
		configlist.getChildren().add(serverinfo);
		final Body rtuname = new Body();
		rtuname.setName("name");
		rtuname.setText(name);
		configlist.getChildren().add(rtuname);
		req.getBodies().add(configlist);
		return req;
	}

    public static Message createLogoutMessage() {
        Message mReq = new Message();
        mReq.getHead().setFrom(ClientSerial);
        mReq.getHead().setMsgType("MSG_ED_LOGOUT_REQ");
        mReq.getHead().setMsgSeq(getMsgSeq());
        mReq.getHead().setTo("000000000000000000");
        mReq.getHead().setKeep("0");
        return mReq;
    }

	/**
	 * The class lock makes the increment and the read one step, so concurrent callers get distinct
	 * numbers. Writes made directly to the public field bypass the lock.
	 */
	public static synchronized String getMsgSeq() {
		msgseq++;
		return msgseq + "";
	}
}
