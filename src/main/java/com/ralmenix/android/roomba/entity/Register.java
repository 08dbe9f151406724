package com.ralmenix.android.roomba.entity;

/**
 * Registration form sent as JSON; the keys are the field names.
 */
public class Register {
	public String name;
	public String nickName;
	public String account;
	public String mobile;
	public String email;
	public String password;
	public String rePassword;
}
