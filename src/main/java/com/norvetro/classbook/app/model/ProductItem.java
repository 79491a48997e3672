package com.norvetro.classbook.app.model;

/**
 * The device binding of an item row: its product code with the android id and serial it was
 * stored under.
 */
public class ProductItem {
	private int id;
	private String pro_code;
	private String android_id;
	private String device_serial;

	public void setId(int id) {
		this.id = id;
	}

	public void setPro_code(String pro_code) {
		this.pro_code = pro_code;
	}

	public void setAndroid_id(String android_id) {
		this.android_id = android_id;
	}

	public void setDevice_serial(String device_serial) {
		this.device_serial = device_serial;
	}
}
