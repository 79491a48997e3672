/*
 * Pairs one bar icon's ImageView with an id, a state and three drawable ids, and redraws the icon
 * from a state on request. setState only stores the value, changeSateLabel stores it and redraws,
 * and setStateLabel draws a given state without storing it. setSelected keeps a selection flag and
 * reports each call to an optional listener. The keep-active flag is only stored here.
 */
package com.artifex.component;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class MenuBarItem{
	private int id;
	private ImageView view;
	private int state;
	private int resourceActive;
	private int resourceNoneActive;
	private int resourceHiden;
	private boolean isSelected;
	private OnSelectedItemListener mOnSelectedItem;
	public ImageView getView() {
		return view;
	}
	public void setView(ImageView view) {
		this.view = view;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	
	private boolean isKeepActive = false;
	
	public boolean isKeepActive() {
		return isKeepActive;
	}
	public void setKeepActive(boolean isKeepActive) {
		this.isKeepActive = isKeepActive;
	}
	public interface OnSelectedItemListener{
		void onSelected(MenuBarItem item);
		void onUnSelected(MenuBarItem item);
	}
	/**
	 * Only stores the state. The drawable ids stay 0 until setResouce, so callers set resources
	 * before the first setStateLabel.
	 */
	public MenuBarItem(int id, ImageView view, int state){
		this.view = view;
		this.state = state;
		this.id = id;
		this.isSelected = false;
	}
	/**
	 * Argument order is active, non-active, hidden; nothing is redrawn here.
	 */
	public void setResouce(int active, int noneactive, int hide){
		this.resourceActive = active;
		this.resourceHiden = hide;
		this.resourceNoneActive = noneactive;
	}
	/**
	 * A state outside the three constants leaves the current image in place.
	 */
	public void setStateLabel(int state){
		switch (state) {
		case MenuBar.ACTIVE:
			view.setImageResource(resourceActive);
			break;
		case MenuBar.HIDE:
			view.setImageResource(resourceHiden);
			break;
		case MenuBar.NONE_ACTIVE:
			view.setImageResource(resourceNoneActive);
		default:
			break;
		}
	}
	/**
	 * Shows the drawable without touching the stored state, so a later changeSateLabel replaces
	 * it.
	 */
	public void setStateLabel(Drawable background){
		view.setImageDrawable(background);
	}
	public void setOnSeletedItem(OnSelectedItemListener list){
		mOnSelectedItem = list;
	}
	public OnSelectedItemListener getOnSelectedItemListener(){
		return mOnSelectedItem;
	}
	public void changeSateLabel(int newState){
		setState(newState);
		setStateLabel(state);
	}
	public boolean isSelected() {
		return isSelected;
	}
	/**
	 * Calls the listener on every call, even when the flag does not change: onSelected for true
	 * and onUnSelected for false.
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
		if(this.isSelected){
			if(mOnSelectedItem != null){
				mOnSelectedItem.onSelected(this);
			}
		}else{
			if(mOnSelectedItem != null){
				mOnSelectedItem.onUnSelected(this);
			}
		}
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getResourceActive() {
		return resourceActive;
	}
	public void setResourceActive(int resourceActive) {
		this.resourceActive = resourceActive;
	}
	public void setBackGround(Drawable background) {
		view.setBackgroundDrawable(background);
	}
	public int getResourceNoneActive() {
		return resourceNoneActive;
	}
	public void setResourceNoneActive(int resourceNoneActive) {
		this.resourceNoneActive = resourceNoneActive;
	}
	public int getResourceHiden() {
		return resourceHiden;
	}
	public void setResourceHiden(int resourceHiden) {
		this.resourceHiden = resourceHiden;
	}
	
}
