package com.ralmenix.android.roomba.Activity;

import com.ralmenix.android.roomba.R;

/**
 * The app's change history: the FAQ page with its own title and text.
 */
public class ChangeHistoryActivity extends AskQuestionActivity {
	public ChangeHistoryActivity() {
		titleId = R.string.change_history_title;
		textId = R.string.change_history_text;
	}
}
