/*
 * Holds one node of a category tree: its identifiers, name and type, the parent's value, nested
 * child categories, a list of ModelItemPurchased entries and an enable_package flag. It has only
 * plain getters and setters, with no logic between them. Each setter stores the reference it is
 * given, so a list passed in and later changed by the caller is the same list this object returns.
 */
package com.norvetro.classbook.app.model;

import java.util.ArrayList;
import java.util.List;

public class ModelCategory {
	private String category_parent;
	private String category_code;
	private String category_type;
	private String category_id;
	private String category_name;
	/**
	 * Null unless set through the full constructor or setChildren, so code walking the tree must
	 * check for null before descending.
	 */
	private List<ModelCategory> children;
	/**
	 * Starts false; neither constructor touches it or items, so both keep these defaults.
	 */
	private boolean enable_package = false;
	/**
	 * Starts as an empty list, so getItems returns null only after setItems(null).
	 */
	private List<ModelItemPurchased> items = new ArrayList<>();

	/**
	 * Leaves every string field and children null.
	 */
	public ModelCategory() {

	}

	public ModelCategory(String category_parent, String category_code,
			String category_type, String category_id, String category_name,
			List<ModelCategory> children) {
		super();
		this.category_parent = category_parent;
		this.category_code = category_code;
		this.category_type = category_type;
		this.category_id = category_id;
		this.category_name = category_name;
		this.children = children;
	}

	public String getCategory_parent() {
		return category_parent;
	}

	public void setCategory_parent(String category_parent) {
		this.category_parent = category_parent;
	}

	public String getCategory_code() {
		return category_code;
	}

	public void setCategory_code(String category_code) {
		this.category_code = category_code;
	}

	public String getCategory_type() {
		return category_type;
	}

	public void setCategory_type(String category_type) {
		this.category_type = category_type;
	}

	public String getCategory_id() {
		return category_id;
	}

	public void setCategory_id(String category_id) {
		this.category_id = category_id;
	}

	public String getCategory_name() {
		return category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}

	public List<ModelCategory> getChildren() {
		return children;
	}

	public void setChildren(List<ModelCategory> children) {
		this.children = children;
	}

	public boolean isEnable_package() {
		return enable_package;
	}

	public void setEnable_package(boolean enable_package) {
		this.enable_package = enable_package;
	}

	public List<ModelItemPurchased> getItems() {
		return items;
	}

	public void setItems(List<ModelItemPurchased> items) {
		this.items = items;
	}

}
