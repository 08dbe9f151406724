package com.ralmenix.android.roomba.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;

/**
 * Shown after a firmware upgrade: the robot was upgraded and the app should be updated too.
 */
public class RemindNewAppActivity extends AutoLayoutActivity {
	private Button btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind_new_app);
		btn_back = (Button) findViewById(R.id.btn_remind_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RemindNewAppActivity.this.finish();
			}
		});
	}
}
