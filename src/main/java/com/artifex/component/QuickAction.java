/*
 * Builds its content in code as a vertical stack of horizontal rows; every add method appends rows
 * through addRow. Each item gets its position in mActionItems when its view is created, and
 * mItemViews and mTitleViews grow in step, so one index reaches the item, its container and its
 * title. The PopupWindow is made on the first show and reused after that. A pick clears the marks
 * of items of the same type, marks the picked item, closes the window and calls the listener; the
 * window's dismiss is passed on to the dismiss listener.
 */
package com.artifex.component;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of ActionItems laid out in rows, opened under (show) or above (showMoreMenu) a menu
 * bar button. Picked items are marked with the background given when the items were added; a
 * pick unmarks the other items of the same type, closes the popup and is reported to the
 * listener with its position and action id.
 */
public class QuickAction implements PopupWindow.OnDismissListener {
	/**
	 * Animation style 4: the popup grows out of its anchor.
	 */
	public static final int ANIM_REFLECT = 4;

	private Context mContext;
	private int mId;
	private PopupWindow mWindow;
	private LinearLayout mRootView;
	/**
	 * Parallel lists: index pos holds the item, its container view and its title view.
	 */
	private ArrayList<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private ArrayList<View> mItemViews = new ArrayList<View>();
	/**
	 * Holds null for items created without a title.
	 */
	private ArrayList<TextView> mTitleViews = new ArrayList<TextView>();
	/**
	 * Set by each add method and kept from the latest call; when null, picks mark nothing.
	 */
	private Drawable mActiveBackground;
	/**
	 * Set by a pick or by setActived, and cleared by reSetViewActived.
	 */
	private boolean mActived;
	private int mAnimStyle;
	private OnActionItemClickListener mItemClickListener;
	private PopupWindow.OnDismissListener mDismissListener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * id is the menu bar item the popup belongs to; listeners tell popups apart by getID().
	 */
	public QuickAction(Context context, int id) {
		mContext = context;
		mId = id;
		mRootView = new LinearLayout(context);
		mRootView.setOrientation(LinearLayout.VERTICAL);
		// dp converts to pixels, so the padding keeps its size on screen at any density.
		int pad = dp(4);
		mRootView.setPadding(pad, pad, pad, pad);
	}

	public int getID() {
		return mId;
	}

	public ActionItem getActionItem(int pos) {
		return mActionItems.get(pos);
	}

	/**
	 * Returns the first item with that id, or null if none has it.
	 */
	public ActionItem getActionItemByID(int actionId) {
		for (ActionItem item : mActionItems) {
			if (item.getActionId() == actionId)
				return item;
		}
		return null;
	}

	/**
	 * Text entries of the "more" menu, one per row.
	 */
	public void addActionItemForMore(ActionItem item) {
		ArrayList<ActionItem> row = new ArrayList<ActionItem>();
		row.add(item);
		addRow(row);
	}

	/**
	 * Eraser sizes in one row; text entries (clear all) each in a row below.
	 */
	public void addListActionItemErase(ArrayList<ActionItem> items, Drawable activeBackground) {
		mActiveBackground = activeBackground;
		ArrayList<ActionItem> icons = new ArrayList<ActionItem>();
		ArrayList<ActionItem> texts = new ArrayList<ActionItem>();
		for (ActionItem item : items) {
			// An item with an icon goes into the icon row even if it also has a title.
			if (item.getIcon() != null)
				icons.add(item);
			else
				texts.add(item);
		}
		addRow(icons);
		for (ActionItem item : texts) {
			addActionItemForMore(item);
		}
	}

	/**
	 * Pen sizes in one row, colours in the row below.
	 */
	public void addListActionItemColorPen(ArrayList<ActionItem> items, Drawable activeBackground) {
		mActiveBackground = activeBackground;
		ArrayList<ActionItem> sizes = new ArrayList<ActionItem>();
		ArrayList<ActionItem> colors = new ArrayList<ActionItem>();
		for (ActionItem item : items) {
			// Only COLOR_TYPE items go to the colour row; every other type counts as a size.
			if (item.getType() == MenuBarTop.COLOR_TYPE)
				colors.add(item);
			else
				sizes.add(item);
		}
		addRow(sizes);
		addRow(colors);
	}

	public void addListActionItemShape(ArrayList<ActionItem> items, Drawable activeBackground) {
		mActiveBackground = activeBackground;
		addRow(items);
	}

	/**
	 * The items are spread over numRows rows.
	 */
	public void addListActionItem(ArrayList<ActionItem> items, Drawable activeBackground, int numRows) {
		mActiveBackground = activeBackground;
		// Rounds up: 7 items in 3 rows give 3 per row (rows of 3, 3, 1), and 4 items in 3 rows
		// give 2 per row, so only 2 rows. numRows must be at least 1.
		int perRow = (items.size() + numRows - 1) / numRows;
		for (int start = 0; start < items.size(); start += perRow) {
			addRow(items.subList(start, Math.min(start + perRow, items.size())));
		}
	}

