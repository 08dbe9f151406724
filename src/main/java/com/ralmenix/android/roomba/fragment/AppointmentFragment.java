/*
 * Shows one robot's weekly appointments and lets the user edit or delete them. The list is loaded
 * from Global.mRobotappoint on every resume and refreshed when an Appointment object reaches
 * updateUI; AppointmentAdapter displays it. In normal mode, tapping an entry opens
 * UpdateAppointDialog and sends the order it returns. In selection mode, taps toggle selection and
 * delete builds one cancel command from the selected weekdays through WeekTimeCalu. Every command
 * runs through AsyncOrderComtorl, which shows a progress dialog. That dialog closes when updateUI
 * receives the next Appointment, or after a 10 s timeout.
 */
package com.ralmenix.android.roomba.fragment;

import android.annotation.SuppressLint;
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
import android.widget.TextClock;
import android.widget.Toast;

import com.ralmenix.android.Util.ClientHelp;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.Util.WeekTimeCalu;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.adapter.AppointmentAdapter;
import com.ralmenix.android.roomba.entity.Appointment;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.entity.WeekTimeInfo;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.ralmenix.android.roomba.widget.SwipeListView;
import com.ralmenix.android.roomba.widget.UpdateAppointDialog;
import com.jokoin.client.Client;
import com.jokoin.client.exception.RequestTimeOutException;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;

import java.util.ArrayList;
import java.util.List;

