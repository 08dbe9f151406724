package com.ralmenix.android.roomba.entity;

/**
 * The logged-in account; both fields stay null until set.
 */
public class UserInfo {
	private String account;
	private String password;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
