/*
 * Stand-in for the Facebook Android SDK's FacebookCallback (not rebuilt): how a login ends.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
