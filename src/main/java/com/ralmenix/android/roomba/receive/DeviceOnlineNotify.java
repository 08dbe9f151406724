/*
 * A singleton receiver for device status notices. It parses each message into a RobotInfoBean and
 * updates the online state of the robot with the same id in Global.mRobotList when the message
 * sequence counts as newer. The parsed info is then passed to OverAllObservable.
 */
package com.ralmenix.android.roomba.receive;

import com.ralmenix.android.constant.Global;
import com.ralmenix.android.observerable.OverAllObservable;
import com.ralmenix.android.roomba.entity.DeviceInfo;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.MessageReceiver;
import com.jokoin.client.protocol.Message;

import java.util.Observable;

public class DeviceOnlineNotify  extends Observable implements MessageReceiver {
    private static DeviceOnlineNotify statusNotify = null;
    private final String TAG = getClass().getSimpleName();

    private DeviceOnlineNotify() {
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static DeviceOnlineNotify getIntance() {
        if (statusNotify == null) {
            synchronized (DeviceOnlineNotify.class) {
                if (statusNotify == null) {
                    statusNotify = new DeviceOnlineNotify();
                }
            }
        }
        return statusNotify;
    }

    @Override
    public void onMessageReceived(MessageDispatcher messageDispatcher, Message message) {

        DeviceInfo deviceInfo = AnalyticDeviceStatus.getDeviceInfo(message);
        RobotInfoBean info = AnalyticDeviceStatus.parseDeviceStatus(deviceInfo);

        for (RobotInfoBean r : Global.mRobotList) {
            // A sequence is accepted if it is larger than the stored one, or more than 100 below
            // it. With 500 stored, 501 and 300 are accepted but 450 is ignored.
            if(info.getId().equals(r.getId()) && (info.getMsgSeq() > r.getMsgSeq() ||
                    info.getMsgSeq() + 100 < r.getMsgSeq())) {
                r.setOnlineState(info.getOnlineState());
                // Only the first robot with a matching id is updated.
                break;
            }

        }

        // Observers are notified even when no robot matched or the sequence check rejected the
        // update.
        OverAllObservable.overAllObservable.activeObserver(info);
    }

    @Override
    public Object acceptMessageType() {
        return "MSG_ED_STATUS_NOTIFY_REQ";
    }
}
