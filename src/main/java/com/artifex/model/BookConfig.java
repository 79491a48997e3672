/*
 * Maps a book's settings to a Simple XML document with root "configs" and writes it to a file. The
 * default constructor fills every field with a placeholder, nested CoverNormal and LinkConfigModel
 * objects included, so a fresh instance can be written as a template. writeXMLToSdcard serializes
 * the current field values; getters and setters only move values in and out.
 */
package com.artifex.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "configs")
public class BookConfig {
	
	@Element(name = "bookId",required = false)
	private String bookId;
	
	@Element(name = "bookName" ,required = false)
	private String bookName;	
	
	@Element(name = "contentPageIndex" ,required = false)
	private String contentPageIndex;	// chỉ mục trang chỉ chứa trang nội dung
	
	/**
	 * No required=false here, so an XML document read into this class must contain firstPageIndex;
	 * the same holds for pageCountIndex and publisher.
	 */
	@Element(name = "firstPageIndex")
	private String firstPageIndex;		// chỉ mục trang bắt đầu đánh số
	
	@Element(name = "pageCountIndex")
	private String pageCountIndex;		// số lượng trang sẽ đánh số index trang
	
	@Element(name = "publisher")
	private String publisher;	
	
	@Element(name = "cover-normal",required = false)
	private CoverNormal coverNormal;
	/**
	 * Written as a nested "link" element holding the link colours from LinkConfigModel.
	 */
	@Element(name = "link", required = false)
	private LinkConfigModel configLink;
	
	public BookConfig(String bookId, String bookName, String contentPageIndex, String firstPageIndex,
			String pageCountIndex, String publisher, CoverNormal coverNormal, LinkConfigModel linkConfigModel) {
		super();
		this.bookId = bookId;
		this.bookName = bookName;
		this.contentPageIndex = contentPageIndex;
		this.firstPageIndex = firstPageIndex;
		this.pageCountIndex = pageCountIndex;
		this.publisher = publisher;
		this.coverNormal = coverNormal;
		this.configLink = linkConfigModel;
	}
	
	/**
	 * Every field gets a non-null value, so writing a fresh instance produces each element,
	 * including the three required ones.
	 */
	public BookConfig() {
		super();
		bookId = "bookId";
		bookName = "bookName";
		contentPageIndex = "contentPageIndex";
		firstPageIndex = "";
		pageCountIndex = "";
		publisher = "Giáo dục";
		coverNormal = new CoverNormal();
		configLink = new LinkConfigModel();
	}

	public LinkConfigModel getConfigLink() {
		return configLink;
	}
	public void setConfigLink(LinkConfigModel configLink) {
		this.configLink = configLink;
	}
	public String getBookId() {
		return bookId;
	}
	public void setBookId(String bookId) {
		this.bookId = bookId;
	}
	public String getBookName() {
		return bookName;
	}
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
	public String getContentPageIndex() {
		return contentPageIndex;
	}
	public void setContentPageIndex(String contentPageIndex) {
		this.contentPageIndex = contentPageIndex;
	}

	public CoverNormal getCoverNormal() {
		return coverNormal;
	}

	public void setCoverNormal(CoverNormal coverNormal) {
		this.coverNormal = coverNormal;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	/**
	 * Joins path and fileName with the platform separator: path "/sdcard/book" and "config.xml"
	 * give "/sdcard/book/config.xml". Missing parent directories are created first. Failures are
	 * only printed, so the caller gets no sign that the write failed.
	 */
	public void writeXMLToSdcard(String path, String fileName) {
		String xmlPath = path +File.separator+fileName;
		Serializer serializer = new Persister();
		File file = new File(xmlPath);
		// The directory is created from the joined path's parent, so a fileName containing
		// subfolders also gets those folders.
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		try {
			FileOutputStream fos;
			fos = new FileOutputStream(xmlPath);
			// The inner finally closes the stream even when serialization throws; the outer catch
			// then prints that exception.
			try {
				serializer.write(this, fos);
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getPageCountIndex() {
		return pageCountIndex;
	}

	public void setPageCountIndex(String pageCountIndex) {
		this.pageCountIndex = pageCountIndex;
	}

	public String getFirstPageIndex() {
		return firstPageIndex;
	}

	public void setFirstPageIndex(String firstPageIndex) {
		this.firstPageIndex = firstPageIndex;
	}

}
