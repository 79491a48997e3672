package com.artifex.mupdf;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * The reader's page pager over a MuPDFCore. Its page views report to it: a word to look up, a
 * finished shape, the undo/redo state of the shown page's drawing (hooks that MuPDFActivity
 * overrides).
 */
public class MuPDFReaderView extends ReaderView {
	private MuPDFCore mCore;

	public MuPDFReaderView(Context context) {
		super(context);
	}

	public MuPDFCore getmCore() {
		return mCore;
	}

	public void setmCore(MuPDFCore core) {
		mCore = core;
	}

	/**
	 * A long press at (x, y) of a page view that is page x screenHeight pixels; tapY is the press's
	 * height on the screen.
	 */
	protected void translateWord(float x, float y, int page, int screenHeight, float tapY) {
	}

	protected void onShapeComplate() {
	}

	protected void onHistoryChange(boolean isCanUndo, boolean isCanRedo) {
	}

	/**
	 * Redraws every page's clickable layer, so that the state of the items shows on each page.
	 */
	public void validateAllPage() {
		for (int i = 0; i < getChildCount(); i++)
			((PageView) getChildAt(i)).getmClickable().invalidate();
	}

	/**
	 * A long press on the page outside the clickable areas looks the word up as well.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
		View v = getDisplayedView();
		if (v == null)
			return;
		float x = (e.getX() - v.getLeft()) / v.getScaleX();
		float y = (e.getY() - v.getTop()) / v.getScaleY();
		if (x >= 0 && y >= 0 && x < v.getWidth() && y < v.getHeight())
			translateWord(x, y, v.getWidth(), v.getHeight(), e.getRawY());
	}

	@Override
	protected void onSettle(View v) {
		((PageView) v).updateHq(false);
	}
}
