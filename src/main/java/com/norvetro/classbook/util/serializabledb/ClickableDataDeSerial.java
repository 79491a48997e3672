/*
 * Reads one serialized table mapping page index strings to lists of ClickModel, from a stream
 * passed in or opened from a file path. getAllClickableData consumes the stream and closes it on
 * every path. Another read therefore needs a new stream supplied through setInputStream. On a
 * failed read it prints the error and returns an empty table.
 */
package com.norvetro.classbook.util.serializabledb;

import com.norvetro.classbook.model.ClickModel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class ClickableDataDeSerial {
	private Hashtable<String, String> pageSeq;
	private Hashtable<String, String> pageObjectsClickable = null;
	private InputStream inputStream = null;
	private String serialFile;
	private ObjectInputStream objInputStream = null;

	public ClickableDataDeSerial(InputStream inputStream) throws Exception {
		this.inputStream = inputStream;
	}

	public ClickableDataDeSerial(String serialfile) throws Exception {
		this.serialFile = serialfile;
		// Opening the file here makes a missing path fail at construction rather than at the first
		// read.
		this.inputStream = new FileInputStream(this.serialFile);
		pageSeq = new Hashtable<String, String>();

	}

	public void setSerialFile(String serialFile) {
		this.serialFile = serialFile;
	}

	public String getSerialFile() {
		return this.serialFile;
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, ArrayList<ClickModel>> getAllClickableData() {
		// Starting from an empty table means a failed read returns an empty table, not null.
		Hashtable<String, ArrayList<ClickModel>> data = new Hashtable<String, ArrayList<ClickModel>>();
		try {
			objInputStream = new ObjectInputStream(inputStream);
			data = (Hashtable<String, ArrayList<ClickModel>>) objInputStream
					.readObject();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// Closing in finally releases the stream after success or failure alike.
				inputStream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return data;
	}

	public static void main(String[] args) {
		try {
			ClickableDataDeSerial clkDeSerial = new ClickableDataDeSerial(
					new java.io.FileInputStream(
							"E:\\TVB\\ClassBook\\BOOK20121028\\pack\\GK07ANMT07\\data\\bookdata\\clickable.clsb"));
			Hashtable<String, ArrayList<ClickModel>> data = clkDeSerial
					.getAllClickableData();

			// If page 12 has no entry, al is null; the loop then throws NullPointerException,
			// which is caught and printed below.
			ArrayList<ClickModel> al = data.get("12");

			for (ClickModel clickModel2 : al) {
				System.out.println(clickModel2.getId() + " "
						+ clickModel2.getClickable_type() + " "
						+ clickModel2.getPage_index() + " "
						+ clickModel2.getFile_path());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

}
