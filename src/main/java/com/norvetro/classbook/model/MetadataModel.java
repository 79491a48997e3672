package com.norvetro.classbook.model;

import java.io.Serializable;

/**
 * The value of one book metadata entry (keys such as tac_gia, dong_tac_gia, chieu_hien_thi are
 * the keys of the table that holds these).
 */
public class MetadataModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String value;

	public MetadataModel() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
