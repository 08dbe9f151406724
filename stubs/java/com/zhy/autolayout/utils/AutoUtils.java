// Stand-in for com.zhy.autolayout.utils.AutoUtils (library com.zhy:autolayout, not served on Maven
// Central). The app declares no design size, so there is nothing to scale: the view keeps its size.
package com.zhy.autolayout.utils;

import android.view.View;

public class AutoUtils {

	public static void autoSize(View view) {
	}
}
