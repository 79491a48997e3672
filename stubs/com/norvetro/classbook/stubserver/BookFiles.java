/*
 * Stand-in for the store server's file store: each product's files are made at run time from its
 * catalogue entry (no binary book is checked in), with the project's own classes where the app
 * reads them back:
 *  - book: <CODE>.pdf (PDFBox; one outline entry per page; password-protected if the entry has a
 *    password) and the data zip <CODE>/{<CODE>.zip, book_config/config.xml, book_config/cover.clsbi21,
 *    media/*}; the inner <CODE>.zip holds data/bookdata/book.clsb, Java-serialised with
 *    com.norvetro.classbook.model.* in the order BookDataDeSerial reads (metadata, clickables,
 *    additions, book config); config.xml is com.artifex.model.BookConfigModel written by simple-xml;
 *  - epub: <CODE>.epub (EPUB 2: mimetype, META-INF/container.xml, OEBPS/content.opf, toc.ncx, one
 *    chapter per page) and the data zip without the inner zip;
 *  - app: the data zip <CODE>/{<CODE>.apk, book_config/cover.clsbi21};
 *  - quiz Exer<CODE>: the zip Exer<CODE>/{<CODE>.qz, media/} where the .qz (tables exam, exam_page,
 *    exam_metadata, names encrypted with ClassBookEncryption) is made with android.database.sqlite,
 *    so only in-process under Robolectric; run on its own the zip has no .qz.
 * Images are small PNGs (java.awt), sounds short WAV tones, an "apk" a zip naming its package.
 */
package com.norvetro.classbook.stubserver;

import android.database.sqlite.SQLiteDatabase;

