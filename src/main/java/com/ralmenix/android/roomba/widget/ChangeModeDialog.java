/*
 * Shows a dialog of five cleaning modes and passes the tapped one to a SelectClearMode listener as
 * an integer code, then closes. The layout, the window width and the click wiring are set up in
 * onCreate, so the view fields exist only once the dialog has been shown.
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

public class ChangeModeDialog extends Dialog implements  View.OnClickListener{

	private TextView tv_auto;
	private TextView tv_spot;
	private TextView tv_edge;
	private TextView tv_zig_zag;
	private TextView tv_power;
	private Context mContext;;
	private SelectClearMode selectClearMode = null;
	
	public ChangeModeDialog(Context context ) {
		super(context,R.style.MyDialog);
		this.mContext = context;
	}
	
	public ChangeModeDialog(Context context,String string) {
		super(context,R.style.MyDialog);
		this.mContext = context;
	}
	public void setSelectClearMode(SelectClearMode selectMode){
		this.selectClearMode = selectMode;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_change_mode_device);
		initDialog();
		initView();
	}
	// 扫描模式选择 
	private void initView() {
		tv_auto = (TextView) this.findViewById(R.id.tv_auot);
		tv_spot = (TextView) this.findViewById(R.id.tv_spot);
		tv_edge = (TextView) this.findViewById(R.id.tv_edge);
		tv_zig_zag = (TextView) this.findViewById(R.id.tv_zig_zag);
		tv_power = (TextView) this.findViewById(R.id.tv_power);
		
		tv_auto.setOnClickListener(this);
		tv_edge.setOnClickListener(this);
		tv_spot.setOnClickListener(this);
		tv_zig_zag.setOnClickListener(this);
		tv_power.setOnClickListener(this);
	}
	

	private void initDialog(){
		
		// Touches outside the dialog do not close it. The back key still does, because cancelable
		// keeps its default.
		this.setCanceledOnTouchOutside(false);

		
		WindowManager windowManager = getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Division happens before multiplication. A 1080-pixel display gives 1080/6*5 = 900, and
		// 1085 also gives 180*5 = 900.
		lp.width = display.getWidth()/6*5;
		getWindow().setAttributes(lp);
		
	}
	
	@Override
	public void onClick(View v) {
		// Codes sent: auto 0, spot 1, edge 2, zig-zag 3, power 4. With no listener set, a tap only
		// closes the dialog.
		switch ( v.getId() ){
			
			// 自动模式
		case R.id.tv_auot:
			if(selectClearMode !=null){
				selectClearMode.setOnselectClearMode(0);
			}
			break;
			// 边界模式
		case R.id.tv_edge:
			if(selectClearMode != null){
				selectClearMode.setOnselectClearMode(2);
			}
			break;
			// 强力模式 
		case R.id.tv_power:
			if(selectClearMode != null){
				selectClearMode.setOnselectClearMode(4);
			}
			break;
			// 点动模式
		case R.id.tv_spot:
			if(selectClearMode != null){
				selectClearMode.setOnselectClearMode(1);
			}
			break;
			// 随意模式
		case R.id.tv_zig_zag:
			if(selectClearMode != null){
				selectClearMode.setOnselectClearMode(3);
			}
			break;
		}
		// Runs for every click, including views that have no case above.
		dismiss();
	}
	
	/**
	 * Receives one of the codes 0 to 4 chosen in onClick.
	 */
	public static interface SelectClearMode{
		public void setOnselectClearMode(int mode);
	}
	
	public static interface ClickListent{
		
		
		public void setOnClickListen(String message);
	}
	

}
