/*
 * Draws a two-position switch as a background bitmap with a knob bitmap drawn at a horizontal
 * offset. Touches drag the knob and snap it to 0 or 40 pixels. On release, the snapped side is
 * applied through SettingUtil to whichever device setting the content string selects:
 * auto-rotation or sound mute. load only places the knob from a stored boolean and writes nothing
 * back. setContent has to be called before any touch release or load, since both compare content.
 */
package com.artifex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norvetro.classbook.app.R;

public class ComponentSetting extends View {
	
	private Context mContext;
	private Bitmap mBitmap_BG = null;
	private Bitmap mBitmap_Switch = null;
	/**
	 * MAX is both the right-hand knob offset and the release threshold; DRAG_MAX lets a drag reach
	 * one pixel past it.
	 */
	private final int MAX = 40;
	private final int MIN = 0;
	private final int DRAG_MAX = 41;
	/**
	 * Current knob offset in pixels, read by onDraw on every redraw.
	 */
	private int x_coor;
	private String content;
	public ComponentSetting(Context context) {
		super(context);
		mContext = context;
	}
	public ComponentSetting(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	public ComponentSetting(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	public void setContent(String content){
		this.content = content;
	}
	/**
	 * Generate all elements in screen
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Bitmaps are decoded on the first draw and reused on later redraws.
		if (mBitmap_BG == null) {
			mBitmap_BG = BitmapFactory.decodeResource(getResources(), R.drawable.bg_switch);
			
		}
		canvas.drawBitmap(mBitmap_BG, 0, 0, null);
		
		if (mBitmap_Switch == null) {
			mBitmap_Switch = BitmapFactory.decodeResource(getResources(), R.drawable.ico_switch);
		}
		canvas.drawBitmap(mBitmap_Switch, x_coor, 0, null);
	}
	
	/**
	 * Handling touch event on the screen
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		switch (event.getAction()) { 
			case MotionEvent.ACTION_UP:  
				int x_endpoint = (int) event.getX();
				// Example: releasing at x=40 snaps left and passes false; releasing at x=41 snaps
				// right and passes true.
				if (x_endpoint <= MAX) {
					x_coor = MIN;
					if(content.equalsIgnoreCase(CommonDefineE.ROLATE_SCREEN)){
						SettingUtil.setDeviceAutoRotation(mContext, false);
					}else if(content.equalsIgnoreCase(CommonDefineE.SILENCE_MODE)){
						SettingUtil.setSoundMute(mContext, false);
					}
				} else {
					x_coor = MAX;
					if(content.equalsIgnoreCase(CommonDefineE.ROLATE_SCREEN)){
						SettingUtil.setDeviceAutoRotation(mContext, true);
					}else if(content.equalsIgnoreCase(CommonDefineE.SILENCE_MODE)){
						SettingUtil.setSoundMute(mContext, true);
					}
				}
				invalidate();
				break;

			case MotionEvent.ACTION_DOWN:  
				int x1 = (int) event.getX();
				// A press moves the knob only when it lands within 0..40; since x1 is at most 40
				// here, only x1 == 40 puts the knob on the right.
				if (x1 >= MIN && x1 <= MAX) {
					if (x1 < MAX) {
						x_coor = MIN;
					} else if (x1 >= MAX) {
						x_coor = MAX;
					}
					invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:  
				int x2 = (int) event.getX();
				// Drags follow the finger only between -1 and 41; outside that band the knob keeps
				// its last offset.
				if (x2 >= MIN - 1 && x2 <= DRAG_MAX) {
					x_coor = x2;
					invalidate();
				}
				break;
		}
		// Returning true for every action keeps the later move and up events of the gesture coming
		// to this view.
		return true;
	}
	
	public void load(boolean b){
		// In both branches true maps to the right-hand offset and false to the left; any other
		// content leaves the knob where it was.
		if(content.equalsIgnoreCase(CommonDefineE.ROLATE_SCREEN)){
			if(b)
				x_coor = MAX;
			else
				x_coor = MIN;
		}else if(content.equalsIgnoreCase(CommonDefineE.SILENCE_MODE)){
			if(b)
				x_coor = MAX;
			else
				x_coor = MIN;
		}
		
		invalidate();
	}
	
}
