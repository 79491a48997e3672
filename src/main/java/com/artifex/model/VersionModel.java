package com.artifex.model;

/**
 * One software entry of the OTA update list: its name, latest version, release date, description
 * and the MD5 of its package.
 */
public class VersionModel {
	private String software;
	private String release_date;
	private String lastest_version;
	private String description;
	private String MD5;

	public String getSoftware() {
		return software;
	}

	public void setSoftware(String software) {
		this.software = software;
	}

	public String getRelease_date() {
		return release_date;
	}

	public void setRelease_date(String release_date) {
		this.release_date = release_date;
	}

	public String getLastest_version() {
		return lastest_version;
	}

	public void setLastest_version(String lastest_version) {
		this.lastest_version = lastest_version;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMD5() {
		return MD5;
	}

	public void setMD5(String MD5) {
		this.MD5 = MD5;
	}
}
