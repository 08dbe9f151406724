/*
 * Lets the user pick a time and weekdays, then sends a timer command to the robot selected in
 * Global.mRobotList. The time lives in two static fields that the hour and minute NumberPickers
 * and the TimePicker all overwrite. Weekday RadioButtons are toggled through their selected flag
 * rather than their checked state. On add, addOrder builds the command with WeekTimeCalu and runs
 * AsyncOrderComtorl, which sends it over TCP behind a progress dialog and starts a UDP send when
 * the request times out or returns a non-zero ErrorCode. A non-null reply clears the days and
 * switches MainActivity to tab 2; otherwise a failure toast is shown.
 */
package com.ralmenix.android.roomba.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralmenix.android.Util.ClientHelp;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.Util.WeekTimeCalu;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.jokoin.client.exception.RequestTimeOutException;
import com.jokoin.client.protocol.Message;

import java.util.Calendar;

/**
 * 添加预约指令
 */
public class AddAppointmentFragment extends baseFragment implements NumberPicker.OnValueChangeListener, NumberPicker.Formatter, View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();
    private NumberPicker mNP_hour, mNP_minute;

    private RadioButton mRB_monday, mRB_tuesday, mRB_wednesday, mRB_thursday, mRB_friday, mRB_saturday, mRB_sunday;
    /**
     * Static, so every instance shares them and they outlive the view; setContentView resets them
     * to the current clock time each time the view is built.
     */
    public static int hour = 0, minute = 0;
    private Button btn_add, btn_cancel;
    private TimePicker timePicker;
    /**
     * Read once in initView, so a later change to MainActivity.mPosition does not retarget a
     * fragment that is already built.
     */
    private RobotInfoBean mBean = null;
    /**
     * Created lazily on the first send and reused for every later send.
     */
    private LoginProgressDialog mSearchDialog = null;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);
        View rootView = inflater.inflate(R.layout.fragment_add_appointment, container, false);
        mNP_hour = (NumberPicker) rootView.findViewById(R.id.hour);
        mNP_hour.setOnValueChangedListener(this);
        mNP_hour.setFormatter(this);
        // The range is set before setValue, so the current hour, always 0–23, lies inside it and
        // is shown as is.
        mNP_hour.setMaxValue(23);
        mNP_hour.setMinValue(0);
        mNP_hour.setValue(hour);

        mNP_minute = (NumberPicker) rootView.findViewById(R.id.min);
        mNP_minute.setOnValueChangedListener(this);
        mNP_minute.setFormatter(this);
        mNP_minute.setMaxValue(59);
        mNP_minute.setMinValue(0);
        mNP_minute.setValue(minute);

        return rootView;
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // Throws if mPosition is outside the robot list, so a robot must be selected before this
        // screen opens.
        mBean = Global.mRobotList.get(MainActivity.mPosition);
        mRB_monday = (RadioButton) view.findViewById(R.id.rb_monday);
        mRB_tuesday = (RadioButton) view.findViewById(R.id.rb_tuesday);
        mRB_wednesday = (RadioButton) view.findViewById(R.id.rb_wednesday);
        mRB_thursday = (RadioButton) view.findViewById(R.id.rb_thursday);
        mRB_friday = (RadioButton) view.findViewById(R.id.rb_friday);
        mRB_saturday = (RadioButton) view.findViewById(R.id.rb_saturday);
        mRB_sunday = (RadioButton) view.findViewById(R.id.rb_sunday);

        btn_add = (Button) view.findViewById(R.id.btn_apponintment_add);
        btn_cancel = (Button) view.findViewById(R.id.btn_addapponintment_cancel);

        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        // 24-hour mode matches the 0–23 range that the hour picker and the command both use.
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(new onTimePickerListener());
        mRB_monday.setOnClickListener(this);
        mRB_tuesday.setOnClickListener(this);
        mRB_wednesday.setOnClickListener(this);
        mRB_thursday.setOnClickListener(this);
        mRB_friday.setOnClickListener(this);
        mRB_saturday.setOnClickListener(this);
        mRB_sunday.setOnClickListener(this);

        btn_add.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
    }

    @Override
    public void initData() {
    }


    /**
     * Both pickers share this listener; the picker's id decides which static field takes the new
     * value.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        switch (picker.getId()) {

            case R.id.hour:
                Log.v(TAG, "分钟：" + newVal);
                hour = newVal;
                break;
            case R.id.min:
                Log.v(TAG, "分钟：" + newVal);
                minute = newVal;
                break;
        }
    }


    /**
     * Pads single digits to two characters for both pickers, e.g. 7 becomes "07" and 12 stays
     * "12".
     */
    @Override
    public String format(int value) {
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    /**
     * Each day button flips its selected flag on every tap; setDate later reads that flag, not the
     * checked state.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.rb_monday:
                if (mRB_monday.isSelected()) {
                    mRB_monday.setSelected(false);
                } else {
                    mRB_monday.setSelected(true);
                }
                break;
            case R.id.rb_tuesday:
                if (mRB_tuesday.isSelected()) {
                    mRB_tuesday.setSelected(false);
                } else {
                    mRB_tuesday.setSelected(true);
                }
                break;
            case R.id.rb_wednesday:
                if (mRB_wednesday.isSelected()) {
                    mRB_wednesday.setSelected(false);
                } else {
                    mRB_wednesday.setSelected(true);
                }
                break;
            case R.id.rb_thursday:
                if (mRB_thursday.isSelected()) {
                    mRB_thursday.setSelected(false);
                } else {
                    mRB_thursday.setSelected(true);
                }
                break;
            case R.id.rb_friday:
                if (mRB_friday.isSelected()) {
                    mRB_friday.setSelected(false);
                } else {
                    mRB_friday.setSelected(true);
                }
                break;
            case R.id.rb_saturday:
                if (mRB_saturday.isSelected()) {
                    mRB_saturday.setSelected(false);
                } else {
                    mRB_saturday.setSelected(true);
                }
                break;
            case R.id.rb_sunday:
                if (mRB_sunday.isSelected()) {
                    mRB_sunday.setSelected(false);
                } else {
                    mRB_sunday.setSelected(true);
                }
                break;
            case R.id.btn_apponintment_add:
                addOrder();
                break;
            // Cancel returns to tab 2 without sending anything, the same tab a successful add
            // leads to.
            case R.id.btn_addapponintment_cancel:
                ((MainActivity) getActivity()).setTabSelection(2);
                break;

        }
    }

    /**
     * The command uses whatever hour and minute the statics hold at the moment of the tap.
     * initWeekActive runs before setDate so the chosen days are marked on a fresh state. The
     * command is built twice, once for the log and once for sending.
     */
    private void addOrder() {
        WeekTimeCalu weekTimeCalu = new WeekTimeCalu();
        weekTimeCalu.initWeekActive();
        setDate(weekTimeCalu);
        Log.d("AddAppointmentFragment", weekTimeCalu.getSetConfigTimerCmd(hour, minute));
        // The argument order matters: doInBackground reads the robot id as results[0] and the
        // command as results[1].
        new AsyncOrderComtorl().execute(mBean.getId(), weekTimeCalu.getSetConfigTimerCmd(hour, minute));
        Log.i(TAG, "timePicker" + hour +" : "+ minute);
    }

    /**
     * Called only after a successful add, so a failed attempt keeps the chosen days for a retry.
     */
    public void clearState() {
        mRB_monday.setSelected(false);
        mRB_tuesday.setSelected(false);
        mRB_wednesday.setSelected(false);
        mRB_thursday.setSelected(false);
        mRB_friday.setSelected(false);
        mRB_saturday.setSelected(false);
        mRB_sunday.setSelected(false);
    }

    /**
     * Maps Sunday to index 0 through Saturday to 6; e.g. Monday and Friday selected calls
     * setWeekDataActive(1) and then setWeekDataActive(5). With no day selected, only what
     * initWeekActive set remains.
     */
    public void setDate(WeekTimeCalu weekTimeCalu) {
        if (mRB_sunday.isSelected()) {
            weekTimeCalu.setWeekDataActive(0);
        }
        if (mRB_monday.isSelected()) {
            weekTimeCalu.setWeekDataActive(1);
        }
        if (mRB_tuesday.isSelected()) {
            weekTimeCalu.setWeekDataActive(2);
        }
        if (mRB_wednesday.isSelected()) {
            weekTimeCalu.setWeekDataActive(3);
        }
        if (mRB_thursday.isSelected()) {
            weekTimeCalu.setWeekDataActive(4);
        }
        if (mRB_friday.isSelected()) {
            weekTimeCalu.setWeekDataActive(5);
        }
        if (mRB_saturday.isSelected()) {
            weekTimeCalu.setWeekDataActive(6);
        }
    }


    /**
     * Writes into the same statics as the NumberPickers, so whichever control changed last decides
     * the time that is sent.
     */
    private class onTimePickerListener implements TimePicker.OnTimeChangedListener {
        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfDay) {
            hour = hourOfDay;
            minute = minuteOfDay;
        }
    }

    /**
     * Runs the network request off the UI thread and hands onPostExecute either the reply or null.
     */
    private class AsyncOrderComtorl extends AsyncTask<String, Void, Message> {
        @Override
        protected void onPreExecute() {
            // Cancelable, so the user can dismiss it; the task still runs and onPostExecute still
            // handles the result.
            if (mSearchDialog == null) {
                mSearchDialog = new LoginProgressDialog(getActivity(),
                        StringUtils.getString(R.string.xlistview_header_hint_loading));
                mSearchDialog.setIndeterminate(false);
                mSearchDialog.setCancelable(true);
            }
            mSearchDialog.show();
        }

        @Override
        protected Message doInBackground(String... results) {
            Message result = null;
            String serial = results[0];
            final String control = results[1];
            Message req;
            // Wraps the command in a transit request addressed to the robot's serial.
            req = ClientHelp.createTransitMessage(serial, control, "MSG_TRANSIT_SHAS_REQ");

            try {
                try {
                    // Blocks with a timeout of 5000 and throws RequestTimeOutException when no
                    // reply arrives in time.
                    result = TcpClient.getTcpClient(getActivity()).sendMessage(req, 5000);
                    // Only a reply addressed to this robot's id is checked for ErrorCode. A non-zero
                    // ErrorCode returns null, as a timeout does; onPostExecute counts any non-null
                    // reply as success.
                    if (result.getHead().getTo().contains(mBean.getId())) {
                        if (!result.getBodies().get(0).getAttribute("ErrorCode").equals("0")) {
                            // The UDP send runs on its own thread and its outcome never changes
                            // the returned value, so the user still sees the failure toast.
                            result = null;
                            //发送udp
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    TcpClient.gettingMessageFromUDP(mBean, control);
                                }
                            }).start();
                        }
                    }


                } catch (RequestTimeOutException e) {
                    // A timeout takes the same path: null result plus a background UDP send of the
                    // same command.
                    result = null;

                    //发送udp
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TcpClient.gettingMessageFromUDP(mBean, control);
                        }
                    }).start();
                }

            } catch (Throwable e) {
                result = null;
            }
            // Any other error is swallowed and returns null, as a failure.
            return result;
        }

        @Override
        protected void onPostExecute(Message result) {
            // Left before the answer: there is no screen to show it on.
            if (getActivity() == null) {
                return;
            }
            // On failure the day selections stay as they were; only the dialog closes and the
            // toast appears.
            if (result == null) {
                mSearchDialog.dismiss();
                Toast.makeText(getActivity(), StringUtils.getString(R.string.appointment_fail), Toast.LENGTH_SHORT).show();
            } else {
                // Days are cleared before leaving, so the next visit to this fragment starts with
                // no day selected.
                clearState();
                ((MainActivity) getActivity()).setTabSelection(2);
                mSearchDialog.dismiss();
            }
        }
    }

}
