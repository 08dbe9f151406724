/*
 * Collects an account name and a phone number, sends them to the password-recovery servlet, and
 * then returns to LoginActivity. onCreate wires the views and fills in the account from the
 * "accunt" extra. The sure button runs findpassword, which checks connectivity and blank fields,
 * shows a progress dialog that closes itself after 20 seconds, and sends the request through
 * AsyncHttpClients. On a "0" result it saves the account as the login username and clears the
 * remember-password flag in shared preferences, which LoginActivity reads, and then reopens that
 * screen. The back row and the back key also go to LoginActivity and finish this screen.
 */
package com.ralmenix.android.roomba.Activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralmenix.android.Util.AsyncHttpClients;
import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.ForgetPwd;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ForgetPwdActivity extends AutoLayoutActivity implements
		View.OnClickListener {

	/**
	 * LoginActivity reads the same preference key to decide whether to fill in the password and
	 * log in automatically, so the text must match in both classes.
	 */
	private static final String REMENBER_PASSWORD = "remenber_password";
	private EditText ed_phone, ed_accout;
	private Button btn_sure;
	private LinearLayout ll_back;
	/**
	 * Built once per instance from SmartHomeApplication.IP, so a server address changed in
	 * LoginActivity applies only to instances created afterwards.
	 */
	public String URL = SmartHomeApplication.IP
			+ "/ucm/servlet/BackPasswordServlet";
	private String username = "";
	private LoginProgressDialog mProgDialog = null;

	/**
	 * The request start sets this to false and the dialog's dismiss listener sets it to true, so
	 * it records whether the progress dialog has already been dismissed.
	 */
	private volatile boolean mIstimeout = false;
	private Handler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_fogetpwd);
		ed_phone = (EditText) findViewById(R.id.ed_forgetpwd_phone); // 手机号
		ed_accout = (EditText) findViewById(R.id.ed_forgetpwd_account); // account
		btn_sure = (Button) findViewById(R.id.btn_forgetpwd_sure); // 确定
		ll_back = (LinearLayout) findViewById(R.id.ll_fogetpwd_back);
		btn_sure.setOnClickListener(this);
		ll_back.setOnClickListener(this);

		// The key must match the spelling LoginActivity uses when it starts this screen.
		username = getIntent().getStringExtra("accunt");
		// This must run before any click reaches findpassword, because findpassword shows and
		// dismisses mProgDialog without checking it.
		initProgDialog();

		mHandler = new Handler();

		if (!StringUtils.isBlank(username)) {
			ed_accout.setText(username);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.btn_forgetpwd_sure:
			findpassword();
			break;
		case R.id.ll_fogetpwd_back:
			goback();
			break;

		}
	}

	// 发送找回密码请求（账号 + 手机号）
	public void findpassword() {
		final String phone = ed_phone.getText().toString().trim();
		final String accout = ed_accout.getText().toString().trim();
		// Checks run in order: network, then phone, then account, and only one hint toast appears.
		// A request goes out only when both fields are non-blank after trimming.
		if (checkNetState()) {
			if (!StringUtils.isBlank(phone)) {
				if (StringUtils.isBlank(accout)) {
					Toast.makeText(this,
							StringUtils.getString(R.string.username_null_hint),
							Toast.LENGTH_SHORT).show();
				} else {
					mProgDialog.show();
					// Reset before posting the timer, so a dismissal left over from an earlier
					// request does not suppress this request's timeout.
					mIstimeout = false;
					// After 20000 ms the dialog is dismissed unless something else dismissed it
					// first. A reply that arrives later still runs its callback.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!mIstimeout) {
								mProgDialog.dismiss();
							}
						}
					}, 20000);
					ForgetPwd bean = new ForgetPwd();
					bean.account = accout;
					bean.mobile = phone;
					AsyncHttpClients.getHttp(this, bean, URL,
							new AsyncHttpClients.ResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										JSONObject response) {
									mProgDialog.dismiss();
									try {
										String result = response
												.getString("result");
										// Only "0" after trimming counts as success; any other
										// value reports a phone/account mismatch. A reply with no
										// "result" string throws and lands in the catch below.
										if (result.trim().equals("0")) {
											Toast.makeText(
													ForgetPwdActivity.this,
													StringUtils.getString(R.string.request_success),
													Toast.LENGTH_SHORT).show();

											// Saving the account fills in LoginActivity's username
											// field. Clearing the flag stops it from filling in or
											// auto-submitting the password stored before the
											// reset.
											SharedPreferenceUtils
													.setPrefString(
															ForgetPwdActivity.this,
															"login_username",
															accout);
											SharedPreferenceUtils
													.setPrefBoolean(
															ForgetPwdActivity.this,
															REMENBER_PASSWORD,
															false);
											Intent intent = new Intent(
													ForgetPwdActivity.this,
													LoginActivity.class);
											startActivity(intent);
											// Finishing removes this screen from the back stack,
											// so back on the login screen does not return here.
											finish();
										} else {
											Toast.makeText(
													ForgetPwdActivity.this,
													StringUtils.getString(R.string.phone_account_error),
													Toast.LENGTH_SHORT).show();
										}
									} catch (Exception e) {
										Toast.makeText(
												ForgetPwdActivity.this,
												StringUtils.getString(R.string.request_fail),
												Toast.LENGTH_SHORT).show();
										e.printStackTrace();
									}

								}

								@Override
								public void onFailure(int statusCode,
										String response) {
									// The dialog is dismissed on every outcome, which also sets
									// mIstimeout and makes the pending timer do nothing.
									mProgDialog.dismiss();
									Toast.makeText(
											ForgetPwdActivity.this,
											StringUtils.getString(R.string.request_fail),
											Toast.LENGTH_SHORT).show();

								}
							});
				}
			} else {

				Toast.makeText(this,
						StringUtils.getString(R.string.phone_hint_null),
						Toast.LENGTH_SHORT).show();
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
		// Returns false when there is no active network or the active one reports that it is
		// unavailable.
		return networkInfo != null && networkInfo.isAvailable();
	}

	// 正则邮箱格式验证
	public static boolean isEmail(String strEmail) {
		String strPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

	/**
	 * Starts a new LoginActivity instead of resuming one, because LoginActivity finishes itself
	 * when it opens this screen.
	 */
	public void goback() {
		Intent intent = new Intent(this, LoginActivity.class);
		this.startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goback();
			// Consuming the key keeps the default back handling from also finishing the activity.
			ret = true;
			break;

		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	private void initProgDialog() {
		mProgDialog = new LoginProgressDialog(this,
				StringUtils.getString(R.string.regiister_progress_hint));
		mProgDialog.setIndeterminate(false);
		// Cancelling by the user also fires the dismiss listener below.
		mProgDialog.setCancelable(true);
		mProgDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						mIstimeout = true;
					}
				});

	}

}
