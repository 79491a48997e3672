/*
 * Shows one image picked by index from the guild_image typed array. onCreate reads the "position"
 * argument and obtains the array, onCreateView sets the image to the resource at that index, and
 * onDestroy recycles the array, which must not be read after that.
 */
package com.norvetro.classbook.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class FragmentGuildGift extends Fragment {
	private int position;
	private ImageView ivGuild;
	private TypedArray guildImg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getArguments().getInt("position");
		guildImg = getActivity().getResources().obtainTypedArray(
				R.array.guild_image);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layoutView = inflater.inflate(R.layout.t_fragment_guild_gift,
				null);
		ivGuild = (ImageView) layoutView.findViewById(R.id.ivGuild);
		// -1 is returned as the id when that index holds no resource.
		ivGuild.setImageResource(guildImg.getResourceId(position, -1));
		return layoutView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		guildImg.recycle();
	}

}
