package com.ralmenix.android.roomba.service;

import android.content.Intent;
import android.util.Log;

import com.ralmenix.android.Util.ClientHelp;
import com.ralmenix.android.Util.MD5Util;
import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.observerable.OverAllObservable;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.Result;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.jokoin.client.Client;
import com.jokoin.client.exception.RequestTimeOutException;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Logs in on the client the service created for this task: connects it to the cloud server, sends
 * MSG_ED_LOGIN_REQ and publishes the result. An unreachable server or a missing reply goes through
 * RolliBotService.reconnect(), which gives up after three attempts.
 */
public class LoginTask implements Runnable {
	private static final String TAG = "LoginTask";

	private RolliBotService service;
	/**
	 * The client set up by executeLoginTask for this task. A newer executeLoginTask replaces
	 * service.client, which makes this task stale.
	 */
	private Client client;
	private String userName;
	private String password;
	private RolliBotService.LoginCallback callback;
	/**
	 * Set from another thread by RolliBotService.cancelLoginTask; checked between the steps.
	 */
	volatile boolean cancel = false;

	public LoginTask(RolliBotService service, String userName, String password) {
		this.service = service;
		this.client = service.client;
		this.userName = userName;
		this.password = password;
	}

	public void setCallback(RolliBotService.LoginCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		if (cancel) {
			return;
		}
		Message rsp = null;
		try {
			client.setRemoteAddress(new InetSocketAddress(SmartHomeApplication.DEFAULT_REALM_NAME,
					SmartHomeApplication.DEFAULT_SERVER_PORT));
			client.start();
			if (cancel) {
				return;
			}
			if (!client.isStarted()) {
				Log.e(TAG, "server unreachable: " + SmartHomeApplication.DEFAULT_REALM_NAME);
				retry();
				return;
			}
			rsp = client.sendMessage(createLoginMessage(), RolliBotService.DEFAULT_REQUEST_TIMEOUT);
		} catch (RequestTimeOutException e) {
			Log.e(TAG, "login timeout");
			retry();
			return;
		} catch (Exception e) {
			Log.e(TAG, "login error: " + e);
			retry();
			return;
		}
		if (cancel) {
			return;
		}

		Result result = ClientHelp.getResult(rsp);
		if (result != null && result.success()) {
			fillRobotList(rsp);
			TcpClient.setTcpClient(client);
			SmartHomeApplication.setReLogin(true);
			RolliBotService.reconnectAttempt.set(0);
			sendBroadcast(new Intent("com.ralmenix.android.action.LOGIN_SUCCESS"));
			sendBroadcast(new Intent("com.ralmenix.android.action.ADDROOMBA_SUCCESS"));
			for (RobotInfoBean bean : Global.mRobotList) {
				OverAllObservable.overAllObservable.activeObserver(bean);
			}
		} else {
			Log.e(TAG, "login refused: " + rsp);
			if (result == null) {
				result = new Result();
				result.setValue("FAIL");
				result.setErrorCode("-1");
			}
			Intent intent = new Intent("com.ralmenix.android.action.LOGIN_FAILED");
			intent.putExtra("message", String.valueOf(rsp.getBody("RESULT")));
			sendBroadcast(intent);
			sendBroadcast(new Intent("com.ralmenix.android.action.ADDROOMBA_FAILED"));
		}
		if (callback != null) {
			callback.onLogin(result);
		}
	}

	/**
	 * LOGIN_INFO carries the account and Response = MD5(MD5(password) + account).
	 */
	private Message createLoginMessage() {
		Message req = new Message();
		req.getHead().setMsgType("MSG_ED_LOGIN_REQ");
		ClientHelp.fixHead(req.getHead());
		Body body = new Body();
		body.setName("LOGIN_INFO");
		body.setAttribute("Account", userName);
		body.setAttribute("Response", MD5Util.MD5(MD5Util.MD5(password) + userName));
		req.getBodies().add(body);
		return req;
	}

	/**
	 * Replaces the contents of Global.mRobotList with the robots of DEVICE_LIST. A robot already in
	 * the list keeps its bean (and its state), so screens holding that bean stay current.
	 */
	private void fillRobotList(Message rsp) {
		List<RobotInfoBean> robots = new ArrayList<RobotInfoBean>();
		Body deviceList = rsp.getBody("DEVICE_LIST");
		if (deviceList != null) {
			for (Body device : deviceList.getChildren()) {
				String serial = device.getAttribute("Serial");
				if (!"DEVICE".equalsIgnoreCase(device.getName()) || StringUtils.isBlank(serial)) {
					continue;
				}
				RobotInfoBean bean = null;
				for (RobotInfoBean old : Global.mRobotList) {
					if (serial.equals(old.getId())) {
						bean = old;
						break;
					}
				}
				if (bean == null) {
					bean = new RobotInfoBean();
					bean.setId(serial);
				}
				String name = device.getAttribute("Name");
				if (StringUtils.isBlank(name)) {
					name = SharedPreferenceUtils.getPrefString(SmartHomeApplication.context, serial, "");
				}
				bean.setName(name);
				String online = device.getAttribute("Online");
				if (online != null) {
					bean.setOnlineState(online);
				}
				robots.add(bean);
			}
		}
		Global.mRobotList.clear();
		Global.mRobotList.addAll(robots);
	}

	/**
	 * A task that was cancelled, or whose client a newer task has replaced, leaves the reconnect
	 * to the newer one.
	 */
	private void retry() {
		if (!cancel && service.client == client) {
			service.reconnect();
		}
	}

	private void sendBroadcast(Intent intent) {
		SmartHomeApplication.context.sendBroadcast(intent);
	}
}
