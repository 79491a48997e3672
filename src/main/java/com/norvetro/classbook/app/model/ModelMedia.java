/*
 * Public type, page and title for one media entry; page is held as text, not a number.
 */
package com.norvetro.classbook.app.model;

public class ModelMedia {
	public int type;
	public String page;
	public String title;
}
