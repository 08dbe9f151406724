package com.ralmenix.android.Util;

/**
 * Builds robot command frames: AA 55 A5 5A, checksum (LE), command id (LE), payload length (LE),
 * 01 00, payload; sent as upper-case hex text.
 */
public class YHCmd {

	private static final int CMD_STATUS = 2529;
	private static final int CMD_CONTROL = 2530;

	/**
	 * First frame the home tab sends: a status query, answered with a status frame.
	 */
	public static String setMcu() {
		return frame(CMD_STATUS);
	}

	/**
	 * Drive command: state (1 dock, 2 working, 3 paused), direction (1 up, 2 down, 3 left, 4 right,
	 * 5 stop).
	 */
	public static String setRunDirection(int state, int direction) {
		return frame(CMD_CONTROL, state, 0, 0, direction, 0, 0);
	}

	/**
	 * The checksum is 0x10000 minus the sum of all other bytes, mod 0x10000.
	 */
	static String frame(int id, int... payload) {
		int[] b = new int[12 + payload.length];
		b[0] = 0xAA;
		b[1] = 0x55;
		b[2] = 0xA5;
		b[3] = 0x5A;
		b[6] = id & 0xFF;
		b[7] = (id >> 8) & 0xFF;
		b[8] = payload.length & 0xFF;
		b[9] = (payload.length >> 8) & 0xFF;
		b[10] = 0x01;
		b[11] = 0x00;
		for (int i = 0; i < payload.length; i++) {
			b[12 + i] = payload[i] & 0xFF;
		}
		int sum = 0;
		for (int v : b) {
			sum += v;
		}
		int checksum = (0x10000 - sum) & 0xFFFF;
		b[4] = checksum & 0xFF;
		b[5] = (checksum >> 8) & 0xFF;
		StringBuilder sb = new StringBuilder();
		for (int v : b) {
			sb.append(String.format("%02X", v));
		}
		return sb.toString();
	}
}
