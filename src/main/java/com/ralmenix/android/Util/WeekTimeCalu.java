package com.ralmenix.android.Util;

import com.ralmenix.android.roomba.entity.WeekTimeInfo;
import com.ralmenix.android.roomba.receive.AnalyticDeviceStatus;

import java.util.Calendar;

/**
 * Timer frames (id 2002: [1, mask, hour, minute] sets, [2, mask] cancels; id 2006 sets the clock)
 * and the decoding of the robot's 2003 answer. Days are 0 = Sunday .. 6 = Saturday.
 */
public class WeekTimeCalu {

	private static final int CMD_TIMER = 2002;
	public static final int CMD_TIMER_INFO = 2003;
	private static final int CMD_ADJUST_TIME = 2006;
	private static final int TIMER_SET = 1;
	private static final int TIMER_CANCEL = 2;

	private int weekMask;
	private final WeekTimeInfo[] days = new WeekTimeInfo[7];

	public WeekTimeCalu() {
		initWeekActive();
	}

	/**
	 * Clears the chosen days and the decoded timers.
	 */
	public void initWeekActive() {
		weekMask = 0;
		for (int i = 0; i < days.length; i++) {
			days[i] = new WeekTimeInfo("0", "0", false);
		}
	}

	/**
	 * Adds a day to the next set or cancel command; a day outside 0..6 (getDay's -1) is ignored.
	 */
	public void setWeekDataActive(int day) {
		if (day >= 0 && day < 7) {
			weekMask |= 1 << day;
		}
	}

	public String getSetConfigTimerCmd(int hour, int minute) {
		return YHCmd.frame(CMD_TIMER, TIMER_SET, weekMask, hour, minute);
	}

	public String getCancelConfigTimeCmd() {
		return YHCmd.frame(CMD_TIMER, TIMER_CANCEL, weekMask);
	}

	/**
	 * The phone's clock as [weekday, hour, minute, second].
	 */
	public String getAdjustTimeCmd() {
		Calendar now = Calendar.getInstance();
		return YHCmd.frame(CMD_ADJUST_TIME, now.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY,
				now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
	}

	/**
	 * Reads a 2003 frame (payload [active, hour, minute] for days 0..6) from the hex text that
	 * DeviceStatusNotifyReq has already read with AnalyticDeviceStatus.hexStringToByte. Returns
	 * false when it is not such a frame.
	 */
	public boolean DecodeWeekTime(String hex) {
		byte[] b = AnalyticDeviceStatus.hexStringToByte(hex);
		if (b.length < 12 + 21 || (b[6] & 0xFF | (b[7] & 0xFF) << 8) != CMD_TIMER_INFO) {
			return false;
		}
		for (int d = 0; d < days.length; d++) {
			int p = 12 + 3 * d;
			days[d] = new WeekTimeInfo(String.valueOf(b[p + 1] & 0xFF), String.valueOf(b[p + 2] & 0xFF), b[p] != 0);
		}
		return true;
	}

	public WeekTimeInfo getSunInfo() {
		return days[0];
	}

	public WeekTimeInfo getMonInfo() {
		return days[1];
	}

	public WeekTimeInfo getTueInfo() {
		return days[2];
	}

	public WeekTimeInfo getWedInfo() {
		return days[3];
	}

	public WeekTimeInfo getThuInfo() {
		return days[4];
	}

	public WeekTimeInfo getFriInfo() {
		return days[5];
	}

	public WeekTimeInfo getSatInfo() {
		return days[6];
	}
}
