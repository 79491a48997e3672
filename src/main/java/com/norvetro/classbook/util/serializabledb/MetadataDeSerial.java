/*
 * Loads a table of MetadataModel by string key from a stream on first use and caches it in
 * dataMetadata. getMetadata and getAllMetadata share that one read, and later calls do not touch
 * the stream. The object stream is closed after loading only when this instance opened the file
 * from a path; a stream passed in by the caller is left open. On a failed load the stream is
 * closed and the cache stays null, and the methods return an empty model or an empty table.
 */
package com.norvetro.classbook.util.serializabledb;

import com.norvetro.classbook.model.MetadataModel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;

public class MetadataDeSerial {

	private Hashtable<String, MetadataModel> dataMetadata;
	private String serialFile;
	private InputStream inputStream = null;
	private ObjectInputStream objInputStream = null;

	public MetadataDeSerial(InputStream inputStream)
			throws FileNotFoundException {

		this.inputStream = inputStream;

	}

	public MetadataDeSerial(String serialfile) throws FileNotFoundException {
		this.serialFile = serialfile;
		this.inputStream = new FileInputStream(serialFile);
	}

	@SuppressWarnings("unchecked")
	public MetadataModel getMetadata(String key) {
		MetadataModel mtd = null;

		try {
			// The cache check makes main's getAllMetadata after getMetadata reuse the table
			// instead of reading again.
			if (dataMetadata == null) {
				objInputStream = new ObjectInputStream(inputStream);
				dataMetadata = (Hashtable<String, MetadataModel>) objInputStream
						.readObject();
				// serialFile is set only by the path constructor, so only a stream this instance
				// opened is closed here.
				if (serialFile != null) {
					objInputStream.close();
				}
			}
			// A key with no entry yields null, not an empty model.
			mtd = dataMetadata.get(key);

		} catch (Exception ex) {
			try {
				inputStream.close();
			} catch (Exception ex1) {
				ex.printStackTrace();
			}
			ex.printStackTrace();
			// An empty model is returned only when loading or lookup throws.
			mtd = new MetadataModel();
		}
		return mtd;
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, MetadataModel> getAllMetadata() {

		try {
			if (dataMetadata == null) {
				objInputStream = new ObjectInputStream(inputStream);
				dataMetadata = (Hashtable<String, MetadataModel>) objInputStream
						.readObject();
				if (serialFile != null) {
					objInputStream.close();
				}
			}
			return dataMetadata;
		} catch (Exception ex) {
			try {
				inputStream.close();
			} catch (Exception ex1) {
				ex.printStackTrace();
			}
			ex.printStackTrace();
		}

		// Reached only after a failed load; the new empty table is not cached, so the next call
		// tries the stream again.
		return new Hashtable<String, MetadataModel>();
	}

	public static void main(String[] args) {
		try {
			MetadataDeSerial del = new MetadataDeSerial(new FileInputStream(
					"E:/metadata.clsb"));
			MetadataModel md = del.getMetadata("tac_gia");
			System.out.println(md.getValue());

			Hashtable<String, MetadataModel> all_md = del.getAllMetadata();
			System.out.println(all_md.get("dong_tac_gia").getValue());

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
