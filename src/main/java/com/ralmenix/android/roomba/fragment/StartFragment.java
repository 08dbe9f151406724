/*
 * Shows the user's robots from Global.mRobotList, checks whether each one is online, and lets the
 * user select robots and unbind them from the account. Each probe is an AsyncSearchRoombaState
 * task that starts LAN address discovery through SetLanIP's UDP broadcast and sends a status
 * command over TCP. RoombaNum counts the probes still pending, and the last one to finish redraws
 * the list through refreshStatus. Deleting sends one HTTP unbind per selected robot through
 * unband, with selectNum counting outstanding replies and a 20-second timeout guarded by
 * mIstimeout. Robots confirmed as unbound are removed from the shared Global.mRobotList, which
 * every redraw copies into mDevices for the adapter, and a RobotInfoBean delivered by
 * startObservable also triggers a reload.
 */
package com.ralmenix.android.roomba.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralmenix.android.Util.AsyncHttpClients;
import com.ralmenix.android.Util.GsonUtil;
import com.ralmenix.android.Util.MD5Util;
import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.Util.WeekTimeCalu;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.esptouch.upd.UDPSocketClient;
import com.ralmenix.android.esptouch.util.EspNetUtil;
import com.ralmenix.android.observerable.OverAllObservable;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.StartActivity;
import com.ralmenix.android.roomba.adapter.RoombaAdapter;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.entity.UbandResult;
import com.ralmenix.android.roomba.entity.Unbind;
import com.ralmenix.android.roomba.receive.LANDeviceStatusNotify;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.ralmenix.android.roomba.widget.XListView;
import com.jokoin.client.protocol.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StartFragment extends baseFragment implements View.OnClickListener,
		Observer {

	private static final String TAG = "StartFragment";
	private XListView listView;
	private Context mContext;
	/**
	 * Unbind endpoint built on the server base address in SmartHomeApplication.IP; unband sends
	 * every request here.
	 */
	public String URL = SmartHomeApplication.IP
			+ "/uom/servlet/UnBindSerialServlet";
	private ImageButton image_add;
	private ImageButton image_del;
	/**
	 * Display copy of Global.mRobotList handed to the adapter; each redraw path clears it and
	 * copies the global list again so the two stay in step.
	 */
	public List<RobotInfoBean> mDevices = new ArrayList<RobotInfoBean>();
	public RoombaAdapter adapter = null;
	public LoginProgressDialog mProgDialog = null;
	private Button btn_select;
	private Button btn_cancel;
	private Button btn_delete;
	/**
	 * Count of unbind replies still awaited: deleteDevices sets it, each reply lowers it, and when
	 * it reaches zero the progress dialog closes and the list reloads.
	 */
	public int selectNum = 0;
	private LinearLayout ll_operate;
	private LinearLayout ll_no_roomba;
	private LinearLayout ll_add_delete;
	private ImageButton image_bigger_add;
	/**
	 * Probe counter: 0 means idle and lets a pull-to-refresh start probes, a positive value is the
	 * number of state probes still pending, and -1 covers the short window while the final redraw
	 * runs.
	 */
	public int RoombaNum = 0;

	/**
	 * True while an unbind batch is in progress; the dialog's dismiss listener clears it, so the
	 * 20-second timeout in deleteDevices only acts if the dialog is still showing.
	 */
	private volatile boolean mIstimeout = false;

	/**
	 * Probes one robot: off the UI thread it starts LAN address discovery and sends a status
	 * command over TCP, then on the UI thread it records the robot's online state and counts down
	 * RoombaNum.
	 */
	public class AsyncSearchRoombaState extends
			AsyncTask<RobotInfoBean, Void, Message> {

		private String serial = "";
		private RobotInfoBean robotInfoBean = null;
		private ExecutorService newSingleThreadExecutor = null;

		@Override
		protected Message doInBackground(RobotInfoBean... params) {
			Message data = null;
			robotInfoBean = params[0];
			serial = robotInfoBean.getId();
			if (robotInfoBean != null && robotInfoBean.getId() != null) {
				if (newSingleThreadExecutor != null) {
					newSingleThreadExecutor.shutdownNow();
					newSingleThreadExecutor = null;
				}
				newSingleThreadExecutor = Executors.newSingleThreadExecutor();
				// Discovery runs on its own thread and writes the found address into the bean
				// through setIP.
				newSingleThreadExecutor.execute(new Runnable() {

					@Override
					public void run() {
						new EspNetUtil();
						String localIp = String.valueOf(EspNetUtil
								.getLocalInetAddress(mContext));
						// Drops the first character of the address text before storing it as the
						// app-wide local IP, from which SetLanIP builds the broadcast address.
						SmartHomeApplication.localIp = localIp
								.substring(1,
										localIp.length());

						// 12003 is passed to SetLanIP as the UDP port and 10684 as the TCP port it
						// puts in its request.
						robotInfoBean
								.setIP(SetLanIP(
										robotInfoBean,
										SmartHomeApplication.loginUserInfo
												.getAccount(),
										SmartHomeApplication.loginUserInfo
												.getPassword(),
										SmartHomeApplication.localIp, 12003,
										10684, mContext));
					}
				});
				// shutdown stops new submissions but does not wait, so the TCP command below goes
				// out at once with whatever IP the bean holds at that moment.
				newSingleThreadExecutor.shutdown();
				data = TcpClient.sendMommand(robotInfoBean, "AA55A55A17FDE10900000100");
			}
			// Null when no command was sent or no reply came back; onPostExecute treats null as
			// offline.
			return data;
		}

		@Override
		protected void onPostExecute(Message msg) {
			// A result updates the matching bean in Global.mRobotList, found by the serial
			// captured in doInBackground, only while probes are pending.
			if (RoombaNum > 0) {
				for (RobotInfoBean bean : Global.mRobotList) {
					if (bean.getId().equals(serial)) {
						if (msg == null) {
							bean.setOnlineState("2");
						} else {
							// "1" marks online and "2" offline; only a reply whose text contains
							// ErrorCode=0 counts as online.
							if (msg.toString().indexOf("ErrorCode=0") != -1) {
								bean.setOnlineState("1");
							} else {
								bean.setOnlineState("2");
							}
						}
						break;
					}
				}
				RoombaNum = RoombaNum - 1;
			}
			// The last result sets RoombaNum to -1 so onRefresh cannot start a new round until the
			// list is redrawn and the counter returns to 0. Example: with 3 robots the counter
			// goes 3, 2, 1, 0, then -1, and 1.5 s later the list redraws and it is 0 again.
			if (RoombaNum == 0) {
				RoombaNum = -1;
				// With four or fewer robots the redraw is held back 1500 ms; with more it happens
				// at once.
				if (Global.mRobotList.size() <= 4) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							refreshStatus();
							listView.stopRefresh();
							RoombaNum = 0;
						}
					}, 1500);
				} else {
					refreshStatus();
					listView.stopRefresh();
					RoombaNum = 0;
				}
			}
		}

	}

	/**
	 * Serial of the most recent unbind request, sent as the device field of the cloud log entries.
	 */
	private String deviceTimeout = null;
	/**
	 * SSID read from the Wi-Fi connection just before a log entry is sent.
	 */
	private String wifiId = null;

	private Handler mHandler;

	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_start, container, false);
	}

	@Override
	public void initView(View view, Bundle savedInstanceState) {
		// Without a logged-in account the fragment cannot build probe or unbind requests, so the
		// process is ended here.
		if (SmartHomeApplication.loginUserInfo.getAccount() == null) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
		mContext = getActivity();
		LANDeviceStatusNotify.getInstance(mContext).updateDevice(10684);
		// Registers for changes from startObservable; update handles them and onDestroy removes
		// the registration.
		OverAllObservable.overAllObservable.startObservable.addObserver(this);
		image_add = (ImageButton) view.findViewById(R.id.btn_add);
		image_del = (ImageButton) view.findViewById(R.id.btn_show_delete);
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_delete = (Button) view.findViewById(R.id.btn_delete);
		btn_select = (Button) view.findViewById(R.id.btn_select);
		ll_no_roomba = (LinearLayout) view.findViewById(R.id.ll_no_roomba);
		ll_operate = (LinearLayout) view.findViewById(R.id.ll_operate);
		ll_add_delete = (LinearLayout) view.findViewById(R.id.ll_add_delete);
		image_bigger_add = (ImageButton) view.findViewById(R.id.btn_bigger_add);
		listView = (XListView) view.findViewById(R.id.listview_roomba);

		ll_no_roomba.setOnClickListener(this);

		btn_cancel.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_select.setOnClickListener(this);
		image_add.setOnClickListener(this);
		image_del.setOnClickListener(this);
		image_bigger_add.setOnClickListener(this);

		listView.setPullLoadEnable(false);
		String progress_hint = mContext.getResources().getString(
				R.string.delete_progress_hint);
		mProgDialog = new LoginProgressDialog(mContext, progress_hint);
		mProgDialog.setIndeterminate(false);
		mProgDialog.setCancelable(true);
		mProgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				mIstimeout = false;
			}
		});
		adapter = new RoombaAdapter(mContext, mDevices);
		mHandler = new Handler();
		listView.setAdapter(adapter);
		adapter.setOnClickItemlistent(new RoombaAdapter.OnClickItemlistent() {

			@Override
			public void onClickItemlistent(final int position) {
				// Taps are ignored while the global robot list is empty.
				if (Global.mRobotList.size() != 0) {
					// In delete mode a tap toggles the item's selection; otherwise the robot opens
					// only when it is online ("1") and has a non-blank area value.
					if (adapter.getIsShowSelect()) {
						mDevices.get(position).setSelect(
								!mDevices.get(position).isSelect());
						adapter.notifyDataSetChanged();
					} else {
						if (mDevices.get(position).getOnlineState()
								.equals("1")) {
							if (StringUtils.isBlank(mDevices.get(position)
									.getArea())) {
								String lost_hint = mContext.getResources()
										.getString(R.string.get_state_lost_hint);
								Toast.makeText(mContext, lost_hint,
										Toast.LENGTH_SHORT).show();
							} else {
								// Leaves delete mode and sends the time-sync command, then opens
								// the robot's screen 100 ms later through StartActivity.
								hideSelect();
								sendAdjustTimeCmd(mDevices.get(position)
										.getId());
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										((StartActivity) mContext)
												.intentMainActivity(position);
									}
								}, 100);
							}

						} else {
							Toast.makeText(
									mContext,
									StringUtils.getString(R.string.online),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});

		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				hideSelect();
				// A pull starts a new round only when no probes are pending; otherwise the running
				// round's final redraw stops the header.
				if (RoombaNum == 0) {
					RoombaNum = Global.mRobotList.size();
					// The header shows the time refreshStatus last stored under "date", or a
					// default string before the first redraw.
					listView.setRefreshTime(SharedPreferenceUtils
							.getPrefString(mContext, "date",
									StringUtils.getString(R.string.xlistview_header_time)));
					for (RobotInfoBean robotInfoBean : Global.mRobotList) {
						new AsyncSearchRoombaState()
								.execute(robotInfoBean);
					}
				}
			}

			@Override
			public void onLoadMore() {
			}
		});
	}

	@Override
	public void initData() {
		mDevices.clear();
		mDevices.addAll(Global.mRobotList);
		adapter.setDatas(mDevices);
		// A non-empty list shows the list and the add/delete bar; an empty one shows only the
		// empty-state view.
		if (mDevices.size() != 0) {
			ll_no_roomba.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			ll_add_delete.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.GONE);
			ll_add_delete.setVisibility(View.GONE);
			ll_no_roomba.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		// Both the small and the large add button hand over to StartActivity.addRoomba.
		case R.id.btn_add:
			((StartActivity) getActivity()).addRoomba();
			break;
		case R.id.btn_show_delete:
			showSelect();
			break;
		// Cancel resets the toggle button's label to select-all before leaving delete mode.
		case R.id.btn_cancel:
			btn_select.setText(getResources().getText(R.string.select_all));
			hideSelect();
			break;
		case R.id.btn_delete:
			deleteDevices();
			break;
		case R.id.btn_select:
			selectDeleteDevices();
			break;
		case R.id.btn_bigger_add:
			((StartActivity) getActivity()).addRoomba();
			break;
		}
	}

	/**
	 * The button's own label holds the toggle state: while it reads select-all a press selects
	 * every item and flips the label to select-none, and the next press clears the selection and
	 * flips it back.
	 */
	private void selectDeleteDevices() {
		String title = btn_select.getText().toString().trim();
		String select_all = getResources().getText(R.string.select_all)
				.toString().trim();
		String select_no = getResources().getText(R.string.select_no)
				.toString().trim();
		if (title.equals(select_all)) {
			btn_select.setText(select_no);
			adapter.selectAll();
		} else {
			btn_select.setText(select_all);
			adapter.clearSelect();
		}
	}

	private void deleteDevices() {
		final WifiManager wm = (WifiManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.WIFI_SERVICE);
		final WifiInfo wifiInfo = wm
				.getConnectionInfo();
		// Without an active network only a toast is shown and nothing is sent.
		if (checkNetState()) {
			List<RobotInfoBean> datas = adapter.getDatas();
			// selectNum is set to the size of the adapter's list, and each unbind reply lowers it;
			// an empty list shows the select-device toast instead.
			selectNum = datas.size();
			if (selectNum > 0) {
				btn_select.setText(getResources().getText(R.string.select_all));
				mProgDialog.show();
				mIstimeout = true;
				// After 20 s, if the dialog is still up, it is closed and a timeout entry with the
				// SSID and last serial is sent to the cloud log.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (mIstimeout) {
							wifiId = wifiInfo.getSSID();
							mProgDialog.dismiss();
							Toast.makeText(mContext,
									StringUtils.getString(R.string.delect_outtime),
									Toast.LENGTH_SHORT).show();
							AutoLayoutActivity.SentLogToCloud(
									"Appointment", "Operation out time", wifiId,
									deviceTimeout, null);
						}
					}
				}, 20 * 1000);
				// One unbind request per selected item; replies arrive later through unband's
				// handler.
				for (RobotInfoBean robotInfoBean : datas) {
					if (robotInfoBean.isSelect()) {
						unband(robotInfoBean);
					}
				}
			} else {
				Toast.makeText(mContext, StringUtils.getString(R.string.select_device),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(mContext, StringUtils.getString(R.string.newt_connect_fail_hint),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Delete mode swaps the add/delete bar for the cancel/select/delete bar and puts the adapter
	 * into select mode.
	 */
	private void showSelect() {
		ll_add_delete.setVisibility(View.GONE);
		ll_operate.setVisibility(View.VISIBLE);
		adapter.setSelect(true);
	}

	private void hideSelect() {
		ll_add_delete.setVisibility(View.VISIBLE);
		ll_operate.setVisibility(View.GONE);
		adapter.setSelect(false);
	}

	@Override
	public void update(Observable observable, final Object data) {
		if (data instanceof RobotInfoBean) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Leaves delete mode first, which also hides ll_operate, then reloads the list
					// from Global.mRobotList.
					hideSelect();
					if (ll_operate.getVisibility() == View.GONE) {
						mDevices.clear();
						mDevices.addAll(Global.mRobotList);
						if (mDevices.size() != 0) {
							ll_no_roomba.setVisibility(View.GONE);
							listView.setVisibility(View.VISIBLE);
							ll_add_delete.setVisibility(View.VISIBLE);
						} else {
							listView.setVisibility(View.GONE);
							ll_add_delete.setVisibility(View.GONE);
							ll_no_roomba.setVisibility(View.VISIBLE);
						}
						adapter.setDatas(mDevices);
					}
				}
			});
		}
	}

	/**
	 * Asks the server to unbind one robot from the logged-in account; the request carries the
	 * account, the serial and a digest in place of the password.
	 */
	public void unband(final RobotInfoBean robotInfoBean) {
		final WifiManager wm = (WifiManager) mContext
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		final WifiInfo wifiInfo = wm
				.getConnectionInfo();
		final Unbind unbind = new Unbind();
		String account = SmartHomeApplication.loginUserInfo.getAccount();
		String password = SmartHomeApplication.loginUserInfo.getPassword();
		unbind.account = account;
		unbind.serial = robotInfoBean.getId();
		// Digest is MD5 of the concatenation of MD5(password) and the account.
		unbind.response = MD5Util.MD5(MD5Util.MD5(password) + account);
		Log.d("vivid", "序列号：" + unbind.serial);
		deviceTimeout = unbind.serial;
		AsyncHttpClients.getHttp(mContext, unbind, URL,
				new AsyncHttpClients.ResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						// Each reply, success or failure, counts down selectNum; the batch only
						// closes when it reaches zero.
						selectNum = selectNum - 1;
						UbandResult reslut = GsonUtil.fromJson(
								response.toString(), UbandResult.class);
						Log.d("vivid", "解绑结果==" + reslut.status.result + "\r:原因："
								+ reslut.status.reason);
						try {
							wifiId = wifiInfo.getSSID();
							// Result "0" or "043" is taken as unbound and the robot is removed
							// locally; any other result is reported as a failure and logged with
							// its result and reason.
							if (reslut.status.result.trim().equals("0")
									|| reslut.status.result.trim().equals("043")) {
								delectDevice(robotInfoBean.getId());
							} else {
								if (selectNum == 0) {
									mProgDialog.dismiss();
									mDevices.clear();
									mDevices.addAll(Global.mRobotList);
									adapter.setDatas(mDevices);
								}
								hideSelect();
								String fail = mContext.getResources().getString(
										R.string.unband_fail_hint);
								Toast.makeText(mContext, fail, Toast.LENGTH_SHORT).show();
								AutoLayoutActivity.SentLogToCloud(
										"Appointment", "unbind failture , result = "
												+ reslut.status.result
												+ ",  reason = "
												+ reslut.status.reason, wifiId,
										deviceTimeout, null);
							}
						} catch (Exception e) {
							// Reached when any step in the try throws; handled like a refused
							// unbind but logged with the exception text.
							if (selectNum == 0) {
								mProgDialog.dismiss();
								mDevices.clear();
								mDevices.addAll(Global.mRobotList);
								adapter.setDatas(mDevices);
							}
							hideSelect();
							String fail = mContext.getResources().getString(
									R.string.unband_fail_hint);
							Toast.makeText(mContext, fail, Toast.LENGTH_SHORT).show();
							AutoLayoutActivity.SentLogToCloud("Appointment",
									"unbind out time , reason = " + e.toString(), wifiId,
									deviceTimeout, null);
						}
					}

					@Override
					public void onFailure(int statusCode, String response) {
						// Transport failure: same counting and reload as a refused unbind, but
						// with the delete-fail message.
						selectNum = selectNum - 1;
						if (selectNum == 0) {
							mProgDialog.dismiss();
							mDevices.clear();
							mDevices.addAll(Global.mRobotList);
							adapter.setDatas(mDevices);
						}
						hideSelect();
						wifiId = wifiInfo.getSSID();
						String fail = mContext.getResources().getString(
								R.string.delete_fail_hint);
						Toast.makeText(mContext, fail, Toast.LENGTH_SHORT).show();
						AutoLayoutActivity.SentLogToCloud("Appointment",
								"unbind out time", wifiId, deviceTimeout, null);
					}
				});
	}

	/**
	 * Removes the robot whose trimmed id equals serial from Global.mRobotList; the loop does not
	 * stop early, so with duplicate ids the last match is removed. When no replies remain it
	 * closes the dialog, reloads the list and leaves delete mode.
	 */
	public void delectDevice(String serial) {
		int positon = -1;
		for (int i = 0; i < Global.mRobotList.size(); i++) {
			RobotInfoBean bean = Global.mRobotList.get(i);
			if (bean.getId().trim().equals(serial)) {
				positon = i;
			}
		}
		if (positon != -1) {
			Global.mRobotList.remove(positon);
		}
		if (selectNum == 0) {
			mProgDialog.dismiss();
			mDevices.clear();
			mDevices.addAll(Global.mRobotList);
			adapter.setDatas(mDevices);
			hideSelect();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		initData();
		ll_operate.setVisibility(View.GONE);
		adapter.setSelect(false);
		if (Global.mRobotList != null && Global.mRobotList.size() > 0) {
			RoombaNum = Global.mRobotList.size();
			for (RobotInfoBean robotInfoBean : Global.mRobotList) {
				new AsyncSearchRoombaState()
						.execute(robotInfoBean);
			}
		}
	}

	/**
	 * Builds the time-adjust command from WeekTimeCalu and sends it to the robot by serial without
	 * waiting for a reply.
	 */
	public void sendAdjustTimeCmd(String serial) {
		WeekTimeCalu weekTimeCalu = new WeekTimeCalu();
		weekTimeCalu.initWeekActive();
		String order = weekTimeCalu.getAdjustTimeCmd();
		TcpClient.sendAsyncMommand(serial, order);
	}

	/**
	 * Redraws from Global.mRobotList and stores the current time as "date", which onRefresh shows
	 * as the last refresh time.
	 */
	public void refreshStatus() {
		mDevices.clear();
		mDevices.addAll(Global.mRobotList);
		if (mDevices.size() != 0) {
			ll_no_roomba.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			ll_add_delete.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.GONE);
			ll_add_delete.setVisibility(View.GONE);
			ll_no_roomba.setVisibility(View.VISIBLE);
		}
		adapter.setDatas(mDevices);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = df.format(new Date());
		SharedPreferenceUtils.setPrefString(mContext, "date", date);
	}

	@Override
	public void onDestroy() {
		// Matches the addObserver in initView so the observable stops calling this fragment.
		OverAllObservable.overAllObservable.startObservable.deleteObserver(this);
		super.onDestroy();
	}

	/**
	 * True only when an active network exists and reports itself available.
	 */
	private boolean checkNetState() {
		boolean netstate = false;
		// 获取网络连接管理的对象
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info != null) {
			if (info.isAvailable()) {
				// 判断当前网络是否已经连接
				netstate = true;
			}
		}
		return netstate;
	}

	/**
	 * Finds the robot's LAN address by broadcasting a UDP request with the account, password and
	 * TCP port, and returns the address text from the first reply that mentions the robot's id.
	 * Returns "" when Wi-Fi is off; when no reply matches, the fifth attempt decides: "" for a
	 * non-matching reply, null for none.
	 */
	public String SetLanIP(RobotInfoBean robotInfoBean, String account,
			String pwd, String IP, int Port, int TcpPort, Context context) {
		String receive = "";

		WifiManager mWifiManager;
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager.isWifiEnabled()
				&& mWifiManager.getConnectionInfo() != null) {

			UDPSocketClient mUdp = new UDPSocketClient();

			byte[] _data = ("id:" + account + " " + pwd + " " + TcpPort + "\n")
					.getBytes();

			Log.d(TAG, "id:" + account + " " + TcpPort + "\n" + IP);

			// broadcast address of the local subnet
			String strIp = IP.substring(0, IP.lastIndexOf("."));
			strIp = strIp + ".255";

			// Up to five attempts; the first reply containing the robot's id ends the loop.
			for (int i = 0; i < 5; i++) {
				receive = mUdp.receive(_data, strIp, Port, context);
				Log.d(TAG, "setLanIP - receive: " + receive + "\n" + strIp);
				if (receive != null) {
					if (receive.contains(robotInfoBean.getId())) {
						// Keeps the text starting two characters after the first '/', which is
						// taken as the address.
						receive = receive.substring(
								receive.indexOf("/") + 2,
								receive.length());
						break;
					} else {
						receive = "";
					}
				}
			}
			mUdp.close();
		}
		Log.d(TAG, "setLanIP - receive: " + receive);
		return receive;
	}
}
