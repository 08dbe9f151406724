/*
 * Holds one timer's hour, minute and active flag, which are fixed at construction, plus a display
 * date and a selection flag that can change later.
 */
package com.ralmenix.android.roomba.entity;

/**
 * One day's timer. timeHour and timeMin are plain integers as text ("8", "30").
 */
public class WeekTimeInfo {
	/**
	 * Empty until setDate is called, so a row shows a blank day.
	 */
	private String date = "";
	private final String timeHour;
	private final String timeMin;
	private final boolean timeActive;
	/**
	 * List selection state, kept apart from the timer's own values.
	 */
	private boolean select = false;

	public WeekTimeInfo(String timeHour, String timeMin, boolean timeActive) {
		this.timeHour = timeHour;
		this.timeMin = timeMin;
		this.timeActive = timeActive;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTimeHour() {
		return timeHour;
	}

	public String getTimeMin() {
		return timeMin;
	}

	public boolean getTimeActive() {
		return timeActive;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
