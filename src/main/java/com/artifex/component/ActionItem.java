package com.artifex.component;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: an action id with a title, an icon or both. The type groups
 * entries that exclude each other when one is picked (MenuBarTop.COLOR_TYPE for colours, 0 for
 * the rest).
 */
public class ActionItem {
	private int actionId;
	private String title;
	private Drawable icon;
	private int type;

	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public ActionItem(int actionId, Drawable icon) {
		this(actionId, null, icon);
	}

	public ActionItem(int actionId, Drawable icon, int type) {
		this(actionId, null, icon);
		this.type = type;
	}

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public int getType() {
		return type;
	}
}
