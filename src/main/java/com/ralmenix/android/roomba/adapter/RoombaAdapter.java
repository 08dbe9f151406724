/*
 * BaseAdapter that shows a list of RobotInfoBean rows with name, a coloured state text and a
 * battery icon, plus an optional selection mode. Each row's radio button writes its selection into
 * the bean itself, so selection lives in mDatas and survives view recycling. getDatas collects the
 * selected beans, and setSelect, clearSelect and selectAll change the flags and redraw. Row body
 * clicks are passed by position to an OnClickItemlistent. Row views are reused through a ViewHodle
 * kept as the view tag.
 */
package com.ralmenix.android.roomba.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * 说明：我的小家列表内容
 */
public class RoombaAdapter extends BaseAdapter {
    private final String TAG = this.getClass().getSimpleName();
    private boolean isshowSelect = false;
    /**
     * The constructor replaces this with the caller's list without copying it, so later changes to
     * that list show after notifyDataSetChanged.
     */
    public List<RobotInfoBean> mDatas = new ArrayList<>();
    private OnClickItemlistent onClickItemlistent = null;
    private Context mContext = null;
    private ExecutorService newSingleThreadExecutor =null;


    public RoombaAdapter(Context context, List<RobotInfoBean> devices ) {
        mDatas = devices;
        mContext =context;
    }

    public void setOnClickItemlistent(OnClickItemlistent onClickItemlistent) {
        this.onClickItemlistent = onClickItemlistent;
    }

