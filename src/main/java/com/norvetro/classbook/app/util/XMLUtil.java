package com.norvetro.classbook.app.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads XML answers of a server.
 */
public class XMLUtil {

	/** The body that a GET of url answers; an unreachable host throws UnknownHostException. */
	public static String getContent(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1)
				out.write(buffer, 0, n);
			is.close();
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	public static Document loadXMLFromString(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}

	/** Text of the first element named tag under element; throws if there is none. */
	public static String getTagValue(String tag, Element element) {
		return element.getElementsByTagName(tag).item(0).getTextContent();
	}
}
