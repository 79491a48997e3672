package com.artifex.component;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent layer stacked over one page of the book. Subclasses keep their shapes in page
 * units: the layer is as large as the page shown on screen, so a touch at view pixel x is at x /
 * scale in page units, and onDraw scales the canvas by scale before the subclass draws.
 * A gesture that starts on a point the subclass claims (isHandlerTouch) is followed by a gesture
 * detector that calls the handleOn* hooks.
 */
public class BaseLayer extends View {
	protected Context mContext;
	/**
	 * View pixels per layer unit: 1 (the reader zooms by scaling the page view) unless a subclass
	 * changes it (DrawLayer fits it to the bitmap it loads).
	 */
	protected float scale = 1.0f;
	private int pageNumber;
	private GestureDetector mGestureDetector;
	/**
	 * True while the gesture that began with the last ACTION_DOWN belongs to this layer.
	 */
	private boolean mTracking = false;

	// The constructors call nothing a subclass overrides: subclass fields are not yet set here.
	public BaseLayer(Context context) {
		super(context);
		mContext = context;
		mGestureDetector = new GestureDetector(context, new LayerGestureListener());
	}

	public BaseLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mGestureDetector = new GestureDetector(context, new LayerGestureListener());
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Subclasses reload the page's data here, so the page view calls it once the layer has its
	 * size.
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * Whether this layer takes the touch. The base layer takes none.
	 */
	public boolean isHandlerTouch(MotionEvent event) {
		return false;
	}

	protected void handleOnSingleTapConfirmed(MotionEvent event) {
	}

	protected void handleOnLongPress(MotionEvent event) {
	}

	protected void handleOnDoubleTap(MotionEvent event) {
	}

	protected void handleOnDoubleTapEvent(MotionEvent event) {
	}

	/**
	 * Leaves the canvas scaled, so what a subclass draws after super.onDraw is in page units.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.scale(scale, scale);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mTracking = isHandlerTouch(event);
		}
		if (!mTracking) {
			return false;
		}
		mGestureDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP
				|| event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			mTracking = false;
		}
		return true;
	}

	private class LayerGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			handleOnSingleTapConfirmed(e);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			handleOnLongPress(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			handleOnDoubleTap(e);
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			handleOnDoubleTapEvent(e);
			return true;
		}
	}
}
