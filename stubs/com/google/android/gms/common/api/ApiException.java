/*
 * Stand-in for Google Play services' ApiException (not rebuilt): the failure of a stand-in
 * Google sign-in call, with its status code (12501 = the user left the sign-in screen).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
	private final int statusCode;

	public ApiException(int statusCode) {
		super(statusCode + ": sign-in failed");
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
