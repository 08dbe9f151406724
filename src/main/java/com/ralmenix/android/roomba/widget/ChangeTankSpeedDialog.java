/*
 * Shows a dialog of five water-tank output speeds and passes the tapped one to a
 * SelectTankSpeedListener as one of the TANK_SPEED constants, then closes. Views are bound and the
 * window is sized in onCreate, and the listener must be set before a tap for anything to be
 * reported.
 */
package com.ralmenix.android.roomba.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralmenix.android.roomba.R;

public class ChangeTankSpeedDialog extends Dialog implements  View.OnClickListener{

	private TextView tv_tank_speed_60;
	private TextView tv_tank_speed_50;
	private TextView tv_tank_speed_40;
	private TextView tv_tank_speed_30;
	private TextView tv_tank_speed_20;
	private Context mContext;
	/**
	 * Values 0 to 4 run from slowest to fastest. In onClick, tv_tank_speed_60 maps to 0 and
	 * tv_tank_speed_20 maps to 4, so a larger view suffix gives a lower value.
	 */
	public static final int TANK_SPEED_VERY_SLOW = 0;
	public static final int TANK_SPEED_SLOW = 1;
	public static final int TANK_SPEED_NORMAL = 2;
	public static final int TANK_SPEED_FAST = 3;
	public static final int TANK_SPEED_VERY_FAST = 4;
	private SelectTankSpeedListener selectTankSpeedListener = null;
	
	public ChangeTankSpeedDialog(Context context ) {
		super(context,R.style.MyDialog);
		this.mContext = context;
	}
	
	public ChangeTankSpeedDialog(Context context,String string) {
		super(context,R.style.MyDialog);
		this.mContext = context;
	}
	public void setSelectTankSpeedListener(SelectTankSpeedListener selectTankSpeedListener){
		this.selectTankSpeedListener = selectTankSpeedListener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The TextView fields stay null until this content view is set and initView looks them up.
		setContentView(R.layout.dialog_select_tank_speed);
		initDialog();
		initView();
	}
	// 水箱出水速度选择
	private void initView() {
		
		tv_tank_speed_60 = (TextView)findViewById(R.id.tv_tank_speed_60);
		tv_tank_speed_50 = (TextView)findViewById(R.id.tv_tank_speed_50);
		tv_tank_speed_40 = (TextView)findViewById(R.id.tv_tank_speed_40);
		tv_tank_speed_30 = (TextView)findViewById(R.id.tv_tank_speed_30);
		tv_tank_speed_20 = (TextView)findViewById(R.id.tv_tank_speed_20);
		
		
		tv_tank_speed_60.setOnClickListener(this);
		tv_tank_speed_50.setOnClickListener(this);
		tv_tank_speed_40.setOnClickListener(this);
		tv_tank_speed_30.setOnClickListener(this);
		tv_tank_speed_20.setOnClickListener(this);
		
	}
	
	private void initDialog(){
		
		this.setCanceledOnTouchOutside(false);

		
		WindowManager windowManager = getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Integer division first. For example, a 720-pixel display gives 720/6*5 = 600.
		lp.width = display.getWidth()/6*5;
		getWindow().setAttributes(lp);
		
	}
	
	@Override
	public void onClick(View v) {
		// The null check wraps the whole switch, so without a listener a tap only dismisses.
		if(selectTankSpeedListener != null){
			switch (v.getId() ){
			case R.id.tv_tank_speed_60:
				selectTankSpeedListener.setOnTankSpeed(TANK_SPEED_VERY_SLOW);
				break;
			case R.id.tv_tank_speed_50:
				selectTankSpeedListener.setOnTankSpeed(TANK_SPEED_SLOW);
				break;
			case R.id.tv_tank_speed_40:
				selectTankSpeedListener.setOnTankSpeed(TANK_SPEED_NORMAL);
				break;
			case R.id.tv_tank_speed_30:
				selectTankSpeedListener.setOnTankSpeed(TANK_SPEED_FAST);
				break;
			case R.id.tv_tank_speed_20:
				selectTankSpeedListener.setOnTankSpeed(TANK_SPEED_VERY_FAST);
				break;
			}
		}
		// Dismisses after every click, whether or not the id matched a case.
		dismiss();
	}
	
	/**
	 * Receives one of the TANK_SPEED_* values.
	 */
	public static interface SelectTankSpeedListener{
		public void setOnTankSpeed(int mode);
	}
}
