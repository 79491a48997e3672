package com.norvetro.classbook.model;

import java.io.Serializable;

/**
 * The book settings kept in book.clsb (not the config.xml reader of com.artifex.model).
 */
public class BookConfigModel implements Serializable {

	private static final long serialVersionUID = 1L;

	// index of the contents page, as text
	private String contentPageIndex;

	public BookConfigModel() {
	}

	public String getContentPageIndex() {
		return contentPageIndex;
	}

	public void setContentPageIndex(String contentPageIndex) {
		this.contentPageIndex = contentPageIndex;
	}
}
