/*
 * Loads a book's settings from a "configs" XML document stored under a book folder. getBookConfig
 * is the entry point: it builds the file path, returns null when the file is absent, and otherwise
 * reads it with Simple XML. Unlike BookConfig, every element here is optional, so a partial
 * document still loads. It adds a "cover-small" element and the "tu_dien" string.
 */
package com.artifex.model;

import com.artifex.util.CommonDefineE;

import java.io.File;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Uses the same root name and the same element names for the shared fields as BookConfig.
 */
@Root(name = "configs")
public class BookConfigModel implements CommonDefineE{
	
	/**
	 * Every element is optional, so an element missing from the XML leaves its field null instead
	 * of failing the read.
	 */
	@Element(name = "bookId",required = false)
	private String bookId ;
	
	@Element(name = "bookName" ,required = false)
	private String bookName ;	
	
	@Element(name = "contentPageIndex" ,required = false)
	private String contentPageIndex ;	// chỉ mục trang chỉ chứa trang nội dung
	
	@Element(name = "firstPageIndex", required = false)
	private String firstPageIndex ;	
	
	@Element(name = "pageCountIndex", required = false)
	private String pageCountIndex ;		// số lượng trang sẽ đánh số index trang
	
	@Element(name = "publisher", required = false)
	private String publisher;
	
	@Element(name = "cover-normal", required = false)
	private Cover_normal cover_normal;
	
	@Element(name = "cover-small", required = false)
	private Cover_small cover_small;
	
	/**
	 * Kept as the raw element text; nothing here parses it.
	 */
	@Element(name = "tu_dien", required = false)
	private String haveDic;
	
	public Cover_normal getCover_normal() {
		return cover_normal;
	}

	public void setCover_normal(Cover_normal cover_normal) {
		this.cover_normal = cover_normal;
	}

	public Cover_small getCover_small() {
		return cover_small;
	}

	public void setCover_small(Cover_small cover_small) {
		this.cover_small = cover_small;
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

	public String getFirstPageIndex() {
		return firstPageIndex;
	}

	public void setFirstPageIndex(String firstPageIndex) {
		this.firstPageIndex = firstPageIndex;
	}

	public String getContentPageIndex() {
		return contentPageIndex;
	}

	public void setContentPageIndex(String contentPageIndex) {
		this.contentPageIndex = contentPageIndex;
	}

	public String getPageCountIndex() {
		return pageCountIndex;
	}

	public void setPageCountIndex(String pageCountIndex) {
		this.pageCountIndex = pageCountIndex;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getHaveDic() {
		return haveDic;
	}

	public void setHaveDic(String haveDic) {
		this.haveDic = haveDic;
	}

	/**
	 * The path is fixed below the given folder: "/sdcard/books/b1" leads to
	 * "/sdcard/books/b1/book_config/config.xml". The result is null both when that file is absent
	 * and when the read throws, so callers must null-check.
	 */
	public static BookConfigModel getBookConfig(String path){
		Serializer serializer = new Persister();
		String url = path+File.separator+ "book_config" + File.separator + "config.xml";
		
		File file = new File(url);
		// A missing file returns null before any parsing, so nothing is printed in that case.
		if(!file.exists()){
			return null;
		}
		
		BookConfigModel bookConfig = null ; 
		try {
			// The read is not strict: an element with no field here, such as the "link" written by
			// BookConfig, is skipped.
			bookConfig = serializer.read(BookConfigModel.class, file, false);
		} catch (Exception e) {
			// A parse failure is only printed, and bookConfig stays null.
			e.printStackTrace();
		}
		return bookConfig;
	}

}
