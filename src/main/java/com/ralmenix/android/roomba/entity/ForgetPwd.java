/*
 * Holds an account and a mobile number as two public fields, both null until assigned.
 */
package com.ralmenix.android.roomba.entity;

public class ForgetPwd {
	public String account;
	public String mobile;
}
