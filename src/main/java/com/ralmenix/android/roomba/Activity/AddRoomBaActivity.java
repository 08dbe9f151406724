/*
 * Adds a robot to Wi-Fi in two stages. An EsptouchTask broadcasts the current network's name and
 * password until a device answers with its address; tapping the device icon then sends a config
 * message over UDP from local port 10068 to that address on port 10069. Notifications come back
 * through the AutoResponseMessageReceiver registered in onCreate and are handled on the UI thread.
 * A zero bind or login code stores the chosen name under the device id and broadcasts a reconnect
 * request. Result broadcasts then close the screen, and the flags isSuccess, miswait and
 * misOuttime tie together the progress dialog, a 15 s login wait and a 50 s timeout.
 */
package com.ralmenix.android.roomba.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenix.android.Util.ClientHelp;
import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.esptouch.EsptouchTask;
import com.ralmenix.android.esptouch.IEsptouchResult;
import com.ralmenix.android.esptouch.util.EspWifiAdminSimple;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.widget.EditDeviceDialog;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.ralmenix.android.roomba.widget.RoombaDialog;
import com.jokoin.client.AutoResponseMessageReceiver;
import com.jokoin.client.Client;
import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.MessageReceiver;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Locale;

public class AddRoomBaActivity extends AutoLayoutActivity implements MessageReceiver, View.OnClickListener {
    private static final String TAG = "AddRoomBaFragment";
    private Client client = null;
    private EspWifiAdminSimple mWifiAdmin;
    /**
     * Device address from the last successful search; null until then, which makes taps on the add
     * icon do nothing.
     */
    private String IP = null;
    private LoginProgressDialog mProgressDialog = null;
    private String deviceSeival = null;
    private EditDeviceDialog dialog = null;
    /**
     * Set when a config is sent; the add-result broadcasts are acted on only after that, so
     * earlier ones are ignored.
     */
    private volatile boolean isSuccess = false;
    private AutoResponseMessageReceiver autoResponseMessageReceiver = null;
    private LoginProgressDialog mSearchDialog = null;
    private static int SEARCHID = 0;
    private Handler mHandler = new Handler();
    /**
     * Becomes true when the register dialog is dismissed for any reason, so a later timeout run
     * does not report a timeout for a finished attempt.
     */
    private volatile boolean misOuttime = false;
    /**
     * Kept so the next send can remove the still-pending timeout before posting a new one.
     */
    private Runnable mOuttimeRunnable = null;
    /**
     * True while a successful bind waits for a login result; login success, dialog dismissal or
     * the 15 s fallback clears it, so only the first of these saves the name and reconnects.
     */
    private volatile boolean miswait = true;
    private static final String WIFI_PASSWORD = "wifi_password";

    private TextView tv_wifi;

