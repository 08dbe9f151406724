/*
 * Adds no behaviour of its own; both constructors only pass the attributes and style on to
 * ListView.
 */
package com.ralmenix.android.roomba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The appointment list.
 */
public class SwipeListView extends ListView {

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
