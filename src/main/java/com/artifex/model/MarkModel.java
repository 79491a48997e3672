/*
 * Carries one owner record as seven strings fixed at construction, each with only a getter, so a
 * record never changes once made.
 */
package com.artifex.model;

/**
 * The owner's details kept in tbl_mark.
 */
public class MarkModel {
	private String name;
	private String school;
	private String mainclass;
	private String subclass;
	private String password;
	private String filepath;
	private String information;

	/**
	 * Arguments go to the fields by position, and all are Strings, so swapped arguments still
	 * compile; callers must keep this exact order.
	 */
	public MarkModel(String name, String school, String mainclass, String subclass, String password,
			String filepath, String information) {
		this.name = name;
		this.school = school;
		this.mainclass = mainclass;
		this.subclass = subclass;
		this.password = password;
		this.filepath = filepath;
		this.information = information;
	}

	public String getName() {
		return name;
	}

	public String getSchool() {
		return school;
	}

	public String getMainclass() {
		return mainclass;
	}

	public String getSubclass() {
		return subclass;
	}

	public String getPassword() {
		return password;
	}

	public String getFilepath() {
		return filepath;
	}

	public String getInformation() {
		return information;
	}
}
