/*
 * Stand-in for com.artifex.mupdf.MuPDFCore, the Java binding of the MuPDF native engine (not
 * served). It hands on to Apache PDFBox: opening a PDF from a path or a byte buffer, page count,
 * password, outline, page size, drawing a page or a patch of it into an android.graphics.Bitmap,
 * the word at a point, search and link boxes. Plain PDFs only: the device-bound decryption that
 * the original engine applied with the "#OCB#<ANDROID_ID>" key is not rebuilt. Page boxes are in
 * PDF points with the origin at the top left of the page.
 */
package com.artifex.mupdf;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.artifex.mupdf.fitz.Cookie;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MuPDFCore {
	static {
		// PDFBox draws with java.awt; no display is needed.
		if (System.getProperty("java.awt.headless") == null)
			System.setProperty("java.awt.headless", "true");
	}

	private final File file;
	private final byte[] buffer;
	private PDDocument doc;
	private PDFRenderer renderer;
	private volatile int pageCount;

	/**
	 * The caller passes "#OCB#<ANDROID_ID>#<path>": the path is what follows the third '#'. A string
	 * without three '#' is taken as the path itself.
	 */
	public MuPDFCore(String filename) throws IOException {
		int hash = filename.indexOf('#');
		if (hash >= 0)
			hash = filename.indexOf('#', hash + 1);
		if (hash >= 0)
			hash = filename.indexOf('#', hash + 1);
		file = new File(filename.substring(hash + 1));
		buffer = null;
		open(null);
	}

	/**
	 * magic is the MIME type of the buffer; only PDF is read.
	 */
	public MuPDFCore(byte[] buffer, String magic) throws IOException {
		this.file = null;
		this.buffer = buffer;
		open(null);
	}

	/**
	 * A document that needs a password stays closed (doc null) until authenticatePassword.
	 */
	private boolean open(String password) throws IOException {
		try {
			if (file != null)
				doc = password == null ? PDDocument.load(file) : PDDocument.load(file, password);
			else
				doc = password == null ? PDDocument.load(buffer) : PDDocument.load(buffer, password);
		} catch (InvalidPasswordException e) {
			doc = null;
			return false;
		}
		renderer = new PDFRenderer(doc);
		pageCount = doc.getNumberOfPages();
		return true;
	}

	// Not locked: the reader asks for it on the UI thread while a page is being drawn.
	public int countPages() {
		return pageCount;
	}

	public synchronized boolean needsPassword() {
		return doc == null;
	}

	public synchronized boolean authenticatePassword(String password) {
		try {
			return open(password);
		} catch (IOException e) {
			return false;
		}
	}

	public synchronized boolean hasOutline() {
		if (doc == null)
			return false;
		PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
		return outline != null && outline.getFirstChild() != null;
	}

	/**
	 * Size in points of the page as shown, so a page rotated by 90 or 270 degrees has its sides
	 * swapped.
	 */
	public synchronized PointF getPageSize(int page) {
		PDPage p = doc.getPage(page);
		PDRectangle box = p.getCropBox();
		if (p.getRotation() % 180 != 0)
			return new PointF(box.getHeight(), box.getWidth());
		return new PointF(box.getWidth(), box.getHeight());
	}

	/**
	 * Draws the page scaled to pageW x pageH pixels; only the patch (patchX, patchY, patchW,
	 * patchH) of that image goes into bm, at bm's top left. The cookie can abort the job.
	 */
	public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY,
									  int patchW, int patchH, Cookie cookie) {
		if (doc == null || patchW <= 0 || patchH <= 0 || (cookie != null && cookie.isAborted()))
			return;
		PointF size = getPageSize(page);
		BufferedImage image = new BufferedImage(patchW, patchH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			// The renderer clears the page with the background colour.
			g.setBackground(Color.WHITE);
			g.translate(-patchX, -patchY);
			renderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			g.dispose();
		}
		if (cookie != null && cookie.isAborted())
			return;
		int w = Math.min(patchW, bm.getWidth());
		int h = Math.min(patchH, bm.getHeight());
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		bm.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/**
	 * The word under (x, y) of page currentPage, shown as a view of viewWidth x viewHeight pixels,
	 * as "word#left#top#right#bottom" in the same pixels; "" when no word is there.
	 */
	public synchronized String getTextSelected(int currentPage, int viewWidth, int viewHeight, float x, float y) {
		if (doc == null || viewWidth <= 0 || viewHeight <= 0)
			return "";
		PointF size = getPageSize(currentPage);
		float sx = viewWidth / size.x, sy = viewHeight / size.y;
		float px = x / sx, py = y / sy;
		for (Word word : words(currentPage)) {
			if (word.box.contains(px, py)) {
				String text = word.text.replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
				if (text.length() == 0)
					return "";
				return text + "#" + (int) (word.box.left * sx) + "#" + (int) (word.box.top * sy)
						+ "#" + (int) (word.box.right * sx) + "#" + (int) (word.box.bottom * sy);
			}
		}
		return "";
	}

	/**
	 * Boxes of every case-insensitive hit of text on the page, or null without a hit.
	 */
	public synchronized RectF[] searchPage(int page, String text) {
		if (doc == null || text == null || text.trim().length() == 0)
			return null;
		StringBuilder pageText = new StringBuilder();
		List<RectF> charBoxes = new ArrayList<RectF>();
		for (Word word : words(page)) {
			for (int i = 0; i < word.chars.size(); i++) {
				String unicode = word.chars.get(i).getUnicode();
				for (int k = 0; k < unicode.length(); k++) {
					pageText.append(unicode.charAt(k));
					charBoxes.add(box(word.chars.get(i)));
				}
			}
			pageText.append(' ');
			charBoxes.add(null);
		}
		String haystack = pageText.toString().toLowerCase();
		String needle = text.trim().toLowerCase();
		List<RectF> hits = new ArrayList<RectF>();
		for (int at = haystack.indexOf(needle); at >= 0; at = haystack.indexOf(needle, at + 1)) {
			RectF hit = null;
			for (int i = at; i < at + needle.length(); i++) {
				RectF r = charBoxes.get(i);
				if (r == null)
					continue;
				if (hit == null)
					hit = new RectF(r);
				else
					hit.union(r);
			}
			if (hit != null)
				hits.add(hit);
		}
		return hits.isEmpty() ? null : hits.toArray(new RectF[0]);
	}

	/**
	 * Boxes of the page's link annotations.
	 */
	public synchronized RectF[] getPageLinks(int page) {
		List<RectF> links = new ArrayList<RectF>();
		try {
			PDPage p = doc.getPage(page);
			PDRectangle crop = p.getCropBox();
			for (PDAnnotation annotation : p.getAnnotations()) {
				if (annotation instanceof PDAnnotationLink) {
					PDRectangle r = annotation.getRectangle();
					links.add(new RectF(r.getLowerLeftX() - crop.getLowerLeftX(), crop.getUpperRightY() - r.getUpperRightY(),
							r.getUpperRightX() - crop.getLowerLeftX(), crop.getUpperRightY() - r.getLowerLeftY()));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return links.toArray(new RectF[0]);
	}

	public synchronized void onDestroy() {
		if (doc != null) {
			try {
				doc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		doc = null;
		renderer = null;
	}

	private static class Word {
		String text;
		List<TextPosition> chars;
		RectF box;
	}

	/**
	 * A glyph's box: from a little below its baseline up to its height.
	 */
	private static RectF box(TextPosition t) {
		float height = Math.max(t.getHeightDir(), t.getFontSizeInPt() * 0.7f);
		return new RectF(t.getXDirAdj(), t.getYDirAdj() - height, t.getXDirAdj() + t.getWidthDirAdj(),
				t.getYDirAdj() + height * 0.25f);
	}

	/**
	 * The page's words in reading order, each with its glyphs and its box.
	 */
	private List<Word> words(int page) {
		final List<Word> words = new ArrayList<Word>();
		try {
			PDFTextStripper stripper = new PDFTextStripper() {
				@Override
				protected void writeString(String text, List<TextPosition> textPositions) {
					int start = 0;
					// A chunk may still hold blanks: each run between them is one word.
					for (int i = 0; i <= textPositions.size(); i++) {
						if (i == textPositions.size() || textPositions.get(i).getUnicode().trim().length() == 0) {
							if (i > start)
								words.add(word(textPositions.subList(start, i)));
							start = i + 1;
						}
					}
				}
			};
			stripper.setSortByPosition(true);
			stripper.setStartPage(page + 1);
			stripper.setEndPage(page + 1);
			stripper.getText(doc);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return words;
	}

	private static Word word(List<TextPosition> chars) {
		Word word = new Word();
		word.chars = new ArrayList<TextPosition>(chars);
		StringBuilder text = new StringBuilder();
		for (TextPosition t : chars) {
			text.append(t.getUnicode());
			if (word.box == null)
				word.box = box(t);
			else
				word.box.union(box(t));
		}
		word.text = text.toString();
		return word;
	}
}
