/*
 * Stand-in for the reading screen of the FolioReader EPUB engine (not served): a plain screen,
 * built in code, that shows the text of an EPUB. An EPUB is a zip: META-INF/container.xml names the
 * package file (.opf), whose spine gives the chapters (XHTML files) in reading order; without them
 * every .xhtml/.html file is a chapter, in zip order. Each chapter's body is shown as text (no
 * images, no styles). Calls FolioReader's listeners: saveReadPosition on pause,
 * onFolioReaderClosed when the screen closes. Manifest entry:
 * <activity android:name="com.norvetro.classbook.app.Folio.FolioActivity" />
 */
package com.norvetro.classbook.app.Folio;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvetro.classbook.app.Folio.model.ReadPosition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class FolioActivity extends Activity {
	static final String EXTRA_PATH = "epub_path";
	private static final String ASSET_PREFIX = "file:///android_asset/";

	private String bookId;
	private ScrollView scrollView;
	private final List<TextView> chapterViews = new ArrayList<TextView>();
	private final List<String> chapterHrefs = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra(EXTRA_PATH);
		bookId = path == null ? "" : new File(path).getName().replaceFirst("\\.[^.]*$", "");

		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		page.setPadding(pad, pad, pad, pad);
		scrollView = new ScrollView(this);
		scrollView.addView(page);
		setContentView(scrollView);

		TextView title = new TextView(this);
		title.setTextSize(22);
		page.addView(title);
		try {
			Map<String, byte[]> files = readZip(path);
			title.setText(readBook(files));
			for (int i = 0; i < chapterHrefs.size(); i++) {
				TextView chapter = new TextView(this);
				chapter.setTextSize(18);
				// Each chapter goes through Html.fromHtml into a TextView, which keeps only basic
				// text markup, whereas FolioReader itself draws each chapter in a web view with
				// the book's own CSS.
				chapter.setText(Html.fromHtml(bodyOf(files.get(chapterHrefs.get(i)))), TextView.BufferType.SPANNABLE);
				chapter.setTextIsSelectable(true);
				chapter.setPadding(0, pad, 0, pad);
				page.addView(chapter);
				chapterViews.add(chapter);
			}
			if (chapterViews.isEmpty()) {
				title.setText("No text found in " + path);
			}
		} catch (Exception e) {
			title.setText("Cannot open " + path + ": " + e.getMessage());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		FolioReader reader = FolioReader.get(this);
		if (reader.readPositionListener == null || chapterViews.isEmpty()) {
			return;
		}
		int y = scrollView.getScrollY();
		int index = 0;
		while (index < chapterViews.size() - 1 && chapterViews.get(index).getBottom() <= y) {
			index++;
		}
		int offset = Math.max(0, y - chapterViews.get(index).getTop());
		// The offset is in pixels, from the top of the chapter's view to the scroll position on
		// this single long page, whereas FolioReader's own read position names a place inside the
		// chapter's HTML rather than a pixel distance.
		reader.readPositionListener.saveReadPosition(new ReadPosition(bookId, index, chapterHrefs.get(index), offset));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FolioReader reader = FolioReader.get(this);
		if (isFinishing() && reader.onClosedListener != null) {
			reader.onClosedListener.onFolioReaderClosed();
		}
	}

	/** The zip's files by name: container.xml, package files and chapters only. */
	private Map<String, byte[]> readZip(String path) throws IOException {
		InputStream in = path.startsWith(ASSET_PREFIX) ? getAssets().open(path.substring(ASSET_PREFIX.length()))
				: new FileInputStream(path);
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		ZipInputStream zip = new ZipInputStream(in);
		try {
			byte[] buffer = new byte[8192];
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				String name = entry.getName();
				if (entry.isDirectory() || !name.matches("(?i).*\\.(xml|opf|xhtml|html|htm)$")) {
					continue;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (int n; (n = zip.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				files.put(name, out.toByteArray());
			}
		} finally {
			zip.close();
		}
		return files;
	}

	/** Fills chapterHrefs (zip names of the chapters in reading order); gives the book's title. */
	private String readBook(Map<String, byte[]> files) throws Exception {
		String title = bookId;
		byte[] container = files.get("META-INF/container.xml");
		if (container != null) {
			NodeList roots = parse(container).getElementsByTagName("rootfile");
			String opfPath = roots.getLength() > 0 ? ((Element) roots.item(0)).getAttribute("full-path") : "";
			byte[] opf = files.get(opfPath);
			if (opf != null) {
				Document doc = parse(opf);
				String dir = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
				NodeList titles = doc.getElementsByTagName("dc:title");
				if (titles.getLength() > 0) {
					title = titles.item(0).getTextContent().trim();
				}
				Map<String, String> hrefById = new HashMap<String, String>();
				NodeList items = doc.getElementsByTagName("item");
				for (int i = 0; i < items.getLength(); i++) {
					Element item = (Element) items.item(i);
					hrefById.put(item.getAttribute("id"), dir + Uri.decode(item.getAttribute("href")));
				}
				NodeList spine = doc.getElementsByTagName("itemref");
				for (int i = 0; i < spine.getLength(); i++) {
					String href = hrefById.get(((Element) spine.item(i)).getAttribute("idref"));
					if (href != null && files.containsKey(href)) {
						chapterHrefs.add(href);
					}
				}
			}
		}
		if (chapterHrefs.isEmpty()) {
			for (String name : files.keySet()) {
				if (name.matches("(?i).*\\.(xhtml|html|htm)$")) {
					chapterHrefs.add(name);
				}
			}
		}
		return title;
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);
		factory.setValidating(false);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/** The HTML inside <body>, without scripts, styles and images. */
	private static String bodyOf(byte[] xhtml) {
		String html = new String(xhtml, StandardCharsets.UTF_8);
		String lower = html.toLowerCase();
		int open = lower.indexOf("<body");
		int close = lower.lastIndexOf("</body>");
		if (open >= 0 && close > open) {
			html = html.substring(html.indexOf('>', open) + 1, close);
		}
		return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "").replaceAll("(?i)<img[^>]*>", "");
	}
}
