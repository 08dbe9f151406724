/*
 * Shows the state of one cleaning robot (work state, battery, model, firmware versions and the
 * number of scheduled cleanings) and lets the user switch speech and auto-charge by sending fixed
 * commands through TcpClient. It can also upgrade the robot's wifi module or MCU firmware. A click
 * on an upgrade row spins its arrow and calls checkUpdate, which queries the robot's version over
 * UDP on a worker thread and posts numbered messages to upgradeHandler. If the user confirms,
 * UpgradeAsynsTask serves the firmware from a phone-side HTTP server on port 8910 and sends the
 * upgrade command over UDP port 12002. StatisticStore.isDownloading, mBean and the two static
 * arrow views are shared by these steps, and onCreate must run before initView, which calls
 * initData.
 */
package com.ralmenix.android.roomba.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenix.android.Util.AndroidHttpServer;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.constant.StatisticStore;
import com.ralmenix.android.esptouch.upd.UDPSocketClient;
import com.ralmenix.android.roomba.Activity.RemindNewAppActivity;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.Appointment;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.entity.WeekTimeInfo;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.ralmenix.android.roomba.widget.RevealLayout;
import com.ralmenix.android.roomba.widget.RoombaDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 订阅页面 控制机器相关状态的页面
 */

@SuppressLint("NewApi")
public class NewsFragment extends BaseMainFragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {


    private final String TAG = this.getClass().getSimpleName();
    private List<String> fileNameList = new ArrayList<String>();//记录所有打包文件的路径
    /**
     * Replaced by updateUI whenever a pushed bean carries the same id, so later commands and
     * upgrade logs use the latest state.
     */
    private RobotInfoBean mBean = null;// 每个页面对应的机器对象，从RobotInfoBean中获取该机器的状态，进行控制或显示
    private TextView tv_run;// 当前模式 如正在打扫卫生间
    private TextView tv_work_number;
    private TextView tv_power;
    private TextView tv_roombaStatus;
    private TextView tv_roombaVersion;// 设备机型 如Irobot500
    private TextView tv_wifiVersion;// 设备wifi模块固件版本
    private TextView tv_mcuVersion;// 设备mcu模块固件版本
    private TextView tv_remind_new_app;
    private ImageButton image_time;
    private CheckBox cb_speech;// 语音播报选择相关checkbox
    private CheckBox cb_auto_charge = null;//自动回充
    private Context mContext = null;
    /**
     * True when the bean's speech state differs from the speech_control_close string; it is only
     * used to set the initial check state.
     */
    private boolean mIsClose = false; // 语音播报开关
    private boolean isAutoCharge = false; // 自动回充开关
    /**
     * Filled from the robot's Appointment, both in initData and in updateUI; only its size is
     * shown.
     */
    private List<WeekTimeInfo> weekTimeInfos = new ArrayList<WeekTimeInfo>();// 预约清扫的一周时间对象集合
    // 升级时候触发的事件（主要是更新UI）
    private Handler upgradeHandler;
    private Thread upgradeModuleThread;
    private String _checkversion, _command, localip;
    private Thread upgradeMCUThread;

    /**
     * Being static, these two fields point at the views of whichever fragment instance ran
     * initView last.
     */
    public static ImageView image_wifi_upgrade;//wifi模块升级箭头
    public static ImageView image_mcu_upgrade;//mcu模块升级箭头

    private RoombaDialog dialog;
    private LoginProgressDialog progressDialog;
    private Context context;
    private CheckBox cb_remind;
    private SharedPreferences rootbotInf;
    private AndroidHttpServer androidHttpServer;
    private RevealLayout _linear, _linear1;//两个带波纹的线性布局 wifi和mcu的布局
    private TextView _l, _l1;// 单侧带波纹的分割线
    private Animation rotateAnim;//箭头自旋转动画
    private UDPSocketClient udpSocketClient;
    private String roombaIp;// 获取机器的IP
    /**
     * upgradeOutTimeHandler carries the 5-minute overall limit; upgradeSockTimeOutHandler carries
     * the 5-second "not on the same LAN" notice armed by message 6.
     */
    private Handler upgradeOutTimeHandler, upgradeSockTimeOutHandler;// 标记更新等待时间

