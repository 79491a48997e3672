/*
 * Holds the three icon names for the speech button, mapped to a "tts" XML element. It has the same
 * shape as LinkConfigModel: placeholder defaults, a full constructor and accessors.
 */
package com.artifex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "tts")
public class TTSConfigModel {
	
	/**
	 * Normal and selected icons must be present when reading; focus is optional and matched by its
	 * element name as spelled.
	 */
	@Element(name = "normal_icon", required = true)
	private String clickable_tts_normal_icon ; 
	@Element(name = "forcus_icon", required = false)
	private String clickable_tts_focus_icon ;
	@Element(name = "selected_icon", required = true)
	private String clickable_tts_selected_icon;
	
	/**
	 * Placeholder words keep all three fields non-null, so serializing a default instance does not
	 * fail on a missing required value.
	 */
	public TTSConfigModel() {
		clickable_tts_normal_icon = "normal";
		clickable_tts_focus_icon = "focus";
		clickable_tts_selected_icon ="selected";
	}
	
	public TTSConfigModel(String clickable_tts_normal_icon, String clickable_tts_focus_icon,
			String clickable_tts_selected_icon) {
		super();
		this.clickable_tts_focus_icon = clickable_tts_focus_icon;
		this.clickable_tts_normal_icon = clickable_tts_normal_icon;
		this.clickable_tts_selected_icon = clickable_tts_selected_icon;
	}
	
	public String getClickable_tts_normal_icon() {
		return clickable_tts_normal_icon;
	}
	public void setClickable_tts_normal_icon(String clickable_tts_normal_icon) {
		this.clickable_tts_normal_icon = clickable_tts_normal_icon;
	}
	public String getClickable_tts_focus_icon() {
		return clickable_tts_focus_icon;
	}
	/**
	 * The parameter name differs, but the value goes to the focus field.
	 */
	public void setClickable_tts_focus_icon(String clickable_tts_forcus_icon) {
		this.clickable_tts_focus_icon = clickable_tts_forcus_icon;
	}
	public String getClickable_tts_selected_icon() {
		return clickable_tts_selected_icon;
	}
	public void setClickable_tts_selected_icon(String clickable_tts_selected_icon) {
		this.clickable_tts_selected_icon = clickable_tts_selected_icon;
	}

}
