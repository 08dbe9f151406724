/*
 * Shows the live map and cleaned area for the robot selected in MainActivity, and lets the user
 * start or pause it. initView registers with the shared map observable and builds the MapView.
 * initData picks the robot, creates updateHandler, and starts a background thread that sends a map
 * request every two seconds. update receives RobotInfoBean and MapData pushes, redraws the map,
 * and posts icon and area messages to updateHandler. onPause stops the polling thread, onResume
 * starts a fresh one, and onDestroy unregisters the observer.
 */
package com.ralmenix.android.roomba.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.observerable.OverAllObservable;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.MapData;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.widget.MapView;

import java.util.Observable;
import java.util.Observer;

public class MapFragment extends baseFragment implements Observer,View.OnClickListener {

    private static final String TAG = "MAPFRAGMENT";

    private Context context;
    private RelativeLayout mapLayout;//承载mapview的布局
    private MapView mapView;//画地图工具
    private ImageButton map_botControl;//机器人开始/暂停清扫按钮
    private TextView tv_cleanArea;//清扫面积控件
    /**
     * Created in initData; every icon and area change on this screen is posted through it.
     */
    private Handler updateHandler = null;
    /**
     * The robot this screen shows; update replaces it when a newer bean with the same id arrives.
     */
    private RobotInfoBean robotInfoBean = null;
    private Thread getMapDataThread = null;
    private Runnable runnable;
    /**
     * Loop flag for the polling runnable; onPause clears it before interrupting the thread, so an
     * interrupted sleep ends the loop.
     */
    private boolean isGettingMapData = true;


    /**
     * Message.what codes for updateHandler; IsRUN shows the stop icon so the button offers to
     * pause, and IsSTOP shows the run icon.
     */
    private final int WORKING_STATE_IsRUN = 0;//机器人正在工作
    private final int WORKING_STATE_IsSTOP = 1;//机器人暂停