    /**
     * Set by the version-check thread from the robot's reply and attached to every upgrade log
     * sent to the cloud.
     */
    String version_roomba;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picks the robot shown by this page from the global list, by the position stored in
        // MainActivity; that position must be a valid index at this point.
        mBean = Global.mRobotList.get(MainActivity.mPosition);
        mContext = activity;
    }

    /**
     * 相关checkbox的监听事件
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the firmware-remind checkbox is handled here; speech and auto-charge use onClick,
        // so that they react to user taps only and not to setChecked calls.
        switch (buttonView.getId()) {
            case R.id.cb_upgrade://关闭固件提示
                // The value is stored before the flag flips, so the saved "remind" equals the new
                // NEVERREMIND. For example, if NEVERREMIND was false, true is saved and
                // NEVERREMIND becomes true.
                setRootbotInf(mBean.getId(), !SmartHomeApplication.NEVERREMIND);
                SmartHomeApplication.NEVERREMIND = !SmartHomeApplication.NEVERREMIND;
                break;

            default:
                break;
        }
    }

    /*
     * SharedPreferences 记录机器相关信息
     */
    private void setRootbotInf(String id, boolean _remind) {
        // One preferences file per robot, named by its id. This uses the context field, which is
        // only set in initView, so it must not run earlier.
        rootbotInf = context.getSharedPreferences(id, context.MODE_PRIVATE);
        SharedPreferences.Editor edit = rootbotInf.edit();
        edit.putBoolean("remind", _remind);
        edit.commit();
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        tv_run = (TextView) view.findViewById(R.id.tv_run);
        tv_work_number = (TextView) view.findViewById(R.id.tv_work_number);
        tv_power = (TextView) view.findViewById(R.id.news_roomba_power);
        tv_roombaStatus = (TextView) view.findViewById(R.id.news_roomba_status);
        tv_roombaVersion = (TextView) view.findViewById(R.id.news_roomba_version);
        tv_wifiVersion = (TextView) view.findViewById(R.id.news_roomba_wifiver);
        tv_mcuVersion = (TextView) view.findViewById(R.id.news_roomba_mcuver);
        tv_remind_new_app = (TextView) view.findViewById(R.id.tv_remind_new_app);
        image_time = (ImageButton) view.findViewById(R.id.image_time);
        cb_speech = (CheckBox) view.findViewById(R.id.cb_speech);
        cb_auto_charge = (CheckBox) view.findViewById(R.id.cb_auto_charge);
        image_wifi_upgrade = (ImageView) view.findViewById(R.id.image_wifiver_upgrade);
        image_mcu_upgrade = (ImageView) view.findViewById(R.id.image_mcuver_upgrade);
        cb_remind = (CheckBox) view.findViewById(R.id.cb_upgrade);
        _linear = (RevealLayout) view.findViewById(R.id._linear);
        _linear1 = (RevealLayout) view.findViewById(R.id._linear1);
        _l = (TextView) view.findViewById(R.id._line);
        _l1 = (TextView) view.findViewById(R.id._line1);

        String speechClosed = mContext.getResources().getString(
                R.string.speech_control_close);
        // Any speech value other than the exact "closed" string, null included, shows the speech
        // box as checked.
        if (speechClosed.equals(mBean.getSpeechControl())) {
            mIsClose = false;
        } else {
            mIsClose = true;
        }
        cb_speech.setChecked(mIsClose);
        cb_speech.setOnClickListener(this);
        // The box shows "remind" as the inverse of the global NEVERREMIND flag; the listener is
        // attached after setChecked, so this initial state does not fire onCheckedChanged.
        cb_remind.setChecked(!SmartHomeApplication.NEVERREMIND);
        cb_remind.setOnCheckedChangeListener(this);
        cb_auto_charge.setChecked(isAutoCharge);
        cb_auto_charge.setOnClickListener(this);
        image_wifi_upgrade.setOnClickListener(this);
        image_mcu_upgrade.setOnClickListener(this);
        _linear.setOnClickListener(this);
        _linear1.setOnClickListener(this);
        tv_remind_new_app.setOnClickListener(this);
        // context must be set before initData, which loads the rotate animation with it.
        context = getActivity();
        initData();
    }

    private void initData() {
        // A robot with no Appointment entry counts as zero cleanings and gets the plain clock
        // icon.
        Appointment appointment = Global.mRobotappoint.get(mBean.getId());
        weekTimeInfos.clear();
        if (appointment != null) {
            weekTimeInfos.addAll(appointment.getWeekTimeInfos());
        }

        if (weekTimeInfos.size() == 0) {
            image_time.setBackgroundResource(R.drawable.ic_time);
        } else {
            image_time.setBackgroundResource(R.drawable.ic_time_s);
        }
        tv_work_number.setText("" + weekTimeInfos.size());

        if (!StringUtils.isBlank(mBean.getComponent())) {
            tv_run.setText(mBean.getComponent());
        }

        // An empty model string falls back to a fixed default label.
        if (mBean.getType().length() > 0) {
            tv_roombaVersion.setText(mBean.getType().trim());
        } else {
            tv_roombaVersion.setText("602");
        }

        // An empty version string hides the whole row (layout, divider and arrow), so that module
        // can't be upgraded from this page.
        if (!mBean.getWifiVer().equals("")) {
            tv_wifiVersion.setText(mBean.getWifiVer());
        } else {
            _linear.setVisibility(View.GONE);
            _l.setVisibility(View.GONE);
            image_wifi_upgrade.setVisibility(View.GONE);

        }
        if (!mBean.getMcuVer().equals("")) {
            tv_mcuVersion.setText(mBean.getMcuVer());
        } else {
            _linear1.setVisibility(View.GONE);
            _l1.setVisibility(View.GONE);
            image_mcu_upgrade.setVisibility(View.GONE);
        }
        localip = SmartHomeApplication.localIp;

        // Only online state "1" shows the working state. Trouble and pause are red, any other
        // state is blue, and a blank state counts as offline, in red.
        if ("1".equals(mBean.getOnlineState())) {
            // 在线状态 获取当前工作状态
            String _status = mBean.getWorkingState();
            if (!StringUtils.isBlank(_status)) {
                if (_status.equals(StringUtils
                        .getString(R.string.working_state_trouble))
                        || _status.equals(StringUtils
                        .getString(R.string.working_state_pause))) {
                    tv_roombaStatus.setTextColor(mContext.getResources().getColor(
                            R.color.red));
                } else {
                    tv_roombaStatus.setTextColor(mContext.getResources().getColor(
                            R.color.blue));
                }
                tv_roombaStatus.setText(_status);
            } else {
                // 机器处于离线状态
                tv_roombaStatus.setTextColor(mContext.getResources().getColor(
                        R.color.red));
                tv_roombaStatus.setText(mContext.getResources().getString(
                            R.string.connect_fail));
            }
        } else {
            // 机器处于离线状态
            tv_roombaStatus.setTextColor(mContext.getResources().getColor(
                    R.color.red));
            tv_roombaStatus.setText(mContext.getResources().getString(
                    R.string.connect_fail));
        }
        // 获取剩余电量
        if (mBean.getPower() <= 1) {
            // The red colour is based on getPower(), while the text shows the separate
            // getPowerDetails() value as a percentage.
            tv_power.setTextColor(getResources().getColor(R.color.red));
        }
        tv_power.setText(String.valueOf(mBean.getPowerDetails()) + "%");
        // A linear interpolator keeps the arrow spinning at a steady speed for every repetition.
        rotateAnim = AnimationUtils.loadAnimation(context, R.anim.image_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        rotateAnim.setInterpolator(lin);
        // Stops any spinning arrow. Message 8 posts it 5 s after the version query starts, so the
        // spin is visual only for that window.
        runnable = new Runnable() {

            @Override
            public void run() {
                if (image_mcu_upgrade.getAnimation() != null) {
                    image_mcu_upgrade.clearAnimation();
                }
                if (image_wifi_upgrade.getAnimation() != null) {
                    image_wifi_upgrade.clearAnimation();
                }

            }
        };
    }

    @Override
    public void updateUI(Object object) {
        if (object instanceof RobotInfoBean) {
            RobotInfoBean data = (RobotInfoBean) object;
            // Beans for other robots are ignored; the one for this page updates the speech box and
            // component text, then replaces mBean.
            if (mBean.getId().equals(data.getId())) {
                String speechClosed = mContext.getResources().getString(
                        R.string.speech_control_close);
                if (speechClosed.equals(data.getSpeechControl())) {

                    cb_speech.setChecked(false);
                } else {
                    cb_speech.setChecked(true);
                }
                if (!StringUtils.isBlank(data.getComponent())) {
                    tv_run.setText(data.getComponent());
                }

                mBean = data;
            }
        }

        // Appointments are not checked by robot id; any pushed Appointment replaces the list and
        // redraws the icon and count.
        if (object instanceof Appointment) {
            Appointment appointment = (Appointment) object;
            weekTimeInfos.clear();
            weekTimeInfos.addAll(appointment.getWeekTimeInfos());

            if (weekTimeInfos.size() == 0) {
                image_time.setBackgroundResource(R.drawable.ic_time);
            } else {
                image_time.setBackgroundResource(R.drawable.ic_time_s);
            }
            tv_work_number.setText("" + weekTimeInfos.size());
        }
    }

    @Override
    public void onClick(View v) {
        // The layout row and its arrow share a case, so tapping either one starts the same upgrade
        // check.
        switch (v.getId()) {
            case R.id._linear:
            case R.id.image_wifiver_upgrade://wifi模块后台升级
                // The arrow starts spinning before the check; messages 4, 5 and 8, the cancel
                // button, the LAN timeout and the finished task clear it.
                image_wifi_upgrade.startAnimation(rotateAnim);
                checkUpdate(SmartHomeApplication.Module_Version_Normal,
                        R.id.image_wifiver_upgrade);
                break;
            case R.id._linear1:
            case R.id.image_mcuver_upgrade://mcu模块后台升级
                image_mcu_upgrade.startAnimation(rotateAnim);
                checkUpdate(SmartHomeApplication.MCU_Version,
                        R.id.image_mcuver_upgrade);
                break;
            case R.id.cb_auto_charge://电量不足时，自动回充
                // isChecked already holds the state after the tap. Unchecking sends the first
                // fixed command and checking sends the second, both addressed by the robot id.
                if (!cb_auto_charge.isChecked()) {
                    TcpClient
                            .sendAsyncMommand(mBean.getId(),
                                    "AA55A55A09FDE209080001000400000000000001");
                } else {
                    TcpClient
                            .sendAsyncMommand(mBean.getId(),
                                    "AA55A55A08FDE209080001000400000000000002");
                }
                break;
            case R.id.cb_speech://语音开关
                // Same pattern as auto-charge: the check state after the tap picks one of two
                // fixed commands.
                if (!cb_speech.isChecked()) {
                    TcpClient
                            .sendAsyncMommand(mBean.getId(),
                                    "AA55A55A0BFDE20906000100040000000001");
                } else {
                    TcpClient
                            .sendAsyncMommand(mBean.getId(),
                                    "AA55A55A0AFDE20906000100040000000002");
                }
                break;
            case R.id.tv_remind_new_app://dialog提示下载最新版app
                getActivity().startActivity(
                        new Intent(getActivity(), RemindNewAppActivity.class));
                break;
        }
    }

    /**
     * 校验更新
     *
     * @param version_sd
     * @param id         当前界面的id
     */
    private void checkUpdate(final String version_sd, final int id) {
        // Each check gets a new UDP client. CheckUDPCallback closes it after the query, and
        // UpgradeAsynsTask uses the same field to send the upgrade.
        udpSocketClient = new UDPSocketClient();
        // 监听wifi模块超时时间
        final Runnable _runnable = new Runnable() {

            @Override
            public void run() {
                // Posted 5 s after message 6 unless message 7 removes it first. It resets the
                // download flag and animations and reports that the robot is not on the same LAN.
                StatisticStore.isDownloading = false;
                if (image_mcu_upgrade.getAnimation() != null) {
                    image_mcu_upgrade.clearAnimation();
                }
                if (image_wifi_upgrade.getAnimation() != null) {
                    image_wifi_upgrade.clearAnimation();
                }
                Toast.makeText(context, "该机器与App并未处于同一局域网", Toast.LENGTH_SHORT).show();
                isSockRecive = false;
            }
        };
        dialog = new RoombaDialog(context, "", StringUtils.getString(R.string.module_upgrade_tip));
        // 监听更新的总时间，超过5min默认升级失败，弹出失败框
        upgradeOutTimeHandler = new Handler();
        // This fires 300000 ms (5 min) after every check. It reports and logs a timeout only if a
        // download is still flagged, so a finished or cancelled upgrade stays silent.
        upgradeOutTimeHandler.postDelayed(new Runnable() {

            public void run() {
                if (StatisticStore.isDownloading) {
                    Toast.makeText(context,
                            StringUtils.getString(R.string.module_upgrade_outtime),
                            Toast.LENGTH_LONG).show();
                    // 发送服务器app升级失败信息
                    WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    AutoLayoutActivity.SentLogToCloud("Update", "update out time", manager.getConnectionInfo().getSSID(), mBean.getId(), version_roomba);
                    StatisticStore.isDownloading = false;
                    if (upgradeMCUThread != null && upgradeMCUThread.isAlive()) {
                        upgradeMCUThread.interrupt();
                    }
                }
            }
        }, 300000);

        // The handlers run on the thread that calls checkUpdate (the UI thread here), which lets
        // the worker thread update views by posting messages.
        upgradeSockTimeOutHandler = new Handler();
        upgradeHandler = new Handler() {

            public void handleMessage(Message msg) {

                switch (msg.what) {
                    // Failure from UpgradeAsynsTask: the reply text is logged to the cloud with
                    // the wifi BSSID and versions, then the host activity closes.
                    case -1:
                        // 此处发送服务器升级失败信息
                        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = manager.getConnectionInfo();
                        AutoLayoutActivity.SentLogToCloud("Update", msg.getData().getString("error"), info.getBSSID(), mBean.getId(), version_roomba);
                        getActivity().finish();
                        break;

                    // Sent by the dialog's confirm button. The bundle holds the robot IP and the
                    // upgrade command prepared by checkUpdate, passed as a single String array.
                    case 1:
                        dialog.dismiss();
                        dialog = null;
                        UpgradeAsynsTask task = new UpgradeAsynsTask();
                        // Called directly before execute so the loading dialog appears at once;
                        // the value 100 is not read.
                        task.onProgressUpdate(100);
                        task.execute(new String[]{msg.getData()
                                .getString("ip"), msg.getData().getString("_command")});
                        break;
                    // Wifi module upgrade is available; the dialog's confirm and cancel actions
                    // are wired by setDialog.
                    case 2:
                        dialog = new RoombaDialog(
                                context,
                                StringUtils
                                        .getString(R.string.module_upgrade_tip),
                                StringUtils
                                        .getString(R.string.module_upgrade_tip));
                        dialog = setDialog(dialog);
                        dialog.show();
                        break;
                    case 3:
                        dialog = new RoombaDialog(
                                context,
                                StringUtils
                                        .getString(R.string.mcu_upgrade_tip),
                                StringUtils
                                        .getString(R.string.mcu_upgrade_tip)
                                        + "\n"
                                        + StringUtils
                                        .getString(R.string.mcu_upgrade_tip_2));
                        dialog = setDialog(dialog);
                        dialog.show();
                        break;
                    // Shows "no update needed", then falls through into case 5 to reset the flag
                    // and stop the arrows.
                    case 4:
                        Toast.makeText(context, "无需更新", Toast.LENGTH_SHORT).show();
                    case 5:// 更新失败，结束动画
                        StatisticStore.isDownloading = false;
                        if (image_mcu_upgrade.getAnimation() != null) {
                            image_mcu_upgrade.clearAnimation();
                        }
                        if (image_wifi_upgrade.getAnimation() != null) {
                            image_wifi_upgrade.clearAnimation();
                        }
                        break;
                    // Message 6 arms the 5-second LAN-timeout runnable and message 7 cancels it;
                    // both use the same _runnable, so only a cancel made in this same checkUpdate
                    // call stops it.
                    case 6:
                        // 检查升级网络通畅状态超时
                        upgradeSockTimeOutHandler
                                .postDelayed(_runnable, 5000);
                        break;
                    case 7:
                        // 取消超时提示
                        upgradeSockTimeOutHandler
                                .removeCallbacks(_runnable);
                        break;
                    // Restarts the 5-second animation stop: any earlier pending runnable is
                    // removed first, so only the latest query's timer is left.
                    case 8:
                        if (stopLoadingHandler == null) {
                            stopLoadingHandler = new Handler();
                        } else {
                            stopLoadingHandler.removeCallbacks(runnable);
                        }
                        stopLoadingHandler.postDelayed(runnable, 5000);
                        break;
                }
            }
        };
        upgradeModuleThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Reads _checkversion, which the switch at the end of checkUpdate sets before
                // start(); starting the thread earlier would send a stale or null query.
                byte[] date = _checkversion.getBytes();
                if (localip != null && !localip.equals("0.0.0.0")) {
                    // 取localip 前三位增添255结尾，得到广播地址，用于更新固件
                    localip = localip.substring(0, localip.lastIndexOf(".")) + ".255";
                    upgradeHandler.sendEmptyMessage(8);
                    // Broadcasts the query and waits for a reply that contains this robot's id, or
                    // null after five tries.
                    versionReply = CheckUDPCallback(date, mBean.getId());
                    if (versionReply != null && !versionReply.equals("")) {
                        String version = ""; // 当前最新版本
                        // The version is the text between the first ':' and the first ',' (or the
                        // first newline if there is no comma). For example, "version:V2,x" gives
                        // "V2".
                        if (versionReply.contains(",")) {
                            version = versionReply.substring(
                                    versionReply.indexOf(":") + 1,
                                    versionReply.indexOf(","));
                        } else {
                            version = versionReply.substring(
                                    versionReply.indexOf(":") + 1,
                                    versionReply.indexOf("\n"));
                        }
                        version_roomba = version;// 当前机器模块版本赋值
                        roombaIp = versionReply.substring(versionReply.indexOf("/") + 2,
                                versionReply.length());// 获取机器ip，准备拼装指令
                        // 取得当前版本和已安装版本，如果当前版本号大于已安装版本号，更新
                        // 在_checkversion中确定好模块后，在点击事件中确定需要更新的模块
                        if (version_sd.substring(7)
                                .compareTo(version.substring(7)) > 0) {
                            // Reached only when the bundled version, minus its first 7 characters,
                            // sorts after the robot's version by String.compareTo. Both strings
                            // need at least 7 characters.
                            switch (id) {
                                case R.id.image_wifiver_upgrade:
                                case R.id.news_roomba_wifiver:
                                    upgradeHandler.sendEmptyMessage(2);
                                    break;
                                case R.id.image_mcuver_upgrade:
                                case R.id.news_roomba_mcuver:
                                    upgradeHandler.sendEmptyMessage(3);
                                    break;

                            }
                        } else {
                            // Equal or newer firmware on the robot produces message 4 ("no update
                            // needed").
                            upgradeHandler.sendEmptyMessage(4);
                        }
                    } else {
                        // No matching reply in five tries stops the animation through message 5.
                        upgradeHandler.sendEmptyMessage(5);
                    }
                } else {
                    upgradeHandler.sendEmptyMessage(5);
                }

            }
        });

        // Only these four ids start the worker thread; any other id leaves it unstarted.
        switch (id) {
            case R.id.image_wifiver_upgrade:
            case R.id.news_roomba_wifiver:
                // The wifi query carries no robot id, while the MCU query below embeds it in
                // brackets.
                _checkversion = "version:?\n";
                // The robot is told to download from the phone's own HTTP server, which
                // createMobileServer starts on port 8910 at the same local IP.
                _command = "upgrade:" + "http://"
                        + SmartHomeApplication.localIp
                        + ":8910/"
                        + SmartHomeApplication.Module_Version_Normal + "\n";
                upgradeModuleThread.start();
                break;
            case R.id.image_mcuver_upgrade:
            case R.id.news_roomba_mcuver:
                _checkversion = "version_mcu:" + "[" + mBean.getId()
                        + "],?" + "\n";
                // The MCU command names the robot id and fetches the MCU version file with a
                // ".mcu" suffix from the same phone server.
                _command = "upgrade_mcu:" + "[" + mBean.getId() + "],http://"
                        + SmartHomeApplication.localIp
                        + ":8910/"
                        + SmartHomeApplication.MCU_Version + ".mcu" + "\n";
                upgradeModuleThread.start();
                break;
        }

    }

    /**
     * 设置dialog
     *
     * @param dialog
     * @return
     */
    private RoombaDialog setDialog(RoombaDialog dialog) {

        // Confirming sends message 1 with the IP and command read at tap time, so these must
        // already be set by the version-check thread.
        dialog.setOnSureListener(new RoombaDialog.OnSureListener() {

            @Override
            public void OnPositiveListener() {
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("ip", roombaIp);
                data.putString("_command", _command);
                message.setData(data);
                message.what = 1;
                upgradeHandler.sendMessage(message);
            }
        });
        // Cancelling resets the download flag and both arrows, so the 5-minute timeout stays
        // silent.
        dialog.setOnCancelListener(new RoombaDialog.OnCancelListener() {

            @Override
            public void OnCancelListener() {
                dialog.dismiss();
                StatisticStore.isDownloading = false;
                if (image_mcu_upgrade.getAnimation() != null) {
                    image_mcu_upgrade.clearAnimation();
                }
                if (image_wifi_upgrade.getAnimation() != null) {
                    image_wifi_upgrade.clearAnimation();
                }
            }
        });
        return dialog;
    }

    private void createMobileServer() {
        try {
            // Only one server per fragment. A failed start is printed, and the later UDP command
            // still points the robot at port 8910.
            if (androidHttpServer == null) {
                androidHttpServer = new AndroidHttpServer(context, SmartHomeApplication.localIp, 8910);
                androidHttpServer.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the firmware server started by an upgrade; a fragment that never upgraded has none
        // to stop.
        if (androidHttpServer != null) {
            androidHttpServer.stop();
        }
        super.onDestroy();
    }

    /**
     * Runs one upgrade. params[0] holds {robot IP, command}, and the String result is the robot's
     * reply, which decides success or failure.
     */
    private class UpgradeAsynsTask extends AsyncTask<String[], Integer, String> {
        @Override
        protected void onPreExecute() {
            // Flags the download so the 5-minute timeout in checkUpdate treats the upgrade as
            // still running.
            StatisticStore.isDownloading = true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Creates the loading dialog only once, so the direct call before execute and any
            // later progress call reuse the same dialog.
            if (progressDialog == null) {
                progressDialog = new LoginProgressDialog(context, StringUtils.getString(R.string.module_upgrade_loading), null, true);
            }
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String[]... params) {
            // The server is started on the worker thread before the command is sent, so the robot
            // can fetch the file right after it receives it.
            createMobileServer();
            String data_str = String.valueOf(params[0][1]);
            // A command containing "mcu" sets the client's static COUNT to 3 before sending; that
            // value then stays for later sends too.
            if (data_str.contains("mcu")) {
                UDPSocketClient.COUNT = 3;
            }
            // Sends the command to port 12002 of the robot IP parsed from the version reply, then
            // closes the socket. A second upgrade needs a new checkUpdate.
            String result = udpSocketClient.update(data_str.getBytes(), String.valueOf(params[0][0]), 12002, context);
            udpSocketClient.close();
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Every outcome clears the flag and the arrows, whichever way the reply is sorted
            // below.
            StatisticStore.isDownloading = false;
            if (image_mcu_upgrade.getAnimation() != null) {
                image_mcu_upgrade.clearAnimation();
            }
            if (image_wifi_upgrade.getAnimation() != null) {
                image_wifi_upgrade.clearAnimation();
            }

            //升级成功
            if (result.contains("upgrade_mcu:OK") || result.contains("upgrade:O")) {
                // Success opens RemindNewAppActivity and closes the current activity.
                Toast.makeText(context, StringUtils.getString(R.string.module_upgrade_success), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(getActivity(), RemindNewAppActivity.class));
                getActivity().finish();
            }
            //升级失败
            else if (result.contains("upgrade_mcu:FAIL") || result.contains("upgrade_mcu:process") || result.contains("upgrade:F") || result.contains("upgrade:p") || result.indexOf("upgrade:b") == 0 || result.length() == 0) {
                // An empty reply counts as failure too. Message -1 logs the reply and closes the
                // activity; replies matching neither list only dismiss the dialog.
                Toast.makeText(context, StringUtils.getString(R.string.module_upgrade_failed), Toast.LENGTH_LONG).show();
                Message message = new Message();
                Bundle data = new Bundle();
                data.putString("error", result);
                message.setData(data);
                message.what = -1;
                upgradeHandler.sendMessage(message);
            }

            // progressDialog is cleared so that the next upgrade builds a fresh dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Created lazily by message 8 and reused, so each new post replaces the pending animation
     * stop.
     */
    private Handler stopLoadingHandler = null;
    private Runnable runnable = null;
    /**
     * Written by the worker thread and read only there, right after CheckUDPCallback returns.
     */
    String versionReply = "";
    boolean isSockRecive = false;

    /**
     * Queries the robot by broadcast and returns the first reply that contains the robot id. After
     * five misses it returns null, and the socket is closed on both paths.
     */
    private String CheckUDPCallback(byte[] date, String roombaId) {
        String receive = null;
        // Up to five receive attempts; each one resends the query to the broadcast address held in
        // localip.
        for (int i = 0; i < 5; i++) {
            receive = udpSocketClient.receive(date, localip, 12002, context);
            // For an id containing "018019", only the part after it is matched. For example,
            // "A018019XYZ" becomes "XYZ"; the trimmed id has no second match, so later rounds keep
            // it.
            if (roombaId.contains("018019")) {
                roombaId = roombaId.substring(roombaId.indexOf("018019") + 6);
            }
            // A reply from another robot on the same LAN is dropped, and the loop asks again.
            if (receive.contains(roombaId)) {
                udpSocketClient.close();
                return receive;
            } else {
                receive = null;
            }
        }
        // All five tries missed, so receive is null here.
        udpSocketClient.close();
        return receive;
    }


    /**
     * 查找存放打包文件镜像的文件夹
     * 返回所有打包文件路径list
     */
    public List<String> findFiles(String s, String folderPath, List<String> list) {
        // Walks folderPath recursively and appends the absolute path of every file ending with s
        // to list, the same list at each level.
        File file = new File(folderPath);
        if (file.exists() && file.isDirectory()) {
            // Subfolder results go into the shared list; the value returned by the recursive call
            // is ignored.
            for (File f : file.listFiles()) {
                if (f.isDirectory()) {
                    findFiles(s, f.getAbsolutePath(), list);
                } else {
                    if (f.getAbsolutePath().endsWith(s)) {
                        list.add(f.getAbsolutePath());
                    }
                }
            }
        } else {
            // Only the top-level call can return null for a missing folder; a missing subfolder
            // has no effect on the caller's list.
            list = null;
        }
        return list;
    }

}
