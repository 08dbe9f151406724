/*
 * Sends robot commands and account messages through one shared TCP Client, with direct UDP sends
 * to a robot's own address as a supplement or fallback. getTcpClient lazily creates that client
 * and records the Context that failure toasts use, so it must run before any call that can fail.
 * sendAsyncMommand fires TCP and UDP copies on two threads. sendMommand waits up to 1500 ms for a
 * TCP reply and resends over UDP when none arrives or an error comes back.
 */
package com.ralmenix.android.Util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.widget.Toast;

import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.jokoin.client.Client;
import com.jokoin.client.exception.RequestTimeOutException;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class TcpClient {
	/**
	 * Volatile so the unlocked first check in getTcpClient sees a client published by another
	 * thread.
	 */
	private static    volatile  Client tcpClient = null;

	private  static Context mContext;

	private static Thread sendMsgThread;

	private static Thread sendUDPMsgThread = null;
	private static Runnable  runnable = null;

	private static Handler  handler = null;

	private static final int sendingWithOutRep = 0;
	private static final int sendingMsg = 1;
	private static final int sendingWithOutRepUDP = 2;

	private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);

	/**
	 * Double-checked creation lets racing callers share one new client. The context is replaced on
	 * every call.
	 */
	public static Client getTcpClient(Context context) {
		if (tcpClient ==null){
			synchronized (TcpClient.class){
				if (tcpClient ==null)
					tcpClient = Client.newTcpClient();
			}
		}
		mContext = context;
		return tcpClient;
	}

	public static synchronized void setTcpClient(Client client) {
		if(tcpClient != null){
			tcpClient = null;
		}
		tcpClient=client;
	}


	/**
	 * Shows the failure toast on the main thread, so callers on worker threads can use it too.
	 */
	private static void showFailure() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext,"操作失败",Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 发起多线程 TCP请求和UDP请求
	 * @param serial 机器人序列号
	 * @param control 指令值
	 */
	public static synchronized void sendAsyncMommand(final String serial,final String control) {

		// Earlier workers are not awaited; clearing the fields lets the new pair replace them.
		if (sendMsgThread != null){
			if (sendMsgThread.isInterrupted()) {
				sendMsgThread.interrupt();
			}
			sendMsgThread = null;
		}
		if (sendUDPMsgThread != null){
			if (sendUDPMsgThread.isInterrupted()){
				sendUDPMsgThread.interrupt();
			}
			sendUDPMsgThread = null;
		}

		//开启tcp线程
		sendMsgThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Sends without waiting for a reply; with no client set, only the failure toast
				// results.
				Message req = ClientHelp.createTransitMessage(serial, control, "MSG_TRANSIT_SHAS_REQ");

				if (tcpClient!=null){
					tcpClient.sendWithoutResponse(req); // noreply
				}else {
					showFailure();
				}

			}});
		sendMsgThread.start();

		//开启udp 线程
		sendUDPMsgThread = new Thread(new Runnable() {
			@Override
			public void run() {
				RobotInfoBean robotInfoBean;
				for (int i = 0; i <Global.mRobotList.size(); i++) {
					robotInfoBean = Global.mRobotList.get(i);
					if (robotInfoBean.getId().equals(serial)) {
						if (robotInfoBean.getIP() != "" && robotInfoBean.getIP().length() > 6) {
							Client client = Client.newUdpClient();
							client.setRemoteAddress(new InetSocketAddress(robotInfoBean.getIP(), 0x29bc));
							client.start();
							Message req = ClientHelp.createTransitMessage(robotInfoBean.getId(), control, "MSG_TRANSIT_SHAS_REQ", ClientHelp.getMsgSeq());
							client.sendWithoutResponse(req);
							client.stop();
						}
					}
				}
			}
		});
		sendUDPMsgThread.start();
	}


	/**
	 * Returns the reply, or null on timeout or when no client is set. The class lock is held
	 * throughout, so other synchronized calls here can stall up to 1500 ms.
	 */
	public static synchronized Message sendMommand(final String serial,final String control) {
		Message mReq = ClientHelp.createTransitMessage(serial, control, "MSG_TRANSIT_SHAS_REQ");
		Message reply = null;
		if (tcpClient!=null){
			try{
				reply = tcpClient.sendMessage(mReq, 1500);
			}catch (RequestTimeOutException e){
			}
		}else {
			showFailure();
		}
		return reply;
	}

	/**
	 * Returns null without sending when the bean or its id is null. Any exception from the TCP
	 * send is swallowed and treated as no reply.
	 */
	public static synchronized Message sendMommand(final RobotInfoBean robotInfoBean, final String control) {
		if (robotInfoBean != null && robotInfoBean.getId() != null){

			Message mReq = ClientHelp.createTransitMessage(robotInfoBean.getId(),control,"MSG_TRANSIT_SHAS_REQ");
			Message reply = null;

			if (tcpClient!=null){
				try{
					reply = tcpClient.sendMessage(mReq, 1500);
				}catch (RequestTimeOutException ex){
				}catch (Throwable e){
				}

				// With no reply, the same control is resent over UDP on a background-priority
				// thread.
				if (reply == null) {
					//		开启多线程UDP请求并发送UDP请求
					new Thread(new Runnable() {
						@Override
						public void run() {
							Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
							gettingMessageFromUDP(robotInfoBean,control);
						}
					}).start();

				}else if (reply.getHead().getTo().contains(robotInfoBean.getId())){
					// A reply addressed to this robot whose first body's ErrorCode is not "0" also
					// triggers the UDP resend.
					if (!reply.getBodies().get(0).getAttribute("ErrorCode").equals("0")){
						new Thread(new Runnable() {
							@Override
							public void run() {
								Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
								gettingMessageFromUDP(robotInfoBean,control);
							}
						}).start();
					}
				}
			}else {
				showFailure();
			}
			return reply;
		}
		return null;
	}

	/**
	 * Synchronized on the class, so when started from sendMommand's thread it runs only after that
	 * call releases the lock.
	 */
	public static synchronized void gettingMessageFromUDP(RobotInfoBean robotInfoBean,String control){
		if (robotInfoBean.getIP() != "" && robotInfoBean.getIP().length() > 6) {
			Client client = Client.newUdpClient();
			client.setRemoteAddress(new InetSocketAddress(robotInfoBean.getIP(), 0x29bc ));
			client.start();
			Message req = ClientHelp.createTransitMessage(robotInfoBean.getId(), control, "MSG_TRANSIT_SHAS_REQ", ClientHelp.getMsgSeq());
			client.sendWithoutResponse(req);
			client.stop();
		}
	}


	/**
	 * 发送登出信息
	 */
	public static synchronized void sendAsyncLogout() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message req = ClientHelp.createLogoutMessage();
				if(tcpClient != null){
					tcpClient.sendWithoutResponse(req);
				}else {
					showFailure();
				}
			}
		}).start();
	}





	/**
	 * 主动申报软件版本信息
	 */
	public static String reportConfigInfo(final String softwareName,final String version) throws Exception{
		// Blocks on sendMessage without a timeout argument and needs tcpClient set and a RESULT
		// body in the reply. Returns that body's ErrorCode.
		Message req = new Message();
		req.getHead().setMsgType("MSG_CS_REPORT_CONFIG_REQ");
		ClientHelp.fixHead(req.getHead());
		Body body = new Body();
		body.setName("SOFTWARE_INFO");
		body.setAttribute("Name", softwareName);
		body.setAttribute("Version", version);
		req.getBodies().add(body);
		Message rep =  tcpClient.sendMessage(req);
		String errorcode = rep.getBody("RESULT").getAttribute("ErrorCode");
		return errorcode;
	}
	/**
	 * 主动申报软件版本信息
	 */
	public static List<String> reportConfigInfo(final List<String> softwareNameList, final List<String> versionList) throws Exception{
		// Sends one blocking request per index, in order. versionList must be at least as long as
		// softwareNameList, and the first exception aborts the rest.
		List<String> errorcode = new ArrayList<String>(softwareNameList.size());
		for(int i =0 ; i < softwareNameList.size() ; i++){
			errorcode.add(i, reportConfigInfo(softwareNameList.get(i), versionList.get(i)));
		}
		return errorcode;

	}
}
