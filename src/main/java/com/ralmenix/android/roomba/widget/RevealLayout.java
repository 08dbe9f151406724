package com.ralmenix.android.roomba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A clickable row container (the version rows of the settings tab).
 */
public class RevealLayout extends LinearLayout {

	public RevealLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}
}
