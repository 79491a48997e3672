/*
 * Holds the three colour strings for clickable links, mapped to a "link" XML element; BookConfig
 * embeds it under that name. There is no logic beyond constructors and accessors.
 */
package com.artifex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "link")
public class LinkConfigModel {
	
	/**
	 * Normal and selected colours must be present when reading. Focus is optional and is matched
	 * only by the element name spelled as shown.
	 */
	@Element(name = "normal_color", required = true)
	private String clickable_link_color_normal;
	@Element(name = "forcus_color", required = false)
	private String clickable_link_color_focus;
	@Element(name = "selected_color", required = true)
	private String clickable_link_color_selected;
	
	/**
	 * Placeholder words instead of colours keep all three fields non-null, so a default BookConfig
	 * writes a complete link element.
	 */
	public LinkConfigModel() {
		clickable_link_color_focus = "focus";
		clickable_link_color_normal = "normal";
		clickable_link_color_selected = "selected";
	}
	
	/**
	 * Parameters come in normal, focus, selected order; the assignments are in a different order,
	 * but each goes to its matching field.
	 */
	public LinkConfigModel(String clickable_link_color_normal, String clickable_link_color_focus, String clickable_link_color_selected) {
		super();
		this.clickable_link_color_focus = clickable_link_color_focus;
		this.clickable_link_color_normal = clickable_link_color_normal;
		this.clickable_link_color_selected = clickable_link_color_selected;
	}
	
	public String getClickable_link_color_normal() {
		return clickable_link_color_normal;
	}
	public void setClickable_link_color_normal(String clickable_link_color_normal) {
		this.clickable_link_color_normal = clickable_link_color_normal;
	}
	public String getClickable_link_color_focus() {
		return clickable_link_color_focus;
	}
	public void setClickable_link_color_focus(String clickable_link_color_focus) {
		this.clickable_link_color_focus = clickable_link_color_focus;
	}
	public String getClickable_link_color_selected() {
		return clickable_link_color_selected;
	}
	public void setClickable_link_color_selected(String clickable_link_color_selected) {
		this.clickable_link_color_selected = clickable_link_color_selected;
	}


}
