/*
 * Shows the account screen: the saved login username, the app's version name, a logout button and
 * three entries that open other screens. Every action calls a method on StartActivity, so the host
 * activity must be a StartActivity or the cast fails. Each action is posted to one Handler with a
 * delay, 500 ms after logout is sent and 150 ms for the other three. onDestroy drops every pending
 * post, so none of them runs after the fragment is gone.
 */
package com.ralmenix.android.roomba.fragment;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.StartActivity;

/**
 * 个人帐户  frament
 */
public class AccuntFragment extends baseFragment implements View.OnClickListener {
    private TextView tv_accout, tv_phone, tv_version, tv_sericer, tv_question, tv_history, tv_username;
    private Button btn_sure;
    private EditText ed_password_old, ed_password_new, ed_password_sure;
    /**
     * Created with the fragment, so its posts run on the thread that built it, normally the main
     * thread.
     */
    private Handler mhHandler = new Handler();

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_accunt, container, false);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        // Only four views get this fragment as their click listener, and onClick handles exactly
        // those four ids.
        btn_sure = (Button) view.findViewById(R.id.btn_sure);
        tv_accout = (TextView) view.findViewById(R.id.tv_usr_accunt);
        tv_phone = (TextView) view.findViewById(R.id.tv_user_phone);
        ed_password_new = (EditText) view.findViewById(R.id.ed_user_password_new);
        ed_password_old = (EditText) view.findViewById(R.id.ed_usr_password);
        ed_password_sure = (EditText) view.findViewById(R.id.ed_user_password_sure);
        tv_version = (TextView) view.findViewById(R.id.tv_version);
        tv_sericer = (TextView) view.findViewById(R.id.tv_customer_service);
        tv_question = (TextView) view.findViewById(R.id.tv_asked_quesiton);
        tv_history = (TextView) view.findViewById(R.id.tv_change_history);

        tv_history.setOnClickListener(this);
        tv_question.setOnClickListener(this);
        tv_sericer.setOnClickListener(this);
        btn_sure.setOnClickListener(this);

    }

    @Override
    public void initData() {
        // Falls back to an empty string when no username was saved under "login_username".
        String username = SharedPreferenceUtils.getPrefString(getActivity(), "login_username", "");
        tv_accout.setText(username);
        //在程序中取得PackageManager的引用
        PackageManager pm = SmartHomeApplication.context.getPackageManager();
        PackageInfo mPackageInfo = null;
        try {
            // Flags 0 ask only for the basic package info, which is enough to read versionName.
            mPackageInfo = pm.getPackageInfo(SmartHomeApplication.context.getPackageName(), 0);
            tv_version.setText(mPackageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version field keeps whatever text the layout gave
            // it.
            e.printStackTrace();
        }


    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_sure:
                // The logout request is sent asynchronously; the 500 ms delay gives it time to go
                // out before the login screen replaces this one.
                TcpClient.sendAsyncLogout();
                mhHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((StartActivity)getActivity()).intentLoginActivity();
                    }
                },500);
                break;
            case R.id.tv_asked_quesiton:
                // The short delay lets the tap finish before the new screen opens.
                mhHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((StartActivity)getActivity()).intentAskQuestionActivity();
                    }
                },150);

                break;
            case R.id.tv_change_history:
                mhHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((StartActivity)getActivity()).intentChangeHistoryActivity();
                    }
                },150);

                break;
            case R.id.tv_customer_service:
                mhHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((StartActivity)getActivity()).intentCustomerSeriverActivity();
                    }
                },150);

                break;
        }
    }

    @Override
    public void onDestroy() {
        // Without this, a pending post could call getActivity after detach and fail on the cast or
        // on null.
        mhHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
