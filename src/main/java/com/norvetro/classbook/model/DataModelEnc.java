/*
 * A serialisable holder with DataModel's seven fields, each one held as a String, including type
 * and data_index, which DataModel keeps as ints. Every field has a plain getter and setter, and no
 * parsing, checking or converting happens here.
 */
package com.norvetro.classbook.model;

import java.io.Serializable;

/**
 * DataModel with every field kept as encrypted text (ClassBookEncryption).
 */
public class DataModelEnc implements Serializable {

	/**
	 * Fixed at 1 so stored instances keep matching; changing a field name or type breaks reading
	 * them back.
	 */
	private static final long serialVersionUID = 1L;

	private String type;
	private String title;
	private String description;
	private String shortDescription;
	private String sourceData;
	private String thumbnails;
	/**
	 * Text in place of DataModel's int data_index, and this class is not Comparable, so ordering
	 * by position needs the text turned back into a number first.
	 */
	private String data_index;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getSourceData() {
		return sourceData;
	}

	public void setSourceData(String sourceData) {
		this.sourceData = sourceData;
	}

	public String getThumbnails() {
		return thumbnails;
	}

	public void setThumbnails(String thumbnails) {
		this.thumbnails = thumbnails;
	}

	public String getData_index() {
		return data_index;
	}

	public void setData_index(String data_index) {
		this.data_index = data_index;
	}
}
