/*
 * Carries a reply's value and error code; success() compares the code with equals, so a null code
 * counts as failure.
 */
package com.ralmenix.android.roomba.entity;

/**
 * A reply's RESULT body.
 */
public class Result {
	private String value;
	private String errorCode;

	public void setValue(String value) {
		this.value = value;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * ErrorCode "0" means success.
	 */
	public boolean success() {
		return "0".equals(errorCode);
	}
}
