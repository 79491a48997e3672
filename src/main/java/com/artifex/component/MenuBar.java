/*
 * Draws a five-icon menu bar and keeps each icon in one of three states, swapping between active
 * and non-active on a tap. init inflates menu_layout, sets this view as the click listener of
 * every icon, applies the starting states, and only then adds the inflated layout as a child. The
 * five crr fields hold the state of record. updateState copies all of them onto the images.
 * onClick changes one field, redraws only that icon and reports the new state to the registered
 * OnMenuBarItemListener. Icons in HIDE ignore taps.
 */
package com.artifex.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.artifex.util.Log;
import com.norvetro.classbook.app.R;

public class MenuBar extends LinearLayout implements View.OnClickListener {
	private static final String TAG = "MenuBar";

	/**
	 * Per-icon states. ACTIVE and NONE_ACTIVE swap on each tap, and HIDE freezes an icon until
	 * initialStateMenu stores another state.
	 */
	public static final int ACTIVE = 1;
	public static final int NONE_ACTIVE = 2;
	public static final int HIDE = 3;
	
	private ImageView imgShelve;
	private ImageView imgClickable;
	private ImageView imgDrawNote;
	private ImageView imgAttackData;
	private ImageView imgMore;
	
	/**
	 * Current state of each icon, one of the three constants above; read by updateState and
	 * onClick.
	 */
	private int crrShelve;
	private int crrClick;
	private int crrNote;
	private int crrAttack;
	private int crrMore;
	
	private Context mContext;
	
	
	public static interface OnMenuBarItemListener{
		public void onShelveClick(int state);
		public void onClickableClick(int state);
		public void onDrawNoteClick(int state);
		public void onAttackDataClick(int state);
		public void onMoreClick(int state);
	}
	
	private OnMenuBarItemListener mOnMenuBarListener;
	
	/**
	 * onClick calls this listener directly, so one must be set before the user can tap an icon.
	 */
	public void setOnmenuBarListenner(OnMenuBarItemListener menuBarListenner){
		this.mOnMenuBarListener = menuBarListenner;
	}
	
