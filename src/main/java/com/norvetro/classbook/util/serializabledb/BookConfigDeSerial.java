/*
 * Reads one serialized BookConfigModel from a stream, either passed in or opened from a file path.
 * getBookConfig closes the stream after the first call, whether the read succeeds or fails. When
 * the read fails, it returns a freshly constructed BookConfigModel.
 */
package com.norvetro.classbook.util.serializabledb;

import com.norvetro.classbook.model.BookConfigModel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class BookConfigDeSerial {
	private InputStream inputStream = null;
	private ObjectInputStream objInputStream = null;
	private String serialFile;

	public BookConfigDeSerial(InputStream inputStream) {
		this.inputStream = inputStream;

	}

	public BookConfigDeSerial(String serialFile) throws FileNotFoundException {
		this.serialFile = serialFile;
		// Opening the file here makes a missing path fail at construction with
		// FileNotFoundException, before any read is tried.
		this.inputStream = new FileInputStream(this.serialFile);
	}

	public BookConfigModel getBookConfig() {
		try {

			objInputStream = new ObjectInputStream(inputStream);
			// A ClassCastException when the stream holds some other type is caught below, like I/O
			// and class-loading errors.
			BookConfigModel bkmC = (BookConfigModel) objInputStream.readObject();
			try {
				objInputStream.close();
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
			return bkmC;
		} catch (Exception ex) {
			try {
				inputStream.close();
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}
		// Reached only after a failed read, so callers get a default model rather than null.
		return new BookConfigModel();

	}

	public static void main(String[] args) {
		try {
			FileInputStream fi = new FileInputStream("E:/bookdata/bookcfg.clsb");
			BookConfigDeSerial dserial = new BookConfigDeSerial(fi);
			BookConfigModel bcm = dserial.getBookConfig();
			
			System.out.println(bcm.getContentPageIndex());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
