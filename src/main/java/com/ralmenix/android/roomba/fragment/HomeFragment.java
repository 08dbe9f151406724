/*
 * Shows the state of one robot, taken from Global.mRobotList at MainActivity.mPosition, and turns
 * touches on its buttons into hex command strings that TcpClient.sendAsyncMommand sends under the
 * robot's id. onCreate picks mBean and builds uiUpdateHandler. initView then binds the views,
 * registers this fragment as touch listener, fills the display and builds mProgDialog, which the
 * handler's Sending_Command branch later shows. Mode, tank-speed and stop presses pass through
 * uiUpdateHandler messages, and the dialog choices post Sending_Command back to the same handler.
 * updateUI swaps in fresh robot data and the display follows it, while direction and the static
 * lastAreaCommand carry state between touches.
 */
package com.ralmenix.android.roomba.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.Util.YHCmd;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.widget.ChangeModeDialog;
import com.ralmenix.android.roomba.widget.ChangeTankSpeedDialog;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HomeFragment extends BaseMainFragment implements View.OnTouchListener {

    /**
     * Tag for the Log call made when an area is picked.
     */
    private final String TAG = getClass().getSimpleName();

    private Button btn_area;
    private Button btn_model;
    private Button btn_power;
    private Button btn_start;
    private Button btn_stop;
    private Button btn_left;
    private Button btn_right;
    private Button btn_top;
    private Button btn_bottom;
    private Button btn_state;
    private Button btn_center;
    private Button btn_tank_speed;
    private LinearLayout ll_run;

    private TextView tv_state;
    private TextView tv_roombaName;
    private TextView tv_roomba_type;

    private ImageView image_power;

    /**
     * Last direction code that selectDirecaton returned: 0 none, 1 forward, 2 back, 3 left, 4
     * right, matching the arrow comments in onTouch.
     */
    private int direction = 0;

    /**
     * Both dialogs are built on the first request and reused after that, so each listener is
     * attached only once.
     */
    private ChangeModeDialog changeModeDialog = null;
    private ChangeTankSpeedDialog changeTankSpeedDialog = null;
    /**
     * Built in onCreate with the no-argument constructor, so it runs on the thread that created
     * the fragment and handles the three message codes below.
     */
    private Handler uiUpdateHandler = null;

    /**
     * Message codes for uiUpdateHandler: open the mode dialog, send msg.obj as a command, open the
     * tank-speed dialog.
     */
    private final int Show_ChangeMode = 0x0000;
    private final int Sending_Command = 0x0001;
    private final int Show_ChangeTankSpeed = 0x0002;

    /**
     * Battery levels as returned by mBean.getPower(); initData maps 0 to 4 to their own icons and
     * 5 to the full icon, and any other value leaves the icon unchanged.
     */
    private static final int Power_0 = 0x0;
    private static final int Power_1 = 0x1;
    private static final int Power_2 = 0x2;
    private static final int Power_3 = 0x3;
    private static final int Power_4 = 0x4;
    private static final int Power_5 = 0x5;

    /**
     * Set to the host activity in onCreate and used for resources and the area dialog builder.
     */
    private Context mContext;
    /**
     * Area selection dialog; every touch in onTouch dismisses it, and so does onPause.
     */
    private AlertDialog mDialog = null;
    /**
     * Progress dialog created in initView; Sending_Command shows it for every command except the
     * pause string and closes it after 3 seconds.
     */
    private LoginProgressDialog mProgDialog = null;
    /**
     * Main-thread handler for delayed dismissals and delayed follow-up sends.
     */
    private Handler mHandler = null;

    /**
     * Robot this screen controls; updateUI replaces it whenever a bean with the same id arrives.
     */
    RobotInfoBean mBean = null;

    /**
     * 最后一次选择的区域清扫命令
     */
    private static String lastAreaCommand = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = activity;
        // Indexes the shared robot list by the position MainActivity holds, so that list must
        // already contain this entry when the fragment is created.
        mBean = Global.mRobotList.get(MainActivity.mPosition);
        mHandler = new Handler();
        uiUpdateHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                    // Resets the direction pad image, then shows the mode dialog, creating it on
                    // first use.
                    case Show_ChangeMode:
                        btn_center.setBackgroundResource(R.drawable.ic_cencert_bg);
                        if (changeModeDialog != null) {

                            if (!changeModeDialog.isShowing()) {
                                changeModeDialog.show();
                            }
                        } else {
                            changeModeDialog = new ChangeModeDialog(getActivity());
                            changeModeDialog.setCancelable(true);
                            changeModeDialog.setSelectClearMode(new ChangeModeDialog.SelectClearMode() {
                                @Override
                                public void setOnselectClearMode(int type) {
                                    // Maps the dialog index 0 to 4 to a command and relabels
                                    // btn_model at once, before anything is sent; an index outside
                                    // that range leaves command null.
                                    String command = null;
                                    switch (type) {
                                        case 0:
                                            command = "AA55A55A09FDE20906000100020500000000";
                                            btn_model.setText(StringUtils.getString(R.string.working_mode_auto));
                                            break;
                                        case 1:
                                            command = "AA55A55A0AFDE20906000100020400000000";
                                            btn_model.setText(StringUtils.getString(R.string.working_mode_emphasis));
                                            break;
                                        case 2:
                                            command = "AA55A55A0BFDE20906000100020300000000";
                                            btn_model.setText(StringUtils.getString(R.string.working_mode_contour));
                                            break;
                                        case 3:
                                            command = "AA55A55A0CFDE20906000100020200000000";
                                            btn_model.setText(StringUtils.getString(R.string.working_mode_bow));
                                            break;
                                        case 4:
                                            command = "AA55A55A08FDE20906000100020600000000";
                                            btn_model.setText(StringUtils.getString(R.string.working_mode_power));
                                            break;
                                    }
                                    // Sent through Sending_Command rather than directly, so a mode
                                    // change also gets the progress dialog and the follow-up
                                    // sends.
                                    Message m = new Message();
                                    m.what = Sending_Command;
                                    m.obj = command;
                                    uiUpdateHandler.sendMessage(m);
                                }
                            });
                            changeModeDialog.show();
                        }
                        break;
                    case Sending_Command:
                        // Sends the command, then straight after it the fixed trailing command
                        // that the power button also sends later.
                        if (msg.obj.toString() != null) {
                            TcpClient.sendAsyncMommand(mBean.getId(), msg.obj.toString());
                            TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A17FDE10900000100");
                            // The pause string, which the stop button sends while the robot is
                            // working, returns here, so it gets no progress dialog and no delayed
                            // resends.
                            if (msg.obj.toString().equals("AA55A55A0DFDE20906000100030000000000"))return;
                            // mProgDialog exists only after initView, so this branch relies on the
                            // view having been built.
                            mProgDialog.show();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgDialog != null && mProgDialog.isShowing()) {
                                        mProgDialog.dismiss();
                                    }
                                }
                            },3000);
                            // Runs for x = 3, 2 and 1, so it posts three runnables on new handlers
                            // bound to this thread, each 2000 ms from now; the trailing command is
                            // therefore sent three more times at about the same moment.
                            int x = 3;
                            while (x-->0){
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A17FDE10900000100");
                                    }
                                }, 2000);
                            }

                        }
                        break;

                    // Same pattern as Show_ChangeMode, but for the tank-speed dialog.
                    case Show_ChangeTankSpeed:
                        btn_center.setBackgroundResource(R.drawable.ic_cencert_bg);
                        if (changeTankSpeedDialog != null) {
                            if (!changeTankSpeedDialog.isShowing()) {
                                changeTankSpeedDialog.show();
                            }
                        } else {
                            changeTankSpeedDialog = new ChangeTankSpeedDialog(getActivity());
                            changeTankSpeedDialog.setCancelable(true);
                            changeTankSpeedDialog.setSelectTankSpeedListener(new ChangeTankSpeedDialog.SelectTankSpeedListener() {
                                @Override
                                public void setOnTankSpeed(int tank_speed) {
                                    // Each speed constant picks its command and button label,
                                    // which joins the cycle-time prefix to the speed name; an
                                    // unknown value leaves command null.
                                    String command = null;
                                    switch (tank_speed) {
                                        case ChangeTankSpeedDialog.TANK_SPEED_VERY_SLOW:
                                            command = "AA55A55ACDFCE2090900010004000000000000003C";
                                            btn_tank_speed.setText(StringUtils.getString(R.string.tank_speed_cycle_time)
                                                    + StringUtils.getString(R.string.tank_speed_very_slow));
                                            break;
                                        case ChangeTankSpeedDialog.TANK_SPEED_SLOW:
                                            command = "AA55A55AD7FCE20909000100040000000000000032";
                                            btn_tank_speed.setText(StringUtils.getString(R.string.tank_speed_cycle_time)
                                                    + StringUtils.getString(R.string.tank_speed_slow));
                                            break;
                                        case ChangeTankSpeedDialog.TANK_SPEED_NORMAL:
                                            command = "AA55A55AE1FCE20909000100040000000000000028";
                                            btn_tank_speed.setText(StringUtils.getString(R.string.tank_speed_cycle_time)
                                                    + StringUtils.getString(R.string.tank_speed_normal));
                                            break;
                                        case ChangeTankSpeedDialog.TANK_SPEED_FAST:
                                            command = "AA55A55AEBFCE2090900010004000000000000001E";
                                            btn_tank_speed.setText(StringUtils.getString(R.string.tank_speed_cycle_time)
                                                    + StringUtils.getString(R.string.tank_speed_fast));
                                            break;
                                        case ChangeTankSpeedDialog.TANK_SPEED_VERY_FAST:
                                            command = "AA55A55AF5FCE20909000100040000000000000014";
                                            btn_tank_speed.setText(StringUtils.getString(R.string.tank_speed_cycle_time)
                                                    + StringUtils.getString(R.string.tank_speed_very_fast));
                                            break;
                                    }
                                    Message m = new Message();
                                    m.what = Sending_Command;
                                    m.obj = command;
                                    uiUpdateHandler.sendMessage(m);
                                }
                            });
                            changeTankSpeedDialog.show();
                        }
                        break;
                }
            }
        };
        // Once the handler is ready, sends the YHCmd.setMcu() command to this robot, once for each
        // fragment creation.
        TcpClient.sendAsyncMommand(mBean.getId(), YHCmd.setMcu());
    }

    /**
     * Picks one of three strings with nextInt(3), which gives 0 to 2 with equal odds. They are the
     * same strings as area items 0 to 2, so an idle start acts like choosing a random area.
     */
    private String random_runningCommand() {
        List<String> list = new ArrayList<String>();
        list.add("AA55A55A0DFDE20906000100020000000100");
        list.add("AA55A55A0CFDE20906000100020000000200");
        list.add("AA55A55A0BFDE20906000100020000000300");
        return list.get(new Random().nextInt(3));
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching (false) and hands the view to the base class, which adds it
        // to the container.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // 初始化布局控件
        btn_area = (Button) view.findViewById(R.id.btn_home_area);
        btn_model = (Button) view.findViewById(R.id.btn_home_model);
        btn_power = (Button) view.findViewById(R.id.btn_home_power);
        btn_start = (Button) view.findViewById(R.id.btn_home_start);
        btn_state = (Button) view.findViewById(R.id.btn__home_state);
        btn_tank_speed = (Button) view.findViewById(R.id.btn_tank_speed);

        ll_run = (LinearLayout) view.findViewById(R.id.ll_home_run);
        btn_stop = (Button) view.findViewById(R.id.btn_stop);

        image_power = (ImageView) view.findViewById(R.id.image_roomba_power);
        btn_left = (Button) view.findViewById(R.id.btn_left);
        btn_right = (Button) view.findViewById(R.id.btn_right);
        btn_top = (Button) view.findViewById(R.id.btn_top);
        btn_bottom = (Button) view.findViewById(R.id.btn_bottom);
        btn_center = (Button) view.findViewById(R.id.btn_center);

        tv_state = (TextView) view.findViewById(R.id.tv_roomba_state);
        tv_roombaName = (TextView) view.findViewById(R.id.tv_roomba_name);
        tv_roomba_type = (TextView) view.findViewById(R.id.tv_roomba_type);

        // 设置按钮监听事件
        btn_stop.setOnTouchListener(this);
        btn_area.setOnTouchListener(this);
        btn_model.setOnTouchListener(this);
        btn_power.setOnTouchListener(this);
        btn_start.setOnTouchListener(this);
        btn_left.setOnTouchListener(this);
        btn_right.setOnTouchListener(this);
        btn_top.setOnTouchListener(this);
        btn_bottom.setOnTouchListener(this);
        btn_tank_speed.setOnTouchListener(this);
        // 设置数据显示
        initData();
        // 设置进度显示框
        initProgDialog();
    }

    private void initProgDialog() {
        // Not indeterminate and cancelable, so the user can close it before the 3-second auto
        // dismissal.
        mProgDialog = new LoginProgressDialog(getActivity(), StringUtils.getString(R.string.start_progress_hint));
        mProgDialog.setIndeterminate(false);
        mProgDialog.setCancelable(true);
    }

    private void initData() {
        // 根据传递的状态进行分别的数据显示
        tv_roombaName.setText(mBean.getName());
        if (mBean != null) {

            // isWorking returns 1 for cleaning or heading to the dock, which shows the stop icon;
            // results 0 and 2 both show the run icon.
            if (isWorking(mBean) == 1) {
                showPauseUi();
            } else {
                showRunUi();
            }

            String area = mBean.getArea();
            // Builds the area label from the resource text plus the area in brackets, e.g. "Area"
            // and "30" give "Area(30)".
            String areaDesc = activity.getResources().getString(R.string.area) + "(" + area + ")";
            btn_area.setText(areaDesc);

            // 根据是否是故障或是暂停区分显示不同颜色
            if (mBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_trouble)) || mBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_pause))) {
                tv_state.setTextColor(mContext.getResources().getColor(R.color.red));
            } else {
                tv_state.setTextColor(mContext.getResources().getColor(R.color.blue));
            }
            tv_state.setText(mBean.getWorkingState());
            tv_roomba_type.setText("Coayu");
        }
        // Chooses the battery icon from the power level; see the Power_ constants.
        switch (mBean.getPower()) {
            case Power_0:
                image_power.setImageResource(R.drawable.ic_power_0);
                break;
            case Power_1:
                image_power.setImageResource(R.drawable.ic_power_1);
                break;
            case Power_2:
                image_power.setImageResource(R.drawable.ic_power_2);
                break;
            case Power_3:
                image_power.setImageResource(R.drawable.ic_power_3);
                break;
            case Power_4:
                image_power.setImageResource(R.drawable.ic_power_4);
                break;
            case Power_5:
                image_power.setImageResource(R.drawable.ic_power_all);
                break;

        }


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Any touch on any registered button first closes an open area dialog.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        switch (event.getAction()) {
            // A press only starts motion on the four arrows; the other buttons act on release.
            case MotionEvent.ACTION_DOWN:
                switch (v.getId()) {
                    case R.id.btn_top:
                        //向前
                        direction = selectDirecaton(1, direction, mBean);
                        break;
                    case R.id.btn_bottom:
                        //向后
                        direction = selectDirecaton(2, direction, mBean);
                        break;
                    case R.id.btn_left:
                        //向左
                        direction = selectDirecaton(3, direction, mBean);
                        break;
                    case R.id.btn_right:
                        //向右
                        direction = selectDirecaton(4, direction, mBean);
                        break;
                }
                break;
            // Releasing an arrow passes 0 so selectDirecaton sends the stop code and resets
            // direction.
            case MotionEvent.ACTION_UP:

                switch (v.getId()) {
                    case R.id.btn_top:
                    case R.id.btn_bottom:
                    case R.id.btn_left:
                    case R.id.btn_right:
                        direction = selectDirecaton(0, direction, mBean);
                        break;
                    case R.id.btn_home_model:
                        uiUpdateHandler.sendEmptyMessage(Show_ChangeMode);
                        break;
                    case R.id.btn_home_power:
                        // mBean is a RobotInfoBean, so this calls the overload that sends the
                        // trailing command again after 2 seconds, not the one that closes a
                        // dialog.
                        btn_center.setBackgroundResource(R.drawable.ic_cencert_bg);
                        TcpClient.sendAsyncMommand(mBean.getId(), "AA55A55A0FFDE20906000100010000000000");
                        handlerDelayed(mHandler, mBean, 2);
                        break;
                    case R.id.btn_stop:
                        Message message = new Message();
                        // With no area chosen yet, the button pauses a working robot and otherwise
                        // starts a random area; once an area has been chosen, it resends that area
                        // whatever the state is.
                        if (lastAreaCommand == null) {
                            btn_center.setBackgroundResource(R.drawable.ic_cencert_bg);
                            if (isWorking(mBean) == 1) {
                                message.obj = "AA55A55A0DFDE20906000100030000000000"; //暂停
                            } else {
                                message.obj = random_runningCommand();
                            }
                        } else {
                            message.obj = lastAreaCommand;
                        }
                        message.what = Sending_Command;
                        uiUpdateHandler.sendMessage(message);
                        break;
                    case R.id.btn_tank_speed:
                        uiUpdateHandler.sendEmptyMessage(Show_ChangeTankSpeed);
                        break;
                    case R.id.btn_home_area:
                        sendAreaCommand(new AlertDialog.Builder(mContext));
                        break;
                }
                break;
        }

        // Returning true consumes every event, so the buttons' own touch handling never runs and
        // all their behaviour lives in this method.
        return true;
    }

    /**
     * 弹出区域选择框并发送所选区域的清扫命令
     *
     * @param builder
     */
    private void sendAreaCommand(AlertDialog.Builder builder) {
        // Final so the click listener below can read the item text.
        final CharSequence[] areaItems;

        //AlertDialog的图标
        builder.setIcon(R.drawable.ic_app);
        //AlertDialog的标题
        builder.setTitle(StringUtils.getString(R.string.select_area));
        //构建一个列表并绑定事件
        areaItems = mContext.getResources().getStringArray(R.array.item_area);
        builder.setItems(areaItems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.v(TAG, "面积：" + areaItems[which]);

                String command = null;
                switch (which) {
                    case 0:
                        command = "AA55A55A0DFDE20906000100020000000100";
                        break;
                    case 1:
                        command = "AA55A55A0CFDE20906000100020000000200";
                        break;
                    case 2:
                        command = "AA55A55A0BFDE20906000100020000000300";
                        break;
                }
                // Sent directly rather than through Sending_Command, so no progress dialog and no
                // trailing sends follow an area choice.
                TcpClient.sendAsyncMommand(mBean.getId(), command);
                // Stored in a static field, so later fragment instances reuse it in the stop
                // button branch.
                lastAreaCommand = command;
            }
        });
        //创建并显示alertDialog
        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Shows the run icon on the stop button; the state text is blue only while charging or when
     * charging has finished, and red otherwise.
     */
    public void showRunUi() {
        btn_stop.setBackgroundResource(R.drawable.selsect_btn_fan_run);

        tv_state.setText(mBean.getWorkingState());
        if (mBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_charging)) || mBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_charge_finish))) {
            tv_state.setTextColor(mContext.getResources().getColor(R.color.blue));
        } else {
            tv_state.setTextColor(mContext.getResources().getColor(R.color.red));
        }
    }

    /**
     * Shows the stop icon on the stop button; the state text is red only for the trouble state,
     * and blue otherwise.
     */
    public void showPauseUi() {
        btn_stop.setBackgroundResource(R.drawable.selsect_btn_fan_stop);

        tv_state.setText(mBean.getWorkingState());
        // 根据是否是故障区分显示不同颜色
        if (mBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_trouble))) {
            tv_state.setTextColor(mContext.getResources().getColor(R.color.red));
        } else {
            tv_state.setTextColor(mContext.getResources().getColor(R.color.blue));
        }

    }

    @Override
    public void updateUI(Object object) {
        // Ignores objects of other types and beans for other robots. On an id match it replaces
        // the whole bean, so later commands and isWork read the new state; name, type label and
        // power icon are left as they were.
        if (object instanceof RobotInfoBean) {
            RobotInfoBean data = (RobotInfoBean) object;
            if (mBean.getId().equals(data.getId())) {
                mBean = data;

                if (isWorking(mBean) == 1) {
                    showPauseUi();
                } else {
                    showRunUi();
                }

                String area = data.getArea();
                String areaDesc = activity.getResources().getString(R.string.area) + "(" + area + ")";
                btn_area.setText(areaDesc);
            }
        }
    }

    /**
     * Toggles motion. Example: direction 0 and a press on top gives code 1, so it sends
     * setRunDirection(isWork, 1) and returns 1. On release, code 0 sends the code 5 command and
     * returns 0. A repeat of the stored direction also sends code 5.
     */
    private int selectDirecaton(int direcation, int direcation_old, RobotInfoBean rBean) {
        String command = null;
        if (direcation_old == direcation || direcation == 0) {
            direcation_old = 0;
            btn_center.setBackgroundResource(R.drawable.ic_cencert_bg);
            // The stop path shows the neutral pad image and sends code 5 with the current work
            // state.
            command = YHCmd.setRunDirection(isWork(mBean), 5);
        } else {
            direcation_old = direcation;
            switch (direcation) {
                case 2:
                    btn_center.setBackgroundResource(R.drawable.ic_model_bottom);
                    command = YHCmd.setRunDirection(isWork(mBean), 2);
                    break;
                case 3:
                    btn_center.setBackgroundResource(R.drawable.ic_model_left);
                    command = YHCmd.setRunDirection(isWork(mBean), 3);
                    break;
                case 4:
                    btn_center.setBackgroundResource(R.drawable.ic_model_right);
                    command = YHCmd.setRunDirection(isWork(mBean), 4);
                    break;
                case 1:
                    btn_center.setBackgroundResource(R.drawable.ic_model_top);
                    command = YHCmd.setRunDirection(isWork(mBean), 1);
                    break;
            }
        }
        // Sends to rBean's id, though the work state passed to setRunDirection above was read from
        // mBean.
        TcpClient.sendAsyncMommand(rBean.getId(), command);
        return direcation_old;
    }

    /**
     * Gives the state code for setRunDirection: 2 working, 3 paused, 1 heading to the dock, per
     * the inline comments; any other state also yields 3.
     */
    private int isWork(RobotInfoBean robotInfoBean) {
        int mState;
        if (robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_working))) {
            mState = 2;//工作
        } else if (robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_pause))) {

            mState = 3;//暂停
        } else if (robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_on_charge_way))) {
            mState = 1;//回坞
        } else {
            mState = 3;
        }
        return mState;
    }


    /**
     * Checks in order: working or heading to the dock, or any of the five listed cleaning modes,
     * gives 1. Failing that, a manual direction or a charging state gives 2, and anything else
     * gives 0. Callers only test for 1, so 0 and 2 lead to the same display.
     */
    private int isWorking(RobotInfoBean robotInfoBean) {
        int result = 0;
        //1 正在清扫或回坞，2 手动移动或充电中，0 其他
        if (robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_working)) ||
                robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_on_charge_way)) ||

                robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_auto)) ||
                robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_bow)) ||
                robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_contour)) ||
                robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_emphasis)) ||
                robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_random))) {

            result = 1;
        } else {
            if (robotInfoBean.getMovingDirection().equals(StringUtils.getString(R.string.moving_direction_right)) ||
                    robotInfoBean.getMovingDirection().equals(StringUtils.getString(R.string.moving_direction_left)) ||
                    robotInfoBean.getMovingDirection().equals(StringUtils.getString(R.string.moving_direction_up)) ||
                    robotInfoBean.getMovingDirection().equals(StringUtils.getString(R.string.moving_direction_down)) ||
                    robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_charging)) ||
                    robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_charge_finish))) {
                result = 2;
            }
        }
        return result;
    }

    /**
     * Closes the given dialog after sleepTime seconds if it is still showing; for example, 2
     * becomes 2000 ms.
     */
    private void handlerDelayed(Handler mHandler, final Dialog dialog, int sleepTime) {

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }, sleepTime * 1000);

    }

    /**
     * Sends the trailing command to the robot after sleepTime seconds; onTouch passes 2 for the
     * power button.
     */
    private void handlerDelayed(Handler mHandler, final RobotInfoBean robotInfoBean, int sleepTime) {

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TcpClient.sendAsyncMommand(robotInfoBean.getId(), "AA55A55A17FDE10900000100");
            }
        }, sleepTime * 1000);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Dismissed here so the area dialog does not stay on screen while the fragment is paused.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onPause();
    }
}
