/*
 * Runs an Android service that owns the TCP client, logs in on one single-thread executor and,
 * after a successful login, runs a heartbeat on another. Activities bind to it, get the instance
 * through LocalBinder and call executeLoginTask. That builds a fresh client with its message
 * receivers and queues a LoginTask, whose callback starts the heartbeat. A receiver registered in
 * onCreate reacts to connectivity changes and two custom actions by aborting the heartbeat and
 * calling reconnect. reconnect repeats the login with the stored account until a shared attempt
 * counter runs out, then broadcasts a disconnect.
 */
package com.ralmenix.android.roomba.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.Result;
import com.ralmenix.android.roomba.entity.UserInfo;
import com.ralmenix.android.roomba.receive.DeviceOnlineNotify;
import com.ralmenix.android.roomba.receive.DeviceStatusNotifyReq;
import com.ralmenix.android.roomba.receive.DeviceStatusNotifyRsp;
import com.jokoin.client.AutoResponseMessageReceiver;
import com.jokoin.client.Client;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class RolliBotService extends Service {
	public static final String TAG = "SmartHomeService";
	public static final String ACTION_STOPHEATBEAT = "com.ralmenix.android.action.stopHeatBeat";
	public static final String ACTION_STOPLOADDATA = "com.ralmenix.android.action.stopLoadData";
	/**
	 * Heartbeat tasks run here on a single thread. A newly queued heartbeat waits until the
	 * previous one returns, which is why each replacement aborts the old task first.
	 */
	private ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
	/**
	 * Login tasks run one at a time here. A second login queues behind a running one, and
	 * cancelLoginTask interrupts the task through loginFuture.
	 */
	private ThreadPoolExecutor loginExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
	private LoginTask loginTask;
	private Future loginFuture;
	private HeatBeatTask heatBeatTask;
	// 默认的请求超时时间
	public static final int DEFAULT_REQUEST_TIMEOUT = 20 * 1000;
	
	private PowerManager.WakeLock mWakeLock;
	
	private LocalBinder mBinder = new LocalBinder();
	private boolean init = false;	//是否初始化
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Replaced on every executeLoginTask, so a caller holding the old reference keeps an instance
	 * that has already been stopped.
	 */
	public  Client client;
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        mFilter.addAction(ACTION_STOPHEATBEAT);
        mFilter.addAction("com.ralmenix.android.action.RECONNECT");
        registerReceiver(networkReceiver, mFilter);

		// This first client has no message receivers registered. It is stopped and replaced once
		// executeLoginTask runs.
		client = Client.newTcpClient();
		//设置缺省超时时间
		client.setRequestTimeout(DEFAULT_REQUEST_TIMEOUT);
	}
	
	@Override
	public void onDestroy() {
		
		Log.d(TAG, "onDestroy");
		if (heatBeatTask != null) {
			heatBeatTask.abort();
		}
		
		if (client != null) {
			client.stop();
		}
		
		
		// The receiver is dropped before the executors shut down, so no later broadcast can reach
		// reconnect and submit work to a terminated executor.
		unregisterReceiver(networkReceiver);
		cancelLoginTask();
		executor.shutdownNow();
		loginExecutor.shutdownNow();
		super.onDestroy();
	}
	
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
				Log.d(TAG, "网络状态已经改变");
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if (info != null && info.isAvailable()) {
					
					// Only the CONNECTED state counts here. A network that is available but still
					// connecting falls through with no broadcast.
					if(info.getState() == NetworkInfo.State.CONNECTED){
						
						sendSuccessConnect();
						
						Log.d(TAG, "网络已经连接");
						//当网络重新连接再次连接
						if(SmartHomeApplication.isReLogin()){
							// heatBeatTask is never reset to null once created, so a retry happens
							// only after some heartbeat has been started.
							if(heatBeatTask != null){
								heatBeatTask.abort();
								reconnect();
							}
						}
						
					}
					
					
				} else {
					// Reached when there is no active network or it reports unavailable.
					sendDisconnect();
					Log.d(TAG, "没有可用网络");
				}
			}else if (action.equals(ACTION_STOPHEATBEAT)) {
				if (heatBeatTask != null) {
					heatBeatTask.abort();
				}
			}else if (action.equals("com.ralmenix.android.action.RECONNECT")) {
				if (heatBeatTask != null) {
					heatBeatTask.abort();
					reconnect();
				}
			}
		}
	};
	
	/**
	 * Stops the current heartbeat and client, then builds a new client with its receivers and
	 * queues the login. The login callback later starts a new heartbeat.
	 */
	public void executeLoginTask(String userName, String password) {
		if (heatBeatTask != null) {
			heatBeatTask.abort();
		}
		if (client != null) {
			client.stop();
			client.unregisterAllMessageReceiver();
			client = null;
		}
		
		client = Client.newTcpClient();
		// Handlers are registered before the login is submitted, so messages that arrive as soon
		// as the connection opens already have a receiver.
		client.registerMessageReceiver(new AutoResponseMessageReceiver(DeviceStatusNotifyRsp.getIntance()));
        client.registerMessageReceiver(new AutoResponseMessageReceiver(DeviceOnlineNotify.getIntance()));
        client.registerMessageReceiver(new AutoResponseMessageReceiver(DeviceStatusNotifyReq.getInstance(this)));
        client.registerBroadcastReceiver(com.ralmenix.android.roomba.receive.BroadcastReceiver.getInstanc());
		
		loginTask = new LoginTask(this, userName, password);
		loginTask.setCallback(loginCallback);
		loginFuture = loginExecutor.submit(loginTask);
	}
	
	/**
	 * Sets both the future interrupt and the task's cancel flag, which also covers a task that
	 * checks the flag rather than the interrupt. Only the most recent task is reached.
	 */
	public void cancelLoginTask() {
		if (loginFuture != null) {
			loginFuture.cancel(true);
		}
		if (loginTask != null) {
			loginTask.cancel = true;
		}
	}
	
	private LoginCallback loginCallback = new LoginCallback() {

		@Override
		public void onLogin(Result result) {
			// A failed result starts nothing here. A successful one replaces any running
			// heartbeat.
			if (result.success()) {
				if (heatBeatTask != null) {
					heatBeatTask.abort();
					heatBeatTask = null;
				}
				
				heatBeatTask = new HeatBeatTask(RolliBotService.this);
				executor.execute(heatBeatTask);
			}
		}

	};
	
	/**
	 * Static, so the count is shared by all service instances. It is reset when the limit is
	 * reached and by LoginTask on every successful login.
	 */
	static AtomicInteger reconnectAttempt = new AtomicInteger(0);
	/**
	 * getAndIncrement returns the value before the increment. Calls that see 0, 1 and 2 start a
	 * login, and the call that sees 3 broadcasts the failure and resets the counter to 0.
	 */
	public void reconnect() {

		if (reconnectAttempt.getAndIncrement() >= 3) {
			Log.i(TAG, "三次重连失败！发送网络连接失败广播");
			reconnectAttempt.set(0);
			Intent intent = new Intent();
			intent.setAction("com.ralmenix.android.action.ACTION_DISCONNECTED");
			SmartHomeApplication.context.sendBroadcast(intent);
			// LOGIN_FAILED is sent only when this is not a re-login, in addition to
			// ACTION_DISCONNECTED.
			if (!SmartHomeApplication.isReLogin()) {
				intent = new Intent();
				intent.setAction("com.ralmenix.android.action.LOGIN_FAILED");
				SmartHomeApplication.context.sendBroadcast(intent);
			}
		} else {
			// Depends on SmartHomeApplication.loginUserInfo having been set by an earlier login.
			UserInfo userInfo = SmartHomeApplication.loginUserInfo;
			executeLoginTask(userInfo.getAccount(), userInfo.getPassword());
		}
	}
	
	/**
	 * Works only for binding inside the same process, because it hands back the service object
	 * itself.
	 */
	public class LocalBinder extends Binder {
		public RolliBotService getService() {
			return RolliBotService.this;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK|
					PowerManager.ON_AFTER_RELEASE , TAG);
			if (mWakeLock != null) {
				mWakeLock.acquire();
			}
		}
	}
	
	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	/**
	 * Sent through the application context, so receivers registered anywhere in the app get it.
	 */
	public void sendDisconnect(){
		Intent intent = new Intent();
		intent.setAction("com.ralmenix.android.action.ACTION_DISCONNECTED");
		SmartHomeApplication.context.sendBroadcast(intent);
	}
	
	public void sendSuccessConnect(){
		Intent intent = new Intent();
		intent.setAction("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS");
		SmartHomeApplication.context.sendBroadcast(intent);
	}
	
	public static  interface HeartbeatCallback {
		public void onBreak();
	}
	public static interface LoginCallback {
		public void onLogin(Result result);
	}
	public static interface ReConnectCallback{
		public void onReconnect();
	}
	/**
	 * Stops the heartbeat, the client and the login, but keeps the receiver and the executors,
	 * unlike onDestroy. executeLoginTask or reconntFromPause can therefore start everything again.
	 */
	public void stopConn(){
		
		Log.d(TAG, "stopCallback");
		if (heatBeatTask != null) {
			heatBeatTask.abort();
		}
		
		if (client != null) {
			client.stop();
		}
		
		cancelLoginTask();
	}
	
    /**
     * Registers the receiver anew (the registration from onCreate is dropped first, so each
     * broadcast arrives once) and starts a heartbeat before reconnect(). If reconnect() starts a
     * login, executeLoginTask aborts this heartbeat.
     */
    public void reconntFromPause() {
    	IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        mFilter.addAction(ACTION_STOPHEATBEAT);
        mFilter.addAction("com.ralmenix.android.action.RECONNECT");
        // unregisterReceiver throws if the receiver is not registered. The registration in
        // onCreate covers the first call, and every call registers it again before returning.
        unregisterReceiver(networkReceiver);
        registerReceiver(networkReceiver, mFilter);
    	heatBeatTask = new HeatBeatTask(this);
		executor.execute(heatBeatTask);
        reconnect();
        Log.d(TAG, "reconntFromPause");
	}
}
