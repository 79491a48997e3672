/*
 * Stand-in for the Facebook Android SDK's FacebookException (not rebuilt): a failed stand-in login.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
