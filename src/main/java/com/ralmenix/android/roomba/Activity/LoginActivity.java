/*
 * Shows the login form and runs the log-in through RolliBotService. The activity starts and binds
 * that service, and the outcome arrives as LOGIN_SUCCESS or LOGIN_FAILED broadcasts. Once the
 * service is bound, a password stored for the remembered username starts an automatic login.
 * Otherwise the login button calls login, which either asks the service to log in or, in re-login
 * mode, broadcasts a reconnect request. On success it saves the username, the remember flag and,
 * if checked, the password in shared preferences, fills SmartHomeApplication.loginUserInfo and
 * opens StartActivity. The register and forgot-password links open those screens and finish this
 * one.
 */
package com.ralmenix.android.roomba.Activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.StartActivity;
import com.ralmenix.android.roomba.service.RolliBotService;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.ralmenix.android.roomba.widget.SettingDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginActivity extends AutoLayoutActivity implements
		View.OnClickListener {
	private Button btn_login;
	private EditText ed_username;
	private EditText ed_password;
	private TextView tv_resigt;
	private TextView tv_setting;
	private CheckBox checkBox;
	private ImageView image_loading, image_showPassword;
	private LinearLayout ll_login;
	/**
	 * ForgetPwdActivity uses the same key to clear the flag after a password reset.
	 */
	private static final String REMENBER_PASSWORD = "remenber_password";
	private static final String TAG = "LoginActivity";

	private LoginProgressDialog mProgDialog = null;
	private SettingDialog dialog = null;

	private boolean isShowPassword = false;
	private Handler mHandler = null;
	/**
	 * Registered in initView and unregistered in onDestroy. The action strings here must match the
	 * ones added to the filter there.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "====loginReceiver===");
			if (intent.getAction().equals("com.ralmenix.android.action.LOGIN_SUCCESS")) {
				onLoginSuccess();
			} else if (intent.getAction().equals("com.ralmenix.android.action.LOGIN_FAILED")) {
				onLoginFailed(intent);
			}
		}
	};

	/**
	 * Static so other code can reach the bound service. It is set on connect and cleared on
	 * disconnect, which is why login checks it for null before use.
	 */
	public static RolliBotService service;
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			LoginActivity.service = ((RolliBotService.LocalBinder) binder).getService();
			boolean autologin = SharedPreferenceUtils.getPrefBoolean(
					LoginActivity.this, REMENBER_PASSWORD, false);
			String username = SharedPreferenceUtils.getPrefString(
					LoginActivity.this, "login_username", "");
			// Stays null unless the flag is set, the username is non-blank and a password is
			// stored under the username's key. For example, with the flag true, login_username
			// "bob" and no "bob" entry, the default null means no automatic login.
			String password = null;
			if (autologin && !StringUtils.isBlank(username)) {
				password = SharedPreferenceUtils.getPrefString(
						LoginActivity.this, username, null);
			}

			if (checkNetState()) {
				// Automatic login is skipped in re-login mode. Otherwise the form is hidden behind
				// the loading image until onLoginFailed restores it or onLoginSuccess leaves.
				if (!SmartHomeApplication.isReLogin() && password != null) {
					image_loading.setVisibility(View.VISIBLE);
					ll_login.setVisibility(View.GONE);
					LoginActivity.service.executeLoginTask(username, password);
				}

			} else {
				Toast.makeText(LoginActivity.this,
						StringUtils.getString(R.string.newt_connect_fail_hint),
						Toast.LENGTH_SHORT).show();
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LoginActivity.service = null;

			Log.d(TAG, "Service DisConnected");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		initView();
		boolean autologin = SharedPreferenceUtils.getPrefBoolean(this,
				REMENBER_PASSWORD, false);
		String username = SharedPreferenceUtils.getPrefString(this,
				"login_username", "");

		if (autologin && !StringUtils.isBlank(username)) {
			// Uses an empty default, unlike the service callback, so the field is simply left
			// empty when nothing is stored.
			String password = SharedPreferenceUtils.getPrefString(this,
					username, "");
			ed_password.setText(password);
		}
		ed_username.setText(username);
		checkBox.setChecked(autologin);

	}

	private void initView() {
		tv_resigt = (TextView) this.findViewById(R.id.tv_login_resiget); // 注册
		tv_setting = (TextView) this.findViewById(R.id.tv_login_setting); // 忘记密码
		btn_login = (Button) this.findViewById(R.id.btn_login); // 登录

		ed_password = (EditText) this.findViewById(R.id.ed_login_password); // 密码
		ed_username = (EditText) this.findViewById(R.id.ed_login_username); // 用户名
		checkBox = (CheckBox) this.findViewById(R.id.cb_checkBox); // 记住密码
		image_loading = (ImageView) this.findViewById(R.id.image_loading);
		ll_login = (LinearLayout) this.findViewById(R.id.ll_login);
		image_showPassword = (ImageView) this
				.findViewById(R.id.imageView_showPassword);

		image_showPassword.setOnClickListener(this);
		tv_resigt.setOnClickListener(this);
		tv_setting.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		// startService keeps the service running after unbindService in onDestroy. bindService
		// then delivers the binder to conn, which may trigger auto-login.
		Intent intent = new Intent(this, RolliBotService.class);
		startService(intent);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralmenix.android.action.LOGIN_FAILED");
		intentFilter.addAction("com.ralmenix.android.action.LOGIN_SUCCESS");
		this.registerReceiver(loginReceiver, intentFilter);
		createDirectory(); // 创建文件路径
		initProgDialog();
		initDialog();
	}

	private void initProgDialog() {
		mProgDialog = new LoginProgressDialog(this,
				StringUtils.getString(R.string.login_progress_hint));
		mProgDialog.setIndeterminate(false);
		mProgDialog.setCancelable(true);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_login_resiget:
			Intent registerIntent = new Intent(this, RegisterActivity.class);
			startActivity(registerIntent);
			finish();
			break;
		case R.id.tv_login_setting:
			String username = ed_username.getText().toString().trim();
			Intent forgetPwdIntent = new Intent(this, ForgetPwdActivity.class);
			// The extra key must match the one ForgetPwdActivity reads. The typed username carries
			// over to that screen.
			forgetPwdIntent.putExtra("accunt", username);
			startActivity(forgetPwdIntent);
			finish();
			break;
		case R.id.btn_login:
			login();
			break;
		case R.id.imageView_showPassword: // 控制密码是否可见
			// isShowPassword tracks the current mode. Each tap swaps the transformation and the
			// eye icon, then flips the flag.
			if (!isShowPassword) {

				ed_password
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				image_showPassword.setImageResource(R.drawable.ic_show_password);
			} else {
				ed_password.setTransformationMethod(PasswordTransformationMethod
						.getInstance());

				image_showPassword
						.setImageResource(R.drawable.ic_show_password_s);
			}

			isShowPassword = !isShowPassword;
			// Moves the cursor back to the end after the transformation change.
			ed_password.setSelection(ed_password.length());
			break;

		}

	}

	private void onLoginSuccess() {
		Log.d(TAG,
				"登录成功"
						+ new SimpleDateFormat("HH:mm:ss").format(new Date()));
		mProgDialog.dismiss();
		// Reads the fields as they are now. For auto-login, onCreate filled them from the same
		// preferences the service used.
		String acc = ed_username.getText().toString();
		String pwd = ed_password.getText().toString();
		boolean isRemberPasword = checkBox.isChecked();
		SharedPreferenceUtils.setPrefString(this,
				"login_username", acc);
		// An unchecked box leaves any older stored password in place, but saving the flag as false
		// stops both filling it in and auto-login from using it.
		if (isRemberPasword) {
			SharedPreferenceUtils.setPrefString(this, acc,
					pwd);
		}

		SharedPreferenceUtils.setPrefBoolean(this,
				REMENBER_PASSWORD, isRemberPasword);
		SmartHomeApplication.loginUserInfo.setAccount(acc);
		SmartHomeApplication.loginUserInfo.setPassword(pwd);
		Intent startIntent = new Intent(this, StartActivity.class);
		startActivity(startIntent); // 登录成功，进入主界面
		finish();
	}

	private void onLoginFailed(Intent intent) {
		Log.d(TAG, "登录失败");
		image_loading.setVisibility(View.GONE);
		ll_login.setVisibility(View.VISIBLE);
		mProgDialog.dismiss();
		String msg = intent.getStringExtra("message");

		Toast.makeText(LoginActivity.this,
				StringUtils.getString(R.string.login_fail_hint),
				Toast.LENGTH_SHORT).show();
		// Reports the typed username together with the service's "message" extra.
		SentLogToCloud("Login", ed_username.getText().toString() + "  " + msg,
				null, null, null);

	}

	public void login() {
		SmartHomeApplication.Offline = false;
		if (checkNetState()) {
			String username = ed_username.getText().toString();
			String pwd = ed_password.getText().toString();
			// Fields are compared with the empty string without trimming, so text made only of
			// spaces counts as input.
			if ("".equals(username)) {

				Toast.makeText(this,
						StringUtils.getString(R.string.username_null_hint),
						Toast.LENGTH_SHORT).show();
			} else if ("".equals(pwd)) {
				Toast.makeText(this,
						StringUtils.getString(R.string.password_null_hint),
						Toast.LENGTH_SHORT).show();
			} else {
				// Re-login mode is used once: the flag is cleared, the credentials go to
				// loginUserInfo and a RECONNECT broadcast is sent instead of a service call.
				if (SmartHomeApplication.isReLogin()) {
					SmartHomeApplication.setReLogin(false);
					SmartHomeApplication.loginUserInfo.setAccount(username);
					SmartHomeApplication.loginUserInfo.setPassword(pwd);
					sendReconnect();
				} else if (service != null) {
					service.executeLoginTask(username, pwd);
				} else { // the service is not bound (yet): no log-in can start
					Toast.makeText(this,
							StringUtils.getString(R.string.login_fail_hint),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// Reached only after a request has started. onLoginSuccess or onLoginFailed
				// dismisses it.
				mProgDialog.show();
			}
		} else {
			Toast.makeText(this,
					StringUtils.getString(R.string.newt_connect_fail_hint),
					Toast.LENGTH_SHORT).show();
		}
	}

	// 检查网络状态
	private boolean checkNetState() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isAvailable();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Ends the app's own process, so back does not return to an earlier screen.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the bind and the receiver registration in initView.
		unbindService(conn);
		this.unregisterReceiver(loginReceiver);

	}

	private void initDialog() {
		dialog = new SettingDialog(this);
		dialog.setCancelable(true);
		dialog.setOnclickLisent(new SettingDialog.ClickListent() {
			@Override
			public void setOnClickListen(String IPStr) {
				if (!IPStr.trim().equals("")) {
					SmartHomeApplication.DEFAULT_REALM_NAME = IPStr;
					SmartHomeApplication.IP = "http://" + IPStr;
					SharedPreferenceUtils.setPrefString(LoginActivity.this,
							"netAddress", IPStr);
				}
				// The dialog closes whether or not the address changed.
				LoginActivity.this.dialog.dismiss();
			}
		});
	}

	public void sendReconnect() {
		Intent intent = new Intent();
		intent.setAction("com.ralmenix.android.action.RECONNECT");
		// Sent through the application context, so sending does not depend on this activity
		// staying alive.
		SmartHomeApplication.context.sendBroadcast(intent);
	}

	private void createDirectory() {
		// Only when external storage is mounted is CachePath set to the app's cache directory plus
		// "CoayuBot/". Otherwise any earlier value is kept.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			Log.e(TAG, Environment.getExternalStorageDirectory().getName());
			SmartHomeApplication.CachePath = getExternalCacheDir(this)
					+ "/CoayuBot/";
		}
		// Creates the directory if it is missing; the log lines below report whether it exists
		// afterwards.
		if (!new File(SmartHomeApplication.CachePath).exists())
			new File(SmartHomeApplication.CachePath).mkdirs();
		if (new File(SmartHomeApplication.CachePath).exists())
			Log.e(TAG, "exists");
		else
			Log.e(TAG, "no exists");
	}

	public static String getExternalCacheDir(Context context) {
		StringBuilder sb = new StringBuilder();
		// Android can return null here when external storage is unavailable. In that case the path
		// is built by hand from the storage root and the package name. Both branches end with a
		// separator.
		File file = context.getExternalCacheDir();
		if (file != null)
			sb.append(file.getAbsolutePath()).append(File.separator);
		else
			sb.append(Environment.getExternalStorageDirectory().getPath())
					.append("/Android/data/")
					.append(context.getPackageName()).append("/cache/")
					.append(File.separator);
		return sb.toString();
	}
}
