package com.artifex.mupdf;

import android.content.Context;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * Shows its adapter's views one page at a time, with the neighbours laid out beside the current
 * one. A drag moves the page (and pans it when zoomed); a drag past half the screen, or a fling at
 * the page's side edge, turns to the neighbour; a pinch zooms between 1x and 5x around the fingers.
 * Zoom scales the page views (pivot at their top left), so a page view and its layers keep their
 * fitted size and coordinates. onMoveToChild gets the new 0-based index on each page change,
 * onSettle the current view once it has come to rest.
 */
public class ReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, Runnable {
	private static final int GAP = 20;
	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 5.0f;
	private static final int SLIDE_TIME = 300;
	private static final int FRAME_TIME = 16;

	private Adapter mAdapter;
	private int mCurrent;
	private boolean mResetLayout;
	private final SparseArray<View> mChildViews = new SparseArray<View>(3);
	private final LinkedList<View> mViewCache = new LinkedList<View>();
	private float mScale = 1.0f;
	// Top left of the current page view on this view
	private int mPanX, mPanY;
	private int mLastWidth, mLastHeight;
	private boolean mUserInteracting;
	private boolean mScrollDisabled;
	// Set once a gesture has turned the page or started a fling, so that lifting the finger
	// does not move the page again.
	private boolean mMoveHandled;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;
	private final Scroller mScroller;

	public static abstract class ViewMapper {
		abstract void applyToView(View view);
	}

	public ReaderView(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(context, this);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		mScroller = new Scroller(context);
	}

	public int getDisplayedViewIndex() {
		return mCurrent;
	}

	public void setDisplayedViewIndex(int i) {
		if (mAdapter != null && 0 <= i && i < mAdapter.getCount()) {
			mScroller.forceFinished(true);
			mCurrent = i;
			onMoveToChild(i);
			mResetLayout = true;
			requestLayout();
		}
	}

	public View getDisplayedView() {
		return mChildViews.get(mCurrent);
	}

	public void moveToNext() {
		turnTo(mCurrent + 1);
	}

	public void moveToPrevious() {
		turnTo(mCurrent - 1);
	}

	public void resetupChildren() {
		for (int i = 0; i < mChildViews.size(); i++)
			onChildSetup(mChildViews.keyAt(i), mChildViews.valueAt(i));
	}

	public void applyToChildren(ViewMapper mapper) {
		for (int i = 0; i < mChildViews.size(); i++)
			mapper.applyToView(mChildViews.valueAt(i));
	}

	public int getTotalPage() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	public float getmScale() {
		return mScale;
	}

	public void resetZoomMode() {
		mScale = 1.0f;
		mResetLayout = true;
		requestLayout();
	}

	protected void onChildSetup(int i, View v) {
	}

	protected void onMoveToChild(int i) {
	}

	protected void onSettle(View v) {
	}

	protected void onUnsettle(View v) {
	}

	protected void onNotInUse(View v) {
	}

	/**
	 * Called before a swipe leaves the current page.
	 */
	protected void saveBitmap() {
	}

	protected void showSysMenu() {
	}

	protected void visibleShade() {
	}

	protected void hiddenShade() {
	}

	protected void hideSysMenuBarReader() {
	}

	/**
	 * A neighbour slides in from where it lies; any other page is shown at once.
	 */
	private void turnTo(int i) {
		if (mAdapter == null || i < 0 || i >= mAdapter.getCount() || i == mCurrent)
			return;
		View from = mChildViews.get(mCurrent);
		View to = mChildViews.get(i);
		mMoveHandled = true;
		if (from == null || to == null) {
			setDisplayedViewIndex(i);
			return;
		}
		mScroller.forceFinished(true);
		onUnsettle(from);
		mPanX = to.getLeft();
		mPanY = to.getTop();
		mCurrent = i;
		onMoveToChild(i);
		slideToRest();
		requestLayout();
	}

