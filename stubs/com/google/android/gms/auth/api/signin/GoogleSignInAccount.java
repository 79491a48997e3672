/*
 * Stand-in for Google Play services' GoogleSignInAccount (Google sign-in, not rebuilt): the account
 * that the stand-in sign-in screen (SignInStandInActivity) returns. The app reads getIdToken,
 * getEmail, getGivenName and getFamilyName.
 *
 * Id token format (accepted by the stand-in store server, authentication_gg.json):
 *     "gg:" + Base64url( UTF-8( <email> + ":" + <name> ) )
 * Base64url is RFC 4648 section 5 without padding (android.util.Base64 URL_SAFE|NO_PADDING|NO_WRAP;
 * java.util.Base64.getUrlDecoder() reads it). The e-mail holds no ':', so the payload splits at
 * its first ':'; the name is the full name typed (given name, a space, family name).
 * Example: a@b.com and "An Tran" give "gg:YUBiLmNvbTpBbiBUcmFu".
 *
 * The last account signed in is kept in the shared preferences file PREFS (cleared by signOut).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class GoogleSignInAccount {
	static final String PREFS = "gms_signin_standin";
	static final String EXTRA_EMAIL = "email";
	static final String EXTRA_GIVEN_NAME = "given_name";
	static final String EXTRA_FAMILY_NAME = "family_name";
	static final String EXTRA_ID_TOKEN = "id_token";

	private final String email;
	private final String givenName;
	private final String familyName;
	private final String idToken;

	GoogleSignInAccount(String email, String givenName, String familyName, String idToken) {
		this.email = email;
		this.givenName = givenName;
		this.familyName = familyName;
		this.idToken = idToken;
	}

	public String getIdToken() {
		return idToken;
	}

	public String getEmail() {
		return email;
	}

	public String getGivenName() {
		return givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	/** The id token for an e-mail and a full name, in the format given at the top of this file. */
	static String makeIdToken(String email, String name) {
		byte[] payload = (email + ":" + name).getBytes(StandardCharsets.UTF_8);
		return "gg:" + Base64.encodeToString(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/** The account carried by the sign-in screen's result, or null when there is none. */
	static GoogleSignInAccount fromIntent(Intent data) {
		if (data == null || data.getStringExtra(EXTRA_GIVEN_NAME) == null) {
			return null;
		}
		return new GoogleSignInAccount(data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_GIVEN_NAME),
				data.getStringExtra(EXTRA_FAMILY_NAME), data.getStringExtra(EXTRA_ID_TOKEN));
	}

	Intent toIntent() {
		return new Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_GIVEN_NAME, givenName)
				.putExtra(EXTRA_FAMILY_NAME, familyName).putExtra(EXTRA_ID_TOKEN, idToken);
	}

	void save(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(EXTRA_EMAIL, email).putString(EXTRA_GIVEN_NAME, givenName)
				.putString(EXTRA_FAMILY_NAME, familyName).putString(EXTRA_ID_TOKEN, idToken).apply();
	}

	static GoogleSignInAccount load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!prefs.contains(EXTRA_GIVEN_NAME)) {
			return null;
		}
		return new GoogleSignInAccount(prefs.getString(EXTRA_EMAIL, null), prefs.getString(EXTRA_GIVEN_NAME, null),
				prefs.getString(EXTRA_FAMILY_NAME, null), prefs.getString(EXTRA_ID_TOKEN, null));
	}

	static void clear(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
	}
}
