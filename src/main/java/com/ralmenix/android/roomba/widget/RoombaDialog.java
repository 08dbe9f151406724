/*
 * Shows a message dialog with a title, a message and either an OK/Cancel pair or a single button,
 * optionally using a custom layout with a radio button. Constructors and the setters that only
 * store fields must run before show(), because onCreate reads those fields once to fill the views.
 * setMessage, setSure and setCancel write to the views directly, so they work only after onCreate.
 * Every button click calls the matching listener if one is set and then dismisses.
 */
package com.ralmenix.android.roomba.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;

public class RoombaDialog extends Dialog implements View.OnClickListener {
    private TextView tv_title;
    private TextView tv_content;
    private TextView btnOk;
    private TextView btnCancel;
    private Button btn_sure;
    private LinearLayout lv_ok_canceLayout;
    private RadioButton radioButton;
    private TextView radioText;
    private boolean isShowOnRadioButton = false;
    private boolean isShowOnButton = false;
    private String title = "";
    private String content = "";
    private String buttonString = "";
    private OnSureListener onSureListener = null;
    private OnCancelListener onCancelListener = null;
    private Context context;
    /**
     * -1 means no resource was given, so onCreate uses the title or content string instead.
     */
    private int resid_title = -1;
    private int resid_message = -1;
    /**
     * 0 means the default dialog_start_device layout. Any other value comes from setView.
     */
    private int layoutId = 0;

    public RoombaDialog(Context context, int resid_title, int resid_message) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.resid_title = resid_title;
        this.resid_message = resid_message;
    }

    public RoombaDialog(Context context, int resid_title, String message) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.resid_title = resid_title;
        this.content = message;
    }

    public RoombaDialog(Context context, String title) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.title = title;
    }

    public RoombaDialog(Context context, String title, String content) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.title = title;
        this.content = content;
    }

    public RoombaDialog(Context context, String title, String content, Drawable drawable) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.title = title;
        this.content = content;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutId == 0) {
            setContentView(R.layout.dialog_start_device);
        } else {
            setContentView(layoutId);
        }
        this.tv_title = (TextView) findViewById(R.id.tv_title);
        // For example, new RoombaDialog(ctx, R.string.x, "msg") sets resid_title and leaves
        // resid_message at -1. The title then comes from the resource and the message from the
        // string.
        if (resid_title == -1) {
            tv_title.setText(title);
        } else {
            tv_title.setText(resid_title);
        }
        this.tv_content = (TextView) findViewById(R.id.tv_content);
        if (resid_message == -1) {
            tv_content.setText(content);
        } else {
            tv_content.setText(resid_message);
        }
        this.btnCancel = (TextView) findViewById(R.id.dialog_cancel);
        btnCancel.setOnClickListener(this);
        this.btnOk = (TextView) findViewById(R.id.dialog_ok);
        btnOk.setOnClickListener(this);

        lv_ok_canceLayout = (LinearLayout) findViewById(R.id.lv_ok_cancel);

        btn_sure = (Button) findViewById(R.id.lv_btn_hide);
        btn_sure.setOnClickListener(this);

        // Only takes effect if setOneButton ran before the first show. The OK/Cancel row is hidden
        // and the single button shows buttonString instead.
        if (isShowOnButton) {
            lv_ok_canceLayout.setVisibility(View.GONE);
            btn_sure.setVisibility(View.VISIBLE);
            btn_sure.setText(buttonString);
        }

        // Both radio branches need a custom layout containing dialog_radioButton, and the hide
        // branch also needs radioButton_text. With the default layout neither branch runs.
        if (isShowOnRadioButton && layoutId != 0) {
            radioButton = (RadioButton) findViewById(R.id.dialog_radioButton);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes the application-wide static flag directly each time the button is
                    // toggled. The toast appears only when it is turned on.
                    SmartHomeApplication.NEVERREMIND = isChecked;
                    if (SmartHomeApplication.NEVERREMIND) {
                        Toast.makeText(context, "可以在“设置”中更改是否自己检测更新", Toast.LENGTH_LONG).show();
                    }
                }
            });
            radioButton.setVisibility(View.VISIBLE);
        } else if (!isShowOnRadioButton && layoutId != 0) {
            radioButton = (RadioButton) findViewById(R.id.dialog_radioButton);
            radioText = (TextView) findViewById(R.id.radioButton_text);
            radioButton.setVisibility(View.GONE);
            radioText.setVisibility(View.GONE);
        }

        initDialog(context);
    }

    public void onStart() {
        super.onStart();
    }

    public void onClick(View view) {

        switch (view.getId()) {
            // OK and the single button both call OnPositiveListener, and each dismisses even with
            // no listener set.
            case R.id.dialog_ok:
                if (onSureListener != null) {
                    onSureListener.OnPositiveListener();
                }
                dismiss();
                break;
            case R.id.dialog_cancel:
                if (onCancelListener != null) {
                    onCancelListener.OnCancelListener();
                }
                dismiss();
                break;
            case R.id.lv_btn_hide:
                if (onSureListener != null) {
                    onSureListener.OnPositiveListener();
                }
                dismiss();
                break;

            default:
                break;
        }
    }

    public void setOnSureListener(OnSureListener l) {
        onSureListener = l;
    }

    private void initDialog(Context context) {
        this.setCanceledOnTouchOutside(false);
        WindowManager wm = getWindow().getWindowManager();
        Display display = wm.getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is 5/6 of the display, truncated: a 1080-pixel display gives 900.
        params.width = display.getWidth() / 6 * 5;
        getWindow().setAttributes(params);
    }

    public static interface OnSureListener {
        public void OnPositiveListener();
    }

    public static interface OnCancelListener {
        public void OnCancelListener();
    }

    public void setOneButton(String text) {
        buttonString = text;
        isShowOnButton = true;
    }

    /**
     * tv_content is null until onCreate has run, so this works only once the dialog has been
     * shown.
     */
    public void setMessage(int resId) {
        tv_content.setText(resId);
    }

    public void setMessage(String message) {
        tv_content.setText(message);
    }

    /**
     * Overloads Dialog.setOnCancelListener. This listener is called only from the Cancel button,
     * not when the back key cancels the dialog.
     */
    public void setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
    }

    /**
     * Only stores the text. It is shown only if this is called before onCreate and resid_message
     * is -1.
     */
    public void setMessageString(String message) {
        content = message;
    }

    /**
     * btnOk is bound in onCreate, so this works only after the dialog has been shown.
     */
    public void setSure(int resId) {
        btnOk.setText(resId);

    }

    public void setCancel(int resId) {
        btnCancel.setText(resId);
    }

    /**
     * Must be called before the first show, because onCreate chooses the layout.
     */
    public void setView(int layoutResId) {
        layoutId = layoutResId;
    }

    /**
     * Has an effect only together with a layout set through setView.
     */
    public void setShowOnRadioButton(boolean show) {
        isShowOnRadioButton = show;
    }

}