	private int scaled(int size) {
		return (int) (size * mScale);
	}

	// Bounds of the pan: a page smaller than the view is centred, a larger one covers it.
	private static int min(int view, int page) {
		return Math.min(view - page, (view - page) / 2);
	}

	private static int max(int view, int page) {
		return Math.max(0, (view - page) / 2);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(value, max));
	}

	private int restX(View v) {
		int w = scaled(v.getMeasuredWidth());
		return clamp(mPanX, min(getWidth(), w), max(getWidth(), w));
	}

	private int restY(View v) {
		int h = scaled(v.getMeasuredHeight());
		return clamp(mPanY, min(getHeight(), h), max(getHeight(), h));
	}

	private void slideToRest() {
		View cv = getDisplayedView();
		if (cv == null)
			return;
		mScroller.startScroll(mPanX, mPanY, restX(cv) - mPanX, restY(cv) - mPanY, SLIDE_TIME);
		removeCallbacks(this);
		postDelayed(this, FRAME_TIME);
	}

	/**
	 * Moves the page one frame on while a slide or fling runs; settles it once that has ended.
	 */
	public void run() {
		if (mScroller.computeScrollOffset()) {
			mPanX = mScroller.getCurrX();
			mPanY = mScroller.getCurrY();
			requestLayout();
			postDelayed(this, FRAME_TIME);
		} else if (!mUserInteracting) {
			View v = getDisplayedView();
			if (v != null)
				onSettle(v);
		}
	}

	/**
	 * After a drag: past half the screen the neighbour comes in, else the page slides back.
	 */
	private void settleAfterDrag() {
		View cv = getDisplayedView();
		if (cv == null)
			return;
		int half = getWidth() / 2;
		if (!mScrollDisabled && mPanX + scaled(cv.getMeasuredWidth()) < half && mCurrent + 1 < getTotalPage()) {
			saveBitmap();
			turnTo(mCurrent + 1);
		} else if (!mScrollDisabled && mPanX > half && mCurrent > 0) {
			saveBitmap();
			turnTo(mCurrent - 1);
		} else {
			slideToRest();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A second finger makes a pinch even over a layer that took the first one, except while
		// drawing.
		if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && MainData.getDrawStatus() != 3) {
			mUserInteracting = true;
			mScrollDisabled = true;
			mMoveHandled = false;
			mScaleGestureDetector.onTouchEvent(ev);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mUserInteracting = true;
			mScrollDisabled = false;
			mMoveHandled = false;
		}
		mScaleGestureDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mUserInteracting = false;
			if (!mMoveHandled)
				settleAfterDrag();
		}
		return true;
	}

	public boolean onDown(MotionEvent e) {
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		View cv = getDisplayedView();
		if (mScrollDisabled || cv == null)
			return true;
		if (!mScroller.isFinished())
			mScroller.forceFinished(true);
		onUnsettle(cv);
		int h = scaled(cv.getMeasuredHeight());
		mPanX -= (int) distanceX;
		mPanY = clamp(mPanY - (int) distanceY, min(getHeight(), h), max(getHeight(), h));
		requestLayout();
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		View cv = getDisplayedView();
		if (mScrollDisabled || cv == null)
			return true;
		int w = scaled(cv.getMeasuredWidth());
		int h = scaled(cv.getMeasuredHeight());
		int minX = min(getWidth(), w), maxX = max(getWidth(), w);
		if (Math.abs(velocityX) > 2 * Math.abs(velocityY)) {
			if (velocityX < 0 && mPanX <= minX && mCurrent + 1 < getTotalPage()) {
				saveBitmap();
				turnTo(mCurrent + 1);
				return true;
			}
			if (velocityX > 0 && mPanX >= maxX && mCurrent > 0) {
				saveBitmap();
				turnTo(mCurrent - 1);
				return true;
			}
		}
		if (mPanX < minX || mPanX > maxX)
			return true;
		mMoveHandled = true;
		mScroller.fling(mPanX, mPanY, (int) velocityX, (int) velocityY, minX, maxX,
				min(getHeight(), h), max(getHeight(), h));
		removeCallbacks(this);
		postDelayed(this, FRAME_TIME);
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// No scroll or page turn until the next gesture: the fingers lift one by one.
		mScrollDisabled = true;
		mScroller.forceFinished(true);
		View cv = getDisplayedView();
		if (cv != null)
			onUnsettle(cv);
		return true;
	}

	public boolean onScale(ScaleGestureDetector detector) {
		float scale = Math.min(Math.max(mScale * detector.getScaleFactor(), MIN_SCALE), MAX_SCALE);
		float factor = scale / mScale;
		mScale = scale;
		// The point under the fingers stays where it is.
		mPanX = (int) (detector.getFocusX() - (detector.getFocusX() - mPanX) * factor);
		mPanY = (int) (detector.getFocusY() - (detector.getFocusY() - mPanY) * factor);
		requestLayout();
		return true;
	}

	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < mChildViews.size(); i++)
			measureView(mChildViews.valueAt(i));
	}

	private void measureView(View v) {
		v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null || mAdapter.getCount() == 0 || getWidth() == 0)
			return;
		if (getWidth() != mLastWidth || getHeight() != mLastHeight) {
			// A new size: every page view is fitted again.
			mLastWidth = getWidth();
			mLastHeight = getHeight();
			releaseChildren();
			mViewCache.clear();
			mResetLayout = true;
		}
		// Page views more than one page away are let go, to be used again.
		for (int i = mChildViews.size() - 1; i >= 0; i--) {
			int page = mChildViews.keyAt(i);
			if (page < mCurrent - 1 || page > mCurrent + 1) {
				View v = mChildViews.valueAt(i);
				onNotInUse(v);
				removeViewInLayout(v);
				mChildViews.removeAt(i);
				mViewCache.add(v);
			}
		}
		View cv = getOrCreateChild(mCurrent);
		if (mResetLayout) {
			mResetLayout = false;
			mPanX = 0;
			mPanY = 0;
			mPanX = restX(cv);
			mPanY = restY(cv);
			removeCallbacks(this);
			post(this);
		}
		place(cv, mPanX, mPanY);
		if (mCurrent > 0) {
			View pv = getOrCreateChild(mCurrent - 1);
			place(pv, mPanX - GAP - scaled(pv.getMeasuredWidth()), centreY(pv));
		}
		if (mCurrent + 1 < mAdapter.getCount()) {
			View nv = getOrCreateChild(mCurrent + 1);
			place(nv, mPanX + scaled(cv.getMeasuredWidth()) + GAP, centreY(nv));
		}
		invalidate();
	}

	private int centreY(View v) {
		return Math.max(0, (getHeight() - scaled(v.getMeasuredHeight())) / 2);
	}

	private void place(View v, int x, int y) {
		v.setPivotX(0);
		v.setPivotY(0);
		v.setScaleX(mScale);
		v.setScaleY(mScale);
		v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
	}

	private View getOrCreateChild(int i) {
		View v = mChildViews.get(i);
		if (v == null) {
			v = mAdapter.getView(i, mViewCache.poll(), this);
			ViewGroup.LayoutParams params = v.getLayoutParams();
			if (params == null)
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			addViewInLayout(v, 0, params, true);
			mChildViews.put(i, v);
			onChildSetup(i, v);
			measureView(v);
		}
		return v;
	}

	private void releaseChildren() {
		for (int i = 0; i < mChildViews.size(); i++)
			onNotInUse(mChildViews.valueAt(i));
		mChildViews.clear();
		removeAllViewsInLayout();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		releaseChildren();
		mViewCache.clear();
		mAdapter = adapter;
		mResetLayout = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return getDisplayedView();
	}

	@Override
	public void setSelection(int position) {
		setDisplayedViewIndex(position);
	}
}
