/*
 * Builds a bottom bar as a map of MenuBarItem objects for AbsMenuBar, and manages a QuickAction
 * pop-up menu. initialMenuBar inflates menu_layout and wraps each icon in a MenuBarItem with a
 * starting state and three drawables. It then draws each item and stores it under one of the ID
 * constants, while changeCurrentStateFor supplies the active/non-active toggle. initActionItem
 * creates the pop-up and its entries, updateMenu and updateDicMode rewrite two entry titles, and
 * onItemClick routes each chosen entry id to the matching OnClickMoreMenuBottom callback.
 * initActionItem has to run before the two update methods, because both read moreMenu.
 */
package com.artifex.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.norvetro.classbook.app.R;

import java.util.HashMap;

public class MenuBarBottom extends AbsMenuBar implements QuickAction.OnActionItemClickListener{
	/**
	 * Ids of the bar icons, used as keys of the map that initialMenuBar returns. The pop-up entry
	 * ids below use other values, so the two sets do not overlap.
	 */
	public static final int ID_SHELVE = 1;
	public static final int ID_CLICKABLE = 2;
	public static final int ID_DRAWNOTE = 3;
	public static final int ID_ATTACK = 4;
	public static final int ID_MORE = 5;
	public static final int ID_PREVIOUS = 6;
	public static final int ID_NEXT = 7;
	
	/**
	 * menu detail of more
	 */
	public static final int ID_DICMODE = 20;
	private static final int ID_HELP = 11;
	public static final int ID_CONFIG = 110;
	private static final int ID_BRIGHTNESS = 13;
	private static final int ID_SETTING = 12;
	private static final int ID_TOPPAGE = 14;
	private static final int ID_FORWARD = 15;
	private static final int ID_LIST_BOOKMARK = 16;
	private static final int ID_BOOKMARK = 17;
	public static final int ID_NOTE_LIST = 22;
	
	public static final int ID_UTILITY = 19;

	public static final int ID_SEARCH_PAGE = 200;

	public static final int ID_ADDITION = 21;

	public static final int ID_ADDITION_MORE = 210;
	
	
	/**
	 * Draw-note item, kept in a field so callers can reach it through getItemDrawNote.
	 */
	private MenuBarItem itemDrawNote;
	
	private LinearLayout lnMenutopData;
	public MenuBarItem getItemDrawNote(){
		return itemDrawNote;
	}
	/**
	 * Public so callers can use the clickable icon view directly; assigned in initialMenuBar.
	 */
	public ImageView imgClickable;
	
	/**
	 * Pop-up entry callbacks. onItemClick picks one by action id and forwards the pop-up, position
	 * and id unchanged.
	 */
	public static interface OnClickMoreMenuBottom{
		void onClickItemHelp(QuickAction source, int pos, int actionId);
		void onClickItemSetting(QuickAction source, int pos, int actionId);
		void onClickItemBrightNess(QuickAction source, int pos, int actionId);
		void onClickItemTopPage(QuickAction source, int pos, int actionId);
		void onClickItemForward(QuickAction source, int pos, int actionId);
		void onClickItemListBookMark(QuickAction source, int pos, int actionId);
		void onClickItemBookMark(QuickAction source, int pos, int actionId);
		void onClickItemDic(QuickAction source, int pos, int actionId);
		void onClickItemUtil(QuickAction source, int pos, int actionId);
		void onClickItemListAdditional(QuickAction source, int pos, int actionId);
		void onClickItemListNote(QuickAction source, int pos, int actionId);
	}

	private OnClickMoreMenuBottom mOnClickMoreMenu;

	/**
	 * Pop-up built by initActionItem. It is null until that call and is replaced by a new instance
	 * on each later call.
	 */
	public QuickAction moreMenu;

	public void setOnClickMoreMenuListener(OnClickMoreMenuBottom onClickMoreMenu) {

		mOnClickMoreMenu = onClickMoreMenu;
	}
	public MenuBarBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected HashMap<Integer, MenuBarItem> initialMenuBar() {
		HashMap<Integer, MenuBarItem> mapItem = new HashMap<Integer, MenuBarItem>();
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.menu_layout, null);
		
		ImageView imgSearchPage = (ImageView)layout.findViewById(R.id.imgSearchPage);
		// All three drawables are the same, so the search icon looks the same in every state; the
		// media-data item below does likewise.
		MenuBarItem searchPage = new MenuBarItem(ID_SEARCH_PAGE, imgSearchPage, MenuBar.NONE_ACTIVE);
		searchPage.setResouce(R.drawable.ic_timkiem_book, R.drawable.ic_timkiem_book, R.drawable.ic_timkiem_book);
		searchPage.setStateLabel(searchPage.getState());
		mapItem.put(ID_SEARCH_PAGE, searchPage);

