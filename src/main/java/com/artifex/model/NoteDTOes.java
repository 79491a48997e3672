package com.artifex.model;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * All notes are written as NOTE entries directly inside the NOTES root, with no wrapping list
 * element. A page without notes is an empty NOTES root, which reads back as an empty list.
 */
@Root(name = "NOTES")
public class NoteDTOes {
	
	@ElementList(entry = "NOTE",inline = true, required = false)
	private List<NoteModel> arrNote = new ArrayList<NoteModel>();

	public NoteDTOes() {
		super();
	}

	public List<NoteModel> getArrNote() {
		return arrNote;
	}

	public void setArrNote(List<NoteModel> arrNote) {
		this.arrNote = arrNote;
	}
		
	public void writeXMLToSdcard(String path, String fileName){
		// No separator is added, so path must already end with one, as in "notes/" + "a.xml".
		// Errors are only printed.
		String xmlPath = path+fileName;
		Serializer serializer = new Persister();
		FileOutputStream fos = null;
		try {
			new java.io.File(path).mkdirs();
			fos = new FileOutputStream(xmlPath);
			serializer.write(this, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
}
