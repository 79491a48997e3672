/*
 * Stand-in for the Facebook Android SDK's AccessToken (not rebuilt): the token that the stand-in
 * login screen (com.facebook.login.FacebookLoginStandInActivity) gives, with its expiry. The token
 * of the last login is the current one, in memory, until LoginManager.logOut().
 *
 * Token format (accepted by the stand-in store server, authentication_fb.json?access_token=):
 *     "fb:" + Base64url( UTF-8( <email> + ":" + <name> ) )
 * Base64url is RFC 4648 section 5 without padding (URL-safe as it stands in a query string;
 * java.util.Base64.getUrlDecoder() reads it). The e-mail holds no ':', so the payload splits at
 * its first ':'. Example: a@b.com and "An Tran" give "fb:YUBiLmNvbTpBbiBUcmFu".
 */
package com.facebook;

import java.util.Date;

public final class AccessToken {
	private static AccessToken current;

	private final String token;
	private final Date expires;

	public AccessToken(String token, Date expires) {
		this.token = token;
		this.expires = expires;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return current;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}

	public boolean isExpired() {
		return !new Date().before(expires);
	}
}
