/*
 * Stand-in for Google Play services' GoogleSignInClient (Google sign-in, not rebuilt): the client
 * that GoogleSignIn.getClient gives. getSignInIntent opens the stand-in sign-in screen
 * (SignInStandInActivity) with the options asked for; signOut forgets the account kept on the device.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
	private final Context context;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Context context, GoogleSignInOptions options) {
		this.context = context;
		this.options = options;
	}

	public Intent getSignInIntent() {
		return new Intent(context, SignInStandInActivity.class)
				.putExtra(SignInStandInActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId)
				.putExtra(SignInStandInActivity.EXTRA_REQUEST_EMAIL, options.requestEmail);
	}

	public Task<Void> signOut() {
		GoogleSignInAccount.clear(context);
		return new Task<Void>(null, null);
	}
}
