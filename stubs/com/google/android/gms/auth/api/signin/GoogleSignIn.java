/*
 * Stand-in for Google Play services' GoogleSignIn (Google sign-in, not rebuilt): the entry points
 * that the app calls. getClient gives a client whose sign-in intent opens the stand-in screen
 * SignInStandInActivity; getSignedInAccountFromIntent reads that screen's result; the last account
 * signed in is kept on the device until signOut (see GoogleSignInAccount for the id token format).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
	/** Status code of a sign-in that the user left without signing in. */
	private static final int SIGN_IN_CANCELLED = 12501;

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		return GoogleSignInAccount.load(context);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		GoogleSignInAccount account = GoogleSignInAccount.fromIntent(data);
		if (account == null) {
			return new Task<GoogleSignInAccount>(null, new ApiException(SIGN_IN_CANCELLED));
		}
		return new Task<GoogleSignInAccount>(account, null);
	}
}
