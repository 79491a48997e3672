/*
 * Serializable holder for a point and a rectangle carried together, with plain getters and
 * setters.
 */
package com.artifex.util;

import android.graphics.PointF;
import android.graphics.Rect;

import java.io.Serializable;

public class DicParams implements Serializable {
	private static final long serialVersionUID = 3210L;

	Rect mRect;
	PointF mPoint;

	public DicParams() {
	}

	public DicParams(PointF aPoint, Rect aRect) {
		mPoint = aPoint;
	}

	public PointF getmPoint() {
		return mPoint;
	}

	public void setmPoint(PointF mPoint) {
		this.mPoint = mPoint;
	}

	public Rect getmRect() {
		return mRect;
	}

	public void setmRect(Rect mRect) {
		this.mRect = mRect;
	}
}
