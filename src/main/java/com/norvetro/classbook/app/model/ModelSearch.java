package com.norvetro.classbook.app.model;

/**
 * One choice of an advanced-search filter (category, subject or class).
 */
public class ModelSearch {
	private String id;
	private String name;

	public ModelSearch() {
	}

	public ModelSearch(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