	public void updateTitle(ActionItem item, String title) {
		item.setTitle(title);
		// The item must have been added here: indexOf gives -1 otherwise, and get(-1) throws. The
		// null check covers items created without a title.
		TextView text = mTitleViews.get(mActionItems.indexOf(item));
		if (text != null)
			text.setText(title);
	}

	public void setActived(boolean actived) {
		mActived = actived;
	}

	/**
	 * True once an item has been picked since the last reSetViewActived.
	 */
	public boolean isActived() {
		return mActived;
	}

	/**
	 * Clears the marks of every type, not only one group.
	 */
	public void reSetViewActived() {
		mActived = false;
		for (int i = 0; i < mActionItems.size(); i++) {
			markView(i, false);
		}
	}

	public void setViewActived(int actionId, boolean actived) {
		for (int i = 0; i < mActionItems.size(); i++) {
			// Marks every item with this id and leaves other items of its type as they are.
			if (mActionItems.get(i).getActionId() == actionId)
				markView(i, actived);
		}
	}

	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Opens the popup under the anchor.
	 */
	public void show(View anchor) {
		preShow();
		mWindow.showAsDropDown(anchor);
	}

	/**
	 * Opens the popup above the anchor, for the bottom bar.
	 */
	public void showMoreMenu(View anchor) {
		preShow();
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// The popup may not have been laid out yet, so it is measured here to get its size.
		mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Lines up the popup's right edge with the anchor's: an anchor at 600 with width 80 and a
		// popup 300 wide give x = 380. y puts the popup's bottom at the anchor's top; both are
		// clamped at 0.
		int x = location[0] + anchor.getWidth() - mRootView.getMeasuredWidth();
		int y = location[1] - mRootView.getMeasuredHeight();
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(x, 0), Math.max(y, 0));
	}

	private void dismiss() {
		if (mWindow != null)
			mWindow.dismiss();
	}

	@Override
	public void onDismiss() {
		if (mDismissListener != null)
			mDismissListener.onDismiss();
	}

	private void preShow() {
		// Focusable and with a background, so an outside tap or the back key closes the window,
		// and onDismiss runs each time.
		if (mWindow == null) {
			mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
			mWindow.setOutsideTouchable(true);
			mWindow.setOnDismissListener(this);
		}
		// Other values leave the window's animation as it was.
		if (mAnimStyle == ANIM_REFLECT)
			mWindow.setAnimationStyle(android.R.style.Animation_Dialog);
	}

	private void addRow(List<ActionItem> items) {
		LinearLayout row = new LinearLayout(mContext);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		for (ActionItem item : items) {
			row.addView(createItemView(item));
		}
		mRootView.addView(row);
	}

	private View createItemView(ActionItem item) {
		// The index this item will take in the parallel lists, fixed when the view is made.
		final int pos = mActionItems.size();
		LinearLayout container = new LinearLayout(mContext);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER);
		int pad = dp(8);
		container.setPadding(pad, pad, pad, pad);
		if (item.getIcon() != null) {
			ImageView icon = new ImageView(mContext);
			icon.setImageDrawable(item.getIcon());
			container.addView(icon);
		}
		TextView title = null;
		if (item.getTitle() != null) {
			title = new TextView(mContext);
			title.setText(item.getTitle());
			title.setTextColor(Color.BLACK);
			title.setTextSize(16);
			container.addView(title);
		}
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemPicked(pos);
			}
		});
		// The three lists are added to together, so they stay the same length.
		mActionItems.add(item);
		mItemViews.add(container);
		mTitleViews.add(title);
		return container;
	}

	private void onItemPicked(int pos) {
		ActionItem item = mActionItems.get(pos);
		// With no background no marks change, but mActived is still set.
		if (mActiveBackground != null) {
			for (int i = 0; i < mActionItems.size(); i++) {
				// The picked item is cleared too before it is marked; picking a colour unmarks the
				// other colours but keeps the marked size.
				if (mActionItems.get(i).getType() == item.getType())
					markView(i, false);
			}
			markView(pos, true);
		}
		mActived = true;
		// The window closes, and the dismiss listener runs, before the pick is reported.
		dismiss();
		if (mItemClickListener != null)
			mItemClickListener.onItemClick(this, pos, item.getActionId());
	}

	private void markView(int pos, boolean actived) {
		Drawable background = null;
		if (actived && mActiveBackground != null) {
			// Each marked view gets its own drawable from the constant state, because one Drawable
			// shared by several views keeps only one set of bounds.
			Drawable.ConstantState state = mActiveBackground.getConstantState();
			background = state != null ? state.newDrawable() : mActiveBackground;
		}
		mItemViews.get(pos).setBackgroundDrawable(background);
	}

	private int dp(int value) {
		// Adding 0.5 rounds to the nearest pixel: 4 dp at density 1.33 is 5.32, and 5.82 truncates
		// to 5.
		return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