		this.lnMenutopData = (LinearLayout)layout.findViewById(R.id.lnMenutopData);
		ImageView imgMenuTopData = (ImageView)layout.findViewById(R.id.imgMediaData);
		MenuBarItem menuDatTop = new MenuBarItem(ID_ADDITION_MORE, imgMenuTopData, MenuBar.NONE_ACTIVE);
		menuDatTop.setResouce(R.drawable.ic_video_ereader, R.drawable.ic_video_ereader, R.drawable.ic_video_ereader);
		menuDatTop.setStateLabel(menuDatTop.getState());
		mapItem.put(ID_ADDITION_MORE, menuDatTop);
		
		// This item is keyed ID_CONFIG and bound to the imgConfig view. Like draw-note, the more
		// icon and shelve, it gets 0 as its hidden drawable.
		ImageView imgMore = (ImageView)layout.findViewById(R.id.imgConfig);
		MenuBarItem more = new MenuBarItem(ID_CONFIG, imgMore, MenuBar.NONE_ACTIVE);
		more.setResouce(R.drawable.ic_tuy_chinh_click, R.drawable.ic_tuy_chinh, 0);
		more.setStateLabel(more.getState());
		mapItem.put(ID_CONFIG, more);
		
		ImageView imgPrevious = (ImageView)layout.findViewById(R.id.imgPrevious);
		MenuBarItem previous = new MenuBarItem(ID_PREVIOUS, imgPrevious, MenuBar.NONE_ACTIVE);
		previous.setResouce(R.drawable.selector_previous, R.drawable.selector_previous, R.drawable.ico_previous_disable);
		previous.setStateLabel(previous.getState());
		mapItem.put(ID_PREVIOUS, previous);
		
		ImageView imgNext = (ImageView)layout.findViewById(R.id.imgNext);
		MenuBarItem next = new MenuBarItem(ID_NEXT, imgNext, MenuBar.NONE_ACTIVE);
		next.setResouce(R.drawable.selector_next, R.drawable.selector_next, R.drawable.ico_next_disable);
		next.setStateLabel(next.getState());
		mapItem.put(ID_NEXT, next);
		
		ImageView imgAttackData = (ImageView)layout.findViewById(R.id.imgAttackData);
		MenuBarItem attackData = new MenuBarItem(ID_ATTACK, imgAttackData, MenuBar.NONE_ACTIVE);
		attackData.setResouce(R.drawable.ico_attach_onclick, R.drawable.ico_attach, R.drawable.ico_attach_disable);
		attackData.setStateLabel(attackData.getState());
		mapItem.put(ID_ATTACK, attackData);
		
		imgClickable = (ImageView)layout.findViewById(R.id.imgClickable);
		MenuBarItem clickLabel = new MenuBarItem(ID_CLICKABLE, imgClickable, MenuBar.ACTIVE);
		clickLabel.setResouce(R.drawable.ic_clickable_click, R.drawable.ic_clickable_icon, R.drawable.ic_clickable_diasble);
		clickLabel.setStateLabel(clickLabel.getState());
		mapItem.put(ID_CLICKABLE, clickLabel);
		
		ImageView imgDraw = (ImageView)layout.findViewById(R.id.imgDrawNote);
		itemDrawNote = new MenuBarItem(ID_DRAWNOTE, imgDraw, MenuBar.NONE_ACTIVE);
		itemDrawNote.setResouce(R.drawable.ic_attack_click, R.drawable.ic_attach, 0);
		itemDrawNote.setStateLabel(itemDrawNote.getState());
		mapItem.put(ID_DRAWNOTE, itemDrawNote);
		
		ImageView imgMoreBack = (ImageView)layout.findViewById(R.id.imgMore);
		MenuBarItem moreBack = new MenuBarItem(ID_MORE, imgMoreBack, MenuBar.NONE_ACTIVE);
		moreBack.setResouce(R.drawable.ic_more_ereader_click, R.drawable.ic_more_ereader, 0);
		moreBack.setStateLabel(moreBack.getState());
		mapItem.put(ID_MORE, moreBack);
		
		ImageView imgShelve = (ImageView)layout.findViewById(R.id.imgShelve);
		MenuBarItem shelve = new MenuBarItem(ID_SHELVE, imgShelve, MenuBar.NONE_ACTIVE);
		shelve.setResouce(R.drawable.ic_back_ereader, R.drawable.ic_back_ereader, 0);
		shelve.setStateLabel(shelve.getState());
		mapItem.put(ID_SHELVE, shelve);
		
		// Full width and content height, so the inflated bar stretches across this container.
		LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		addView(layout, rl);
		
