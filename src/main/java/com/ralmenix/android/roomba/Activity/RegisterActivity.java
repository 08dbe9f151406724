/*
 * Registration screen that validates an account name, a phone number and a password entered twice,
 * then sends a JSON-encoded Register entity to the server. The confirm button and the two eye
 * icons all route through onClick; each icon toggles masking of its own password field through the
 * shared showPassword helper and its own boolean flag. Checks run in a fixed order, and only the
 * first failing one shows a toast. A progress dialog built once in initView is shown before the
 * request and dismissed in the success and string-failure callbacks. A "0" result stores the
 * account and password in shared preferences and opens LoginActivity.
 */
package com.ralmenix.android.roomba.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralmenix.android.Util.GsonUtil;
import com.ralmenix.android.Util.MD5Util;
import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.Register;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 说明：注册界面
 */
public class RegisterActivity extends AutoLayoutActivity implements View.OnClickListener {

    /**
     * Built once, when the activity instance is constructed, from SmartHomeApplication.IP, so
     * later changes to IP are not seen by this instance.
     */
    public String URL = SmartHomeApplication.IP+"/ucm/servlet/OpenNewUserServlet";

    private LoginProgressDialog mProgDialog = null;
    public DefaultHttpClient mHttpClient;
    private EditText ed_phone;
    private EditText ed_password;
    private EditText ed_account;
    private Button btn_sure;
    private ImageView image_showPassword;
    private EditText ed_password_sure;
    private ImageView image_showPassword_s;
    /**
     * When false, the next tap on the icon shows the field as plain text; showPassword returns the
     * flipped value, which onClick stores back here.
     */
    private boolean isShowPassword = false;
    private boolean isShowPassword_s = false;
    /**
     * Preference key under which a true flag is written after a successful registration.
     */
    private static final String REMENBER_PASSWORD = "remenber_password";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
        setContentView(R.layout.activity_register);
        // Runs after setContentView, because findViewById needs the inflated layout.
        initView();
    }

    private void initView() {
        ed_password = (EditText) findViewById(R.id.ed_register_password);
        ed_phone = (EditText) findViewById(R.id.ed_user_phone);
        ed_account = (EditText) findViewById(R.id.ed_register_account);
        ed_password_sure = (EditText) findViewById(R.id.ed_register_password_sure);
        btn_sure = (Button) findViewById(R.id.btn_register_sure);
        image_showPassword = (ImageView) findViewById(R.id.imageView_showPassword);
        image_showPassword_s = (ImageView) findViewById(R.id.imageView_showPassword_s);
        image_showPassword.setOnClickListener(this);
        image_showPassword_s.setOnClickListener(this);
        btn_sure.setOnClickListener(this);

        // Creates the single dialog instance that register() shows and the HTTP callbacks dismiss.
        initProgDialog();
    }

    @Override
    public void onClick(View v) {
        int btnId = v.getId();
        // Any view id other than these three is ignored.
        switch (btnId) {
            case R.id.btn_register_sure:
                register(); // 点击确认
                break;
            case R.id.imageView_showPassword:
                // showPassword flips only its own copy of the flag, so the returned value must be
                // assigned back.
                isShowPassword =showPassword(isShowPassword,ed_password,image_showPassword);
                break;
            case R.id.imageView_showPassword_s:
                isShowPassword_s = showPassword(isShowPassword_s,ed_password_sure,image_showPassword_s);
                break;
        }

    }

    /**
     * 注册方法
     */
    public void register() {
        // Without an active, available network, no field is validated and only the connection
        // toast at the end is shown.
        if (checkNetState()) {
            final String accunt = ed_account.getText().toString().trim();
            final String email = "abc@clound.com";
            final String phone = ed_phone.getText().toString().trim();
            // Both passwords are trimmed, so " abc " and "abc" compare equal and hash the same,
            // and a whitespace-only entry counts as empty below.
            final String pwd = ed_password.getText().toString().trim();
            final String pwd2 = ed_password_sure.getText().toString().trim();

            // The blank check must come first, because checkAccunt calls isLetter, which takes
            // substring(0, 1) and would throw on an empty string.
            if (StringUtils.isBlank(accunt)) {
                Toast.makeText(this, StringUtils.getString(R.string.username_null_hint), Toast.LENGTH_SHORT).show();
            } else if (checkAccunt(accunt)) {
                /**
                 * 错误就不做任何处理
                 */
            } else if (StringUtils.isBlank(email)) {
                Toast.makeText(this, StringUtils.getString(R.string.email_null_hint), Toast.LENGTH_SHORT).show();
            } else if (!isEmail(email)) {
                Toast.makeText(this, StringUtils.getString(R.string.email_error_hint), Toast.LENGTH_SHORT).show();
            } else if ("".equals(pwd)) {
                Toast.makeText(this, StringUtils.getString(R.string.password_null_hint), Toast.LENGTH_SHORT).show();
            } else if ("".equals(pwd2)) {
                Toast.makeText(this, StringUtils.getString(R.string.sure_pawword_null_hint), Toast.LENGTH_SHORT).show();
            } else if (!pwd.equals(pwd2)) {
                Toast.makeText(this, StringUtils.getString(R.string.pawword_different_hint), Toast.LENGTH_SHORT).show();
            }
            else if ("".equals(phone)) {
                Toast.makeText(this, StringUtils.getString(R.string.phone_hint_null), Toast.LENGTH_SHORT).show();
            }
            else {
                // 网络请求注册服务器
                mProgDialog.show();
                // 封装数据
                Register register = new Register();
                // The account text fills both name and account, and only the MD5 hashes of the
                // passwords go into the entity.
                register.name = accunt;
                register.nickName = "test";
                register.account = accunt;
                register.mobile = phone;
                register.email = email;
                register.password = MD5Util.MD5(pwd);
                register.rePassword = MD5Util.MD5(pwd2);
                // The plain pwd is kept in the closure because the success path stores it in
                // preferences.
                Log.d("vivid", "用户名：" + accunt + "邮箱：" + email);
                AsyncHttpClient client = new AsyncHttpClient();
                StringEntity entity = null;
                try {
                    // UTF-8 is supported on every Java platform, so the catch below is not
                    // expected to run.
                    entity = new StringEntity(GsonUtil.toJson(register), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Sends the JSON body, with a UTF-8 JSON content type, through the context-taking
                // get overload of AsyncHttpClient.
                client.get(this, URL, entity, "application/json;charset=utf-8", new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                        // Dismissing first closes the dialog whatever the result code turns out to
                        // be.
                        mProgDialog.dismiss();
                        try {
                            // Throws JSONException when the response has no "result" key, which
                            // leads to the failure toast in the catch.
                            String result = response.getString("result");
                            /**
                             * 注册失败：1
                             * 帐户已存在：007
                             * 成功：0
                             */
                            if (result.equals("0")){
                                //注册成功
                                Intent intent = new Intent(RegisterActivity.this,LoginActivity.class);
                                //记住账号
                                SharedPreferenceUtils.setPrefString(RegisterActivity.this, "login_username", accunt);
                                //记住密码
                                SharedPreferenceUtils.setPrefString(RegisterActivity.this, accunt, pwd);
                                SharedPreferenceUtils.setPrefBoolean(RegisterActivity.this, REMENBER_PASSWORD, true);
                                SmartHomeApplication.setReLogin(false);
                                startActivity(intent);
                                finish();
                            }
                            // These are separate ifs rather than else-ifs; a code other than "0",
                            // "007" or "1" only closes the dialog and shows nothing.
                            if(result.equals("007")){
                                Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.accunt_exist_hint),Toast.LENGTH_SHORT).show();
                            }
                            if (result.equals("1")){
                                Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.register_fail_hint),Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.register_fail_hint),Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    // This overload receives failures delivered with a plain string body, and it
                    // closes the dialog and shows the generic failure toast.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        mProgDialog.dismiss();
                        Toast.makeText(RegisterActivity.this, StringUtils.getString(R.string.register_fail_hint),Toast.LENGTH_SHORT).show();
                    }
                });

            }
        } else {
            Toast.makeText(this, StringUtils.getString(R.string.newt_connect_fail_hint), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 网络连接是否可用
     */
    private boolean checkNetState() {
        boolean netstate = false;
        ConnectivityManager connectivity = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; both that case and an
        // unavailable network yield false.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            netstate = true;
        }
        return netstate;
    }

    // 判断是否以字母开头
    public boolean isLetter(String name) {
        // Only the first character is tested, and an empty name makes substring throw, so callers
        // must pass a non-empty string.
        String regexStr = "[A-Za-z]";
        return name.substring(0, 1).matches(regexStr);
    }

    /**
     * Returns true when the account is invalid, after showing the toast for the first broken rule.
     * For example, "ab" passes the letter check but fails the length check, so the too-short toast
     * is shown, and "9abc" fails at the first check.
     */
    public boolean checkAccunt(String accunt) {
        boolean result = false;

        if (!isLetter(accunt)) {
            Toast.makeText(this, StringUtils.getString(R.string.register_account_letter_hint), Toast.LENGTH_SHORT).show();
            result = true;
        } else if (accunt.length() > 20) {
            Toast.makeText(this, StringUtils.getString(R.string.register_account_too_long_hint), Toast.LENGTH_SHORT).show();
            result = true;
        } else if (accunt.length() < 3) {
            Toast.makeText(this, StringUtils.getString(R.string.register_account_too_short_hint), Toast.LENGTH_SHORT).show();
            result = true;
        } else if (!accunt.matches("[A-Za-z][0-9A-Za-z_]{2,19}")) {
            Toast.makeText(this, StringUtils.getString(R.string.register_account_format_error_hint), Toast.LENGTH_SHORT).show();
            result = true;
        }

        return result;
    }

    public static boolean isEmail(String email) {
        // Local part of letters, digits, underscore, hyphen and dot; domain either a bracketed
        // three-octet prefix or dotted labels, ending in 2 to 4 letters or 1 to 3 digits with an
        // optional closing bracket.
        String strPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(email);
        return m.matches();
    }


    public void goback() {
        // Opens LoginActivity explicitly and finishes this screen, instead of relying on the back
        // stack.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goback();
            // Returning true consumes the back key, so the default back handling does not also
            // run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 显示设置进度条
     */
    private void initProgDialog() {
        mProgDialog = new LoginProgressDialog(this, StringUtils.getString(R.string.regiister_progress_hint));
        mProgDialog.setIndeterminate(false);
        // The user can cancel the dialog with back while the request is still running, and the
        // callbacks then dismiss it again.
        mProgDialog.setCancelable(true);
    }


    /**
     * 显示隐藏密码 （共用）
     */
    private boolean showPassword(boolean isShowPassword,EditText editText,ImageView imageView){
        // A true flag means the field is currently shown, so it is masked again and the alternate
        // icon is set.
        if (isShowPassword ){
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            imageView.setImageResource(R.drawable.ic_show_password_s);
        }else {
            editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            imageView.setImageResource(R.drawable.ic_show_password);
        }
        // Flips only the parameter copy, so the caller's field changes only through the returned
        // value.
        isShowPassword =!isShowPassword;
        return isShowPassword;
    }

}
