/*
 * Fetches the update catalogue XML from the server, turns each item into a VersionModel, and
 * compares it with the versions stored in the local database to pick the packages that need
 * downloading. getSoftwareListNeedToUpdate drives this: it reads the database list, calls
 * getVersionOnSever, and uses compareVersion, which in turn uses parseVersion, to rank each
 * version segment as a number.
 */
package com.artifex.util;

import com.artifex.DBHelper.DatabaseHelper;
import com.artifex.model.VersionModel;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoftwareManager {
	/**
	 * An UnknownHostException is rethrown so callers can report a missing network; any other
	 * failure is printed and whatever list was built so far is returned, possibly empty.
	 */
	public static ArrayList<VersionModel> getVersionOnSever() throws UnknownHostException {
		ArrayList<VersionModel> objectVersionModel = null;

		try {
			objectVersionModel = new ArrayList<VersionModel>();
			String result = XMLUtil
					.getContent("http://ota-server.example/cbs/otaversion/get.xml");
			Document document = XMLUtil.loadXMLFromString(result);
			NodeList items = document.getElementsByTagName("item");

			for (int index = 0; index < items.getLength(); index++) {
				VersionModel versionModel = new VersionModel();
				Node node = items.item(index);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					versionModel.setRelease_date(XMLUtil.getTagValue(
							"release_date", element));
					versionModel.setLastest_version(XMLUtil.getTagValue(
							"lastest_version", element));
					// Description and MD5 are optional: if reading either tag throws, an empty
					// string is stored instead.
					try {
						versionModel.setDescription(XMLUtil.getTagValue(
								"description", element));
					} catch (Exception e) {
						versionModel.setDescription("");
					}
					try {
						versionModel.setMD5(XMLUtil.getTagValue("MD5", element));
					} catch (Exception e) {
						versionModel.setMD5("");
					}
					versionModel.setSoftware(XMLUtil.getTagValue("software",
							element));
				}
				// Items whose software name contains CLASSBOOKMANAGER are never offered as
				// updates.
				if (!versionModel.getSoftware().contains("CLASSBOOKMANAGER")) {
					objectVersionModel.add(versionModel);
				}
			}
		}  catch (UnknownHostException e) {
			throw(e);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return objectVersionModel;
	}

	/**
	 * Returns the whole server list when the database has no entries, null when the server list is
	 * empty, and otherwise the server items that have a newer version than a database row with the
	 * same name (case ignored) plus the server items whose name is not yet in the database.
	 */
	public static ArrayList<VersionModel> getSoftwareListNeedToUpdate() throws UnknownHostException {
		ArrayList<VersionModel> objectVersionModel = new ArrayList<VersionModel>();
		ArrayList<String> dbSoftWareList = new ArrayList<String>();
		ArrayList<VersionModel> versionModelsFromDB = DatabaseHelper.getAllOTAVersionModel();
		for (VersionModel versionModel : versionModelsFromDB) {
			Log.d("SoftwareManager", versionModel.getSoftware());
		}
		ArrayList<VersionModel> versionModelsOnServer = getVersionOnSever();

		if (versionModelsFromDB == null || versionModelsFromDB.size() < 1) {
			objectVersionModel = versionModelsOnServer;
		} else if (versionModelsOnServer == null || versionModelsOnServer.size() < 1) {
			objectVersionModel = null;
		} else {
			for (int i = 0; i < versionModelsFromDB.size(); i++) {
				dbSoftWareList.add(versionModelsFromDB.get(i).getSoftware());
			}

			for (int serverIndex = 0; serverIndex < versionModelsOnServer.size(); serverIndex++) {
				for (int dbIndex = 0; dbIndex < versionModelsFromDB.size(); dbIndex++) {
					if (versionModelsOnServer.get(serverIndex).getSoftware().equalsIgnoreCase(versionModelsFromDB.get(dbIndex).getSoftware())) {
						// A server item is added once for each database row it matches and is
						// newer than.
						if (compareVersion(versionModelsOnServer.get(serverIndex).getLastest_version(), versionModelsFromDB.get(dbIndex).getLastest_version()) > 0) {
							objectVersionModel.add(versionModelsOnServer.get(serverIndex));
						}
					}
				}
			}

			for (int version = 0; version < versionModelsOnServer.size(); version++) {
				// This check is an exact, case-sensitive string match against the database names.
				if (!dbSoftWareList.contains(versionModelsOnServer.get(version).getSoftware())) {
					objectVersionModel.add(versionModelsOnServer.get(version));
				}
			}
		}
		return objectVersionModel;
	}

	/**
	 * Compares dotted versions segment by segment and treats a missing segment as 0, e.g. "1.10"
	 * vs "1.9" gives 10 > 9, so the result is 1, while "2.0" vs "2" gives 0. A null version counts
	 * as all zeros.
	 */
	private static int compareVersion(String first, String second) {
		String[] firstParts = first == null ? new String[0] : first.split("\\.");
		String[] secondParts = second == null ? new String[0] : second.split("\\.");
		for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
			long a = i < firstParts.length ? parseVersion(firstParts[i]) : 0;
			long b = i < secondParts.length ? parseVersion(secondParts[i]) : 0;
			if (a != b) {
				return a > b ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * A null or empty segment, or one that is not a plain number or overflows a long (e.g. "3b"),
	 * counts as 0.
	 */
	private static long parseVersion(String version) {
		long longVersion = 0;
		if (version != null && (!version.equalsIgnoreCase(""))) {
			try {
				longVersion = Long.parseLong(version.replace(".", ""));
			} catch (Exception e) {
			}
		}
		return longVersion;
	}
}
