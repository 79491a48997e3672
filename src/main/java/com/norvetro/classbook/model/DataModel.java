package com.norvetro.classbook.model;

import java.io.Serializable;

/**
 * One additional item of a page in the book data (image, text, sound, video, quiz, app).
 * Serialised into book.clsb, so the field names and serialVersionUID must stay. Lists of these
 * sort by data_index, the item's position on its page.
 */
public class DataModel implements Serializable, Comparable<DataModel> {

	private static final long serialVersionUID = 1L;

	private int type;
	private String title;
	private String description;
	private String shortDescription;
	// a file inside the book zip, a package name or an exam id, by type
	private String sourceData;
	private String thumbnails;
	private int data_index;

	public DataModel() {
	}

	public DataModel(int type, String title, String description,
			String shortDescription, String sourceData, String thumbnails) {
		this.type = type;
		this.title = title;
		this.description = description;
		this.shortDescription = shortDescription;
		this.sourceData = sourceData;
		this.thumbnails = thumbnails;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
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

	public String getSourceData() {
		return sourceData;
	}

	public String getThumbnails() {
		return thumbnails;
	}

	public void setThumbnails(String thumbnails) {
		this.thumbnails = thumbnails;
	}

	public int getData_index() {
		return data_index;
	}

	public void setData_index(int data_index) {
		this.data_index = data_index;
	}

	@Override
	public int compareTo(DataModel another) {
		return data_index < another.data_index ? -1
				: (data_index == another.data_index ? 0 : 1);
	}
}
