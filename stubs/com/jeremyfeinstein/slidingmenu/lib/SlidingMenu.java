/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu, not
 * served): a frame with a menu behind the activity's content. attachToActivity moves the
 * activity's content into this frame and puts the frame in the window; setMenu inflates the menu
 * layout behind it (so its views, e.g. R.id.menu_frame, are in the window). showMenu slides the
 * content aside by the menu's width and calls the OnOpenListener; showContent slides it back and
 * calls the OnCloseListener. No dragging (the app sets TOUCHMODE_NONE), no animation, shadow or
 * fade (the app sets none), so those settings are not kept.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	/** The menu slides the activity's content (not its whole window). */
	public static final int SLIDING_CONTENT = 1;
	/** The content cannot be dragged to open the menu. */
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	/** Width of the menu in pixels, or -1 to leave behindOffset pixels of the content showing. */
	private int behindWidth = -1;
	private int behindOffset;
	private boolean menuShowing;
	private OnOpenListener openListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(View.INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		above = new FrameLayout(context);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setBehindScrollScale(float scale) {
	}

	public void setShadowDrawable(Drawable drawable) {
	}

	public void setBehindOffsetRes(int dimenRes) {
		behindOffset = getResources().getDimensionPixelSize(dimenRes);
		behindWidth = -1;
		applyBehindWidth();
	}

	public void setFadeDegree(float degree) {
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		applyBehindWidth();
	}

	/** Moves the activity's content into the frame above the menu and puts the frame in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		if (getParent() != null) {
			throw new IllegalStateException("This SlidingMenu is already attached");
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		if (menuShowing) {
			return;
		}
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		above.setTranslationX(menuWidth());
		if (openListener != null) {
			openListener.onOpen();
		}
	}

	public void showContent() {
		if (!menuShowing) {
			return;
		}
		menuShowing = false;
		above.setTranslationX(0);
		behind.setVisibility(View.INVISIBLE);
		if (closeListener != null) {
			closeListener.onClose();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (menuShowing) {
			above.setTranslationX(menuWidth());
		}
	}

	private int menuWidth() {
		if (behindWidth >= 0) {
			return behindWidth;
		}
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return Math.max(0, width - behindOffset);
	}

	private void applyBehindWidth() {
		LayoutParams lp = (LayoutParams) behind.getLayoutParams();
		lp.width = behindWidth >= 0 ? behindWidth : LayoutParams.MATCH_PARENT;
		lp.rightMargin = behindWidth >= 0 ? 0 : behindOffset;
		behind.setLayoutParams(lp);
	}
}
