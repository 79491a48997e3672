package com.norvetro.classbook.app.model;

import com.norvetro.classbook.app.util.FunctionHelper;

/**
 * One row of the shelf table. isEnable 0 means shown, 1 hidden.
 */
public class ModelShelf {
	private int id;
	private String code;
	private String name;
	private int isEnable;

	// ticked in the shelf list's delete mode
	public boolean isCheck;

	/**
	 * A new shelf, enabled, whose code is made from its name by FunctionHelper.converShelfCode.
	 */
	public ModelShelf(String name) {
		this.name = name;
		this.code = FunctionHelper.converShelfCode(name);
		this.isEnable = 0;
	}

	public ModelShelf(int id, String code, String name, int isEnable) {
		this.id = id;
		this.code = code;
		this.name = name;
		this.isEnable = isEnable;
	}

	public int getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIsEnable() {
		return isEnable;
	}

	public void setIsEnable(int isEnable) {
		this.isEnable = isEnable;
	}
}
