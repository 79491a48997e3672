/*
 * Keeps a book's bookmarked page numbers and stores them as a "bookmarks" XML document.
 * writeXMLToSdcard saves the list, and readXML loads it back or returns null.
 */
package com.artifex.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "bookmarks")
public class BookmarkModel {

	public BookmarkModel() {
		super();
	}

	/**
	 * Inline entries put each number directly under the root: pages 3 and 7 become two "page"
	 * elements, 3 and 7.
	 */
	@Element
	@ElementList(entry = "page", inline = true, name = "page")
	ArrayList<Integer> page;

	public ArrayList<Integer> getPage() {
		return page;
	}

	public void setPage(ArrayList<Integer> page) {
		this.page = page;
	}
	
	/**
	 * The directory named by path is created, not its parent; the file is then written as path +
	 * "/" + fileName.
	 */
	public void writeXMLToSdcard(String path, String fileName) {
		File file = new File(path);
		file.mkdirs();
		String xmlPath = path +"/"+fileName;
		Serializer serializer = new Persister();
		try {
			FileOutputStream fos;
			fos = new FileOutputStream(xmlPath);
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
	
	/**
	 * Takes the full file path. It returns null when the file is absent or when the read throws;
	 * the read is strict, so an unknown element makes it fail.
	 */
	public static BookmarkModel readXML(String url){
		
		Serializer serializer = new Persister();
		File file = new File(url);
		if(!file.exists())
			return null;
		BookmarkModel result = null;
		try {
			result = serializer.read(BookmarkModel.class, file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
