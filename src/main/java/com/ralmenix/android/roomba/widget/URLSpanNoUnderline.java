package com.ralmenix.android.roomba.widget;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link drawn in the given colour, without underline.
 */
public class URLSpanNoUnderline extends URLSpan {

	private final int color;

	public URLSpanNoUnderline(String url, int color) {
		super(url);
		this.color = color;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setColor(color);
		ds.setUnderlineText(false);
	}
}
