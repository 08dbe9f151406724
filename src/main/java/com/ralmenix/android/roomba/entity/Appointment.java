package com.ralmenix.android.roomba.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One robot's active timers.
 */
public class Appointment {
	public String serial;
	private List<WeekTimeInfo> weekTimeInfos = new ArrayList<WeekTimeInfo>();

	public String getSerial() {
		return serial;
	}

	/**
	 * Returns a copy: AppointmentFragment keeps the list it gets and clears it later.
	 */
	public List<WeekTimeInfo> getWeekTimeInfos() {
		return new ArrayList<WeekTimeInfo>(weekTimeInfos);
	}

	public void setWeekTimeInfos(List<WeekTimeInfo> weekTimeInfos) {
		this.weekTimeInfos = weekTimeInfos;
	}
}
