/*
 * Runs the control screen for one robot. It picks the robot from the shared robot list by the
 * index passed in the intent, shows its name, battery level and fault text, and swaps five
 * fragments in one container from the bottom tabs. A shared observable delivers robot updates, and
 * a broadcast receiver delivers connection, offline and locale events; most of these close the
 * screen when the robot or the network goes away, unless a firmware download is flagged in
 * StatisticStore. On creation, unless the never-remind flag is set, a background thread broadcasts
 * a UDP version query, parses the reply and posts codes to upgradeHandler, which shows the upgrade
 * prompt. Accepting the prompt runs UpgradeAsynsTask, which serves firmware from a local HTTP
 * server and tells the robot where to fetch it, while a 30-second timer abandons a download that
 * is still flagged.
 */
package com.ralmenix.android.roomba;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenix.android.Util.AndroidHttpServer;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.aulayout.AutoLayoutFragmentActivity;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.constant.StatisticStore;
import com.ralmenix.android.esptouch.upd.UDPSocketClient;
import com.ralmenix.android.observerable.OverAllObservable;
import com.ralmenix.android.roomba.Activity.LoginActivity;
import com.ralmenix.android.roomba.Activity.RemindNewAppActivity;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.fragment.AddAppointmentFragment;
import com.ralmenix.android.roomba.fragment.AmusermentFragment;
import com.ralmenix.android.roomba.fragment.AppointmentFragment;
import com.ralmenix.android.roomba.fragment.HomeFragment;
import com.ralmenix.android.roomba.fragment.MapFragment;
import com.ralmenix.android.roomba.fragment.NewsFragment;
import com.ralmenix.android.roomba.service.RolliBotService;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.ralmenix.android.roomba.widget.RoombaDialog;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("deprecation")
@SuppressLint("NewApi")
public class MainActivity extends AutoLayoutFragmentActivity implements
		View.OnClickListener, Observer {
	private final static String TAG = "MainActivity";
	/**
	 * Intent extra holding the index into Global.mRobotList of the robot this screen controls;
	 * when it is missing, getIntExtra returns the default 0.
	 */
	public static final String INTENT_KEY_POSITION = "intent_key_position";
	private IntentFilter filter;
	private final int countdown = 300000;// 倒计时

	// 处理的返回键
	private LinearLayout backLayout;
	private boolean isBackground = false;

	/**
	 * 底部Fragment标签布局
	 **/
	private View homeLayout;
	private View mapLayout;
	private View amusermentLayout;
	private View appointmentLayout;
	/**
	 * Currently selected page, 0 to 4 as in setTabSelection; the back handlers treat 4, the
	 * add-appointment page, as a sub-page rather than a tab.
	 */
	public int position = 0;// 设置默认位置
	/**
	 * Static, so the index read from the intent is shared across instances; onCreate must read it
	 * only after getIntentData has set it.
	 */
	public static int mPosition;
	/**
	 * Robot shown on this screen; update replaces it wholesale when a bean with the same id
	 * arrives.
	 */
	private RobotInfoBean mRobotInfoBean = null;

	/**
	 * Fragment界面
	 */
	private HomeFragment homeFragment;
	private AppointmentFragment appointmentFragment;
	private AmusermentFragment amusermentFragment;
	private NewsFragment newsFragment;
	private AddAppointmentFragment addAppointmentFragment;
	private MapFragment mapFragment;
	/**
	 * 显示图标
	 */
	private ImageView image_home;
	private ImageView image_amuserment;
	private ImageView image_appointment;
	private ImageView image_map;

	private TextView tv_title;
	private Handler handler = null;
	private RolliBotService service = null;
	/**
	 * Fragment碎片
	 */
	private FragmentManager fragmentManager;

	private Context context;

	private ActivityManager manager;
	/**
	 * Records whether mReceiver is registered, so onStart, onStop, the back paths and returnToMain
	 * never register or unregister it twice.
	 */
	private boolean isRegister = false;
	/**
	 * 主页
	 */
	private ImageView image_roomba;
	private TextView tv_roomba_type, tv_roomba_name;
	private LinearLayout ll_message;
	private LinearLayout ll_operate;
	private TextView tv_message;
	private ImageView image_logo;
	private ImageView image_roomba_power;
	/**
	 * 是否需要提醒更新
	 */
	private SharedPreferences roombaInformation;
	/**
	 * A new client is made for each version check, and CheckUDPCallback closes it;
	 * UpgradeAsynsTask sends the upgrade command through this same field.
	 */
	private UDPSocketClient udpSocketClient = null;
	/**
	 * Created on the UI thread, so the codes the version thread sends to it are handled there.
	 */
	private Handler upgradeHandler;
	private LoginProgressDialog progressDialog;
	/**
	 * Holds the 30-second download timeout posted by checkUpdateForModule.
	 */
	private Handler upgradeOutTimeHandler = null;
	/**
	 * Starts as the phone's IP; the version thread overwrites it with the subnet broadcast
	 * address, which CheckUDPCallback then sends to.
	 */
	private String localip = null;
	/**
	 * Raw reply to the version query, set to null when no matching or well-formed reply arrived.
	 */
	private String versionReply = "";
	private RoombaDialog dialog = null;
	private Thread upgradeModuleThread = null;// 更新模组线程
	/**
	 * Robot address parsed from the version reply; the prompt's positive button passes it to the
	 * upgrade task in message 1.
	 */
	private String roombaIp = null;
	/**
	 * Robot id placed in the version query; onCreate replaces the "0" default before the query
	 * thread starts.
	 */
	private String sid = "0";

	/**
	 * Robot firmware version from the last parsed reply, sent with the timeout and failure logs;
	 * it stays null when no reply was parsed.
	 */
	private String version_roomba = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// getIntentData must run first, because it sets the static mPosition that the robot lookup
		// below indexes with.
		getIntentData();
		OverAllObservable.overAllObservable.mainActivityObservable
				.addObserver(this);
		mRobotInfoBean = Global.mRobotList.get(mPosition);
		sid = mRobotInfoBean.getId();
		// initViews reads mRobotInfoBean and may start the version check, so it must follow the
		// lookup.
		initViews();
		// The fragment manager must be assigned before setTabSelection, which opens a transaction
		// on it.
		fragmentManager = getSupportFragmentManager();
		// 第一次启动时选中第0个tab
		setTabSelection(0);

	}

	/**
	 * 获取主activity传过来的数据
	 */
	private void getIntentData() {
		// Takes the service that LoginActivity holds in a static field; this class only keeps the
		// reference.
		service = LoginActivity.service;
		mPosition = getIntent().getIntExtra(INTENT_KEY_POSITION, 0);
		handler = new Handler();

		// Kept for checkForeground and returnToMain, which both read the top running task.
		manager = (ActivityManager) getApplicationContext().getSystemService(
				ACTIVITY_SERVICE);

	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		ll_operate = (LinearLayout) findViewById(R.id.ll_main_operate);

		homeLayout = findViewById(R.id.home_layout);
		mapLayout = findViewById(R.id.map_layout);
		amusermentLayout = findViewById(R.id.amuserment_layout);
		appointmentLayout = findViewById(R.id.appointment_layout);

		backLayout = (LinearLayout) findViewById(R.id.ll_back);

		image_home = (ImageView) findViewById(R.id.home_image);
		image_amuserment = (ImageView) findViewById(R.id.amuserment_image);
		image_appointment = (ImageView) findViewById(R.id.appontment_image);
		image_map = (ImageView) findViewById(R.id.map_image);

		image_roomba_power = (ImageView) findViewById(R.id.image_roomba_power);

		tv_roomba_type = (TextView) findViewById(R.id.tv_roomba);
		tv_roomba_name = (TextView) findViewById(R.id.tv_roomba_name);
		ll_message = (LinearLayout) findViewById(R.id.ll_message);
		tv_message = (TextView) findViewById(R.id.tv_message);

		image_logo = (ImageView) findViewById(R.id.image_logo);

		homeLayout.setOnClickListener(this);
		appointmentLayout.setOnClickListener(this);
		mapLayout.setOnClickListener(this);
		amusermentLayout.setOnClickListener(this);
		backLayout.setOnClickListener(this);
		tv_roomba_name.setText(mRobotInfoBean.getName());

		// The initial name and battery icon come from the list entry; update refreshes both later.
		showPower(mRobotInfoBean.getPower());

		// If the shared connection flag is already false, this shows a toast and finishes the
		// screen while it is still being created.
		showConnectStateUI(SmartHomeApplication.connectState);
		// context must be set before checkUpdateForModule below, which builds its dialogs and the
		// timeout toast from it.
		context = MainActivity.this;

		localip = SmartHomeApplication.localIp;// 获取本机IP
		// An empty id skips loading the per-robot preference, so NEVERREMIND keeps whatever value
		// the application already holds.
		if (mRobotInfoBean.getId().length() > 0) {
			getRootbotInf(mRobotInfoBean.getId());// 获取选择状态
		}

		// The flag just loaded from this robot's preferences decides whether the version query
		// runs at all.
		if (!SmartHomeApplication.NEVERREMIND) {
			checkUpdateForModule(SmartHomeApplication.Module_Version_Normal);// 模组推送的版本号
			Log.e(TAG, "remind");
		} else {
			Log.e(TAG, "never remind");
		}

	}

	/**
	 * 更新固件
	 */
	private void checkUpdateForModule(String version_sd) {
		// The version thread and the later upgrade task both use this client.
		udpSocketClient = new UDPSocketClient();
		// This first dialog only holds the place: message 3 turns it into the prompt through
		// setDialog, and message 2 replaces it outright.
		dialog = new RoombaDialog(context, "",
				StringUtils.getString(R.string.module_upgrade_tip));
		upgradeOutTimeHandler = new Handler();
		// Thirty seconds after the check starts, a download still flagged is abandoned: a toast
		// appears, the event is logged to the cloud with the Wi-Fi SSID and the robot version, the
		// flag is cleared, and the version thread is interrupted if it is still running.
		upgradeOutTimeHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (StatisticStore.isDownloading == true) {
					Toast.makeText(context,
							StringUtils.getString(R.string.module_upgrade_outtime),
							Toast.LENGTH_LONG).show();
					WifiManager wifiManager = (WifiManager) getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiinfo = wifiManager.getConnectionInfo();
					SentLogToCloud("Update", "update out time",
							wifiinfo.getSSID(), mRobotInfoBean.getId(),
							version_roomba);
					StatisticStore.isDownloading = false;
					// upgradeModuleThread is assigned further down, long before this runnable
					// fires thirty seconds later on the UI thread.
					if (upgradeModuleThread.isAlive()) {
						upgradeModuleThread.interrupt();
					}
				}
			}

		}, 30 * 1000);// 设置的超时间为30秒
		upgradeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The version thread sends 3 and 5, the prompt's positive button sends 1, and
				// UpgradeAsynsTask sends -1 with the robot's reply.
				switch (msg.what) {
				case -1:// 更新失败
				{
					WifiManager wifiManager = (WifiManager) getApplicationContext()
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiinfo = wifiManager.getConnectionInfo();
					// The robot's failure reply becomes the log message, along with the access
					// point's BSSID; then the screen closes.
					SentLogToCloud("Update", msg.getData().getString("error"),
							wifiinfo.getBSSID(), mRobotInfoBean.getId(),
							version_roomba);
					finish();
					break;
				}
				case 1:// 确认更新
					dialog.dismiss();
					dialog = null;
					// Each confirmation needs a new task, because an AsyncTask can run only once;
					// the robot address comes from the message bundle.
					UpgradeAsynsTask upgradeAsynsTask = new UpgradeAsynsTask();
					// Called directly on the UI thread to show the progress dialog before the
					// background work starts; the value 100 is never read.
					upgradeAsynsTask.onProgressUpdate(100);
					upgradeAsynsTask
							.execute(msg.getData().getString("ip"));
					break;
				case 2:
					dialog = new RoombaDialog(
							context,
							StringUtils.getString(R.string.module_upgrade_tip),
							StringUtils.getString(R.string.module_upgrade_tip));
					dialog = setDialog(dialog);
					dialog.show();
					break;
				case 3:// 更新提示
					if (isDestroyed()) // the version thread answered after the screen was gone
						break;
					dialog = setDialog(dialog);
					dialog.show();
					break;
				case 4:// 当前已是最新版本
					// There is no break here, so execution falls through to case 5 and the
					// download flag is cleared as well.
					Toast.makeText(context, "无需更新", Toast.LENGTH_SHORT).show();
				case 5:// 结束下载
					StatisticStore.isDownloading = false;
					break;
				default:
					break;
				}
			}
		};
		// The query runs off the UI thread because CheckUDPCallback blocks through up to five UDP
		// exchanges.
		upgradeModuleThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The query has the form version:[id]?\n, so a sid of 42 gives version:[42]?\n.
				String data_str = "version:[" + sid + "]?\n";

				byte[] date = data_str.getBytes();
				// With no local IP, no query is sent and the handler gets no message, so the
				// prompt never appears.
				if (localip != null) {
					// 把本机IP的最后一段换成255，得到广播地址
					localip = localip.substring(0, localip.lastIndexOf("."))
							+ ".255";

					Log.d(TAG, "localip" + localip);
					// Blocks until a reply containing the robot id arrives, or returns null after
					// five misses.
					versionReply = CheckUDPCallback(date, mRobotInfoBean.getId());
					Log.e(TAG, "receive  :" + versionReply);
					int versionStart = -1;
					int versionEnd = -1;
					if (versionReply != null) {
						// The version runs from just after the first colon to the first comma, or
						// to the first newline when the reply has no comma.
						versionStart = versionReply.indexOf(":") + 1;
						if (versionReply.contains(",")) {// 只取","前面的字符
							versionEnd = versionReply.indexOf(",");
						} else {
							versionEnd = versionReply.indexOf("\n");
						}
						if (versionStart <= 0 || versionEnd < versionStart
								|| versionEnd - versionStart < 7
								|| versionReply.indexOf("/") + 2 > versionReply.length()) {
							versionReply = null;
						}
					}
					if (versionReply != null) {
						String version = versionReply.substring(versionStart,
								versionEnd);
						version_roomba = version;
						roombaIp = versionReply.substring(versionReply.indexOf("/") + 2,
								versionReply.length());
						Log.d(TAG, "udp server - version" + version);
						Log.d(TAG, " " + roombaIp);
						// Only the characters after the seventh are compared, using
						// String.compareTo, which orders lexicographically. A shipped suffix of 13
						// against a robot suffix of 12 compares positive and sends message 3; an
						// equal or greater robot suffix only clears the flag.
						String version_module = version.substring(7);
						if (SmartHomeApplication.Module_Version_Normal.substring(
								7).compareTo(version_module) > 0) {
							Log.e(TAG, "need to upgrade");
							upgradeHandler.sendEmptyMessage(3);
						} else {
							Log.e(TAG, "no need");
							StatisticStore.isDownloading = false;
						}
					} else {
						StatisticStore.isDownloading = false;
						// Message 5 clears the flag once more, this time on the UI thread.
						upgradeHandler.sendEmptyMessage(5);
					}

				}
			}
		});
		upgradeModuleThread.start();

	}

	/**
	 * 设置提示升级dialog
	 * 
	 * @param dialog
	 * @return
	 */
	private RoombaDialog setDialog(RoombaDialog dialog) {
		// Turns the dialog into the upgrade prompt with the radio button shown; both buttons save
		// the never-remind flag into this robot's preference file.
		dialog.setView(R.layout.dialog_module_upgrade);
		dialog.setShowOnRadioButton(true);
		dialog.setOnSureListener(new RoombaDialog.OnSureListener() {

			@Override
			public void OnPositiveListener() {
				// Saves the global never-remind flag as it stands at the moment of the click, then
				// passes the parsed robot address to message 1, which starts the upgrade.
				setRootbotInf(mRobotInfoBean.getId(),
						SmartHomeApplication.NEVERREMIND);
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("ip", roombaIp);
				message.setData(bundle);
				message.what = 1;
				upgradeHandler.sendMessage(message);
			}
		});
		dialog.setOnCancelListener(new RoombaDialog.OnCancelListener() {

			@Override
			public void OnCancelListener() {
				setRootbotInf(mRobotInfoBean.getId(),
						SmartHomeApplication.NEVERREMIND);
				// Cancelling closes the prompt and clears the download flag, so the back and
				// offline handling close the screen normally again.
				dialog.dismiss();
				StatisticStore.isDownloading = false;
			}
		});
		return dialog;
	}

	/**
	 * Serves the firmware file to the robot; the upgrade task starts it, and onDestroy stops it.
	 */
	private AndroidHttpServer androidHttpServer = null;
	boolean isSockRecive = false;

	private void createMobileServer() {
		try {
			// Starts at most one server per screen, on the phone's IP and port 8910, the same port
			// the upgrade URL names; on IOException the field goes back to null, so a later
			// upgrade tries again.
			if (androidHttpServer == null) {
				androidHttpServer = new AndroidHttpServer(
						MainActivity.this, SmartHomeApplication.localIp, 8910);
				androidHttpServer.start();
			}
		} catch (IOException e) {
			androidHttpServer = null;
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param date
	 *            发送的数据
	 * @param id
	 *            roomba id
	 * @return
	 */
	private String CheckUDPCallback(byte[] date, String id) {
		String receive = null;
		// Up to five attempts, each a broadcast to port 12002; a reply counts only if it contains
		// the robot id, so answers from other robots on the subnet are skipped.
		for (int i = 0; i < 5; i++) {
			receive = udpSocketClient.receive(date, localip, 12002, context);
			// When the id contains 018019, only the characters after it are matched against the
			// reply.
			if (id.contains("018019")) {
				id = id.substring(id.indexOf("018019") + 6);
			}
			if (receive.contains(id)) {
				udpSocketClient.close();
				return receive;
			} else {
				receive = null;
				continue;
			}
		}
		// After five misses, receive is null, which the version thread treats as no reply.
		udpSocketClient.close();
		return receive;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_layout:
			setTabSelection(0);
			break;
		case R.id.map_layout:
			setTabSelection(1);
			break;

		case R.id.appointment_layout:
			setTabSelection(2);
			break;
		case R.id.amuserment_layout:
			setTabSelection(3);
			break;
		case R.id.ll_back:
			// On the add-appointment page, the on-screen back control returns to the map tab,
			// whereas the hardware back key returns to home.
			if (position == 4) {
				setTabSelection(1);
				break;
			}
			// Unregistering here leaves isRegister false, so the onStop that follows finish skips
			// a second unregister.
			unregisterReceivers();
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 设置是否需要提醒更新
	 * 
	 * @param robotId
	 * @param remind
	 */
	private void setRootbotInf(String robotId, boolean remind) {
		// The robot id is not used. This writes to the preference file opened by getRootbotInf,
		// so that method must have run first, which happens only when the robot id is non-empty.
		SharedPreferences.Editor editor = roombaInformation.edit();
		editor.putBoolean("remind", remind);
		editor.commit();
	}

	/**
	 * 获取是否需要提醒更新
	 * 
	 * @param robotId
	 */
	public void getRootbotInf(String robotId) {
		// Each robot has its own preference file, named after its id. A robot that has stored no
		// value gets the default, remind.
		roombaInformation = getSharedPreferences(robotId,
				Context.MODE_PRIVATE);
		SmartHomeApplication.NEVERREMIND = roombaInformation.getBoolean(
				"remind", false);

	}

	// * 根据传入的索引来设置选中的tab页
	public void setTabSelection(int index) {
		// Stored first, so the back handlers know which page is showing.
		position = index;

		// 每次选中之前先清楚掉上次的选中状态
		clearSelection();
		// 开启一个FragmentTransaction事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 先隐藏所有的Fragment，防止有多个Fragment显示在界面上的情况
		hideFragments(transaction);
		// Each page's fragment is created and added on its first visit and only shown after that,
		// so it keeps its state across tab switches; an index outside 0 to 4 leaves every fragment
		// hidden.
		switch (index) {
		case 0:
			image_home.setImageResource(R.drawable.ic_home_s);
			image_logo.setVisibility(View.VISIBLE);
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				transaction.add(R.id.content, homeFragment);
			} else {
				// 如果Fragment之前已经被实例化过了，那么就把它从隐藏状态变成显示状态
				transaction.show(homeFragment);
			}
			break;
		case 1:
			image_map.setImageResource(R.drawable.ic_map_s);
			image_logo.setVisibility(View.GONE);
			if (mapFragment == null) {
				mapFragment = new MapFragment();
				transaction.add(R.id.content, mapFragment);
			} else {
				// 如果Fragment之前已经被实例化过了，那么就把它从隐藏状态变成显示状态
				transaction.show(mapFragment);
			}
			break;

		case 2:
			// Every visit to the appointment tab sends this fixed command to the robot over TCP
			// before the page is shown.
			TcpClient.sendAsyncMommand(mRobotInfoBean.getId(),
					"AA55A55A28FDD20700000100");
			image_appointment.setImageResource(R.drawable.ic_order_s);
			image_logo.setVisibility(View.VISIBLE);
			if (appointmentFragment == null) {
				appointmentFragment = new AppointmentFragment();
				transaction.add(R.id.content, appointmentFragment);
			} else {
				transaction.show(appointmentFragment);
			}
			break;
		case 3:
			image_amuserment.setImageResource(R.drawable.ic_setup_s);
			image_logo.setVisibility(View.VISIBLE);

			if (newsFragment == null) {
				newsFragment = new NewsFragment();
				transaction.add(R.id.content, newsFragment);
			} else {
				transaction.show(newsFragment);
			}
			break;
		case 4:

			// The add-appointment page has no tab of its own, so it lights the appointment icon.
			image_appointment.setImageResource(R.drawable.ic_order_s);
			image_logo.setVisibility(View.GONE);

			if (addAppointmentFragment == null) {
				addAppointmentFragment = new AddAppointmentFragment();
				transaction.add(R.id.content, addAppointmentFragment);
			} else {
				transaction.show(addAppointmentFragment);
			}
			break;
		default:
			break;
		}
		transaction.commit();
	}

	/**
	 * 清除掉所有的选中状态。
	 */
	private void clearSelection() {
		image_home.setImageResource(R.drawable.ic_home);
		image_appointment.setImageResource(R.drawable.ic_order);
		image_amuserment.setImageResource(R.drawable.ic_setup);
		image_map.setImageResource(R.drawable.ic_map);
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		// Hides every fragment created so far; the null checks skip pages never visited.
		if (homeFragment != null) {
			transaction.hide(homeFragment);
		}
		if (amusermentFragment != null) {
			transaction.hide(amusermentFragment);

		}
		if (appointmentFragment != null) {
			transaction.hide(appointmentFragment);
		}
		if (newsFragment != null) {
			transaction.hide(newsFragment);
		}
		if (addAppointmentFragment != null) {
			transaction.hide(addAppointmentFragment);
		}
		if (mapFragment != null) {
			transaction.hide(mapFragment);
		}

	}

	// 显示操作
	public void showOperateUI() {
		ll_operate.setVisibility(View.VISIBLE);
	}

	// 隐藏操作
	public void hideOperateUI() {
		ll_operate.setVisibility(View.GONE);
	}

	public RobotInfoBean getmRobotInfoBean() {
		return mRobotInfoBean;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 如果按的是返回键
			// While a download is flagged, the back key only shows a warning dialog and the screen
			// stays open.
			if (StatisticStore.isDownloading) {
				dialog = new RoombaDialog(
						MainActivity.this,
						StringUtils.getString(R.string.module_upgrading),
						StringUtils.getString(R.string.module_upgrading_exit));
				dialog.show();
			} else if (position == 4) {
				setTabSelection(0);
			} else if (position == 3
					&& NewsFragment.image_mcu_upgrade.getAnimation() != null) {
				NewsFragment.image_mcu_upgrade.clearAnimation();
			}else if (position == 3
					&& NewsFragment.image_wifi_upgrade.getAnimation() != null) {
				NewsFragment.image_wifi_upgrade.clearAnimation();
			} else {
				unregisterReceivers();
				finish();
			}
			// The back key is consumed in every case, so the default handling that would finish
			// the activity never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Levels 0 to 5 each pick a battery image; any other value leaves the previous image in place.
	 */
	public void showPower(int level) {
		Log.d(TAG, "power " + mRobotInfoBean.getPower()
				+ mRobotInfoBean.getPowerDetails());

		switch (level) {
		case 0:
			image_roomba_power.setBackgroundResource(R.drawable.ic_power_0);
			break;
		case 1:
			image_roomba_power.setBackgroundResource(R.drawable.ic_power_1);
			break;
		case 2:
			image_roomba_power.setBackgroundResource(R.drawable.ic_power_2);
			break;
		case 3:
			image_roomba_power.setBackgroundResource(R.drawable.ic_power_3);
			break;
		case 4:
			image_roomba_power.setBackgroundResource(R.drawable.ic_power_4);
			break;
		case 5:
			image_roomba_power.setBackgroundResource(R.drawable.ic_power_all);
			break;
		}
	}

	public void showFaultMessage(String onlineState, String faultMessage) {
		Log.d(TAG, "onlineState " + onlineState);
		// An online state of "1" shows the fault bar only for non-blank text; any other state
		// closes the screen unless a download is flagged.
		if (onlineState.equals("1")) {
			if (StringUtils.isBlank(faultMessage)) {
				ll_message.setVisibility(View.GONE);
				tv_message.setText("");
			} else {
				ll_message.setVisibility(View.VISIBLE);
				tv_message.setText(faultMessage);
			}
		} else {
			if (!StatisticStore.isDownloading) {
				Toast.makeText(MainActivity.this,
						StringUtils.getString(R.string.online), Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		}

	}

	@Override
	public void update(Observable observable, Object data) {
		// The observable calls this, possibly off the UI thread; only a bean with this robot's id
		// is applied, and the view work is posted to the UI thread.
		if (data instanceof RobotInfoBean) {
			final RobotInfoBean roomba = (RobotInfoBean) data;
			if (roomba.getId().equals(mRobotInfoBean.getId())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (roomba != null) {
							mRobotInfoBean = roomba;
							tv_roomba_name.setText(mRobotInfoBean.getName());
							showPower(mRobotInfoBean.getPower());
							showFaultMessage(mRobotInfoBean.getOnlineState(),
									mRobotInfoBean.getFaultMessage());

						}
					}
				});

			}
		}

	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Disconnect and connect events update the shared flag; showConnectStateUI with false
			// also closes the screen.
			if (action.equals("com.ralmenix.android.action.ACTION_DISCONNECTED")) {
				SmartHomeApplication.connectState = false;
				showConnectStateUI(SmartHomeApplication.connectState);
			}

			if (action.equals("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS")) {
				SmartHomeApplication.connectState = true;
				showConnectStateUI(SmartHomeApplication.connectState);
			}

			if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
				finish();
			}

			if (action.equals("com.ralmenix.android.action.ACTION_OFFLINE")
					&& StatisticStore.isDownloading == false) {// 设备断开
																// 此处需要进行判断
				finish();
			}

		}
	};

	/**
	 * 注册广播
	 */
	private void registerReceivers() {
		// Builds a filter for the four actions mReceiver handles; isRegister records that it is
		// now registered.
		filter = new IntentFilter();
		filter.addAction("com.ralmenix.android.action.ACTION_DISCONNECTED");
		filter.addAction("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS");
		filter.addAction(Intent.ACTION_LOCALE_CHANGED);
		filter.addAction("com.ralmenix.android.action.ACTION_OFFLINE");
		registerReceiver(mReceiver, filter);
		isRegister = true;
	}

	private void unregisterReceivers() {
		unregisterReceiver(mReceiver);
		isRegister = false;
	}

	/**
	 * When connected, the fault bar follows the robot's state; when not, the screen shows a toast
	 * and closes.
	 */
	public void showConnectStateUI(boolean isconnect) {
		if (isconnect) {
			if (mRobotInfoBean != null) {
				showFaultMessage(mRobotInfoBean.getOnlineState(),
						mRobotInfoBean.getFaultMessage());
			} else {
				ll_message.setVisibility(View.GONE);
				tv_message.setText("");
			}
		} else {
			Toast.makeText(MainActivity.this,
					StringUtils.getString(R.string.net_state), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Detaching here stops update from touching the views of a destroyed screen.
		OverAllObservable.overAllObservable.mainActivityObservable
				.deleteObserver(this);
		// The version query's timeout goes with the screen, and so does the firmware server.
		if (upgradeOutTimeHandler != null) {
			upgradeOutTimeHandler.removeCallbacksAndMessages(null);
		}
		if (androidHttpServer != null) {
			androidHttpServer.stop();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// The receiver is registered on each start and removed on each stop, so broadcasts reach
		// the screen only between the two.
		if (!isRegister) {
			registerReceivers();
		}

		super.onStart();
	}

	@Override
	protected void onStop() {
		if (isRegister) {
			unregisterReceivers();
		}

		// The progress dialog is dropped on stop; onProgressUpdate builds a new one if it is
		// called again.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Returns true when the top activity of the top task belongs to this app's package; only one
	 * task is requested.
	 */
	@SuppressWarnings("deprecation")
	private boolean checkForeground() {
		boolean isForeground = false;
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			// 获得runningTask栈顶的组件
			ComponentName topActivity = tasks.get(0).topActivity;

			Log.d(TAG, getPackageName() + topActivity.getPackageName());
			if (topActivity.getPackageName().equals(getPackageName())) {
				isForeground = true;
			}
		}
		return isForeground;
	}

	/**
	 * When this app is in front but its top activity is not named StartActivity, opens
	 * StartActivity with FLAG_ACTIVITY_CLEAR_TASK, registers the receiver again if it is not
	 * registered, and closes this screen.
	 */
	private void returnToMain() {
		List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (topActivity.getPackageName().equals(getPackageName())) {
				if (!topActivity.getClassName().equals("StartActivity")) {
					Log.d(TAG, topActivity.getClassName());
					Intent intent = new Intent(MainActivity.this,
							StartActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					if (isRegister == false) {
						registerReceivers();
					}
					finish();
				}
			}
		}
	}

	/**
	 * 更新任务
	 */
	private class UpgradeAsynsTask extends AsyncTask<String, Integer, String> {
		private UpgradeAsynsTask() {
		}

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Builds the progress dialog once and shows it again on later calls; message 1 calls this
		 * directly, not through publishProgress.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {

			if (progressDialog == null) {
				progressDialog = new LoginProgressDialog(context,
						StringUtils.getString(R.string.module_upgrade_loading),
						null, true);
			}

			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			createMobileServer();
			String data_str = "upgrade:http://"
					+ SmartHomeApplication.localIp
					+ ":8910/"
					+ SmartHomeApplication.Module_Version_Normal + "\n";
			Log.e(TAG, data_str);
			byte[] date = data_str.getBytes();
			// params[0] is the robot address taken from the version reply; the call blocks for the
			// robot's answer on port 12002.
			String receive = udpSocketClient.update(date, params[0], 12002,
					context);
			udpSocketClient.close();
			return receive;
		}

		@Override
		protected void onPostExecute(String result) {
			// The flag is cleared first, whatever the reply, so the back and offline handling work
			// again.
			StatisticStore.isDownloading = false;
			Log.e(TAG, "result :" + result);
			// indexOf returning 0 means the reply starts with the prefix; a reply starting
			// upgrade:O counts as success and opens RemindNewAppActivity.
			if (result.indexOf("upgrade:O") == 0) {
				Toast.makeText(context,
						StringUtils.getString(R.string.module_upgrade_success),
						Toast.LENGTH_SHORT).show();

				Intent i = new Intent(MainActivity.this,
						RemindNewAppActivity.class);
				startActivity(i);
				MainActivity.this.finish();

			} else if (result.indexOf("upgrade:F") == 0
					|| result.indexOf("upgrade:f") == 0
					|| result.indexOf("upgrade:p") == 0
					|| result.indexOf("upgrade:e") == 0
					|| result.indexOf("upgrade:b") == 0) {
				// Replies starting upgrade: followed by F, f, p, e or b count as failure, and
				// message -1 logs the reply and closes the screen; any other reply only closes the
				// progress dialog.
				Toast.makeText(context,
						StringUtils.getString(R.string.module_upgrade_failed),
						Toast.LENGTH_LONG).show();
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("error", result);
				message.setData(bundle);
				message.what = -1;
				upgradeHandler.sendMessage(message);
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
		}
	}
}
