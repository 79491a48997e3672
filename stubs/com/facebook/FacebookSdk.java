/*
 * Stand-in for the Facebook Android SDK's FacebookSdk (not rebuilt): the stand-in login needs no
 * set-up and logs nothing, so sdkInitialize and clearLoggingBehaviors have nothing to do.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private FacebookSdk() {
	}

	public static void sdkInitialize(Context applicationContext) {
	}

	public static void clearLoggingBehaviors() {
	}
}
