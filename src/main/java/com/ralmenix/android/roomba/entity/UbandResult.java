/*
 * Mirrors the nested status object of the unbind answer as two public string fields.
 */
package com.ralmenix.android.roomba.entity;

/**
 * Unbind answer: {"status":{"result":..,"reason":..}}.
 */
public class UbandResult {
	public Status status;

	public static class Status {
		public String result;
		public String reason;
	}
}
