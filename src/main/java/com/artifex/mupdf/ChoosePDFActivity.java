package com.artifex.mupdf;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/**
 * Lets the user choose a PDF file (MuPDFActivity.performPickFor): lists the folders and PDF files
 * of a folder, from external storage on; a folder opens on a tap, ".." goes up. The chosen file
 * goes back as the result's data.
 */
public class ChoosePDFActivity extends ListActivity {
	private File mDirectory;
	private final ArrayList<File> mFiles = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(Environment.getExternalStorageDirectory());
	}

	private void show(File directory) {
		mDirectory = directory;
		setTitle(directory.getAbsolutePath());
		mFiles.clear();
		File[] files = directory.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory() || file.getName().toLowerCase(Locale.ROOT).endsWith(".pdf");
			}
		});
		if (files != null)
			mFiles.addAll(Arrays.asList(files));
		Collections.sort(mFiles);
		ArrayList<String> names = new ArrayList<String>();
		if (directory.getParentFile() != null)
			names.add("..");
		for (File file : mFiles)
			names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (mDirectory.getParentFile() != null) {
			if (position == 0) {
				show(mDirectory.getParentFile());
				return;
			}
			position--;
		}
		File file = mFiles.get(position);
		if (file.isDirectory()) {
			show(file);
			return;
		}
		setResult(RESULT_OK, new Intent(getIntent().getAction(), Uri.fromFile(file)));
		finish();
	}
}
