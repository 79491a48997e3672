package com.norvetro.classbook.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of gifts to choose from. listChild starts empty, since the list asks for its size
 * before the gifts are loaded.
 */
public class ModelGiftCategory {
	private String id;
	private String code;
	private String name;
	private List<ModelItemPurchased> listChild = new ArrayList<ModelItemPurchased>();

	public boolean isExpand;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<ModelItemPurchased> getListChild() {
		return listChild;
	}

	public void setListChild(List<ModelItemPurchased> listChild) {
		this.listChild = listChild;
	}
}
