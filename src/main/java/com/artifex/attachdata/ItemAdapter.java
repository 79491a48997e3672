/*
 * Turns a flat list of section names and DataModel items into a two-type list whose rows are built
 * in code: a grey header TextView per name, and an icon-plus-title row per item with the icon
 * picked by the item's type. Playback state lives in two fields: mPlayingPosition (the row whose
 * file is loaded on the player) and flagRun (whether it should be running). Icon taps change them
 * in toggleSound, the player's completion listener clears them, and owners can stop or pause
 * through stopMedia and resetMedia. Each change calls notifyDataSetChanged, so the play/pause
 * icons are redrawn from the new state.
 */
package com.artifex.attachdata;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.artifex.attachdata_model.Value;
import com.artifex.mupdf.MainData;
import com.norvetro.classbook.app.R;
import com.norvetro.classbook.model.DataModel;

import java.io.File;
import java.util.ArrayList;

/**
 * The rows of a page's attachment list: for each section in the order added, a header row with
 * the section name and then its items, so a list position matches AdditionData's arrData. A
 * sound row plays its file in place with the shared player; its icon is the play/pause control.
 */
public class ItemAdapter extends BaseAdapter implements Value {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private Context mContext;
	private String mFolderPath;
	private MediaPlayer mp;
	/**
	 * A String for a header row, a DataModel for an item row.
	 */
	private ArrayList<Object> mRows = new ArrayList<Object>();
	/**
	 * -1 when no row has loaded a file; addSection only appends, so a stored position keeps naming
	 * the same row.
	 */
	private int mPlayingPosition = -1;
	/**
	 * Set to true before prepareAsync finishes, so it can be true while the player is still
	 * preparing.
	 */
	private boolean flagRun = false;

	public ItemAdapter(Context context, String folderPath, MediaPlayer mp) {
		this.mContext = context;
		this.mFolderPath = folderPath;
		this.mp = mp;
	}

	/**
	 * The header goes in before its items; an empty items list adds a header row alone.
	 */
	public void addSection(String title, ArrayList<DataModel> items) {
		mRows.add(title);
		mRows.addAll(items);
		notifyDataSetChanged();
	}

	public boolean isPlaying() {
		return flagRun;
	}

	/**
	 * Changes only the flag; the player is untouched and icons change at the next redraw.
	 */
	public void setFlagRun(boolean flagRun) {
		this.flagRun = flagRun;
	}

	/**
	 * Stops the sound this list started, if any.
	 */
	public void stopMedia() {
		// The player is reset only if this list loaded a file on it.
		if (mPlayingPosition >= 0) {
			mp.reset();
			mPlayingPosition = -1;
		}
		flagRun = false;
		notifyDataSetChanged();
	}

	/**
	 * Pauses the sound this list is playing; tapping its row again resumes it.
	 */
	public void resetMedia() {
		// Pause is called only when the player reports playing. mPlayingPosition is kept, so the
		// next tap on that row takes the resume branch of toggleSound and calls start.
		if (mPlayingPosition >= 0 && flagRun && mp.isPlaying()) {
			mp.pause();
		}
		flagRun = false;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		return mRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// With two view types, ListView hands a recycled view back only to a row of the same type,
		// which the casts in getView rely on.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return mRows.get(position) instanceof String ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be selected or clicked.
		return getItemViewType(position) == TYPE_ITEM;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_HEADER) {
			TextView header = convertView != null ? (TextView) convertView : new TextView(mContext);
			header.setText((String) mRows.get(position));
			header.setTypeface(MainData.fontBoldArial, Typeface.BOLD);
			header.setTextColor(Color.WHITE);
			header.setBackgroundColor(Color.GRAY);
			header.setPadding(16, 6, 16, 6);
			return header;
		}
		LinearLayout row;
		ImageView icon;
		TextView title;
		if (convertView != null) {
			row = (LinearLayout) convertView;
			// The icon is child 0 and the title child 1, as built in the else branch.
			icon = (ImageView) row.getChildAt(0);
			title = (TextView) row.getChildAt(1);
		} else {
			row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(16, 10, 16, 10);
			icon = new ImageView(mContext);
			row.addView(icon);
			title = new TextView(mContext);
			title.setTextColor(Color.BLACK);
			title.setPadding(16, 0, 0, 0);
			row.addView(title);
		}
		final DataModel model = (DataModel) mRows.get(position);
		title.setText(model.getTitle());
		title.setTypeface(MainData.fontNormalArial);
		// A recycled row may still hold a sound row's listener. setOnClickListener marks a view
		// clickable even with null, so clickable is cleared too and taps on non-sound icons reach
		// the list row.
		icon.setOnClickListener(null);
		icon.setClickable(false);
		switch (model.getType()) {
		case IMAGE:
			icon.setImageResource(R.drawable.ico_image);
			break;
		case SOUND:
			// Only the loaded, running row shows pause: with row 3 playing, row 3 shows pause and
			// every other sound row shows play.
			icon.setImageResource(flagRun && mPlayingPosition == position
					? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleSound(position, model);
				}
			});
			break;
		case VIDEO:
			icon.setImageResource(R.drawable.ico_video);
			break;
		case QUIZ:
			icon.setImageResource(R.drawable.ico_quiz);
			break;
		case APP:
			icon.setImageResource(R.drawable.ico_have_app);
			break;
		default:
			icon.setImageResource(R.drawable.ico_wiki);
			break;
		}
		return row;
	}

	private void toggleSound(int position, DataModel model) {
		try {
			// Tapping the loaded row again toggles pause and resume without reloading the file.
			if (mPlayingPosition == position) {
				if (flagRun) {
					mp.pause();
					flagRun = false;
				} else {
					mp.start();
					flagRun = true;
				}
			} else {
				// Another row drops the previous sound and loads folder + separator + source, so
				// folder "/x" and source "a.mp3" give "/x/a.mp3".
				mp.reset();
				mp.setDataSource(mFolderPath + File.separator + model.getSourceData());
				// prepareAsync returns before the file is ready, so playback starts in onPrepared.
				mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer player) {
						player.start();
					}
				});
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						// After the sound ends, no row shows pause, and the next tap reloads the
						// file from the start.
						mPlayingPosition = -1;
						flagRun = false;
						notifyDataSetChanged();
					}
				});
				mp.prepareAsync();
				// Set at once so the row shows pause while the file is still preparing.
				mPlayingPosition = position;
				flagRun = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mPlayingPosition = -1;
			flagRun = false;
		}
		notifyDataSetChanged();
	}
}
