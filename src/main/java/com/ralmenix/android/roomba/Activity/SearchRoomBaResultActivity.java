/*
 * Activity whose onCreate reads the "password" and "apSsid" string extras from its launching
 * intent into fields, then calls initView with itself as the context.
 */
package com.ralmenix.android.roomba.Activity;

import android.content.Context;
import android.os.Bundle;

import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.adapter.RoombaAdapter;
import com.ralmenix.android.roomba.entity.RobotInfoBean;

import java.util.List;

public class SearchRoomBaResultActivity extends AutoLayoutActivity {

    private Context context;
    private String password = null;
    private String apSsid = null;

    private List<RobotInfoBean> rList;
    private RoombaAdapter roombaAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context =this;
        initDate();
        initView(context);

    }

    private void initView(Context context) {

    }

    private void initDate(){
        // getStringExtra returns null when an extra is missing, so both fields can stay null.
        password =getIntent().getStringExtra("password");
        apSsid = getIntent().getStringExtra("apSsid");

    }
}
