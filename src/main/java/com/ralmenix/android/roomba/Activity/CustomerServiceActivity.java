/*
 * Shows a support screen where each of three localized text lines gets one tappable,
 * underline-free span over a literal contact string found inside it; the back row just finishes
 * the activity.
 */
package com.ralmenix.android.roomba.Activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.widget.URLSpanNoUnderline;

public class CustomerServiceActivity extends AutoLayoutActivity {
    private TextView tv_email;
    private TextView tv_phone;
    private TextView tv_url;
    private LinearLayout ll_goback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_service_activity);
        ll_goback = (LinearLayout) findViewById(R.id.ll_back);
        tv_url = (TextView) findViewById(R.id.tv_url);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_email = (TextView) findViewById(R.id.tv_email);
        setlinkurl();
        setCallUp();
        setSenEmail();

        ll_goback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CustomerServiceActivity.this.finish();
            }
        });
    }

    /**
     * Each setter finds the literal inside the resource text with indexOf and spans exactly its
     * length. If a translation lacks the literal, indexOf returns -1 and setSpan throws
     * IndexOutOfBoundsException, so resource text and literal must match.
     */
    private void setSenEmail() {
        String content = StringUtils.getString(R.string.service_user_help_3);
        SpannableString sp = new SpannableString(content);
        URLSpanNoUnderline _span = new URLSpanNoUnderline("mailto:support@vendor.example", getResources().getColor(R.color.roomba_bg));
        sp.setSpan(_span, content.indexOf("support@vendor.example"), content.indexOf("support@vendor.example") + ("support@vendor.example").length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_email.setText(sp);
        // The span responds to taps only once LinkMovementMethod is set on the view.
        tv_email.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Same pattern with a tel: target, so a tap hands the number to the dialer.
     */
    private void setCallUp() {
        String content = StringUtils.getString(R.string.service_user_help_4);
        SpannableString sp = new SpannableString(content);
        URLSpanNoUnderline _span = new URLSpanNoUnderline("tel:4000-000-000", getResources().getColor(R.color.roomba_bg));
        sp.setSpan(_span, content.indexOf("4000-000-000"), content.indexOf("4000-000-000") + ("4000-000-000").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_phone.setText(sp);
        tv_phone.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setlinkurl() {
        String content = StringUtils.getString(R.string.service_user_help_2);
        SpannableString sp = new SpannableString(content);
        // The span's target carries a scheme prefix that the searched display text omits, so the
        // two strings differ on purpose.
        URLSpanNoUnderline _span = new URLSpanNoUnderline("http://www.vendor.example", getResources().getColor(R.color.roomba_bg));
        sp.setSpan(_span, content.indexOf("www.vendor.example"), content.indexOf("www.vendor.example") + ("www.vendor.example").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_url.setText(sp);
        tv_url.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
