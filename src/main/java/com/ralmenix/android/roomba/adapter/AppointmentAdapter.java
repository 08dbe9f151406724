/*
 * Binds a list of WeekTimeInfo timers to item_appointment rows that show the day and a zero-padded
 * HH:MM time, with a radio mark that appears only in select mode. The selection state lives in
 * each WeekTimeInfo, so setSelect, clearSelect and selectAll change the entries themselves and
 * then redraw. A row click only reports its position to the OnItemClickListen; the caller decides
 * what to toggle.
 */
package com.ralmenix.android.roomba.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.WeekTimeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：预约列表内容 (day, HH:MM, a selection mark in select mode)
 */
public class AppointmentAdapter extends BaseAdapter {
    /**
     * Off by default, and changed only through setSelect, which also clears every mark.
     */
    private boolean isshowSelect = false;
    private List<WeekTimeInfo> mDatas = new ArrayList<>();
    private OnItemClickListen onItemClickListen = null;
    private Context mContext = null;

    /**
     * Keeps the caller's list itself, so changes made to its entries show on the next redraw.
     */
    public AppointmentAdapter(Context context, List<WeekTimeInfo> datas) {
        mDatas = datas;
        mContext = context;
    }

    public void setOnItemClickListen(OnItemClickListen onItemClickListen) {
        this.onItemClickListen = onItemClickListen;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        ViewHodle viewHodle;
        // A recycled row reuses the ViewHodle stored as its tag, so the findViewById lookups run
        // once per inflated row.
        if (contentView == null) {
            contentView = View.inflate(mContext, R.layout.item_appointment, null);
            viewHodle = new ViewHodle(contentView);
            contentView.setTag(viewHodle);
        } else {
            viewHodle = (ViewHodle) contentView.getTag();
        }
        WeekTimeInfo info = mDatas.get(position);
        viewHodle.tv_date.setText(info.getDate());
        // The hour and minute are trimmed, parsed and padded to two digits, so "8" and " 5" give
        // "08:05"; text that is not an integer throws NumberFormatException.
        viewHodle.tv_time.setText(String.format("%02d:%02d",
                Integer.parseInt(info.getTimeHour().trim()), Integer.parseInt(info.getTimeMin().trim())));
        if (isshowSelect) {
            viewHodle.rb_select.setVisibility(View.VISIBLE);
            viewHodle.rb_select.setChecked(info.isSelect());
            // the mark drawable follows the selected state, as in item_roomba
            viewHodle.rb_select.setSelected(info.isSelect());
        } else {
            viewHodle.rb_select.setVisibility(View.GONE);
        }
        // the whole row takes the click, the mark included
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after the rows were bound still
                // gets clicks, with the position captured when the row was bound.
                if (onItemClickListen != null) {
                    onItemClickListen.onClick(position);
                }
            }
        });
        return contentView;
    }

    /**
     * Entering or leaving select mode always starts with nothing selected, because clearSelect
     * runs either way and its redraw shows or hides the marks.
     */
    public void setSelect(boolean isshowSelect) {
        this.isshowSelect = isshowSelect;
        clearSelect();
    }

    public boolean getIsShowSelect() {
        return isshowSelect;
    }

    public List<WeekTimeInfo> getDatas() {
        return mDatas;
    }

    /**
     * Replaces the list reference, so later clearSelect and selectAll act on the new list.
     */
    public void setDatas(List<WeekTimeInfo> datas) {
        mDatas = datas;
        notifyDataSetChanged();
    }

    /**
     * 清除选择
     */
    public void clearSelect() {
        for (WeekTimeInfo info : mDatas) {
            info.setSelect(false);
        }
        notifyDataSetChanged();
    }

    /**
     * 全选
     */
    public void selectAll() {
        for (WeekTimeInfo info : mDatas) {
            info.setSelect(true);
        }
        notifyDataSetChanged();
    }

    public class ViewHodle {
        public TextView tv_date;
        public TextView tv_time;
        public RadioButton rb_select;

        public ViewHodle(View view) {
            tv_date = (TextView) view.findViewById(R.id.tv_appointment_date);
            tv_time = (TextView) view.findViewById(R.id.tv_appointment_time);
            rb_select = (RadioButton) view.findViewById(R.id.rb_select);
            // The mark takes no touch or focus, so its checked state changes only through
            // setChecked in getView.
            rb_select.setClickable(false);
            rb_select.setFocusable(false);
        }
    }

    public interface OnItemClickListen {
        void onClick(int position);
    }
}