import com.norvetro.classbook.model.BookConfigModel;
import com.norvetro.classbook.model.ClickModel;
import com.norvetro.classbook.model.DataModel;
import com.norvetro.classbook.model.MetadataModel;
import com.norvetro.classbook.stubserver.Store.Media;
import com.norvetro.classbook.stubserver.Store.Product;
import com.norvetro.classbook.util.encryption.ClassBookEncryption;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.simpleframework.xml.core.Persister;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class BookFiles {
	private static final Map<String, byte[]> CACHE = new HashMap<>();

	private BookFiles() {
	}

	/** The book's PDF or the EPUB, of its first pages. */
	static byte[] document(Product p, int pages) throws Exception {
		String key = p.code + "/doc/" + pages;
		if (!CACHE.containsKey(key)) {
			CACHE.put(key, "epub".equals(p.type) ? epub(p, pages) : pdf(p, pages));
		}
		return CACHE.get(key);
	}

	/** The data zip, unzipped by the app into /sdcard/Classbook (quiz: /sdcard/quizdata). */
	static byte[] data(Product p, boolean media, int pages) throws Exception {
		String key = p.code + "/data/" + media + "/" + pages;
		if (CACHE.containsKey(key)) {
			return CACHE.get(key);
		}
		Map<String, byte[]> z = new LinkedHashMap<>();
		String dir = p.code + "/";
		if (p.book != null) {
			byte[] qz = quizDb(p.book);
			if (qz != null) {
				z.put(dir + p.book.code + ".qz", qz);
			}
			z.put(dir + "media/cover.png", png(p.book.code, 200, 280));
		} else if ("app".equals(p.type)) {
			z.put(dir + p.code + ".apk", apk(p.code));
		} else {
			if ("book".equals(p.type)) {
				z.put(dir + p.code + ".zip", zip(map("data/bookdata/book.clsb", clsb(p, media, pages))));
			}
			com.artifex.model.BookConfigModel cfg = new com.artifex.model.BookConfigModel();
			cfg.setBookId(p.code);
			cfg.setBookName(p.title);
			cfg.setPublisher(p.publisher);
			cfg.setContentPageIndex("1");
			cfg.setFirstPageIndex("1");
			cfg.setPageCountIndex(String.valueOf(pages));
			cfg.setHaveDic("1");
			ByteArrayOutputStream x = new ByteArrayOutputStream();
			new Persister().write(cfg, x);
			z.put(dir + "book_config/config.xml", x.toByteArray());
			for (int i = 0; media && i < p.media.size(); i++) {
				if (p.media.get(i).page <= pages) {
					z.put(dir + mediaFile(p.media.get(i), i), "sound".equals(p.media.get(i).type) ? wav(440 + 110 * i)
							: png(p.code + i, 320, 240));
				}
			}
		}
		if (p.book == null) {
			z.put(dir + "book_config/cover.clsbi21", png(p.code, 200, 280));
		}
		CACHE.put(key, zip(z));
		return CACHE.get(key);
	}

	/** Bytes of a full download (document + data zip without media). */
	static long size(Product p) throws Exception {
		boolean doc = "book".equals(p.type) || "epub".equals(p.type);
		return (doc ? document(p, p.pages).length : 0) + data(p, false, p.pages).length;
	}

	static String mediaFile(Media m, int i) {
		return "media/" + (i + 1) + ("sound".equals(m.type) ? ".wav" : ".png");
	}

	private static byte[] pdf(Product p, int pages) throws Exception {
		try (PDDocument d = new PDDocument()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			d.getDocumentCatalog().setDocumentOutline(outline);
			Color c = color(p.code);
			String[] words = ascii(p.description).split("\\s+");
			for (int i = 0; i < pages; i++) {
				PDPage page = new PDPage(PDRectangle.A5);
				d.addPage(page);
				float w = page.getMediaBox().getWidth(), h = page.getMediaBox().getHeight();
				try (PDPageContentStream cs = new PDPageContentStream(d, page)) {
					cs.setNonStrokingColor(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f);
					cs.addRect(30, h - 80, w - 60, 40);
					cs.fill();
					cs.setNonStrokingColor(0f, 0f, 0f);
					List<String> lines = new ArrayList<>();
					lines.add(ascii(p.title) + " - trang " + (i + 1));
					StringBuilder line = new StringBuilder();
					for (int k = 0; k < words.length; k++) {
						line.append(words[(k + i * 7) % words.length]).append(' ');
						if (line.length() > 50) {
							lines.add(line.toString().trim());
							line.setLength(0);
						}
					}
					lines.add(line.toString().trim());
					for (int k = 0; k < lines.size(); k++) {
						cs.beginText();
						cs.setFont(k == 0 ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, k == 0 ? 16 : 11);
						cs.newLineAtOffset(40, h - 120 - 20 * k);
						cs.showText(lines.get(k));
						cs.endText();
					}
				}
				PDPageFitDestination dest = new PDPageFitDestination();
				dest.setPage(page);
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle("Trang " + (i + 1));
				item.setDestination(dest);
				outline.addLast(item);
			}
			if (p.password != null) {
				StandardProtectionPolicy sp = new StandardProtectionPolicy(p.password + "-owner", p.password, new AccessPermission());
				sp.setEncryptionKeyLength(128);
				d.protect(sp);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			d.save(out);
			return out.toByteArray();
		}
	}

	private static byte[] epub(Product p, int pages) throws Exception {
		Map<String, byte[]> z = new LinkedHashMap<>();
		z.put("mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
		z.put("META-INF/container.xml", utf("<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"));
		StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
		for (int i = 1; i <= pages; i++) {
			manifest.append("<item id=\"c").append(i).append("\" href=\"c").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"c").append(i).append("\"/>");
			nav.append("<navPoint id=\"n").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>Chương ").append(i)
					.append("</text></navLabel><content src=\"c").append(i).append(".xhtml\"/></navPoint>");
			z.put("OEBPS/c" + i + ".xhtml", utf("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
					+ p.title + "</title></head><body><h1>Chương " + i + "</h1><p>" + p.description + "</p></body></html>"));
		}
		z.put("OEBPS/content.opf", utf("<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + p.title + "</dc:title><dc:creator>"
				+ String.join(", ", p.creators) + "</dc:creator><dc:language>vi</dc:language><dc:identifier id=\"id\">" + p.code
				+ "</dc:identifier></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
				+ manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>"));
		z.put("OEBPS/toc.ncx", utf("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
				+ "<head><meta name=\"dtb:uid\" content=\"" + p.code + "\"/></head><docTitle><text>" + p.title + "</text></docTitle><navMap>"
				+ nav + "</navMap></ncx>"));
		return zip(z);
	}

	/** book.clsb: per page a speech area reading the page's heading, a link on the first page to the last, and the media if included. */
	private static byte[] clsb(Product p, boolean media, int pages) throws Exception {
		Hashtable<String, MetadataModel> meta = new Hashtable<>();
		MetadataModel author = new MetadataModel();
		author.setValue(String.join(", ", p.creators));
		meta.put("tac_gia", author);
		Hashtable<String, ArrayList<ClickModel>> clicks = new Hashtable<>();
		Hashtable<String, ArrayList<DataModel>> additions = new Hashtable<>();
		int id = 1;
		put(clicks, 0, new ClickModel(id++, 1, 0, 700, 900, 250, 60, String.valueOf(pages), 0, 0));
		for (int i = 0; i < pages; i++) {
			put(clicks, i, new ClickModel(id++, 2, i, 60, 160, 880, 60, p.title + " - trang " + (i + 1), 0, 0));
		}
		for (int i = 0; media && i < p.media.size(); i++) {
			Media m = p.media.get(i);
			boolean sound = "sound".equals(m.type);
			if (m.page <= pages) {
				put(clicks, m.page - 1, new ClickModel(id++, sound ? 3 : 6, m.page - 1, 300, 450, 400, 300, mediaFile(m, i), 0, 0));
				put(additions, m.page - 1, new DataModel(sound ? 5 : 1, m.title, m.title, m.title, mediaFile(m, i), ""));
			}
		}
		BookConfigModel cfg = new BookConfigModel();
		cfg.setContentPageIndex("1");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ObjectOutputStream o = new ObjectOutputStream(b)) {
			o.writeObject(meta);
			o.writeObject(clicks);
			o.writeObject(additions);
			o.writeObject(cfg);
		}
		return b.toByteArray();
	}

	private static <T> void put(Hashtable<String, ArrayList<T>> t, int page, T v) {
		ArrayList<T> list = t.get(String.valueOf(page));
		if (list == null) {
			list = new ArrayList<>();
			t.put(String.valueOf(page), list);
		}
		list.add(v);
	}

	/** The quiz database (one exam per quiz page); null when android's SQLite is not there (run on its own). */
	private static byte[] quizDb(Product book) {
		try {
			File f = File.createTempFile("quiz", ".qz");
			f.delete();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
			db.execSQL("CREATE TABLE exam(exam_id INTEGER PRIMARY KEY, name TEXT)");
			db.execSQL("CREATE TABLE exam_page(exam_id INTEGER, page_index INTEGER)");
			db.execSQL("CREATE TABLE exam_metadata(exam_id INTEGER, key TEXT, value TEXT)");
			ClassBookEncryption enc = new ClassBookEncryption(1);
			for (int i = 0; i < book.quiz.size(); i++) {
				db.execSQL("INSERT INTO exam VALUES(?, ?)", new Object[] {i + 1, enc.encryptString("Bài tập trang " + book.quiz.get(i))});
				db.execSQL("INSERT INTO exam_page VALUES(?, ?)", new Object[] {i + 1, book.quiz.get(i) - 1});
				db.execSQL("INSERT INTO exam_metadata VALUES(?, 'origin', ?)", new Object[] {i + 1, enc.encryptString(book.title)});
			}
			db.close();
			byte[] b = Files.readAllBytes(f.toPath());
			f.delete();
			return b;
		} catch (Throwable e) {
			return null;
		}
	}

	static byte[] png(String key, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color c = color(key);
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		g.setColor(c.brighter());
		g.fillRect(w / 10, h / 10, w * 8 / 10, h / 4);
		g.setColor(Color.WHITE);
		g.fillOval(w / 3, h / 2, w / 3, w / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Half a second of a tone, 8 kHz 8-bit mono WAV. */
	static byte[] wav(int hz) {
		int n = 4000;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		for (int i = 0; i < n; i++) {
			b.put((byte) (128 + 90 * Math.sin(2 * Math.PI * hz * i / 8000.0)));
		}
		return b.array();
	}

	/** Stands for an installable package: a zip naming it (nothing installs it under Robolectric). */
	static byte[] apk(String pkg) throws Exception {
		return zip(map("assets/package.txt", utf(pkg)));
	}

	static byte[] dictionary(Map<String, String> words) throws Exception {
		StringBuilder t = new StringBuilder();
		for (Map.Entry<String, String> e : words.entrySet()) {
			t.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
		}
		return zip(map("mspdict/dictionary.txt", utf(t.toString())));
	}

	/** A zip of the entries in order; "mimetype" is stored uncompressed, as EPUB wants it. */
	static byte[] zip(Map<String, byte[]> entries) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				ZipEntry ze = new ZipEntry(e.getKey());
				if ("mimetype".equals(e.getKey())) {
					CRC32 crc = new CRC32();
					crc.update(e.getValue());
					ze.setMethod(ZipEntry.STORED);
					ze.setSize(e.getValue().length);
					ze.setCrc(crc.getValue());
				}
				z.putNextEntry(ze);
				z.write(e.getValue());
				z.closeEntry();
			}
		}
		return b.toByteArray();
	}

	private static Map<String, byte[]> map(String name, byte[] data) {
		Map<String, byte[]> m = new LinkedHashMap<>();
		m.put(name, data);
		return m;
	}

	private static byte[] utf(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static String ascii(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").replace('đ', 'd').replace('Đ', 'D')
				.replaceAll("[^\\x20-\\x7e]", "");
	}

	private static Color color(String key) {
		return Color.getHSBColor((key.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f);
	}
}
