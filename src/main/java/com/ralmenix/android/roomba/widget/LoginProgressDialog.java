/*
 * Sets the message at construction. The second constructor also sets a cancel listener and whether
 * the dialog can be cancelled.
 */
package com.ralmenix.android.roomba.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The waiting dialog: a spinner with a message.
 */
public class LoginProgressDialog extends ProgressDialog {

	public LoginProgressDialog(Context context, String message) {
		super(context);
		setMessage(message);
	}

	public LoginProgressDialog(Context context, String message,
			DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
		super(context);
		setMessage(message);
		setOnCancelListener(cancelListener);
		setCancelable(cancelable);
	}
}
