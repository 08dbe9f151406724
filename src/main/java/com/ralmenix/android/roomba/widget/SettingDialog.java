package com.ralmenix.android.roomba.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.ralmenix.android.roomba.R;

/**
 * Asks for the server address; OK hands the text to the listener, which closes the dialog.
 */
public class SettingDialog extends Dialog implements View.OnClickListener {

	private EditText ed_setting_address;
	private Button btn_sure;
	private ClickListent clickListent = null;

	public SettingDialog(Context context) {
		super(context, R.style.MyDialog);
	}

	public void setOnclickLisent(ClickListent clickListent) {
		this.clickListent = clickListent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_setting);
		ed_setting_address = (EditText) findViewById(R.id.ed_setting_address);
		btn_sure = (Button) findViewById(R.id.btn_setting_sure);
		btn_sure.setOnClickListener(this);
		initDialog();
	}

	private void initDialog() {
		WindowManager windowManager = getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = display.getWidth() / 6 * 5;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_setting_sure:
			if (clickListent != null) {
				clickListent.setOnClickListen(ed_setting_address.getText().toString());
			}
			break;
		}
	}

	public static interface ClickListent {
		public void setOnClickListen(String ipStr);
	}
}
