package com.artifex.model;

import com.artifex.util.ZipHelper;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import java.io.InputStream;

/**
 * A wiki (glossary) entry of a book, stored in the book's zip as
 * &lt;wiki&gt;&lt;content&gt;text&lt;/content&gt;&lt;/wiki&gt;.
 */
@Root(name = "wiki", strict = false)
public class WikiModel {

	@Element(name = "content", required = false, data = true)
	private String content;

	public String getContent() {
		return content;
	}

	/**
	 * Returns null when the entry is missing or cannot be read.
	 */
	public static WikiModel readFromZippedFile(String zipPath, String entryName) {
		InputStream input = ZipHelper.getDataFromZippedFile(zipPath, entryName);
		if (input == null)
			return null;
		Serializer serializer = new Persister();
		try {
			return serializer.read(WikiModel.class, input);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				input.close();
			} catch (Exception e) {
			}
		}
	}
}
