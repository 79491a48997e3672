package com.artifex.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Dictionary layer of a page: marks the word that was looked up and the point that was pressed.
 * Both are given in view pixels of the page (the same space as the touch event) and kept in page
 * units, so the mark stays on the word when the page is zoomed. It never takes a touch.
 */
public class DicLayer extends BaseLayer {
	private static final int MARK_RADIUS = 6;
	private Rect mRectWord;
	private float mPointX = -1;
	private float mPointY = -1;
	private Paint mPaintWord;
	private Paint mPaintPoint;

	public DicLayer(Context context) {
		super(context);
		init();
	}

	private void init() {
		mPaintWord = new Paint();
		mPaintWord.setColor(Color.BLUE);
		mPaintWord.setAlpha(60);
		mPaintWord.setStyle(Paint.Style.FILL);

		mPaintPoint = new Paint();
		mPaintPoint.setAntiAlias(true);
		mPaintPoint.setColor(Color.RED);
		mPaintPoint.setStyle(Paint.Style.FILL);
	}

	public void setRect_word(Rect rect) {
		if (rect == null) {
			mRectWord = null;
		} else {
			mRectWord = new Rect((int) (rect.left / scale), (int) (rect.top / scale),
					(int) (rect.right / scale), (int) (rect.bottom / scale));
		}
		invalidate();
	}

	public void mark_touch_point(float x, float y) {
		mPointX = x / scale;
		mPointY = y / scale;
		invalidate();
	}

	public void clearScreen() {
		mRectWord = null;
		mPointX = -1;
		mPointY = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mRectWord != null) {
			canvas.drawRect(mRectWord, mPaintWord);
		}
		if (mPointX >= 0 && mPointY >= 0) {
			canvas.drawCircle(mPointX, mPointY, MARK_RADIUS / scale, mPaintPoint);
		}
	}
}
