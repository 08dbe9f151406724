/*
 * Shows a name field and an OK button in the MyDialog style. The text passed to setRoombaNmae is
 * stored, so onCreate can fill the field whether the name comes before or after the views exist.
 * On creation the window is sized to five sixths of the display width. OK passes the field's
 * current text to the ClickListent and then dismisses the dialog.
 */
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
 * Edits the robot's name; OK hands the text to the listener and closes the dialog.
 */
public class EditDeviceDialog extends Dialog implements View.OnClickListener {

	private EditText ed_device_name;
	private Button btn_sure;
	private String name = "";
	private ClickListent clickListent = null;

	public EditDeviceDialog(Context context) {
		super(context, R.style.MyDialog);
	}

	public void setOnclickLisent(ClickListent clickListent) {
		this.clickListent = clickListent;
	}

	/**
	 * Fills the name field; callers call it after show().
	 */
	public void setRoombaNmae(String name) {
		this.name = name;
		// Before onCreate the field is still null, so the name is only kept for onCreate to apply.
		if (ed_device_name != null) {
			ed_device_name.setText(name);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_edit_device);
		ed_device_name = (EditText) findViewById(R.id.ed_device_name);
		btn_sure = (Button) findViewById(R.id.btn_edit_device_sure);
		ed_device_name.setText(name);
		btn_sure.setOnClickListener(this);
		initDialog();
	}

	private void initDialog() {
		WindowManager windowManager = getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The integer division runs first: a 1080-pixel display gives 1080 / 6 * 5 = 900.
		lp.width = display.getWidth() / 6 * 5;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_edit_device_sure:
			if (clickListent != null) {
				clickListent.setOnClickListen(ed_device_name.getText().toString());
			}
			dismiss();
			break;
		}
	}

	public static interface ClickListent {
		public void setOnClickListen(String name);
	}
}