    private final int CLEANAREA = 2;//清扫面积

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        context = getActivity();
        // Registered here and removed in onDestroy, so update can arrive at any point in between;
        // update checks that getActivity is non-null before touching views.
        OverAllObservable.overAllObservable.mapObservable.addObserver(this);
        mapLayout = (RelativeLayout) view.findViewById(R.id.maplayout);
        mapView = new MapView(context);
        map_botControl = (ImageButton) view.findViewById(R.id.map_botcontrol);
        tv_cleanArea = (TextView) view.findViewById(R.id.map_cleanarea);
        map_botControl.setOnClickListener(this);
        mapView.init(7.0F, "#B0B0B0", SmartHomeApplication.MAP_SIZE, SmartHomeApplication.MAP_SIZE);//MAP_SIZE正方形地图的边长
        mapLayout.addView(mapView);
        mapLayout.setGravity(RelativeLayout.CENTER_IN_PARENT);
    }

    @Override
    public void initData() {

        // Takes the robot at list index MainActivity.mPosition; the first icon is chosen from the
        // working state alone, while later changes go through isWorking.
        robotInfoBean = Global.mRobotList.get(MainActivity.mPosition);
        if (robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_working))) {
            map_botControl.setImageResource(R.drawable.ic_fan_stop);
        } else {
            map_botControl.setImageResource(R.drawable.ic_fan_run);
        }

        // A Handler built without a Looper binds to the thread running initData, so handleMessage
        // runs on that thread.
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WORKING_STATE_IsRUN:
                        map_botControl.setImageResource(R.drawable.ic_fan_stop);
                        break;
                    case WORKING_STATE_IsSTOP:
                        map_botControl.setImageResource(R.drawable.ic_fan_run);
                        break;
                    case CLEANAREA:
                        // String.valueOf turns a null obj into "null", so a missing area is shown
                        // as 0 rather than the word null.
                        if (String.valueOf(msg.obj).equals("null")) {
                            msg.obj = 0;
                        }
                        tv_cleanArea.setText(String.valueOf(msg.obj));
                        break;
                    default:
                        break;
                }
            }
        };
        isGettingMapData = true;
        runnable = new Runnable() {
            @Override
            public void run() {
                // A caught InterruptedException does not end the loop by itself; only
                // isGettingMapData being false does, which is why onPause clears it first.
                while (isGettingMapData) {
                    try {
                        if (robotInfoBean != null)
                            TcpClient.sendAsyncMommand(robotInfoBean.getId(), "AA55A55AFEFD010200000100");
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        getMapDataThread = new Thread(runnable);
        getMapDataThread.start();

        // Also sends the same map request once from the calling thread, alongside the thread's own
        // first send.
        TcpClient.sendAsyncMommand(robotInfoBean.getId(), "AA55A55AFEFD010200000100");
    }

    /**
     * Sends a second command sleepTime seconds later on a Handler of the calling thread; for
     * sleepTime 3 the delay is 3000 ms. The robot addressed is the bean passed in, so a later
     * change to the field does not change the target.
     */
    private void handlerDelayed(final RobotInfoBean robotInfoBean, int sleepTime) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TcpClient.sendAsyncMommand(robotInfoBean.getId(), "AA55A55A17FDE10900000100");
            }
        }, sleepTime * 1000);

    }

    /**
     * 该函数返回机器人所处的状态
     */
    private int isWorking(RobotInfoBean robotInfoBean) {
        // Returns 1 for any cleaning mode or the return-to-charge state, 2 for a manual moving
        // direction or a charging state, and 0 otherwise. The first group is checked first, so a
        // bean that is charging but in auto mode gives 1. Callers only test for 1, so 0 and 2 are
        // handled alike.
        int result = 0;
        if (
                robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_working))
                        || robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_on_charge_way))
                        || robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_auto))
                        || robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_bow))
                        || robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_contour))
                        || robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_emphasis))
                        || robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_random))
                ) {//若机器人状态为处于清扫模式，或者返航回基站，则返回该状态
            result = 1;
        } else if (
                robotInfoBean.getMovingDirection().equals(StringUtils.getString(R.string.moving_direction_right))
                        || robotInfoBean.getMovingDirection().equals(StringUtils.getString(R.string.moving_direction_left))
                        || robotInfoBean.getMovingDirection().equals(StringUtils.getString(R.string.moving_direction_up))
                        || robotInfoBean.getMovingDirection().equals(StringUtils.getString(R.string.moving_direction_down))
                        || robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_charging))
                        || robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_charge_finish))
                ) {
            result = 2;
        }

        return result;
    }

    @Override
    public void update(Observable observable, final Object data) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A bean for another robot, or any bean that arrives before initData sets
                    // robotInfoBean, is ignored.
                    if (data instanceof RobotInfoBean && robotInfoBean != null) {
                        if (((RobotInfoBean) data).getId().equals(robotInfoBean.getId())) {
                            robotInfoBean = (RobotInfoBean) data;
                            if (isWorking(robotInfoBean) == 1) {
                                updateHandler.sendEmptyMessage(WORKING_STATE_IsRUN);
                            } else {
                                updateHandler.sendEmptyMessage(WORKING_STATE_IsSTOP);
                            }
                        }
                    }
                    if (data instanceof MapData) {
                        MapData mapData = (MapData) data;
                        // A MapData with a null id or another robot's id clears the drawing and
                        // resets the shown area to 0.
                        if (mapData.id != null && mapData.id.equals(robotInfoBean.getId())) {
                            mapView.refreshView(mapData.maps, SmartHomeApplication.MAP_SIZE);

                            if (mapData.tracks.size() > 0) {
                                // The area shown is the type field of the first track, and tracks
                                // are drawn only when the list is non-empty.
                                int area = mapData.tracks.get(0).type;
                                Message msg = Message.obtain();
                                msg.what = CLEANAREA;
                                msg.obj = area;
                                updateHandler.sendMessage(msg);
                                mapView.refreshView(mapData.tracks);

                            }
                        } else {
                            Message msg = Message.obtain();
                            msg.what = CLEANAREA;
                            msg.obj = 0;
                            updateHandler.sendMessage(msg);
                            mapView.clear();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.map_botcontrol://启动/关闭扫地机器人
                // When isWorking returns 1 the robot gets the pause command; for 0 or 2 it gets
                // the start command plus a follow-up three seconds later. The icon switches at
                // once, without waiting for the robot to report its new state.
                if (isWorking(robotInfoBean)==1) {
                    TcpClient.sendAsyncMommand(robotInfoBean.getId(), "AA55A55A0DFDE20906000100030000000000");
                    updateHandler.sendEmptyMessage(WORKING_STATE_IsSTOP);
                } else {
                    TcpClient.sendAsyncMommand(robotInfoBean.getId(), "AA55A55A0BFDE20906000100020000000300");
                    handlerDelayed(robotInfoBean,3);
                    updateHandler.sendEmptyMessage(WORKING_STATE_IsRUN);
                }
                break;
        }
    }
    @Override
    public void onPause() {
        // Cleared before the interrupt so the woken loop sees false and exits; setting the field
        // to null tells onResume to start a new thread.
        isGettingMapData = false;
        if (getMapDataThread != null)
            getMapDataThread.interrupt();
        getMapDataThread = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        isGettingMapData = true;
        // A finished Thread cannot be restarted, so each resume after onPause starts a new one on
        // the same runnable; the first resume keeps the one initData started.
        if (getMapDataThread == null) {
            getMapDataThread = new Thread(runnable);
            getMapDataThread.start();
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Pairs with addObserver in initView so the shared observable stops calling a destroyed
        // fragment.
        OverAllObservable.overAllObservable.mapObservable.deleteObserver(this);
        super.onDestroy();
    }
}