		return mapItem;
	}
	
	/**
	 * id names the bar item whose label is passed to changeStateLabel when the pop-up closes. The
	 * dismiss listener captures it, so it stays fixed for this pop-up.
	 */
	public void initActionItem(final int id) {
		moreMenu = new QuickAction(mContext, 5);
		final ActionItem setting = new ActionItem(ID_SETTING, getResources().getString(R.string.menu_setting));
		final ActionItem toppage = new ActionItem(ID_TOPPAGE, getResources().getString(R.string.menu_toppage));
		final ActionItem onDic = new ActionItem(ID_DICMODE, getResources().getString(R.string.menu_on_dic));
		final ActionItem onBookmark = new ActionItem(ID_BOOKMARK, getResources().getString(R.string.menu_bookmark));
		final ActionItem listBookmark = new ActionItem(ID_LIST_BOOKMARK, getResources().getString(R.string.menu_list_bookmark));
		final ActionItem actionItemAddition = new ActionItem(ID_ADDITION, getResources().getString(R.string.menu_additional));
		final ActionItem actionItemNoteList = new ActionItem(ID_NOTE_LIST, getResources().getString(R.string.menu_notelist));
		// Seven entries are added in this order. The help, brightness, forward and utility ids are
		// not among them.
		this.moreMenu.addActionItemForMore(onBookmark);
		this.moreMenu.addActionItemForMore(listBookmark);
		this.moreMenu.addActionItemForMore(toppage);
		this.moreMenu.addActionItemForMore(actionItemAddition);
		this.moreMenu.addActionItemForMore(setting);
		this.moreMenu.addActionItemForMore(onDic);
		this.moreMenu.addActionItemForMore(actionItemNoteList);
		
		moreMenu.setActived(false);
		moreMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				MenuBarItem menuItem = getMenuItem(id);
				changeStateLabel(menuItem);
			}
		});
		
		moreMenu.setOnActionItemClickListener(this);
		
	}
	
	/**
	 * true sets the bookmark entry's title to menu_not_bookmark and false sets it back to
	 * menu_bookmark. The entry is looked up by ID_BOOKMARK and left alone if absent. Any exception
	 * is caught, so the title stays as it was.
	 */
	public void updateMenu(boolean isBookmarkShow){
		try{
			if(isBookmarkShow){
				ActionItem onBookmark = moreMenu.getActionItemByID(ID_BOOKMARK);
				if(onBookmark != null){
					moreMenu.updateTitle(onBookmark, getResources().getString(R.string.menu_not_bookmark));
				}
			}
			else{
				ActionItem onBookmark = moreMenu.getActionItemByID(ID_BOOKMARK);
				if(onBookmark != null){
					moreMenu.updateTitle(onBookmark, getResources().getString(R.string.menu_bookmark));
				}
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Reads moreMenu without a null check, so initActionItem must have run first. true sets the
	 * menu_off_dic title and false sets menu_on_dic; if the entry is missing, the call returns
	 * with nothing changed.
	 */
	public void updateDicMode(boolean isOnDic){
		ActionItem onDicMode = moreMenu.getActionItemByID(ID_DICMODE);
		if(onDicMode == null)
			return;
		if(isOnDic){
			moreMenu.updateTitle(onDicMode, getResources().getString(R.string.menu_off_dic));
		}else{
			moreMenu.updateTitle(onDicMode, getResources().getString(R.string.menu_on_dic));
		}
		
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		// With no listener set, pop-up selections are ignored.
		if(mOnClickMoreMenu == null)
			return;
		switch (actionId) {
		case ID_BRIGHTNESS:
			mOnClickMoreMenu.onClickItemBrightNess(source, pos, actionId);
			break;
		case ID_HELP:
			mOnClickMoreMenu.onClickItemHelp(source, pos, actionId);
			break;
		case ID_SETTING:
			mOnClickMoreMenu.onClickItemSetting(source, pos, actionId);
			break;
		case ID_TOPPAGE:
			mOnClickMoreMenu.onClickItemTopPage(source, pos, actionId);
			break;
		case ID_FORWARD:
			mOnClickMoreMenu.onClickItemForward(source, pos, actionId);
			break;
		case ID_LIST_BOOKMARK:
			mOnClickMoreMenu.onClickItemListBookMark(source, pos, actionId);
			break;
		case ID_BOOKMARK:
			mOnClickMoreMenu.onClickItemBookMark(source, pos, actionId);
			break;
		case ID_DICMODE:
			mOnClickMoreMenu.onClickItemDic(source, pos, actionId);
			break;
		case ID_UTILITY:
			mOnClickMoreMenu.onClickItemUtil(source, pos, actionId);
			break;
		case ID_ADDITION:
			mOnClickMoreMenu.onClickItemListAdditional(source, pos, actionId);
			break;
		case ID_NOTE_LIST:
			mOnClickMoreMenu.onClickItemListNote(source, pos, actionId);
		default:
			break;
		}
	}
	/**
	 * Same toggle as MenuBar.changeCurrentState, but read from the item: ACTIVE (1) gives
	 * NONE_ACTIVE (2), 2 gives 1, and HIDE or an unknown value gives HIDE (3). It only computes
	 * the new state and does not apply it.
	 */
	@Override
	public int changeCurrentStateFor(MenuBarItem item) {
		int crrState = item.getState();
		int newStateResult = MenuBar.HIDE;
		switch (crrState) {
		case MenuBar.ACTIVE:
			newStateResult = MenuBar.NONE_ACTIVE;
			break;
		case MenuBar.NONE_ACTIVE:
			newStateResult = MenuBar.ACTIVE;
			break;
		default:
			break;
		}
		return newStateResult;
	}

}
