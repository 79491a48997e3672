/*
 * Reads one serialized table mapping page index strings to lists of DataModel, from a stream
 * passed in or opened from a file path. getAllDataModel consumes the stream and closes it on every
 * path, so a second read needs a new stream via setInputStream. The no-argument constructor leaves
 * the stream null until one is set. Read failures are printed and yield an empty table.
 */
package com.norvetro.classbook.util.serializabledb;

import com.norvetro.classbook.model.DataModel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class DataModelDeSerial {
	private InputStream inputStream = null;
	private String serialFile;
	private ObjectInputStream objInputStream = null;
	private Hashtable<String, String> pageSeq;

	/**
	 * With this constructor the stream stays null, so getAllDataModel fails inside its try and
	 * returns an empty table unless setInputStream is called first.
	 */
	public DataModelDeSerial() {

	}

	public DataModelDeSerial(InputStream inInputStream) throws Exception {
		inputStream = inInputStream;
		pageSeq = new Hashtable<String, String>();
	}

	public DataModelDeSerial(String serialfile) throws Exception {
		serialFile = serialfile;
		inputStream = new FileInputStream(serialfile);
		pageSeq = new Hashtable<String, String>();
	}

	public void setSerialFile(String serialFile) {
		this.serialFile = serialFile;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public String getSerialFile() {
		return this.serialFile;
	}

	public InputStream getInputStream() {
		return this.inputStream;
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, ArrayList<DataModel>> getAllDataModel()
			throws Exception {
		// Starting from an empty table means any failure below returns an empty table rather than
		// null.
		Hashtable<String, ArrayList<DataModel>> data = new Hashtable<String, ArrayList<DataModel>>();
		try {
			objInputStream = new ObjectInputStream(inputStream);
			data = (Hashtable<String, ArrayList<DataModel>>) objInputStream
					.readObject();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				inputStream.close();
				// Finalization and garbage collection are only requested here; the JVM may ignore
				// both.
				System.runFinalization();
				System.gc();
			} catch (Exception ex) {

				ex.printStackTrace();
			}
		}
		return data;
	}
	
	public static void main(String[] args) {
		try {
			DataModelDeSerial ds = new DataModelDeSerial(new FileInputStream("E:\\encrypt-lib_getall\\bookdata/additional.clsb"));
			
			Hashtable<String, ArrayList<DataModel>> data = ds.getAllDataModel();
			
			System.out.println(data.size());
			
			// Prints the index, title and source data of the second entry (list index 1) on page
			// "6".
			System.out.println(((ArrayList<DataModel>)data.get("6")).get(1).getData_index() +" "+((ArrayList<DataModel>)data.get("6")).get(1).getTitle() +((ArrayList<DataModel>)data.get("6")).get(1).getSourceData());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