	public MenuBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	
	}
	/**
	 * The image lookups must come before initCurrentState, because updateState writes to those
	 * fields. The layout is inflated with no parent and attached by addView at the end.
	 */
	private void init(){
		Log.d(TAG, "devuser MenuBar Init");
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.menu_layout, null);
		
		imgAttackData = (ImageView)layout.findViewById(R.id.imgAttackData);
		imgAttackData.setOnClickListener(this);
		imgClickable = (ImageView)layout.findViewById(R.id.imgClickable);
		imgClickable.setOnClickListener(this);
		imgDrawNote = (ImageView)layout.findViewById(R.id.imgDrawNote);
		imgDrawNote.setOnClickListener(this);
		imgMore = (ImageView)layout.findViewById(R.id.imgMore);
		imgMore.setOnClickListener(this);
		imgShelve = (ImageView)layout.findViewById(R.id.imgShelve);
		imgShelve.setOnClickListener(this);
		
		initCurrentState();
		
		addView(layout);
	}
	/**
	 * Starting states: every icon is active except draw-note, which starts non-active.
	 */
	private void initCurrentState(){
		crrAttack = ACTIVE;
		crrClick = ACTIVE;
		crrMore = ACTIVE;
		crrNote = NONE_ACTIVE;
		crrShelve = ACTIVE;
		updateState();
	}
	/**
	 * Arguments come in shelve, click, note, attack, more order, which differs from the order of
	 * the assignments below. A value outside 1..3 is stored but leaves that icon's image as it
	 * was, and a later tap turns it into HIDE through changeCurrentState.
	 */
	public void initialStateMenu(int crrShelve, int crrClick, int crrNote, int crrAttack, int crrMore) {
		this.crrAttack = crrAttack;
		this.crrClick = crrClick;
		this.crrMore = crrMore;
		this.crrNote = crrNote;
		this.crrShelve = crrShelve;
		updateState();
	}
	private void updateState(){
		setStateAttackLabel(crrAttack);
		setStateClickableLabel(crrClick);
		setStateDrawLabel(crrNote);
		setStateMoreLabel(crrMore);
		setStateShelveLabel(crrShelve);
	}
	/**
	 * There is no HIDE case, so HIDE leaves the shelve icon showing its previous image;
	 * setStateMoreLabel behaves the same way.
	 */
	private void setStateShelveLabel(int state){
		switch (state) {
		case ACTIVE:
			imgShelve.setImageResource(R.drawable.ico_bookshelf_active);
			break;
		case NONE_ACTIVE:
			imgShelve.setImageResource(R.drawable.ico_bookshelf_nonactive);
			break;
		default:
			break;
		}
	}
	private void setStateDrawLabel(int state){
		switch (state) {
		case ACTIVE:
			imgDrawNote.setImageResource(R.drawable.ico_edittabbar_active);
			break;
		case NONE_ACTIVE:
			imgDrawNote.setImageResource(R.drawable.ico_edittabbar_nonactive);
			break;
		case HIDE:
			imgDrawNote.setImageResource(R.drawable.ico_edittabbar_grey);
			break;
		default:
			break;
		}
	}
	private void setStateClickableLabel(int state){
		switch (state) {
		case ACTIVE:
			imgClickable.setImageResource(R.drawable.ico_clickable_active);
			break;
		case NONE_ACTIVE:
			imgClickable.setImageResource(R.drawable.ico_clickable_nonactive);
			break;
		case HIDE:
			imgClickable.setImageResource(R.drawable.ico_clickable_hide);
			break;
		default:
			break;
		}
	}
	private void setStateMoreLabel(int state){
		switch (state) {
		case ACTIVE:
			imgMore.setImageResource(R.drawable.ico_mainmenu_active);
			break;
		case NONE_ACTIVE:
			imgMore.setImageResource(R.drawable.ico_mainmenu_nonactive);
			break;
		default:
			break;
		}
	}
	/**
	 * Public, but it only changes the image. crrAttack keeps its value, so the next tap toggles
	 * from the stored state, not from the one shown.
	 */
	public void setStateAttackLabel(int state){
		switch (state) {
		case ACTIVE:
			imgAttackData.setImageResource(R.drawable.ico_attachfile_active);
			break;
		case NONE_ACTIVE:
			imgAttackData.setImageResource(R.drawable.ico_attachfile_nonactive);
			break;
		case HIDE:
			imgAttackData.setImageResource(R.drawable.ico_attachfile_hide);
			break;
		default:
			break;
		}
	}
	/**
	 * Toggle rule: ACTIVE (1) gives NONE_ACTIVE (2), and 2 gives 1; HIDE or any other value yields
	 * HIDE (3).
	 */
	private int changeCurrentState(int state){
		int result = HIDE;
		switch (state) {
		case ACTIVE:
			result = NONE_ACTIVE;
			break;
		case NONE_ACTIVE:
			result = ACTIVE;
			break;
		default:
			break;
		}
		return result;
		
	}

	@Override
	public void onClick(View v) {
		// Each case skips a hidden icon, then toggles the stored state, redraws that icon alone
		// and passes the new state to the listener. For example, a first tap on draw-note moves it
		// from NONE_ACTIVE to ACTIVE and calls onDrawNoteClick(1).
		switch (v.getId()) {
		case R.id.imgAttackData:
			if(crrAttack == HIDE)
				break;
			crrAttack = changeCurrentState(crrAttack);
			setStateAttackLabel(crrAttack);
			mOnMenuBarListener.onAttackDataClick(crrAttack);
			break;
		case R.id.imgClickable:
			if(crrClick == HIDE)
				break;
			crrClick = changeCurrentState(crrClick);
			setStateClickableLabel(crrClick);
			mOnMenuBarListener.onClickableClick(crrClick);
			break;
		case R.id.imgDrawNote:
			Log.i(TAG, "devuser Menubar imgDrawNote");
			if(crrNote == HIDE)
				break;
			crrNote = changeCurrentState(crrNote);
			setStateDrawLabel(crrNote);
			mOnMenuBarListener.onDrawNoteClick(crrNote);
			break;
		case R.id.imgMore:
			if(crrMore == HIDE)
				break;
			crrMore = changeCurrentState(crrMore);
			setStateMoreLabel(crrMore);
			mOnMenuBarListener.onMoreClick(crrMore);
			break;
		case R.id.imgShelve:
			if(crrShelve == HIDE)
				break;
			crrShelve = changeCurrentState(crrShelve);
			setStateShelveLabel(crrShelve);
			mOnMenuBarListener.onShelveClick(crrShelve);
			break;

		default:
			break;
		}
	}

}
