package com.norvetro.classbook.app.model;

/**
 * One row of the setting table: a setting code with its value and description.
 */
public class ModelSetting {
	private int id;
	private String code;
	private String value;
	private String des;

	public ModelSetting(int id, String code, String value, String des) {
		this.id = id;
		this.code = code;
		this.value = value;
		this.des = des;
	}
}
