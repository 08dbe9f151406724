package com.ralmenix.android.roomba.entity;

/**
 * Unbind request sent as JSON; response is MD5(MD5(password) + account).
 */
public class Unbind {
	public String account;
	public String serial;
	public String response;
}
