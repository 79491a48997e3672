/*
 * Holds four parts of a book's data, read in a fixed order from one object stream: a metadata
 * table, per-page clickable lists, per-page additional-data lists and a book configuration. It
 * answers lookups on them. Page tables are keyed by the decimal string of the page index, so page
 * 12 is stored under "12". With the no-argument constructor the tables start as null. The get/set
 * pairs create empty tables on demand, while the lookup methods return empty results, false or
 * null. The class also has helpers for byte-level serialization, whole-file reads and reading book
 * data packed in zip archives.
 */
package com.norvetro.classbook.util.serializabledb;

import com.norvetro.classbook.model.BookConfigModel;
import com.norvetro.classbook.model.ClickModel;
import com.norvetro.classbook.model.ClickModelEnc;
import com.norvetro.classbook.model.DataModel;
import com.norvetro.classbook.model.DataModelEnc;
import com.norvetro.classbook.model.MetadataModel;
import com.norvetro.classbook.util.encryption.ClassBookEncryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BookDataDeSerial {

	/**
	 * Metadata entries by string key; a missing key yields null from getMetdata.
	 */
	private Hashtable<String, MetadataModel> dataMetadata;
	/**
	 * Page index string to the clickable items on that page.
	 */
	private Hashtable<String, ArrayList<ClickModel>> dataClickAble;
	/**
	 * Page index string to the additional data items on that page.
	 */
	private Hashtable<String, ArrayList<DataModel>> dataAdditional;
	private BookConfigModel dataBookConfig;

	public BookDataDeSerial() {
	  
	}

	/**
	 * The four readObject calls must match the order in which the tables were written. A mismatch
	 * shows up as an uncaught ClassCastException. The stream is closed only when all four reads
	 * succeed, and IOException and ClassNotFoundException are rethrown unchanged.
	 */
	@SuppressWarnings("unchecked")
	public BookDataDeSerial(InputStream inputStream) throws Exception {

		try {
			ObjectInputStream objInputStream = new ObjectInputStream(inputStream);
			dataMetadata = (Hashtable<String, MetadataModel>) objInputStream
					.readObject();

			dataClickAble = (Hashtable<String, ArrayList<ClickModel>>) objInputStream
					.readObject();

			dataAdditional = (Hashtable<String, ArrayList<DataModel>>) objInputStream
					.readObject();

			dataBookConfig = (BookConfigModel) objInputStream.readObject();
			objInputStream.close();

		} catch (ClassNotFoundException e) {
			
			throw e;
		} catch (IOException e) {
			
			throw e;
		}

	}

	// Decrypts each field in place; a field that fails to decrypt gets a default value
	private DataModelEnc decryptDataModel(DataModelEnc dme) {
		ClassBookEncryption cbe = new ClassBookEncryption(1);
		// Each field has its own try, so one failure does not stop the rest. Index and thumbnail
		// fields fall back to "0", and the text fields fall back to an empty string.
		try {
			dme.setData_index(cbe.decryptString(dme.getData_index()));
		} catch (Exception ex) {
			dme.setData_index("0");
		}
		try {
			dme.setDescription(cbe.decryptString(dme.getDescription()));
		} catch (Exception ex) {
			dme.setDescription("");
		}
		try {
			dme.setShortDescription(cbe.decryptString(dme.getShortDescription()));
		} catch (Exception ex) {
			dme.setShortDescription("");
		}
		try {
			dme.setSourceData(cbe.decryptString(dme.getSourceData()));
		} catch (Exception ex) {
			dme.setSourceData("");
		}
		try {
			dme.setThumbnails(cbe.decryptString(dme.getThumbnails()));
		} catch (Exception ex) {
			dme.setThumbnails("0");
		}
		try {
			dme.setTitle(cbe.decryptString(dme.getTitle()));
		} catch (Exception ex) {
			dme.setTitle("");
		}
		try {
			dme.setType(cbe.decryptString(dme.getType()));
		} catch (Exception ex) {
			dme.setType("");
		}
		return dme;
	}

	/**
	 * Flattens every page's list into one list. Hashtable key enumeration has no defined order, so
	 * items stay grouped per page but pages are not sorted. A null table or a null page list
	 * prints the exception and returns what was collected so far.
	 */
	public ArrayList<ClickModel> getAllClickableData() {
		ArrayList<ClickModel> data = new ArrayList<ClickModel>();
		try {
			Enumeration<String> keys = dataClickAble.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				data.addAll(dataClickAble.get(key));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * True only if the page has an entry; an entry holding an empty list still counts.
	 */
	public boolean checkClickableData(int pageIndex) {
		if (dataClickAble != null)
			return dataClickAble.containsKey("" + pageIndex);
		else
			return false;
	}

	/**
	 * Same flattening as getAllClickableData, but over the additional-data table, with the same
	 * handling of null tables or lists.
	 */
	public ArrayList<DataModel> getAllAdditionalData() {
		ArrayList<DataModel> data = new ArrayList<DataModel>();
		try {
			Enumeration<String> keys = dataAdditional.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				data.addAll(dataAdditional.get(key));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;

	}

	public boolean checkAdditionalData(int pageIndex) {
		if (dataAdditional != null)
			return dataAdditional.containsKey("" + pageIndex);
		else
			return false;
	}

	/**
	 * Returns the stored list itself, so changes by the caller alter the table. The result is null
	 * when the page has no entry or the table is null.
	 */
	public ArrayList<DataModel> getAdditionalData(int pageIndex) {
		ArrayList<DataModel> data = null;
		try {
			data = dataAdditional.get("" + pageIndex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * Keeps only one page's entries of the given type; for example, with dataType 2 only items
	 * whose getType() is 2 are added. A page with no entry leaves allData null, and the caught
	 * exception yields an empty list.
	 */
	public ArrayList<DataModel> getAdditionalData(int dataType, int pageIndex) {
		ArrayList<DataModel> data = new ArrayList<DataModel>();
		ArrayList<DataModel> allData = null;
		try {
			allData = dataAdditional.get("" + pageIndex);

			DataModel dm = null;
			for (int i = 0; i < allData.size(); i++) {
				dm = allData.get(i);

				if (dm.getType() == dataType)
					data.add(dm);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return data;
	}

	/**
	 * May return null, unlike getDataBookConfig, which creates a default model first.
	 */
	public BookConfigModel getBookConfig() {
		return dataBookConfig;
	}

	/**
	 * May return null, unlike getDataMetadata, which creates an empty table first.
	 */
	public Hashtable<String, MetadataModel> getAllMetadata() {
		return dataMetadata;
	}

	/**
	 * A missing key gives null; a new empty MetadataModel is returned only when the lookup throws,
	 * as with a null table.
	 */
	public MetadataModel getMetdata(String key) {
		MetadataModel mtd = null;
		try {
			mtd = dataMetadata.get(key);
		} catch (Exception ex) {
			ex.printStackTrace();
			mtd = new MetadataModel();
		}
		return mtd;
	}

	/**
	 * Uses Java serialization, so obj and everything it references must be Serializable, or
	 * writeObject throws NotSerializableException.
	 */
	public byte[] serialize(Object obj) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(out);
		os.writeObject(obj);

		return out.toByteArray();
	}

	/**
	 * Reads back a single object graph from bytes such as those serialize produces; the caller
	 * must cast the result.
	 */
	public Object deserialize(byte[] data) throws Exception {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		ObjectInputStream is = new ObjectInputStream(in);

		return is.readObject();
	}

	public byte[] readFileToByte(File file) throws IOException {

		// The buffer is sized from file.length() and filled by one read call; a result of -1
		// becomes an IOException. The stream is closed in finally on every path.
		byte[] buffer = new byte[(int) file.length()];
		InputStream ios = null;
		try {
			ios = new FileInputStream(file);
			if (ios.read(buffer) == -1) {
				throw new IOException(
						"EOF reached while trying to read the whole file");
			}
		} finally {
			try {
				if (ios != null)
					ios.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buffer;
	}

	public void setDataClickAble(
			Hashtable<String, ArrayList<ClickModel>> dataClickAble) {
		this.dataClickAble = dataClickAble;
	}

	/**
	 * Creates an empty table on first access so callers can fill pages on an instance built with
	 * the no-argument constructor.
	 */
	public Hashtable<String, ArrayList<ClickModel>> getDataClickAble() {
		if (dataClickAble == null)
			dataClickAble = new Hashtable<String, ArrayList<ClickModel>>();
		return dataClickAble;
	}

	public void setDataAdditional(
			Hashtable<String, ArrayList<DataModel>> dataAdditional) {
		this.dataAdditional = dataAdditional;
	}

	public Hashtable<String, ArrayList<DataModel>> getDataAdditional() {
		if (dataAdditional == null)
			dataAdditional = new Hashtable<String, ArrayList<DataModel>>();
		return dataAdditional;
	}

	public void setDataBookConfig(BookConfigModel dataBookConfig) {
		this.dataBookConfig = dataBookConfig;
	}

	/**
	 * Creates and keeps a default BookConfigModel if none was loaded or set.
	 */
	public BookConfigModel getDataBookConfig() {
		if (dataBookConfig == null)
			dataBookConfig = new BookConfigModel();
		return dataBookConfig;
	}

	public void setDataMetadata(Hashtable<String, MetadataModel> dataMetadata) {
		this.dataMetadata = dataMetadata;
	}

	public Hashtable<String, MetadataModel> getDataMetadata() {
		if (dataMetadata == null)
			dataMetadata = new Hashtable<String, MetadataModel>();
		return dataMetadata;
	}

	/**
	 * Writes a list of plain test objects to a file.
	 * 
	 * @throws Exception
	 */
	public void testWriteObject() throws Exception {
		String testPass = "123456";
		SecretKeySpec param = new SecretKeySpec(testPass.getBytes(), "RC4");
		Cipher dcipher = Cipher.getInstance("RC4");

		dcipher.init(Cipher.DECRYPT_MODE, param);

		ArrayList<ClickModelEnc> data = new ArrayList<ClickModelEnc>();
		// Builds 2000 ClickModelEnc entries whose numeric fields and file path suffix follow the
		// counter i. The whole list is then written as one object, which testReadSealedObj reads
		// back.
		for (int i = 0; i < 2000; i++) {
			ClickModelEnc cm = new ClickModelEnc(i, i + "", i, "101.222",
					"22.222", "100", "200", "additionalsound.mp3" + i,
					"Chao em co gai Lam Hong", "5");
			data.add(cm);
		}

		FileOutputStream fits = new FileOutputStream("E:/outbyte.clsb");

		ObjectOutputStream outs = new ObjectOutputStream(fits);

		outs.writeObject(data);
		outs.close();
	}

	/**
	 * Reads a single ArrayList of ClickModelEnc and copies each element into a new list, printing
	 * its file path. It then prints the milliseconds elapsed since just after the file was opened.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<ClickModelEnc> testReadSealedObj(String filepath)
			throws Exception {

		FileInputStream fi = new FileInputStream(filepath);

		long startTime = System.currentTimeMillis();

		ObjectInputStream inputStream = new ObjectInputStream(fi);

		ArrayList<ClickModelEnc> seal = (ArrayList<ClickModelEnc>) inputStream
				.readObject();
		inputStream.close();

		System.out.println(seal.size());

		ClickModelEnc ce;
		ArrayList<ClickModelEnc> al = new ArrayList<ClickModelEnc>();
		for (int i = 0; i < seal.size(); i++) {
			ce = seal.get(i);
			al.add(ce);
			System.out.println(ce.getFile_path());
		}

		long endTime = System.currentTimeMillis();
		System.out.println("Period:" + (endTime - startTime));
		return al;
	}

	/**
	 * Parses every non-directory entry ending in .clsb as a full book-data stream through the
	 * InputStream constructor. For each, it prints the size of the clickable list stored under
	 * page "199". The archive is closed in finally even when an entry fails to parse.
	 */
	public void readDataInZip() throws Exception {

		ZipFile zf = new ZipFile("E:\\TVB\\GK06ANMT10.zip");
		try {
		Enumeration<? extends ZipEntry> enumFile = zf.entries();
		ZipEntry ze = null;

		while (enumFile.hasMoreElements()) {

			ze = enumFile.nextElement();
			if (!ze.isDirectory()) {

				String resourceName = ze.getName();

				if (resourceName.endsWith(".clsb")) {
					InputStream isre = zf.getInputStream(ze);
					BookDataDeSerial dser = new BookDataDeSerial(isre);
					ArrayList<ClickModel> clMd = dser.dataClickAble.get("199");
					System.out.println("Total 200 = " + clMd.size());
				}

			}

		}
		
		} finally {
			zf.close();
		}
	}
	
	/**
	 * Non-static inner class, so each instance holds a reference to an enclosing BookDataDeSerial.
	 */
	class TestObject {
		private String HoTen;
		private int tuoi;
		private double x;

		public TestObject() {

		}

		public TestObject(String ht, int t, double dx) {
			HoTen = ht;
			tuoi = t;
			x = dx;
		}

		public void setHoTen(String ht) {

			HoTen = ht;
		}

		public String getHoTen() {
			return HoTen;
		}

		public void setTuoi(int delta_t) {
			tuoi = delta_t;
		}

		public int getTuoi() {
			return tuoi;
		}
	}

	public static void main(String[] args) {
		try {

			// The empty instance only serves to call readDataInZip, which builds its own instances
			// per entry.
			BookDataDeSerial bdser = new BookDataDeSerial();
			bdser.readDataInZip();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
