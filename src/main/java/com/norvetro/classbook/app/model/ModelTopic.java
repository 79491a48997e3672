/*
 * Holds one titled row of the store home and the url its products come from. listItems starts as
 * an empty ArrayList, so reading it before the products load gives an empty list until
 * setListItems replaces it.
 */
package com.norvetro.classbook.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of products on the store home, loaded from url. listItems starts empty.
 */
public class ModelTopic {
	private String title;
	private String url;
	private List<ModelItemPurchased> listItems = new ArrayList<ModelItemPurchased>();

	public ModelTopic() {
	}

	public ModelTopic(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public List<ModelItemPurchased> getListItems() {
		return listItems;
	}

	public void setListItems(List<ModelItemPurchased> listItems) {
		this.listItems = listItems;
	}
}
