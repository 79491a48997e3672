/*
 * Builds the dialog in code as a search bar, a status line and a result list. A search walks the
 * pages on a worker thread, collects the hits and their labels in local lists, and posts both to
 * the main thread in one step. mResults and the adapter's labels are filled in the same order, so
 * a tapped list position indexes mResults. A new search or dismiss interrupts the running thread,
 * and results from a thread that is no longer mSearchThread are dropped.
 */
package com.artifex.component;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFActivity;
import com.artifex.mupdf.MuPDFCore;
import com.artifex.mupdf.MuPDFReaderView;
import com.artifex.mupdf.SearchTaskResult;
import com.artifex.util.CommonDefineE;

import java.util.ArrayList;

/**
 * Searches the open book for a text and lists the pages that hold it with the number of hits;
 * tapping a page goes there. The context is the reader (MuPDFActivity).
 */
public class DialogSearchPage extends Dialog {
	private MuPDFActivity mActivity;
	private EditText edtSearch;
	private TextView tvStatus;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Same index as the adapter's labels: entry i is the page behind list row i.
	 */
	private ArrayList<SearchTaskResult> mResults = new ArrayList<SearchTaskResult>();
	/**
	 * The latest search thread; null after dismiss.
	 */
	private Thread mSearchThread;
	/**
	 * Bound to the main looper, so posted results touch the views on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public DialogSearchPage(Context context) {
		super(context);
		mActivity = (MuPDFActivity) context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		root.setPadding(16, 16, 16, 16);

		LinearLayout bar = new LinearLayout(context);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		edtSearch = new EditText(context);
		edtSearch.setSingleLine(true);
		edtSearch.setHint("Nhập nội dung cần tìm");
		edtSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action, not only the IME search key, starts a search; returning true
				// consumes it.
				search(edtSearch.getText().toString());
				return true;
			}
		});
		bar.addView(edtSearch, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button btnSearch = new Button(context);
		btnSearch.setText("Tìm kiếm");
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(edtSearch.getText().toString());
			}
		});
		bar.addView(btnSearch);
		root.addView(bar);

		tvStatus = new TextView(context);
		tvStatus.setTextColor(Color.DKGRAY);
		root.addView(tvStatus);

		ListView lvResult = new ListView(context);
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextColor(Color.BLACK);
				return view;
			}
		};
		lvResult.setAdapter(mAdapter);
		lvResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dismiss does not clear mResults, so the entry at this position is still there
				// for showPage.
				dismiss();
				showPage(mResults.get(position));
			}
		});
		// Height 0 with weight 1 gives the list the height left under the bar and the status line.
		root.addView(lvResult, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(root);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Runs over every page on a worker thread; a new search stops the one running.
	 */
	private void search(String text) {
		final MuPDFCore core = ((MuPDFReaderView) mActivity.getReaderView()).getmCore();
		final String query = text.trim();
		// A blank or all-space query does nothing, and the previous results stay on screen.
		if (core == null || query.length() == 0)
			return;
		if (mSearchThread != null)
			mSearchThread.interrupt();
		// Cleared before the thread starts, so the list stays empty while the search runs.
		mResults.clear();
		mAdapter.clear();
		tvStatus.setText("Đang tìm...");
		mSearchThread = new Thread() {
			@Override
			public void run() {
				final Thread self = this;
				final ArrayList<SearchTaskResult> results = new ArrayList<SearchTaskResult>();
				final ArrayList<String> labels = new ArrayList<String>();
				int count = core.countPages();
				// The interrupt flag is read once per page; a searchPage call already running
				// finishes first.
				for (int page = 0; page < count && !isInterrupted(); page++) {
					RectF[] hits = core.searchPage(page, query);
					if (hits != null && hits.length > 0) {
						results.add(new SearchTaskResult(page, hits));
						// Page index 4 with 3 hits gives TXT_TRANG + "5 (3)": pages are shown
						// 1-based.
						labels.add(CommonDefineE.TXT_TRANG + (page + 1) + " (" + hits.length + ")");
					}
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A thread replaced by a newer search, or by dismiss setting the field to
						// null, still posts, but nothing is shown.
						if (mSearchThread != self)
							return;
						mResults.addAll(results);
						mAdapter.addAll(labels);
						tvStatus.setText(results.isEmpty() ? "Không tìm thấy" : "Tìm thấy ở " + results.size() + " trang");
					}
				});
			}
		};
		mSearchThread.start();
	}

	/**
	 * The page's hits become the SearchTaskResult, which the reader marks on the page.
	 */
	private void showPage(SearchTaskResult result) {
		SearchTaskResult.set(result);
		// goToPageNumber takes a 1-based page number.
		mActivity.goToPageNumber(result.pageNumber + 1);
		mActivity.getReaderView().resetupChildren();
	}

	@Override
	public void dismiss() {
		if (mSearchThread != null) {
			mSearchThread.interrupt();
			// Cleared so that results posted after this are dropped by the self check.
			mSearchThread = null;
		}
		super.dismiss();
	}
}
