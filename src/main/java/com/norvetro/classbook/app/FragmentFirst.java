/*
 * Shows one indexed page made of a title, a body text and an image. onCreate reads the page index
 * from the "position" argument, loads a Times font from assets and reads the ftu_title and
 * ftu_content string arrays. onCreateView then fills the views for that index and sizes the image
 * to the screen width.
 */
package com.norvetro.classbook.app;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvetro.classbook.app.util.FunctionHelper;

public class FragmentFirst extends Fragment {

	private int position;
	private ImageView ivFtu;
	private TextView tvTitle, tvContent;
	private String[] arr_title, arr_content;
	private Typeface tf;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// getArguments() must carry an int "position", because it indexes both string arrays in
		// onCreateView and must stay below their lengths.
		position = getArguments().getInt("position");
		Log.i("FISRT", "ducnm :" + position);
		tf = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/times.ttf");
		arr_title = getResources().getStringArray(R.array.ftu_title);
		arr_content = getResources().getStringArray(R.array.ftu_content);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layoutView = inflater.inflate(R.layout.t_fragment_first, null);
		ivFtu = (ImageView) layoutView.findViewById(R.id.ivFtu);
		tvTitle = (TextView) layoutView.findViewById(R.id.tvTitleF);
		tvContent = (TextView) layoutView.findViewById(R.id.tvContentF);
		tvTitle.setTypeface(tf);
		tvContent.setTypeface(tf);
		tvTitle.setText(arr_title[position]);
		tvContent.setText(arr_content[position]);

		ivFtu.setBackground(null);
		Log.v("FISRT", "ducnm :" + position);
		// Only positions 0, 1 and 2 get a drawable; any other index keeps the background cleared
		// just above.
		if (position == 0) {
			ivFtu.setBackgroundResource(R.drawable.ftu1);
		} else if (position == 1) {
			ivFtu.setBackgroundResource(R.drawable.ftu2);
		} else if (position == 2) {
			ivFtu.setBackgroundResource(R.drawable.ftu3);
		}

		// keep the image's 640x612 aspect ratio at full screen width
		int w = FunctionHelper.getScreenWidth(getActivity());
		// The multiplication comes before the integer division, so for a 1080-pixel-wide screen h
		// = 660960 / 640 = 1032, with 1032.75 truncated.
		int h = w * 612 / 640;
		ivFtu.getLayoutParams().width = w;
		ivFtu.getLayoutParams().height = h;

		return layoutView;
	}

}
