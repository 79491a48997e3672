/*
 * Describes the signed-in account as strings plus the list of its registered devices. Only email
 * has a getter; the other fields are only set through setters. deviceList has no initial value, so
 * it stays null until setDeviceList is called.
 */
package com.norvetro.classbook.app.model;

import java.util.List;

/**
 * The logged-in account as the server describes it; held in CacheValueManager.user.
 */
public class ModelUser {
	private String email;
	private String fullName;
	private String phone;
	private String address;
	private String fund;
	private String lastLoginTime;
	private String deviceId;
	private List<ModelDeviceItem> deviceList;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setFund(String fund) {
		this.fund = fund;
	}

	public void setLastLoginTime(String lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceList(List<ModelDeviceItem> deviceList) {
		this.deviceList = deviceList;
	}
}
