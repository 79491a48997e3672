/*
 * Stand-in for Google Play services' GoogleSignInOptions (Google sign-in, not rebuilt): the options
 * that the app builds before it asks for the sign-in intent. Only what the app calls:
 * DEFAULT_SIGN_IN and Builder(options).requestIdToken(clientId).requestEmail().build().
 * The stand-in sign-in screen (SignInStandInActivity) gives an id token only when one was asked
 * for, and the e-mail only when requestEmail() was called.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	/** Basic sign-in: no id token, no e-mail. */
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

	/** Client id the id token is asked for; null when no id token is asked for. */
	final String serverClientId;
	final boolean requestEmail;

	private GoogleSignInOptions(String serverClientId, boolean requestEmail) {
		this.serverClientId = serverClientId;
		this.requestEmail = requestEmail;
	}

	public static final class Builder {
		private String serverClientId;
		private boolean requestEmail;

		public Builder(GoogleSignInOptions options) {
			serverClientId = options.serverClientId;
			requestEmail = options.requestEmail;
		}

		public Builder requestIdToken(String serverClientId) {
			this.serverClientId = serverClientId;
			return this;
		}

		public Builder requestEmail() {
			requestEmail = true;
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(serverClientId, requestEmail);
		}
	}
}