    @Override
    public int getCount() {
        // The list must not be null; an empty list gives zero rows.
        return mDatas.isEmpty() ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int positon) {
        return mDatas.get(positon);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup prenent) {
        ViewHodle viewHodle;
        // A new row is inflated only when no recycled view is offered; otherwise the cached holder
        // comes from the tag.
        if (contentView == null) {
            contentView = View.inflate(mContext, R.layout.item_roomba, null);
            viewHodle = new ViewHodle(contentView);
            contentView.setTag(viewHodle);
        } else {
            viewHodle = (ViewHodle) contentView.getTag();
        }
        Log.v(TAG, "--getView()-- position=" + position);
        final RobotInfoBean device = mDatas.get(position);

        // 是否显示选择
        isShowselect(viewHodle, device.isSelect());

        viewHodle.tv_name.setText(device.getName());
        // Working state is shown only for rows whose online state is "1"; all other rows show the
        // connect-failure text in red.
        if ("1".equals(device.getOnlineState())) {

            String workState = device.getWorkingState();
            if (!StringUtils.isBlank(workState)) {
                // The state is compared with localized string resources: trouble, pause and
                // charging turn red, and any other non-blank state turns blue.
                if (workState.equals(StringUtils.getString(R.string.working_state_trouble))|| workState.equals(StringUtils.getString(R.string.working_state_pause))|| workState.equals(StringUtils.getString(R.string.working_state_charging))) {
                    viewHodle.tv_state.setTextColor(mContext.getResources().getColor(R.color.red));
                } else {
                    viewHodle.tv_state.setTextColor(mContext.getResources().getColor(R.color.blue));
                }
                viewHodle.tv_state.setText(workState);
            } else {
                viewHodle.tv_state.setTextColor(mContext.getResources().getColor(R.color.red));
                viewHodle.tv_state.setText(mContext.getResources().getString(R.string.connect_fail));
            }

            // If either power value is 0, the bean's own power is raised to 1, so an online robot
            // shows at least ic_power_1; offline rows keep their stored value.
            if (device.getPowerDetails() == 0||device.getPower()==0) {
                    device.setPower(1);
            }
        } else {
            viewHodle.tv_state.setTextColor(mContext.getResources().getColor(R.color.red));
            viewHodle.tv_state.setText(mContext.getResources().getString(R.string.connect_fail));
        }
        // 显示电量
        showPower(viewHodle, device.getPower());
        // Listeners are set again on every bind because a recycled row may now show a different
        // device.
        viewHodle.rb_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton rb_select = (RadioButton) v;
                if (device.isSelect()) {
                    rb_select.setSelected(false);
                    device.setSelect(false);
                } else {
                    rb_select.setSelected(true);
                    device.setSelect(true);
                }
            }
        });
        viewHodle.ll_content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickItemlistent != null) {
                    onClickItemlistent.onClickItemlistent(position);
                }
            }
        });

        // Every row gets the same fixed type label.
        viewHodle.tv_roomba_type.setText("Coayu");

        return contentView;
    }

    private void isShowselect(ViewHodle viewHodle, boolean isSelect) {
        // In selection mode the radio button takes the place of the more icon, and its selected
        // state mirrors the bean.
        if (isshowSelect) {
            viewHodle.rb_select.setVisibility(View.VISIBLE);
            viewHodle.img_more.setVisibility(View.GONE);
            if (isSelect) {
                viewHodle.rb_select.setSelected(true);
            } else {
                viewHodle.rb_select.setSelected(false);
            }
        } else {
            viewHodle.rb_select.setVisibility(View.GONE);
            viewHodle.img_more.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switching the mode in either direction clears all selections and redraws the list.
     */
    public void setSelect(boolean isshowSelect) {
        this.isshowSelect = isshowSelect;
        clearSelect();
    }

    public boolean getIsShowSelect() {
        return isshowSelect;
    }

    /**
     * Returns a new list holding only the selected beans, not the whole data set.
     */
    public List<RobotInfoBean> getDatas() {
        List<RobotInfoBean> selectDatas = new ArrayList<>();
        for (RobotInfoBean robotInfoBean : mDatas) {
            if (robotInfoBean.isSelect()) {
                selectDatas.add(robotInfoBean);
            }
        }
        return selectDatas;
    }

    public void setDatas(List<RobotInfoBean> datas) {
        mDatas = datas;
        // Selection flags after this call come from the new beans themselves.
        notifyDataSetChanged();

    }

    /**
     * 清除选择
     */
    public void clearSelect() {
        for (RobotInfoBean bean : mDatas) {
            bean.setSelect(false);
        }
        notifyDataSetChanged();
    }

    /**
     * 全选
     */
    public void selectAll() {
        for (RobotInfoBean bean : mDatas) {
            bean.setSelect(true);
        }
        notifyDataSetChanged();
    }

    public class ViewHodle {
        public RadioButton rb_select;
        public ImageView img_roomba;
        public TextView tv_name;
        public TextView tv_state;
        public TextView tv_device_type;
        public ImageView img_more;
        public ImageView img_power;
        private View ll_content;
        private TextView tv_roomba_type;

        public ViewHodle(View view) {
            // Rescales the inflated row once, when a new view is created.
            AutoUtils.autoSize(view);
            img_more = (ImageView) view.findViewById(R.id.image_more);
            img_power = (ImageView) view.findViewById(R.id.image_power);
            img_roomba = (ImageView) view.findViewById(R.id.image_roomba);
            tv_name = (TextView) view.findViewById(R.id.tv_roomba_name);
            tv_state = (TextView) view.findViewById(R.id.tv_roomba_state);
            tv_device_type = (TextView) view.findViewById(R.id.tv_roomba_type);
            rb_select = (RadioButton) view.findViewById(R.id.rb_select);
            ll_content = view.findViewById(R.id.ll_content);
            tv_roomba_type = (TextView) view.findViewById(R.id.tv_roomba_type);
        }
    }

    public interface OnClickItemlistent {
        void onClickItemlistent(int position);
    }

    /**
     * 显示电量
     */
    private void showPower(ViewHodle viewHodle, int rank) {
        switch (rank) {
            case 0:
                viewHodle.img_power.setImageResource(R.drawable.ic_power_0);
                break;
            case 1:
                viewHodle.img_power.setImageResource(R.drawable.ic_power_1);
                break;
            case 2:
                viewHodle.img_power.setImageResource(R.drawable.ic_power_2);
                break;
            case 3:
                viewHodle.img_power.setImageResource(R.drawable.ic_power_3);
                break;
            case 4:
                viewHodle.img_power.setImageResource(R.drawable.ic_power_4);
                break;
            case 5:
                viewHodle.img_power.setImageResource(R.drawable.ic_power_all);
                break;
            default: // no power known (-1): a recycled row drops the previous robot's icon
                viewHodle.img_power.setImageDrawable(null);
                break;
        }
    }
}
