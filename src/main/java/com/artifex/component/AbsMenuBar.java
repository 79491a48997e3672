package com.artifex.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;

/**
 * A bar of MenuBarItem buttons. The subclass builds its items in initialMenuBar and decides the
 * next state of a tapped item in changeCurrentStateFor. A tap stores and draws that state, then
 * reports it to the listener with the item id.
 */
public abstract class AbsMenuBar extends LinearLayout {
	protected Context mContext;
	protected HashMap<Integer, MenuBarItem> mListMenuBarItem;
	private OnClickMenuBarItemListener mOnClickMenuBarItemListener;

	public interface OnClickMenuBarItemListener {
		void onClickItem(View source, int state, int actionId);
	}

	public AbsMenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// The subclasses' fields set in initialMenuBar have no initialisers, so building the
		// items here keeps them.
		mListMenuBarItem = initialMenuBar();
		for (final MenuBarItem item : mListMenuBarItem.values()) {
			item.getView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int newState = changeCurrentStateFor(item);
					item.changeSateLabel(newState);
					// The size/colour popup applies to the drawing tool touched last.
					if (item.getId() == MenuBarTop.ID_PEN || item.getId() == MenuBarTop.ID_EARSE) {
						MenuBarTop.LAST_MENU_TOUCH = item.getId();
					}
					if (mOnClickMenuBarItemListener != null) {
						mOnClickMenuBarItemListener.onClickItem(v, newState, item.getId());
					}
				}
			});
		}
	}

	protected abstract HashMap<Integer, MenuBarItem> initialMenuBar();

	public abstract int changeCurrentStateFor(MenuBarItem item);

	public MenuBarItem getMenuItem(int id) {
		return mListMenuBarItem.get(id);
	}

	/**
	 * Moves the item to the state a tap would give it, without telling the listener.
	 */
	public void changeStateLabel(MenuBarItem item) {
		item.changeSateLabel(changeCurrentStateFor(item));
	}

	public void setOnclickMenuBarItemListener(OnClickMenuBarItemListener listener) {
		mOnClickMenuBarItemListener = listener;
	}
}