public class AppointmentFragment extends BaseMainFragment implements
		View.OnClickListener {

	private final String TAG = getClass().getSimpleName();
	private ImageButton image_add;// 预约添加按钮
	private ImageButton image_del_show;// 显示删除选择ui
	private ImageButton image_bigger_add;// 预约添加按钮，大
	private Button btn_cancel;// 取消选择
	private Button btn_delete;// 删除
	private Button btn_select;// 全选
	private LinearLayout ll_no_roomba, ll_operate, ll_add_del;// 无预约UI，原操作界面，删除UI
	private SwipeListView listView;
	/**
	 * The adapter displays this list. initData may reassign it to the list from the stored
	 * Appointment and then hands that list to the adapter again through setDatas.
	 */
	public List<WeekTimeInfo> appointments = new ArrayList<WeekTimeInfo>();
	public AppointmentAdapter adapter = null;
	private RobotInfoBean mBean = null;
	private LoginProgressDialog mSearchDialog = null;
	/**
	 * True while a sent command awaits an Appointment update. The delayed runnable acts only while
	 * it is still true, and updateUI clears it.
	 */
	private boolean mIsouttime = false;
	/**
	 * True while the delete-selection bar is shown; updateUI then leaves the layout alone so the
	 * selection survives a refresh.
	 */
	private boolean misShow = false;
	private TextClock textClock_now;
	/**
	 * Created in onCreate on the main thread. onDestroy drops its pending timeout runnables so
	 * none run after the fragment is gone.
	 */
	private Handler mHandler;
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_apponintment_add:
			// Leaves selection mode before switching tabs, so MainActivity's operate UI is shown
			// again.
			hideSelect();// 无break，继续进入添加页面
		case R.id.btn_apponintment_bigger_add:
			((MainActivity) getActivity()).setTabSelection(4);
			break;
		case R.id.btn_apponintment_cancel:
			btn_select.setText(getResources().getText(R.string.select_all));
			hideSelect();
			break;
		case R.id.btn_apponintment_delete:
			deleteOrder();
			break;
		case R.id.btn_apponintment_delete_show:
			showSelect();
			break;
		case R.id.btn_apponintment_select:
			selectDeleteOrder();
			break;
		default:
			break;
		}
	}

	private void selectDeleteOrder() {
		// The button's current label decides the action. If it reads select_all, everything is
		// selected and the label becomes select_no; any other label clears the selection and
		// restores select_all.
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

	/**
	 * Marks the weekday of every selected entry in a single WeekTimeCalu, so choosing Monday and
	 * Friday sends one cancel command covering both days. An entry whose date matches no weekday
	 * string gets -1 from getDay and is skipped.
	 */
	private void deleteOrder() {
		WeekTimeCalu weekTimeCalu = new WeekTimeCalu();
		weekTimeCalu.initWeekActive();

		List<WeekTimeInfo> deletes = adapter.getDatas();
		for (WeekTimeInfo weekTimeInfo : deletes) {
			if (weekTimeInfo.isSelect()) {
				int day = getDay(weekTimeInfo.getDate().trim());
				if (day != -1) {
					weekTimeCalu.setWeekDataActive(day);
				}
			}
		}
		new AsyncOrderComtorl().execute(mBean.getId(),
				weekTimeCalu.getCancelConfigTimeCmd());
		// The label and layout are reset right away, without waiting for the robot's reply.
		btn_select.setText(getResources().getText(R.string.select_all));
		hideSelect();
	}

	/**
	 * Builds a cancel command for only the entry at position, using that entry's trimmed date.
	 */
	private void deleteOrder(int position) {
		WeekTimeCalu weekTimeCalu = new WeekTimeCalu();
		WeekTimeInfo weekTimeInfo = (WeekTimeInfo) adapter.getItem(position);
		weekTimeCalu.setWeekDataActive(getDay(weekTimeInfo.getDate().trim()));
		new AsyncOrderComtorl().execute(mBean.getId(),
				weekTimeCalu.getCancelConfigTimeCmd());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Depends on the same Global.mRobotList entry at MainActivity.mPosition that the robot
		// screen uses.
		mBean = Global.mRobotList.get(MainActivity.mPosition);
		mHandler = new Handler();
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_appointment, container, false);
	}

	@SuppressLint("NewApi")
	@Override
	public void initView(View view, Bundle savedInstanceState) {
		image_add = (ImageButton) view
				.findViewById(R.id.btn_apponintment_add);
		image_del_show = (ImageButton) view
				.findViewById(R.id.btn_apponintment_delete_show);
		btn_cancel = (Button) view.findViewById(R.id.btn_apponintment_cancel);
		btn_delete = (Button) view.findViewById(R.id.btn_apponintment_delete);
		btn_select = (Button) view.findViewById(R.id.btn_apponintment_select);

		ll_no_roomba = (LinearLayout) view
				.findViewById(R.id.ll_apponintment_no_roomba);
		ll_operate = (LinearLayout) view
				.findViewById(R.id.ll_apponintment_operate);
		ll_add_del = (LinearLayout) view
				.findViewById(R.id.ll_add_delete);
		image_bigger_add = (ImageButton) view
				.findViewById(R.id.btn_apponintment_bigger_add);
		listView = (SwipeListView) view
				.findViewById(R.id.listview_apponintment);
		textClock_now = (TextClock) view.findViewById(R.id.textClock_now);

		btn_cancel.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_select.setOnClickListener(this);
		image_add.setOnClickListener(this);
		image_del_show.setOnClickListener(this);
		image_bigger_add.setOnClickListener(this);

		adapter = new AppointmentAdapter(getActivity(), appointments);
		listView.setAdapter(adapter);
		adapter.setOnItemClickListen(new AppointmentAdapter.OnItemClickListen() {

			@Override
			public void onClick(int position) {
				// In selection mode a tap flips that entry's flag and redraws. Otherwise the edit
				// dialog opens, prefilled with the entry's day, hour and minute.
				if (adapter.getIsShowSelect()) {
					appointments.get(position).setSelect(
							!appointments.get(position).isSelect());
					adapter.notifyDataSetChanged();
				} else {
					WeekTimeInfo info = appointments.get(position);
					final UpdateAppointDialog dialog = new UpdateAppointDialog(
							getActivity(), info.getDate(), info.getTimeHour(),
							info.getTimeMin());
					dialog.setOnSureListener(new UpdateAppointDialog.OnSureListener() {

						@Override
						public void OnClickListener(String order) {
							// The edit dialog is closed before the task starts, so only the
							// progress dialog stays on screen.
							dialog.cancel();
							new AsyncOrderComtorl().execute(mBean.getId(),
									order);
						}
					});
					dialog.show();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so returning from the add tab shows the latest stored
		// appointments.
		initData();
	}

	/**
	 * 初始化数据
	 */
	public void initData() {
		// If no Appointment is stored for this robot id, the list stays empty and the empty layout
		// is shown.
		appointments.clear();
		Appointment appointment = Global.mRobotappoint.get(mBean.getId());
		if(appointment!=null){
			appointments = appointment.getWeekTimeInfos();
			adapter.setDatas(appointments);
		}
		
		// A non-empty list shows the list view and the add/delete row. An empty list hides
		// everything except ll_no_roomba.
		if(appointments.size()!=0){
			hideNoappointmentUI();
		}else {
			ll_operate.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			ll_add_del.setVisibility(View.GONE);
			ll_no_roomba.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 隐藏没有预约的UI
	 */
	private void hideNoappointmentUI() {
		ll_no_roomba.setVisibility(View.GONE);
		ll_operate.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		ll_add_del.setVisibility(View.VISIBLE);
	}

	/**
	 * 显示出删除选项
	 */
	private void showSelect() {
		((MainActivity) getActivity()).hideOperateUI();
		// Selection mode hides MainActivity's operate UI and the add/delete row, and shows the
		// cancel/delete/select-all bar. adapter.setSelect(true) makes taps toggle selection
		// instead of opening the edit dialog.
		ll_add_del.setVisibility(View.GONE);
		ll_operate.setVisibility(View.VISIBLE);
		adapter.setSelect(true);
		misShow = true;
	}

	/**
	 * 显示删除预约按钮
	 */
	private void hideSelect() {
		((MainActivity) getActivity()).showOperateUI();
		// Reverses showSelect so that taps open the edit dialog again.
		ll_add_del.setVisibility(View.VISIBLE);
		ll_operate.setVisibility(View.GONE);
		adapter.setSelect(false);
		misShow = false;
	}

	@Override
	public void updateUI(Object object) {
		if (object instanceof Appointment) {
			Appointment appointment = (Appointment) object;
			
			// Refills the existing list object in place and then passes it to the adapter through
			// setDatas.
			appointments.clear();
			appointments.addAll(appointment.getWeekTimeInfos());
			if(appointments.size()!=0){
				// While selection mode is open, a non-empty update does not switch the layout
				// back, so the selection bar stays visible.
				if(!misShow) hideNoappointmentUI();
			}else {
				ll_operate.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				ll_add_del.setVisibility(View.GONE);
				ll_no_roomba.setVisibility(View.VISIBLE);
			}
			
			adapter.setDatas(appointments);
			// Any incoming Appointment counts as the reply. It closes the progress dialog and
			// clears mIsouttime, so the pending 10 s runnable does nothing.
			if (mSearchDialog != null) {
				mSearchDialog.dismiss();
				mIsouttime = false;
			}
		}
	}

	/** 拟定从周日开始，对应的week（0-6） 、 将汉字转换成星期 */
	public int getDay(String date) {
		// Maps a localized weekday string to 0 to 6, starting from Sunday. For example, the monday
		// string gives 1, and a string matching no day returns -1.
		int day = -1;
		if (date.equals(getActivity().getResources().getString(R.string.sunday)))
			day = 0;
		if (date.equals(getActivity().getResources().getString(R.string.monday)))
			day = 1;
		if (date.equals(getActivity().getResources()
				.getString(R.string.tuesday)))
			day = 2;
		if (date.equals(getActivity().getResources().getString(
				R.string.wednesday)))
			day = 3;
		if (date.equals(getActivity().getResources().getString(
				R.string.thursday)))
			day = 4;
		if (date.equals(getActivity().getResources().getString(R.string.friday)))
			day = 5;
		if (date.equals(getActivity().getResources().getString(
				R.string.saturday)))
			day = 6;
		return day;
	}

	/**
	 * 异步通信
	 */
	private class AsyncOrderComtorl extends AsyncTask<String, Void, Message> {

		@Override
		protected void onPreExecute() {
			// The progress dialog is built once and reused by every later task.
			if (mSearchDialog == null) {
				mSearchDialog = new LoginProgressDialog(getActivity(),
						StringUtils
								.getString(R.string.xlistview_header_hint_loading));
				mSearchDialog.setIndeterminate(false);
				mSearchDialog.setCancelable(true);
			}
			mSearchDialog.show();
			mIsouttime = true;
			// If no Appointment update has cleared mIsouttime within 10000 ms, the dialog is
			// dismissed and a timeout toast is shown.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					if (mIsouttime) {// 如果超过10S未处理,则 取消对话框
						mIsouttime = false;
						mSearchDialog.dismiss();
						Toast.makeText(
								getActivity(),
								StringUtils
										.getString(R.string.delect_outtime),
								Toast.LENGTH_SHORT).show();
					}
				}
			}, 10000);
		}

		@Override
		protected Message doInBackground(String... params) {
			// params[0] is the robot serial and params[1] is the command string to forward.
			final String serial = params[0];
			final String control = params[1];
			Message result = null;

			Message msg = ClientHelp
					.createTransitMessage(serial, control,
							"MSG_TRANSIT_SHAS_REQ");
			try {
				Client tcpClient = TcpClient.getTcpClient(getActivity());
				// This blocks the background thread for up to 5000 ms waiting for the reply.
				result = tcpClient.sendMessage(msg, 5000);
				Body bodyContent = null;
				// Only a reply addressed to this robot is inspected. A nonzero ErrorCode in its
				// first body resends the same command through TcpClient.gettingMessageFromUDP on a
				// new thread.
				if (result.getHead().getTo().contains(mBean.getId())) {

					bodyContent = result.getBodies().get(0);
					if (!bodyContent.getAttribute("ErrorCode").equals("0")) {
						new Thread(new Runnable() {
							public void run() {
								TcpClient.gettingMessageFromUDP(mBean, control);
							};
						}).start();
					}
				}
			} catch (RequestTimeOutException e) {
				// A timeout triggers the same fallback as a nonzero ErrorCode, and the task
				// returns null.
				result = null;
				new Thread(new Runnable() {

					public void run() {
						TcpClient.gettingMessageFromUDP(mBean, control);
					}
				}).start();

				e.printStackTrace();
				Log.d("vivid", "请求超时");

			} catch (Throwable t) {
			}
			return result;
		}

	}

}
