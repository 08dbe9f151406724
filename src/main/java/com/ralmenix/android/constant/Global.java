package com.ralmenix.android.constant;

import com.ralmenix.android.roomba.entity.Appointment;
import com.ralmenix.android.roomba.entity.RobotInfoBean;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The logged-in account's robots and each robot's timers (by serial). Read and written from the
 * UI thread and the message threads.
 */
public class Global {
	public static List<RobotInfoBean> mRobotList = new CopyOnWriteArrayList<RobotInfoBean>();
	public static Map<String, Appointment> mRobotappoint = new ConcurrentHashMap<String, Appointment>();
}
