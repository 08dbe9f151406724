package com.ralmenix.android.roomba.widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import com.ralmenix.android.roomba.R;

/**
 * Asks for the server address: the name dialog with the address hint. OK hands the text to the
 * listener (SettingDialog.ClickListent is the inherited one).
 */
public class SettingDialog extends EditDeviceDialog {

	public SettingDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((EditText) findViewById(R.id.ed_device_name)).setHint(R.string.setting_address_hint);
	}
}
