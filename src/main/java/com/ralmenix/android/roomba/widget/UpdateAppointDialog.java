/*
 * A dialog that lets the user pick an hour and minute on a 24-hour time picker and, on confirm,
 * builds a timer command for one weekday. The constructor parses the start time into static
 * fields, onCreate loads them into the picker, and onTimeChanged writes every change back into the
 * same fields. On confirm, a new WeekTimeCalu has the weekday from the title marked active and
 * produces the command handed to the registered listener. Because hour and minute are static, all
 * instances share one value.
 */
package com.ralmenix.android.roomba.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.WeekTimeCalu;
import com.ralmenix.android.roomba.R;

@SuppressLint("NewApi")
public class UpdateAppointDialog extends Dialog implements View.OnClickListener,
        TimePicker.OnTimeChangedListener, NumberPicker.Formatter {
    private TextView tv_title;
    private String title = "";
    private Button btn_sure;
    private OnSureListener onSureListener = null;
    private Context context;
    private TimePicker timePicker_update;
    public static int hour = 0;
    public static int minute = 0;
    public UpdateAppointDialog(Context context, String title,String hour,String minute) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.title = title;
        // Integer.parseInt throws NumberFormatException for a null or non-numeric string, so
        // construction fails on such input.
        UpdateAppointDialog.hour = Integer.parseInt(hour);
        UpdateAppointDialog.minute = Integer.parseInt(minute);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_appointment);

        timePicker_update = (TimePicker)findViewById(R.id.timePicker_update);
		// The start time is set before the listener is attached, so these calls never reach
		// onTimeChanged here.
		timePicker_update.setCurrentHour(hour);
        timePicker_update.setCurrentMinute(minute);
        timePicker_update.setIs24HourView(true);  
        timePicker_update.setOnTimeChangedListener(this);  

	        
        tv_title = (TextView) findViewById(R.id.tv_dialog_date);
        tv_title.setText(title);

        btn_sure = (Button) findViewById(R.id.btn_dialog_sure);
        btn_sure.setOnClickListener(this);

        // Runs after setContentView so the window already exists when its width is changed.
        initDialog(context);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.btn_dialog_sure:
            // With no listener registered, confirming does nothing and the dialog stays open.
            if (onSureListener != null) {
            	WeekTimeCalu weekTimeCalu = new WeekTimeCalu();
            	weekTimeCalu.initWeekActive();
            	setDate(weekTimeCalu);
            	// The two ints are joined as text, so 9:05 logs as "95".
            	Log.i("update", "time : " + hour + minute);
                String order = weekTimeCalu.getSetConfigTimerCmd(hour, minute);
            	onSureListener.OnClickListener(order);
            }
            break;
        }
    }

    private void initDialog(Context context) {
        setCanceledOnTouchOutside(false);
        WindowManager manager = getWindow().getWindowManager();
        Display d = manager.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Divides before multiplying, so a 1000 px display gives 166 * 5 = 830 px.
        lp.width = d.getWidth() / 6 * 5;
        getWindow().setAttributes(lp);
    }
	/**
	 * Pads values below 10 with a leading zero: 7 gives "07", 12 stays "12".
	 */
	public String format(int value) {
		String tmpStr = String.valueOf(value);  
        if (value < 10) {  
            tmpStr = "0" + tmpStr;  
        }  
        return tmpStr;  
	}
    public interface OnSureListener {
        public void OnClickListener(String order);
    }
    // Marks the weekday matching the dialog title (0 = Sunday ... 6 = Saturday) as active
    public void setDate(WeekTimeCalu weekTimeCalu){
    	// Each check runs on its own; a title that matches no weekday string leaves every day
    	// inactive.
    	if (title.equals(StringUtils.getString(R.string.sunday))) {
    		weekTimeCalu.setWeekDataActive(0);
    	} 
    	if (title.equals(StringUtils.getString(R.string.monday))) {
    		weekTimeCalu.setWeekDataActive(1);
    	}
    	if (title.equals(StringUtils.getString(R.string.tuesday))) {
    		weekTimeCalu.setWeekDataActive(2);
    	} 
    	if (title.equals(StringUtils.getString(R.string.wednesday))) {
    		weekTimeCalu.setWeekDataActive(3);
    	}
    	if (title.equals(StringUtils.getString(R.string.thursday))) {
    		weekTimeCalu.setWeekDataActive(4);
    	}
    	if (title.equals(StringUtils.getString(R.string.friday))) {
    		weekTimeCalu.setWeekDataActive(5);
    	}
    	if (title.equals(StringUtils.getString(R.string.saturday))) {
    		weekTimeCalu.setWeekDataActive(6);
    	}
    }

    public void setOnSureListener(OnSureListener onSureListener) {
        this.onSureListener = onSureListener;
    }
			
	/**
	 * Keeps the shared fields in step with the picker so confirming reads its latest values.
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		hour = hourOfDay;
		// The class name is needed because the parameter hides the static field.
		UpdateAppointDialog.minute = minute;
	}
}
