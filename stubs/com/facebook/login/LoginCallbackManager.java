/*
 * Part of the stand-in for the Facebook Android SDK's login (not rebuilt): the CallbackManager that
 * CallbackManager.Factory.create() gives. It turns the stand-in login screen's result into the
 * current AccessToken and a call of the registered FacebookCallback.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Date;

public class LoginCallbackManager implements CallbackManager {
	FacebookCallback<LoginResult> callback;

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LoginManager.REQUEST_CODE) {
			return false;
		}
		if (callback == null) {
			return true;
		}
		if (resultCode != Activity.RESULT_OK) {
			callback.onCancel();
		} else if (data == null || data.getStringExtra(FacebookLoginStandInActivity.EXTRA_ACCESS_TOKEN) == null) {
			callback.onError(new FacebookException("The login returned no access token"));
		} else {
			AccessToken token = new AccessToken(data.getStringExtra(FacebookLoginStandInActivity.EXTRA_ACCESS_TOKEN),
					new Date(data.getLongExtra(FacebookLoginStandInActivity.EXTRA_EXPIRES, 0)));
			AccessToken.setCurrentAccessToken(token);
			callback.onSuccess(new LoginResult(token));
		}
		return true;
	}
}
