/*
 * Holds one shelf item's fields, each set on its own through a setter; the class has no getters,
 * so nothing shown here reads the values back once they are set.
 */
package com.artifex.model;

/**
 * One row of a shelf's content table.
 */
public class ItemShelfModel {
	private String shelfCode;
	private String itemCode;
	/**
	 * Stays 0 until setItemOrder is called, as each unset String field stays null.
	 */
	private int itemOrder;
	private String itemType;
	private String corverImage;
	private String name;
	private String keyword;

	public void setShelfCode(String shelfCode) {
		this.shelfCode = shelfCode;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public void setItemOrder(int itemOrder) {
		this.itemOrder = itemOrder;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public void setCorverImage(String corverImage) {
		this.corverImage = corverImage;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
