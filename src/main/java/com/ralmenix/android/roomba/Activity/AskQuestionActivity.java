/*
 * Shows a static text page: onCreate loads a shared layout, fills the title and body from two
 * resource ids, and closes the screen when the back row is tapped.
 */
package com.ralmenix.android.roomba.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;

/**
 * Frequently asked questions: a title, a back row and one text resource. ChangeHistoryActivity
 * shows its own two.
 */
public class AskQuestionActivity extends AutoLayoutActivity {
	private LinearLayout ll_back;
	private TextView tv_title;
	private TextView tv_text;
	/**
	 * Protected so that a subclass can replace both ids in its constructor. onCreate reads them
	 * only after construction, so the subclass's ids are the ones shown.
	 */
	protected int titleId = R.string.ask_question_title;
	protected int textId = R.string.ask_question_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_page);
		ll_back = (LinearLayout) findViewById(R.id.ll_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_text = (TextView) findViewById(R.id.tv_text);
		tv_title.setText(titleId);
		tv_text.setText(textId);

		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