    private EditText ed_wifi_password;
    private Button btn_search;
    private Button btn_edit;
    private ImageButton img_roomba;
    private TextView tv_roomba_name;
    private Context context;
    /**
     * False while the password is masked; showPassword flips it after each toggle.
     */
    private boolean mbDisplayFlg = false;
    private LinearLayout ll_roomba;
    private LinearLayout ll_back;
    private LinearLayout ll_tip;
    private RoombaDialog roombaDialog_;
    private Button btn_show_password;
    private TextView tv_howToSearch;
    private ImageButton img_roomba_add;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_add_roomba);

        context = AddRoomBaActivity.this;
        initDialog();
        initView();
        // The client is built once per activity with only its local port set; the remote address
        // is added in initClient once a device has been found.
        client = Client.newUdpClient();
        autoResponseMessageReceiver = new AutoResponseMessageReceiver(this);
        // The same wrapper instance must be passed to unregisterMessageReceiver in onDestroy.
        client.registerMessageReceiver(autoResponseMessageReceiver);
        client.setLocalAddress(new InetSocketAddress(10068));
        // Built once and shown only for bind codes 300100 or -1; its single button closes both the
        // dialog and the activity.
        roombaDialog_ = new RoombaDialog(context, StringUtils.getString(R.string.roomba_add_failed_solution), StringUtils.getString(R.string.roomba_register_failed) + "\n" + StringUtils.getString(R.string.roomba_add_failed_solution) + StringUtils.getString(R.string.roomba_add_failed_300100_tip_2));
        roombaDialog_.setOneButton(StringUtils.getString(R.string.sure));
        roombaDialog_.setOnSureListener(new RoombaDialog.OnSureListener() {
            @Override
            public void OnPositiveListener() {
                roombaDialog_.dismiss();
                finish();
            }
        });
    }

    /**
     * Looks up the views, routes their clicks to this activity's onClick and, for a Chinese
     * locale, replaces the search instructions with a version carrying inline icons.
     */
    public void initView() {
        mWifiAdmin = new EspWifiAdminSimple(this);
        ll_roomba = (LinearLayout) findViewById(R.id.ll_roomba);
        ll_tip = (LinearLayout) findViewById(R.id.ll_tip);
        ll_back = (LinearLayout) findViewById(R.id.ll_addRoomba_back);
        tv_wifi = (TextView) findViewById(R.id.ed_wifi);
        ed_wifi_password = (EditText) findViewById(R.id.ed_wifi_password);
        btn_search = (Button) findViewById(R.id.btn_add_roomba);
        btn_edit = (Button) findViewById(R.id.btn_edit);
        img_roomba = (ImageButton) findViewById(R.id.img_roomba);
        img_roomba_add = (ImageButton) findViewById(R.id.img_add_roomba);
        tv_roomba_name = (TextView) findViewById(R.id.tv_roomba_name);
        btn_show_password = (Button) findViewById(R.id.btn_show_password);
        tv_howToSearch = (TextView) findViewById(R.id.tv_howtosearch);

        ll_back.setOnClickListener(this);
        btn_search.setOnClickListener(this);
        btn_show_password.setOnClickListener(this);
        img_roomba_add.setOnClickListener(this);
        btn_edit.setOnClickListener(this);

        String mCurrentLanguage = Locale.getDefault().getLanguage();
        Bitmap bitmap_start = BitmapFactory.decodeResource(getResources(), R.drawable.roomba_start);
        Bitmap bitmap_down = BitmapFactory.decodeResource(getResources(), R.drawable.roomba_down);
        Bitmap bitmap_wifi = BitmapFactory.decodeResource(getResources(), R.drawable.roomba_wifi_1);

        ImageSpan iSpan_start = new ImageSpan(this, bitmap_start);
        ImageSpan iSpan_down = new ImageSpan(this, bitmap_down);
        ImageSpan iSpan_wifi = new ImageSpan(this, bitmap_wifi);

        // Only the Chinese instructions get inline button icons
        if (mCurrentLanguage.trim().equals("en")) {

        } else if (mCurrentLanguage.trim().equals("zh")) {
            String text = "3. 长按扫地机面板上的按键,同时按下遥控器的向下键,直到wifi信号灯开始闪烁";
            SpannableString spannableString = new SpannableString(text);
            // Offsets are character indices into the literal above, and each span draws its icon
            // over the characters in [start, end), so any edit to the sentence means recomputing
            // all three ranges.
            spannableString.setSpan(iSpan_start, 12, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(iSpan_down, 23, 26, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(iSpan_wifi, 29, 36, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_howToSearch.setText(spannableString);
        }
    }

    /**
     * The name dialog's callback trims input and ignores blank names, so the shown name keeps its
     * old value on empty input.
     */
    private void initDialog() {
        dialog = new EditDeviceDialog(this);
        dialog.setCancelable(true);

        dialog.setOnclickLisent(new EditDeviceDialog.ClickListent() {

            @Override
            public void setOnClickListen(String name) {
                if (!name.trim().equals("")) {
                    tv_roomba_name.setText(name.trim());
                }
            }
        });
    }

    /**
     * Stops and restarts the client on every send so that the remote address built from the
     * current IP takes effect; an IOException from start reaches sendControl.
     */
    private void initClient() throws IOException {
        if (client.isStarted())
            client.stop();
        client.setRemoteAddress(new InetSocketAddress(IP, 10069));
        client.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
        FillWiFiName();
    }

    /**
     * With a connected network, it fills in the password saved under that network's name after an
     * earlier successful search, defaulting to empty. With none, it clears the name, shows a hint
     * and dismisses any search dialog, whose dismiss listener interrupts the running search.
     */
    private void FillWiFiName() {
        String apSsid = mWifiAdmin.getWifiConnectedSsid();
        if (apSsid != null) {
            tv_wifi.setText(apSsid);
            String password = SharedPreferenceUtils.getPrefString(this, apSsid, "");
            ed_wifi_password.setText(password.trim());
        } else {
            tv_wifi.setText("");
            Toast.makeText(this, StringUtils.getString(R.string.connect_wifi_hint), Toast.LENGTH_SHORT).show();
            if (mSearchDialog != null) {
                mSearchDialog.dismiss();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceivers();
    }

    /**
     * Runs on the AsyncTask's background thread and does not wait for a reply; any result arrives
     * later in onMessageReceived. An IOException is only printed, leaving the dialog up until
     * dismissal or the 50 s timeout.
     */
    public void sendControl(String name) {

        try {
            initClient();
            Message req = ClientHelp.createConfigMessage(name);
            client.sendWithoutResponse(req);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the wrapper before stopping the client.
        super.onDestroy();
        client.unregisterMessageReceiver(autoResponseMessageReceiver);
        client.stop();
    }

    @Override
    public Object acceptMessageType() {
        return "MSG_DEV_NOTIFY_REQ";
    }

    @Override
    public void onMessageReceived(MessageDispatcher dispatcher, final Message message) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Body bindBody = message.getBody("BIND_RET");
                Body loginBody = message.getBody("LOGIN_RET");
                final Body devicdBody = message.getBody("DEVICE_ID");
                Log.d(TAG, String.valueOf(devicdBody));
                String code = "";
                if (bindBody != null) {
                    code = bindBody.getAttribute("ErrorCode");
                    Log.d("vivid", "绑定的code==" + code);
                    // Code "0" means the bind succeeded; the registration is not finished until a
                    // login result or the fallback below.
                    if (code.equals("0")) {
                        miswait = true;
                        // Wait for a login notification; if none arrives, save the name and reconnect anyway
                        mHandler.postDelayed(new Runnable() {

                            @SuppressWarnings("deprecation")
                            @Override
                            public void run() {
                                // If a login success or a dialog dismissal has already cleared
                                // miswait, this fallback does nothing.
                                if (miswait) {
                                    miswait = false;
                                    if (devicdBody != null) {
                                        String device_id = devicdBody.getText();
                                        if (!StringUtils.isBlank(device_id)) {
                                            // The name shown on screen is stored under the device
                                            // id as its preference key.
                                            SharedPreferenceUtils.setPrefString(AddRoomBaActivity.this, device_id, tv_roomba_name.getText().toString());

                                        }
                                    }
                                    sendReconnect();

                                }
                            }
                        }, 15000);
                    } else {
                        // Any non-zero bind code ends the attempt. Codes 300100 and -1 show the
                        // dialog that closes the activity; other codes show a toast and keep the
                        // screen open for another try.
                        mProgressDialog.dismiss();
                        AutoLayoutActivity.SentLogToCloud("Register","code =  " + code,mWifiAdmin.getWifiConnectedSsid(),String.valueOf(devicdBody), null);
                        if (code.equals("300100") || code.equals("-1")) {
                            if (!roombaDialog_.isShowing()) {
                                roombaDialog_.show();
                            }
                        }else {
                            Toast.makeText(context, StringUtils.getString(R.string.roomba_register_failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                if (loginBody != null) {
                    code = loginBody.getAttribute("ErrorCode");
                    Log.d("vivid", "登录的code==" + code);
                    // Clearing miswait here stops the pending 15 s bind fallback from saving and
                    // reconnecting a second time.
                    if (code.equals("0")) {
                        miswait = false;
                        if (devicdBody != null) {
                            String device_id = devicdBody.getText();
                            if (!StringUtils.isBlank(device_id)) {
                                SharedPreferenceUtils.setPrefString(AddRoomBaActivity.this, device_id, tv_roomba_name.getText().toString());
                            }
                        }
                        sendReconnect();
                    } else {
                        // Login failure dismisses the dialog, and its dismiss listener also clears
                        // miswait.
                        mProgressDialog.dismiss();
                        Toast.makeText(AddRoomBaActivity.this, StringUtils.getString(R.string.roomba_register_failed), Toast.LENGTH_SHORT).show();
                        AutoLayoutActivity.SentLogToCloud("Register","loginBody is null ,登录的code==" + code + String.valueOf(message),mWifiAdmin.getWifiConnectedSsid(),String.valueOf(devicdBody), null);

                    }
                }
            }
        });

    }

    /**
     * Only sends the broadcast; the progress dialog stays up until a result broadcast, dismissal
     * or the timeout.
     */
    public void sendReconnect() {
        Intent reconnectIntent = new Intent();
        reconnectIntent.setAction("com.ralmenix.android.action.RECONNECT");
        sendBroadcast(reconnectIntent);
    }

    /**
     * Shows the register dialog, arms the timeout on the UI thread, then sends the config with
     * params[0] as the name off the UI thread.
     */
    public class AsynsendConfig extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The dialog is created lazily once; its dismiss listener marks the timeout as moot
            // and ends any login wait.
            if (mProgressDialog == null) {
                mProgressDialog = new LoginProgressDialog(AddRoomBaActivity.this, StringUtils.getString(R.string.register_progress_hint));
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setCancelable(true);

                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        misOuttime = true;
                        miswait = false;
                    }
                });
            }
            mProgressDialog.show();
            // Reset on every run because the dialog is built once and reused. Each run drops the
            // previous run's timeout and posts its own 50000 ms one, which fires only if nothing
            // has dismissed the dialog by then.
            misOuttime = false;
            mHandler.removeCallbacks(mOuttimeRunnable);
            mHandler.postDelayed(mOuttimeRunnable = new Runnable() {

                @Override
                public void run() {
                    if (!misOuttime) {
                        mProgressDialog.dismiss();
                        Toast.makeText(AddRoomBaActivity.this, StringUtils.getString(R.string.register_outtime), Toast.LENGTH_SHORT).show();
                        AutoLayoutActivity.SentLogToCloud("Register","roomba register out time ",mWifiAdmin.getWifiConnectedSsid(),deviceSeival,null);
                    }
                }
            }, 50000);
        }

        @Override
        protected Void doInBackground(String... params) {
            // onClick always passes exactly one argument, the trimmed name, which may be empty.
            String name = params[0];
            sendControl(name);
            return null;
        }
    }

    /**
     * All four actions share one receiver; onReceive tells them apart by action string.
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralmenix.android.action.ADDROOMBA_SUCCESS");
        filter.addAction("com.ralmenix.android.action.ADDROOMBA_FAILED");
        filter.addAction("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS");
        filter.addAction("com.ralmenix.android.action.ACTION_DISCONNECTED");
        registerReceiver(mReceiver, filter);
    }

    private void unregisterReceivers() {
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Success dismisses the dialog and closes the screen, but only once a config has been
            // sent in this activity.
            if (action.equals("com.ralmenix.android.action.ADDROOMBA_SUCCESS")) {
                if (mProgressDialog != null) {
                    if (isSuccess) {
                        mProgressDialog.dismiss();
                        finish();
                    }
                }
            } else if (action.equals("com.ralmenix.android.action.ADDROOMBA_FAILED")) {
                if (mProgressDialog != null) {
                    if (isSuccess) {
                        mProgressDialog.dismiss();
                        Toast.makeText(AddRoomBaActivity.this, StringUtils.getString(R.string.reconnect_fail), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            } else if (action.equals("com.ralmenix.android.action.ACTION_CONNECTED_SUCCESS")) {
                SmartHomeApplication.connectState = true;
                FillWiFiName();
            }
            // A separate if rather than else-if; the actions differ, so at most one branch runs
            // either way.
            if (action.equals("com.ralmenix.android.action.ACTION_DISCONNECTED")) {
                SmartHomeApplication.connectState = false;
                FillWiFiName();
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_roomba:
                searchDevice();
                break;

            case R.id.btn_edit:
                // Prefills the dialog with the current name so editing starts from it.
                dialog.show();
                dialog.setRoombaNmae(tv_roomba_name.getText().toString());
                break;
            case R.id.btn_show_password:
                showPassword();
                break;
            case R.id.img_add_roomba:
                // No device found yet, so the tap is ignored.
                if (IP != null) {
                    isSuccess = true;
                    String text = tv_roomba_name.getText().toString().trim();
                    new AsynsendConfig().execute(text);
                }
                break;
            case R.id.ll_addRoomba_back:
                finish();
                break;
        }
    }

    /**
     * The network name comes from the label filled by FillWiFiName; a blank one stops here with a
     * hint. An empty password still starts the search, with a warning toast shown alongside.
     */
    private void searchDevice() {
        String apSsid = tv_wifi.getText().toString();
        if (!StringUtils.isBlank(apSsid)) {
            String apPassword = ed_wifi_password.getText().toString();
            String apBssid = mWifiAdmin.getWifiConnectedBssid();
            if (!StringUtils.isBlank(apPassword)) {
                new EsptouchAsyncTask2().execute(apSsid, apBssid, apPassword);
            } else {
                new EsptouchAsyncTask2().execute(apSsid, apBssid, "");
                String hint = getResources().getString(R.string.empty_wifi_password_hint);
                Toast.makeText(AddRoomBaActivity.this, hint, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(AddRoomBaActivity.this, StringUtils.getString(R.string.connect_wifi_hint), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swaps between plain and masked text and the matching button icon.
     */
    private void showPassword() {
        if (!mbDisplayFlg) {
            btn_show_password.setBackgroundResource(R.drawable.ic_show_password);
            ed_wifi_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            btn_show_password.setBackgroundResource(R.drawable.ic_show_password_s);
            ed_wifi_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        mbDisplayFlg = !mbDisplayFlg;
        ed_wifi_password.postInvalidate();
    }

    /**
     * One search per execute. Each run builds a new dialog whose dismissal, by the user or by
     * FillWiFiName, interrupts the task and suppresses its result handling.
     */
    public class EsptouchAsyncTask2 extends AsyncTask<String, Void, IEsptouchResult> {

        private EsptouchTask mEsptouchTask = null;
        /**
         * Set by the dialog's dismiss listener; checked before starting the task and again before
         * handling the result.
         */
        private boolean mInterrupt = false;
        private String password;

        @Override
        protected void onPreExecute() {
            Log.d("vivid", "搜索准备！");

            mSearchDialog = new LoginProgressDialog(AddRoomBaActivity.this, StringUtils.getString(R.string.search_progress_hint));
            mSearchDialog.setIndeterminate(false);
            mSearchDialog.setCancelable(true);
            mSearchDialog.show();
            mSearchDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mInterrupt = true;
                    if (mEsptouchTask != null) {
                        Log.d("vivid", "搜索中断！");
                        mEsptouchTask.interrupt();
                    }
                }
            });

        }

        @Override
        protected IEsptouchResult doInBackground(String... params) {
            // Stays null when the search was interrupted before it started, and onPostExecute then
            // skips it through the same flag.
            IEsptouchResult result = null;
            if (!mInterrupt) {
                Log.d("vivid", "搜索中！");
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                // Kept so that only a password that led to a found device is saved.
                this.password = apPassword;
                boolean isSsidHidden = false;
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, isSsidHidden, AddRoomBaActivity.this);
                // Blocks this background thread until a device answers, the task fails or it is
                // interrupted.
                result = mEsptouchTask.executeForResult();
            }
            return result;
        }

        @Override
        protected void onPostExecute(IEsptouchResult result) {
            mSearchDialog.dismiss();
            if (!mInterrupt) {
                // A cancelled result is dropped silently, with no toast or log.
                if (result.isCancelled()) {

                } else if (result.isSuc()) {
                    String apSsid = tv_wifi.getText().toString();

                    // Saved under the network name, the key FillWiFiName reads on the next resume.
                    SharedPreferenceUtils.setPrefString(AddRoomBaActivity.this, apSsid, password);
                    Log.d(TAG, result.getInetAddress().getHostAddress());
                    // The answering device's address becomes the UDP target, and the device panel
                    // replaces the tip panel.
                    IP = result.getInetAddress().getHostAddress();
                    ll_tip.setVisibility(View.GONE);
                    ll_roomba.setVisibility(View.VISIBLE);
                } else {
                    Log.d("vivid", "搜索失败！");
                    Toast.makeText(AddRoomBaActivity.this, StringUtils.getString(R.string.search_error_hint), Toast.LENGTH_SHORT).show();
                    // Failure shows a toast and logs the network name for diagnosis.
                    AutoLayoutActivity.SentLogToCloud("Search","search failed , result = " + result.isSuc(),mWifiAdmin.getWifiConnectedSsid(),null,null);
                }
            }
        }
    }


}
