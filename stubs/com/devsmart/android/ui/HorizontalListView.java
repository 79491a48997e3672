/*
 * Stand-in for devsmart's HorizontalListView (com.devsmart.android.ui, not served): an
 * AdapterView that lays all of its adapter's views out in one row, left to right, scrolls the row
 * sideways when dragged, and reports a tap on an item to the OnItemClickListener. Inflatable from
 * a layout. It makes every item view once per data change (no recycling: the app's rows are short).
 */
package com.devsmart.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/** How far the row is scrolled to the left, in pixels. */
	private int rowScroll;
	private final GestureDetector gestures;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRow();
		}

		@Override
		public void onInvalidated() {
			fillRow();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				scrollRowTo(rowScroll + (int) distanceX);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				clickAt((int) e.getX(), (int) e.getY());
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			adapter.unregisterDataSetObserver(observer);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		rowScroll = 0;
		fillRow();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls the row so that the item at this position is at its left edge. */
	@Override
	public void setSelection(int position) {
		// The library's setSelection does nothing; this one scrolls the row to the item and
		// ignores positions outside the children.
		if (position >= 0 && position < getChildCount()) {
			scrollRowTo(getChildAt(position).getLeft() + rowScroll - getPaddingLeft());
		}
	}

	private void fillRow() {
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, lp, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int padV = getPaddingTop() + getPaddingBottom();
		int rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			int childWidthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int childHeightSpec;
			if (lp.height >= 0) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
			} else if (heightMode == MeasureSpec.UNSPECIFIED) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.EXACTLY) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - padV), MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - padV), MeasureSpec.AT_MOST);
			}
			child.measure(childWidthSpec, childHeightSpec);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = heightMode == MeasureSpec.EXACTLY ? heightSize
				: heightMode == MeasureSpec.AT_MOST ? Math.min(heightSize, rowHeight + padV) : rowHeight + padV;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		rowScroll = Math.max(0, Math.min(rowScroll, maxScroll()));
		int x = getPaddingLeft() - rowScroll;
		int y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	private int maxScroll() {
		int rowWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			rowWidth += getChildAt(i).getMeasuredWidth();
		}
		return Math.max(0, rowWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private void scrollRowTo(int scroll) {
		scroll = Math.max(0, Math.min(scroll, maxScroll()));
		if (scroll != rowScroll) {
			rowScroll = scroll;
			requestLayout();
		}
	}

	private void clickAt(int x, int y) {
		Rect hit = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.getHitRect(hit);
			if (hit.contains(x, y)) {
				performItemClick(child, i, adapter.getItemId(i));
				return;
			}
		}
	}

	/** The row takes every touch: drags scroll it, taps choose an item. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The library also passes each touch to the child views through super.dispatchTouchEvent.
		// Here children never receive a touch, so clickable views inside an item do not react, and
		// only the whole-item click reaches the listener.
		gestures.onTouchEvent(ev);
		return true;
	}
}
