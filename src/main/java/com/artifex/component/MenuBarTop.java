/*
 * Builds a top toolbar of drawing and media buttons and the popup pickers that hang off it.
 * initialMenuBar inflates the layout, wraps each button in a MenuBarItem keyed by an ID constant
 * and returns that map, while changeCurrentStateFor decides which state a tapped item moves to.
 * The init methods each build one QuickAction popup (eraser size, pen width and color, shape
 * color, note type) and copy the click listener only at build time, so
 * setOnActionClickMenuListener has to run before them for a popup to report picks. showMenuSize
 * reads item states from mListMenuBarItem, plus the static LAST_MENU_TOUCH, to choose which popup
 * to open, building it on first use.
 */
package com.artifex.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.norvetro.classbook.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MenuBarTop extends AbsMenuBar implements MenuBarItem.OnSelectedItemListener, View.OnClickListener {

	/**
	 * Toolbar button IDs; they key the item map and are compared against getId() in
	 * changeCurrentStateFor and against map lookups in showMenuSize.
	 */
	public static final int ID_SHOWMENU = 21;
	public static final int ID_PEN = 23;
	public static final int ID_EARSE = 24;
	public static final int ID_UNDO = 25;
	public static final int ID_FORWARD = 26;
	public static final int ID_SHAP = 27;
	public static final int ID_ADDCOMMNET = 28;
	public static final int ID_ADDCOLOR_AND_PEN = 29;

	/**
	 * Media insert buttons; their IDs sit in the 280s, clear of the other ID ranges.
	 */
	public static final int ID_ADDVIDEO = 281;
	public static final int ID_ADDAUDIO = 282;
	public static final int ID_ADDIMG = 280;

	/**
	 * Pen width choices for the pen popup; ID_LINE3 is the default when no width is passed.
	 */
	public static final int ID_LINE1 = 31;
	public static final int ID_LINE2 = 32;
	public static final int ID_LINE3 = 33;
	public static final int ID_LINE4 = 34;
	public static final int ID_LINE5 = 35;
	public static final int ID_LINE6 = 36;

	/**
	 * Note type IDs for the menu built in initMenuShap; 41, 43 and 46 fall inside the 41 to 46
	 * range that initMapDrawable keys its maps by.
	 */
	public static final int ID_SHAP1 = 41;
	public static final int ID_SHAP3 = 43;
	public static final int ID_SHAP6 = 46;

	/**
	 * Eraser popup choices, five sizes and a clear-all entry; ID_ERASER2 is the default size.
	 */
	public static final int ID_ERASER1 = 51;
	public static final int ID_ERASER2 = 52;
	public static final int ID_ERASER3 = 53;
	public static final int ID_ERASER4 = 54;
	public static final int ID_ERASER5 = 55;
	public static final int ID_ERASER_ALL = 56;

	/**
	 * Type tag given to every color ActionItem, setting the colors apart from the width items that
	 * share the pen popup.
	 */
	public static final int COLOR_TYPE = 60;

	/**
	 * Colors are ARGB values used directly as action IDs, so a picked ID is the paint color
	 * itself. Each has alpha 0xFF, which makes it a negative int that cannot equal any small
	 * positive ID here, nor idNull (-1, which as a color would be opaque white).
	 */
	public static final int ID_RED = Color.RED;
	public static final int ID_GREEN = 0xFF45EF37;
	public static final int ID_BLUE = 0xFF4277E1;
	public static final int ID_ORANGE = 0xFFFAA73D;
	public static final int ID_GRAY = Color.DKGRAY;

	/**
	 * Popup pickers; each stays null until its init method runs, and showMenuSize builds the
	 * eraser, pen and shape-color popups on demand.
	 */
	public QuickAction menuAddColor;
	public QuickAction menuAddColorAndPen;
	public QuickAction menuAddColorAndPenForShape;
	public QuickAction menuEarse;
	public QuickAction menuShap;

	private LinearLayout menuBar;
	private ImageView imgHideMenu;

	/**
	 * Static, so every instance shares it; showMenuSize falls back to it when no tool item is in
	 * state 1, and only ID_PEN or ID_EARSE there leads to a popup.
	 */
	public static int LAST_MENU_TOUCH = ID_PEN;

	/**
	 * Copied into each popup when that popup is built; popups built before this is set never
	 * receive it.
	 */
	private QuickAction.OnActionItemClickListener mOnActionItemClickListener;

	/**
	 * Sentinel meaning no choice was given; the init methods replace it with their default choice.
	 */
	private int idNull = -1;

	/**
	 * Resource IDs that initMapDrawable steps upward and keeps, so their values change every time
	 * it runs.
	 */
	private int drawInline = R.drawable.ico_shaptool_1;
	private int drawOutline = R.drawable.ico_shaptool_outline1;

	public MenuBarTop(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Inflates menu_top_layout, wraps each button image in a MenuBarItem with its pressed and
	 * normal drawables, attaches the inflated view to this layout and returns the map keyed by ID.
	 * Items marked keep-active are the ones resetStateForcus clears together; the color, undo and
	 * forward items are not among them.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	protected HashMap<Integer, MenuBarItem> initialMenuBar() {
		HashMap<Integer, MenuBarItem> listItem = new HashMap<Integer, MenuBarItem>();

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.menu_top_layout, null);
		// Kept so onClick can slide this bar in later.
		menuBar = (LinearLayout) view.findViewById(R.id.MenuTop);

		ImageView addAudio = (ImageView) view.findViewById(R.id.imgAddAudio);
		MenuBarItem menuAddAudio = new MenuBarItem(ID_ADDAUDIO, addAudio, 2);
		menuAddAudio.setResouce(R.drawable.ic_record_click,
				R.drawable.ic_record, 0);
		menuAddAudio.setStateLabel(menuAddAudio.getState());
		menuAddAudio.setKeepActive(true);
		listItem.put(ID_ADDAUDIO, menuAddAudio);

		ImageView addIco = (ImageView) view.findViewById(R.id.imgAddVideo);
		MenuBarItem menuAddVideo = new MenuBarItem(ID_ADDVIDEO, addIco, 2);
		menuAddVideo.setResouce(R.drawable.ic_camera_click, R.drawable.ic_camera, 0);
		menuAddVideo.setStateLabel(menuAddVideo.getState());
		menuAddVideo.setKeepActive(true);
		listItem.put(ID_ADDVIDEO, menuAddVideo);

		ImageView addImg1 = (ImageView) view.findViewById(R.id.imgAddImg);
		MenuBarItem menuAddImg = new MenuBarItem(ID_ADDIMG, addImg1, 2);
		menuAddImg.setResouce(R.drawable.ic_image_new_click,
				R.drawable.ic_image_new, 0);
		menuAddImg.setStateLabel(menuAddImg.getState());
		menuAddImg.setKeepActive(true);
		listItem.put(ID_ADDIMG, menuAddImg);

		ImageView addColor = (ImageView) view.findViewById(R.id.imgAddColor);
		MenuBarItem menuAddColor = new MenuBarItem(ID_ADDCOLOR_AND_PEN, addColor, 2);
		menuAddColor.setResouce(R.drawable.ico_addcolor_active,
				R.drawable.ico_addcolor, 0);
		menuAddColor.setStateLabel(menuAddColor.getState());
		listItem.put(ID_ADDCOLOR_AND_PEN, menuAddColor);

		ImageView imgPen = (ImageView) view.findViewById(R.id.imgPen);
		MenuBarItem menuPen = new MenuBarItem(ID_PEN, imgPen, 2);
		menuPen.setResouce(R.drawable.ic_pen_click, R.drawable.ic_pen_new, 0);
		menuPen.setStateLabel(menuPen.getState());
		menuPen.setKeepActive(true);
		listItem.put(ID_PEN, menuPen);

		ImageView imgEarse = (ImageView) view.findViewById(R.id.imgEarse);
		MenuBarItem menuEarse = new MenuBarItem(ID_EARSE, imgEarse, 2);
		menuEarse.setResouce(R.drawable.ic_ereader_click,
				R.drawable.ic_earse_new, 0);
		menuEarse.setStateLabel(menuEarse.getState());
		menuEarse.setKeepActive(true);
		listItem.put(ID_EARSE, menuEarse);

		ImageView imgShap = (ImageView) view.findViewById(R.id.imgShap);
		MenuBarItem menuShap = new MenuBarItem(ID_SHAP, imgShap, 2);
		menuShap.setResouce(R.drawable.ico_shap_active, R.drawable.ico_shap, 0);
		menuShap.setStateLabel(menuShap.getState());
		menuShap.setKeepActive(true);
		listItem.put(ID_SHAP, menuShap);

		ImageView imgAddCMS = (ImageView) view.findViewById(R.id.imgAddComment);
		MenuBarItem menuAddCms = new MenuBarItem(ID_ADDCOMMNET, imgAddCMS, 2);
		menuAddCms.setResouce(R.drawable.ic_comment_new_click,
				R.drawable.ic_comment_new, 0);
		menuAddCms.setStateLabel(menuAddCms.getState());
		menuAddCms.setKeepActive(true);
		listItem.put(ID_ADDCOMMNET, menuAddCms);

		// Undo and forward pass a third, disabled drawable, where every other item passes 0.
		ImageView imgUndo = (ImageView) view.findViewById(R.id.imgUndo);
		MenuBarItem menuUndo = new MenuBarItem(ID_UNDO, imgUndo, 2);
		menuUndo.setResouce(R.drawable.ic_reload_back,
				R.drawable.ic_reload_back, R.drawable.ic_reload_back_disable);
		menuUndo.setStateLabel(menuUndo.getState());
		listItem.put(ID_UNDO, menuUndo);

		ImageView imgForward = (ImageView) view.findViewById(R.id.imgForward);
		// Forward is the only item whose third constructor argument is 3; all others pass 2.
		MenuBarItem menuForward = new MenuBarItem(ID_FORWARD, imgForward, 3);
		menuForward.setResouce(R.drawable.ic_reload_next,
				R.drawable.ic_reload_next, R.drawable.ic_reload_next_disable);
		menuForward.setStateLabel(menuForward.getState());
		listItem.put(ID_FORWARD, menuForward);

		// FILL_PARENT width stretches the inflated bar across this layout.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addView(view, params);

		return listItem;
	}

	/**
	 * Returns the next state for a tapped item. A keep-active item first has every keep-active
	 * item's label moved to 2. Apart from the shape case, state 1 becomes 2, state 2 becomes 1,
	 * and any other value, such as 3 or 0, gives 3. Example: pen in state 2 is tapped, all
	 * keep-active labels drop to 2, and 2 is returned as 1.
	 */
	@Override
	public int changeCurrentStateFor(MenuBarItem itemSelected) {
		int currentState = itemSelected.getState();
		int id = itemSelected.getId();

		if (itemSelected.isKeepActive()) {
			resetStateForcus();
		}
		// The shape item always stays selected; other items toggle between 1 and 2
		if (id == ID_SHAP)
			return 1;
		else {
			if (currentState == 1) {
				return 2;
			} else if (currentState == 2) {
				return 1;
			} else
				return 3;
		}

	}

	/**
	 * Walks every entry in mListMenuBarItem and changes the label of each keep-active item to 2,
	 * leaving items without that flag untouched.
	 */
	private void resetStateForcus() {
		Set<Integer> listIds = mListMenuBarItem.keySet();
		for (Integer id: listIds) {
			MenuBarItem item = mListMenuBarItem.get(id);
			if (item.isKeepActive()) {
				item.changeSateLabel(2);
			}
		}
	}

	/**
	 * Builds the eraser popup: five size icons followed by a text-only clear-all entry, anchored
	 * by id_view. id_earser picks the size shown as active, with idNull falling back to
	 * ID_ERASER2.
	 */
	public void initActionEarseSize(int id_view, int id_earser) {
		menuEarse = new QuickAction(mContext, id_view);

		ActionItem item1 = new ActionItem(ID_ERASER1, getResources()
				.getDrawable(R.drawable.ic_ease_1));
		ActionItem item2 = new ActionItem(ID_ERASER2, getResources()
				.getDrawable(R.drawable.ic_ease_2));
		ActionItem item3 = new ActionItem(ID_ERASER3, getResources()
				.getDrawable(R.drawable.ic_ease_3));
		ActionItem item4 = new ActionItem(ID_ERASER4, getResources()
				.getDrawable(R.drawable.ic_ease_4));
		ActionItem item5 = new ActionItem(ID_ERASER5, getResources()
				.getDrawable(R.drawable.ic_ease_5));
		ActionItem itemClear = new ActionItem(ID_ERASER_ALL, getResources()
				.getString(R.string.clear_all));

		ArrayList<ActionItem> listActionItem = new ArrayList<ActionItem>();
		listActionItem.add(item1);
		listActionItem.add(item2);
		listActionItem.add(item3);
		listActionItem.add(item4);
		listActionItem.add(item5);
		listActionItem.add(itemClear);

		Drawable arrowUp = getResources().getDrawable(R.drawable.boder_color_image);

		menuEarse.addListActionItemErase(listActionItem, arrowUp);

		if (id_earser == idNull)
			menuEarse.setViewActived(ID_ERASER2, true);
		else {
			menuEarse.setViewActived(id_earser, true);
		}

		menuEarse.setAnimStyle(4);
		// The listener is copied only if set by now; a later setOnActionClickMenuListener call
		// does not reach this popup.
		if (mOnActionItemClickListener != null)
			menuEarse.setOnActionItemClickListener(mOnActionItemClickListener);
		// Dismissal resets the label of the ID_ADDCOLOR_AND_PEN item, not the eraser item, through
		// the inherited changeStateLabel.
		menuEarse.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				MenuBarItem item = getMenuItem(ID_ADDCOLOR_AND_PEN);
				changeStateLabel(item);

			}
		});
	}

	/**
	 * Builds the pen popup with five widths followed by five colors in one list. id_line and
	 * id_color each mark one choice active, with idNull falling back to ID_LINE3 and ID_GREEN
	 * respectively.
	 */
	public void initActionColorAndPen(int id_view, int id_line, int id_color) {
		menuAddColorAndPen = new QuickAction(mContext, id_view);

		ActionItem lineItem1 = new ActionItem(ID_LINE1, getResources()
				.getDrawable(R.drawable.ic_pen_1));
		ActionItem lineItem2 = new ActionItem(ID_LINE2, getResources()
				.getDrawable(R.drawable.ic_pen_2));
		ActionItem lineItem3 = new ActionItem(ID_LINE3, getResources()
				.getDrawable(R.drawable.ic_pen_3));
		ActionItem lineItem4 = new ActionItem(ID_LINE4, getResources()
				.getDrawable(R.drawable.ic_pen_4));
		ActionItem lineItem5 = new ActionItem(ID_LINE5, getResources()
				.getDrawable(R.drawable.ic_pen_5));

		ActionItem colorItem1 = new ActionItem(ID_RED, getResources()
				.getDrawable(R.drawable.ic_color_3), COLOR_TYPE);
		ActionItem colorItem2 = new ActionItem(ID_BLUE, getResources()
				.getDrawable(R.drawable.ic_color_5), COLOR_TYPE);
		ActionItem colorItem3 = new ActionItem(ID_GRAY, getResources()
				.getDrawable(R.drawable.ic_color_1), COLOR_TYPE);
		ActionItem colorItem4 = new ActionItem(ID_ORANGE, getResources()
				.getDrawable(R.drawable.ic_color_2), COLOR_TYPE);
		ActionItem colorItem5 = new ActionItem(ID_GREEN, getResources()
				.getDrawable(R.drawable.ic_color_4), COLOR_TYPE);

		ArrayList<ActionItem> listActionItem = new ArrayList<ActionItem>();

		listActionItem.add(lineItem1);
		listActionItem.add(lineItem2);
		listActionItem.add(lineItem3);
		listActionItem.add(lineItem4);
		listActionItem.add(lineItem5);
		// Colors are listed red, green, blue, orange, gray, which differs from the colorItem
		// numbering; the shape popup uses the same order.
		listActionItem.add(colorItem1);
		listActionItem.add(colorItem5);
		listActionItem.add(colorItem2);
		listActionItem.add(colorItem4);
		listActionItem.add(colorItem3);

		Drawable arrowUp = getResources().getDrawable(R.drawable.boder_color_image);
		menuAddColorAndPen.addListActionItemColorPen(listActionItem, arrowUp);

		if (id_line == idNull)
			menuAddColorAndPen.setViewActived(ID_LINE3, true);
		else
			menuAddColorAndPen.setViewActived(id_line, true);

		if (id_color == idNull)
			menuAddColorAndPen.setViewActived(ID_GREEN, true);
		else
			menuAddColorAndPen.setViewActived(id_color, true);

		menuAddColorAndPen.setAnimStyle(4);

		if (mOnActionItemClickListener != null)
			menuAddColorAndPen
					.setOnActionItemClickListener(mOnActionItemClickListener);
		menuAddColorAndPen.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				MenuBarItem item = getMenuItem(ID_ADDCOLOR_AND_PEN);
				changeStateLabel(item);

			}
		});
	}

	/**
	 * Same color list as the pen popup but without widths, with idNull falling back to ID_GREEN;
	 * its dismissal also resets the ID_ADDCOLOR_AND_PEN item.
	 */
	public void initActionColorAndPenForShape(int id_view, int id_color) {
		menuAddColorAndPenForShape = new QuickAction(mContext, id_view);

		ActionItem colorItem1 = new ActionItem(ID_RED, getResources()
				.getDrawable(R.drawable.ic_color_3), COLOR_TYPE);
		ActionItem colorItem2 = new ActionItem(ID_BLUE, getResources()
				.getDrawable(R.drawable.ic_color_5), COLOR_TYPE);
		ActionItem colorItem3 = new ActionItem(ID_GRAY, getResources()
				.getDrawable(R.drawable.ic_color_1), COLOR_TYPE);
		ActionItem colorItem4 = new ActionItem(ID_ORANGE, getResources()
				.getDrawable(R.drawable.ic_color_2), COLOR_TYPE);
		ActionItem colorItem5 = new ActionItem(ID_GREEN, getResources()
				.getDrawable(R.drawable.ic_color_4), COLOR_TYPE);

		ArrayList<ActionItem> listActionItem = new ArrayList<ActionItem>();

		listActionItem.add(colorItem1);
		listActionItem.add(colorItem5);
		listActionItem.add(colorItem2);
		listActionItem.add(colorItem4);
		listActionItem.add(colorItem3);
		Drawable arrowUp = getResources().getDrawable(R.drawable.boder_color_image);
		menuAddColorAndPenForShape.addListActionItemShape(listActionItem, arrowUp);
		if (id_color == idNull)
			menuAddColorAndPenForShape.setViewActived(ID_GREEN, true);
		else
			menuAddColorAndPenForShape.setViewActived(id_color, true);

		menuAddColorAndPenForShape.setAnimStyle(4);

		if (mOnActionItemClickListener != null)
			menuAddColorAndPenForShape.setOnActionItemClickListener(mOnActionItemClickListener);
		menuAddColorAndPenForShape.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				MenuBarItem item = getMenuItem(ID_ADDCOLOR_AND_PEN);
				changeStateLabel(item);

			}
		});
	}

	/**
	 * Loads drawables for keys 41 to 46 by stepping both resource IDs one at a time, which relies
	 * on the six inline and six outline icons having consecutive resource IDs. Because the fields
	 * are post-incremented, each call starts six IDs past where the last one stopped.
	 */
	@SuppressLint("UseSparseArrays")
	private void initMapDrawable() {
		HashMap<Integer, Drawable> mapIn = new HashMap<Integer, Drawable>();
		HashMap<Integer, Drawable> mapOut = new HashMap<Integer, Drawable>();
		int id = 41;
		for (int i = 0; i < 6; i++) {
			mapIn.put(id, getResources().getDrawable(drawInline++));
			mapOut.put(id, getResources().getDrawable(drawOutline++));
			id++;
		}
	}

	/**
	 * Opens the popup for whichever tool is active. The comment item is first turned off if it is
	 * in state 1. Eraser, pen and shape are then checked in that order and the first in state 1
	 * wins: its popup is built with defaults if null, reset, marked with the passed IDs and shown
	 * at parent. Example: eraser in state 2 and pen in state 1 opens the pen popup with id_line
	 * and id_color active. With none in state 1, LAST_MENU_TOUCH selects pen or eraser; any other
	 * value shows nothing.
	 */
	public void showMenuSize(View parent, int id_color, int id_line,
			int id_eraser) {
		if (mListMenuBarItem.get(ID_ADDCOMMNET).getState() == 1) {
			mListMenuBarItem.get(ID_ADDCOMMNET).setStateLabel(2);
			mListMenuBarItem.get(ID_ADDCOMMNET).setState(2);
		}

		if (mListMenuBarItem.get(ID_EARSE).getState() == 1) {
			if (menuEarse == null)
				initActionEarseSize(ID_EARSE, idNull);
			menuEarse.reSetViewActived();
			menuEarse.setViewActived(id_eraser, true);
			menuEarse.show(parent);
		} else if (mListMenuBarItem.get(ID_PEN).getState() == 1) {
			if (menuAddColorAndPen == null)
				initActionColorAndPen(ID_ADDCOLOR_AND_PEN, idNull, idNull);
			menuAddColorAndPen.reSetViewActived();
			menuAddColorAndPen.setViewActived(id_line, true);
			menuAddColorAndPen.setViewActived(id_color, true);
			menuAddColorAndPen.show(parent);
		} else if (mListMenuBarItem.get(ID_SHAP).getState() == 1) {
			// The shape popup takes only a color, so id_line and id_eraser are ignored on this
			// branch.
			if (menuAddColorAndPenForShape == null)
				initActionColorAndPenForShape(ID_ADDCOLOR_AND_PEN, idNull);
			menuAddColorAndPenForShape.reSetViewActived();
			menuAddColorAndPenForShape.setViewActived(id_color, true);
			menuAddColorAndPenForShape.show(parent);
		} else {

			// Both label and state are set to 1, so a later call finds the pen active through the
			// first checks instead of this fallback.
			if (LAST_MENU_TOUCH == ID_PEN) {
				mListMenuBarItem.get(ID_PEN).setStateLabel(1);
				mListMenuBarItem.get(ID_PEN).setState(1);
				if (menuAddColorAndPen == null)
					initActionColorAndPen(ID_ADDCOLOR_AND_PEN, idNull, idNull);
				menuAddColorAndPen.reSetViewActived();
				menuAddColorAndPen.setViewActived(id_line, true);
				menuAddColorAndPen.setViewActived(id_color, true);
				menuAddColorAndPen.show(parent);

			} else if (LAST_MENU_TOUCH == ID_EARSE) {
				mListMenuBarItem.get(ID_EARSE).setStateLabel(1);
				mListMenuBarItem.get(ID_EARSE).setState(1);
				if (menuEarse == null)
					initActionEarseSize(ID_EARSE, idNull);
				menuEarse.reSetViewActived();
				menuEarse.setViewActived(id_eraser, true);
				menuEarse.show(parent);
			}
		}
	}

	/**
	 * Builds the note-type popup with audio, video and image entries, listed image first, and runs
	 * initMapDrawable each time. Dismissing while the menu reports no active pick resets the shape
	 * item label to 2; the click listener is attached only if already set.
	 */
	public void initMenuShap(int id_view) {
		menuShap = new QuickAction(mContext, id_view);

		ActionItem shapItem1 = new ActionItem(ID_SHAP1, "Audio", getResources()
				.getDrawable(R.drawable.ic_ico_audio_note));

		ActionItem shapItem2 = new ActionItem(ID_SHAP3, "Video", getResources()
				.getDrawable(R.drawable.ic_ico_video_note));

		ActionItem shapItem3 = new ActionItem(ID_SHAP6, "Image", getResources()
				.getDrawable(R.drawable.ic_ico_image_note2));

		ArrayList<ActionItem> listActionItem = new ArrayList<ActionItem>();
		listActionItem.add(shapItem3);
		listActionItem.add(shapItem2);
		listActionItem.add(shapItem1);
		initMapDrawable();
		Drawable arrowUp = getResources().getDrawable(R.drawable.boder_color_image);
		menuShap.addListActionItem(listActionItem, arrowUp, 1);
		menuShap.setAnimStyle(4);
		menuShap.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (!menuShap.isActived()) {
					mListMenuBarItem.get(ID_SHAP).changeSateLabel(2);
				}
			}
		});

		if (mOnActionItemClickListener != null)
			menuShap.setOnActionItemClickListener(mOnActionItemClickListener);
	}

	/**
	 * Affects only popups built after this call, since each init method copies the listener when
	 * it runs.
	 */
	public void setOnActionClickMenuListener(QuickAction.OnActionItemClickListener listener) {
		mOnActionItemClickListener = listener;
	}

	/**
	 * Returns true in every case; no state is consulted.
	 */
	public boolean isShapeInline() {
		return (true);
	}

	/**
	 * Selection feedback swaps the item background between menu_selected and menu_unselected,
	 * loading the drawable afresh on each call.
	 */
	@Override
	public void onSelected(MenuBarItem item) {
		item.setBackGround(getResources().getDrawable(R.drawable.menu_selected));
	}

	@Override
	public void onUnSelected(MenuBarItem item) {
		item.setBackGround(getResources().getDrawable(R.drawable.menu_unselected));
	}

	/**
	 * Slides menuBar in from 1000 px left of its place over 500 ms, after making it non-clickable.
	 * The hide image, when set, is gone from the start, and the bar is made visible only once the
	 * animation ends.
	 */
	@Override
	public void onClick(View v) {
		menuBar.setClickable(false);
		TranslateAnimation anim = new TranslateAnimation(-1000, 0, 0, 0);
		anim.setDuration(500);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (imgHideMenu != null)
					imgHideMenu.setVisibility(View.GONE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				menuBar.setVisibility(View.VISIBLE);

			}
		});
		menuBar.startAnimation(anim);

	}

}
