/*
 * Stand-in for the Facebook Android SDK's CallbackManager (not rebuilt): the activity hands its
 * activity results to it, and it passes the stand-in login screen's result to the callback that
 * LoginManager.registerCallback gave it.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginCallbackManager;

public interface CallbackManager {
	/** True when the result was a login's result. */
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	class Factory {
		public static CallbackManager create() {
			return new LoginCallbackManager();
		}
	}
}
