/*
 * Adds public serial, name, type, version and message-sequence fields to the SDK's device info
 * class.
 */
package com.ralmenix.android.roomba.entity;

public class DeviceInfo extends com.macrovideo.sdk.custom.DeviceInfo {
	
	public String serial = "";
	public String content = "";
	public String name = "";
	public String type = "";
	public String wifiver = "";
	public String mcuver = "";
	public int msgSeq = 0;

	public DeviceInfo() {

	}
	
}
