/*
 * Holds one clickable area of a page with its coordinates, size, active flag and speech type as
 * strings, while id and page_index stay ints; all ten fields are set only by the constructor, and
 * file_path is the one the class lets callers read back.
 */
package com.norvetro.classbook.model;

import java.io.Serializable;

/**
 * ClickModel with its values kept as text, for encrypted book data.
 */
public class ClickModelEnc implements Serializable {

	/**
	 * Fixed at 1 so that stored instances keep matching this class; renaming or retyping a field
	 * breaks reading them back.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String clickable_type;
	private int page_index;
	private String x;
	private String y;
	private String width;
	private String height;
	private String file_path;
	private String active;
	private String tts_type;

	public ClickModelEnc(int id, String clickable_type, int page_index,
			String x, String y, String width, String height, String file_path,
			String active, String tts_type) {
		this.id = id;
		this.clickable_type = clickable_type;
		this.page_index = page_index;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.file_path = file_path;
		this.active = active;
		this.tts_type = tts_type;
	}

	/**
	 * This is the only getter, so the other nine fields are carried only through serialisation.
	 */
	public String getFile_path() {
		return file_path;
	}
}
