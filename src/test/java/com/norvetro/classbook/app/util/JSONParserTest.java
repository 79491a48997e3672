/*
 * Checks that getJSONFromUrl returns an empty string, for both GET and POST, when nothing listens
 * at the address.
 */
package com.norvetro.classbook.app.util;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONParserTest {
	@Test
	public void aHostThatDoesNotAnswerGivesAnEmptyBody() throws Exception {
		InetAddress lo = InetAddress.getLoopbackAddress();
		int port;
		// Port 0 takes a free loopback port, and closing the socket leaves nothing listening
		// there, so the calls below fail to connect.
		try (ServerSocket socket = new ServerSocket(0, 1, lo)) {
			port = socket.getLocalPort();
		}
		String url = "http://" + lo.getHostAddress() + ":" + port + "/cbs20/user/login";
		JSONParser parser = new JSONParser();
		assertEquals("", parser.getJSONFromUrl(url, "get", null));
		assertEquals("", parser.getJSONFromUrl(url, "post",
				Collections.<NameValuePair>singletonList(new BasicNameValuePair("email", "a@b.vn"))));
	}
}
