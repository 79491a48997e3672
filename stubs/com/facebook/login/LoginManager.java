/*
 * Stand-in for the Facebook Android SDK's LoginManager (not rebuilt): logInWithReadPermissions
 * opens the stand-in login screen (FacebookLoginStandInActivity) for a result; the activity hands
 * that result to its CallbackManager, which calls the callback given to registerCallback.
 * logOut forgets the current access token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	/** Request code of the login screen (16 bits, as a FragmentActivity requires). */
	static final int REQUEST_CODE = 0xFB01;

	private static LoginManager instance;

	private LoginManager() {
	}

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(activity, FacebookLoginStandInActivity.class);
		intent.putStringArrayListExtra(FacebookLoginStandInActivity.EXTRA_PERMISSIONS,
				new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		((LoginCallbackManager) callbackManager).callback = callback;
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
