/*
 * Remote-control screen for one robot. Each of the four direction buttons sends one move command
 * when pressed and one fixed release command when lifted or cancelled, and the centre button's
 * background shows the pressed direction. The robot is taken from Global.mRobotList at
 * MainActivity.mPosition in onCreate and is replaced by each matching RobotInfoBean passed to
 * updateUI. The fan button sends one of two toggle commands chosen by the last reported fan speed.
 * If the robot is not in the pause working state, it first sends another command and toggles one
 * second later.
 */
package com.ralmenix.android.roomba.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.RobotInfoBean;

@SuppressLint("NewApi")
public class AmusermentFragment extends BaseMainFragment implements View.OnClickListener, View.OnTouchListener {

	private final String TAG = getClass().getSimpleName() ;
	Button mBTN_forward ;
	Button mBTN_back;
	Button mBTN_left;
	Button mBTN_right;
	Button mBTN_fan;
	Button mBTN_centre;
	private Context mContext = null ;



	/**
	 * Every command is addressed by this bean's id. updateUI replaces the bean with each newer
	 * report for the same id.
	 */
	RobotInfoBean mBean = null;
	/**
	 * Holds the last non-blank fan speed seen by checkFanState. It stays null until a report
	 * carries one, and while it is null a fan click sends no toggle.
	 */
	String fanState = null ;//记录风扇开关状态


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // Requires Global.mRobotList to hold an entry at MainActivity.mPosition; otherwise get
		 // throws.
		 mBean = Global.mRobotList.get(MainActivity.mPosition);
		 // activity is filled by BaseMainFragment.onCreate in the super call above, so it must run
		 // first.
		 mContext = activity ;
	}

	/** 是否松开 按键 */
	private volatile boolean isStop = false ;

	@Override
	public void onClick(View v) {
		int id = v.getId() ;
		switch (id) {
		case R.id.btn_stop:
			String pauseState = mContext.getResources().getString(R.string.working_state_pause) ;
			// If the robot already reports the pause state, the toggle goes out at once. Otherwise
			// one command is sent now and the toggle follows from the timer.
			if(!pauseState.equals(mBean.getWorkingState())){
			// 先暂停，1秒后再切换风扇
			TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0DFDE20906000100030000000000");
			// With 1000 ms total and a 1000 ms interval, onTick does nothing and onFinish runs
			// once, about a second later, on the thread that started the timer.
			new CountDownTimer(1000, 1000){
				@Override
				public void onTick(long millisUntilFinished) {					
				}
				@Override
				public void onFinish() {
					setCommand(v.getId());
				}
			}.start();
			} else
				setCommand(v.getId());
			break;
		default:
			break;
		}
	}
	/**
	 * 发送指令 ----小机
	 * @param id
	 */
	private void setCommand(int id) {
		switch (id) {
		case R.id.btn_top:
			TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0CFDE20906000100030000010000");
			break;
		case R.id.btn_botton:
			TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0BFDE20906000100030000020000");
			break;
		case R.id.btn_left:
			TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0AFDE20906000100030000030000");
			break;
		case R.id.btn_right:
			TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A09FDE20906000100030000040000");
			break;
		case R.id.btn_stop:
			// Before any fan speed has been reported, the fan button sends nothing.
			if(fanState!=null){
				// This is the same comparison checkFanState uses for the button image, so the
				// command sent matches the picture shown.
				if(fanState.trim().equals(StringUtils.getString(R.string.fan_speed_close))){
					TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0AFDE20906000100030003000000");
				}else {
					TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0CFDE20906000100030001000000");
				}
			}

			break ;
		default:
			break;
		}
	}

	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_amuserment, container,false);
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		mBTN_forward = (Button) rootView.findViewById(R.id.btn_top);
		mBTN_back = (Button) rootView.findViewById(R.id.btn_botton);
		mBTN_left = (Button) rootView.findViewById(R.id.btn_left);
		mBTN_right = (Button) rootView.findViewById(R.id.btn_right);
		mBTN_fan = (Button) rootView.findViewById(R.id.btn_stop);
		mBTN_centre = (Button) rootView.findViewById(R.id.btn_centre);

		mBTN_forward.setOnTouchListener(this);
		mBTN_back.setOnTouchListener(this);
		mBTN_left.setOnTouchListener(this);
		mBTN_right.setOnTouchListener(this);
		mBTN_fan.setOnClickListener(this);
		checkFanState(mBean);
	}

	@Override
	public void updateUI(Object object) {
		if(object instanceof RobotInfoBean){

			RobotInfoBean data = (RobotInfoBean) object ;
			if (data.getId().equals(mBean.getId())) {
				checkFanState(data);
				// isStop is true only after a finger was lifted. Each report that still has a
				// moving direction resends the release command, until a report arrives with a
				// blank direction.
				if (isStop && !StringUtils.isBlank(data.getMovingDirection())) {
					TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A08FDE20906000100030000050000");
				}
				// The bean is swapped only after the checks, which compare against the incoming
				// data rather than the old bean.
				mBean = data ;
			}
		}
		
		
	}
	/**
	 * A blank fan speed leaves both fanState and the button image unchanged. initView calls this,
	 * and it needs mBTN_fan, so it only works after initView has bound the buttons.
	 */
	public void checkFanState(RobotInfoBean data){
		String fan_state = data.getFanSpeed() ;
	    if (!StringUtils.isBlank(fan_state)) {
	    	fanState = fan_state ;
	    	if (fan_state.trim().equals(StringUtils.getString(R.string.fan_speed_close))) {
				mBTN_fan.setBackgroundResource(R.drawable.selsect_btn_fan_run);
			} else {
				mBTN_fan.setBackgroundResource( R.drawable.selsect_btn_fan_stop);
			}
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {//默认长按发送一次信息，待确定!!!
		int id = v.getId() ;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			updateBackground(id);
			// Only ACTION_DOWN sends a move, so holding a button sends one command per press;
			// ACTION_MOVE falls to default.
			setCommand(id);
			Log.d(TAG, "MotionEvent.ACTION_DOWN");
			// Cleared on press so that updateUI does not resend the release command while a
			// direction is held.
			isStop = false ;

			break;
		// CANCEL is handled like UP, so a touch taken over by a parent view still sends the
		// release command and resets the centre image.
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			isStop = true ;
			updateBackground(-1);
			TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A08FDE20906000100030000050000");
			Log.d(TAG, "MotionEvent.ACTION_UP");
			break;
		default:
			break;
		}
		// Returning false lets the Button's own touch handling run as well. Because a Button is
		// clickable, it still receives the later UP and CANCEL.
		return false;
	}
	/**
	 * The ids -1 and btn_stop both restore the neutral centre image; any other unknown id leaves
	 * the image as it is.
	 */
	public void updateBackground(int id ){
		switch (id) {
		case R.id.btn_top:
			mBTN_centre.setBackgroundResource(R.drawable.ic_top_bg);
			break;
		case R.id.btn_botton:
			mBTN_centre.setBackgroundResource(R.drawable.ic_down_bg);
			break ;
		case R.id.btn_left:
			mBTN_centre.setBackgroundResource(R.drawable.ic_left_bg);
			break ;
		case R.id.btn_right:
			mBTN_centre.setBackgroundResource(R.drawable.ic_right_bg);
			break ;
		case R.id.btn_stop:
			mBTN_centre.setBackgroundResource(R.drawable.ic_cencert_bg);
			break ;
		case -1:
			mBTN_centre.setBackgroundResource(R.drawable.ic_cencert_bg);
			break ;
		
		default:
			break;
		}
	}
}
