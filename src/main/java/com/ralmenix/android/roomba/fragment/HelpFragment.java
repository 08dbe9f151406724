/*
 * Help screen that shows the app's version name and opens one of three help pages when its text
 * rows are tapped. The layout is inflated in setContentView and its rows are bound in initView.
 * initData then fills in the version. Each tap is posted through a shared Handler and calls a
 * navigation method on the host activity 150 ms later. Pending posts are cleared in onDestroy.
 */
package com.ralmenix.android.roomba.fragment;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.StartActivity;

/**
 * File : HelpFragment
 * Description : 帮助界面
 */
@SuppressLint("NewApi")
public class HelpFragment extends baseFragment implements View.OnClickListener{

    private static final String TAG ="HelpFragment";

    private TextView  tv_version;
    private TextView  tv_sericer;
    private TextView  tv_question;
    private TextView  tv_history;

   /**
    * Holds the delayed navigation runnables so that onDestroy can cancel every one that is still
    * pending.
    */
   private Handler mhHandler=new Handler();

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        tv_version=(TextView)view.findViewById(R.id.tv_version);
        tv_sericer=(TextView)view.findViewById(R.id.tv_customer_service);
        tv_question=(TextView)view.findViewById(R.id.tv_asked_quesiton);
        tv_history=(TextView)view.findViewById(R.id.tv_change_history);

        // The version row gets no listener, so onClick only receives these three rows.
        tv_history.setOnClickListener(this);
        tv_question.setOnClickListener(this);
        tv_sericer.setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Writes to tv_version, so initView must have run first.
        PackageManager pm=SmartHomeApplication.context.getPackageManager();

        try {
           PackageInfo mPackageInfo= pm.getPackageInfo(SmartHomeApplication.context.getPackageName(),0);

            tv_version.setText(mPackageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.tv_customer_service:
                // The navigation runs 150 ms after the tap. The cast assumes the host activity is
                // a StartActivity.
                mhHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((StartActivity)getActivity()).intentCustomerSeriverActivity();
                    }
                },150);
                break;
            case R.id.tv_asked_quesiton:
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
        }
    }

    @Override
    public void onDestroy() {
        // Drops any navigation still pending, so none fires after the fragment is destroyed, when
        // getActivity() may return null.
        mhHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
