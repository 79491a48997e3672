/*
 * Stand-in for Google Play services' SignInButton (not rebuilt): the app names the type only
 * (a field that is never set); a plain frame that a layout could inflate.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {
	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
