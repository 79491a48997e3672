/*
 * Holds one device of an account as a serial and a display name; ModelUser keeps a list of these.
 */
package com.norvetro.classbook.app.model;

/**
 * A device registered to the account.
 */
public class ModelDeviceItem {
	/**
	 * deviceSerial is public, so callers can read or write it directly as well as through the
	 * accessors.
	 */
	public String deviceSerial;
	private String deviceName;

	public ModelDeviceItem() {
	}

	public ModelDeviceItem(String deviceSerial, String deviceName) {
		this.deviceSerial = deviceSerial;
		this.deviceName = deviceName;
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
