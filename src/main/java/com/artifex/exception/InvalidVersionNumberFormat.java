/*
 * Checked exception whose text lives in a private field: super() gets no message, so getMessage()
 * returns null, while toString() and printStackTrace() expose the text.
 */
package com.artifex.exception;

import android.util.Log;

public class InvalidVersionNumberFormat extends Exception {

	private final String TAG = "InvalidVersionNumberFormat";
	
	private String message;
	
	public InvalidVersionNumberFormat(String mess){
		super();
		message = mess;
	}
	
	@Override
	public String getMessage() {
		return super.getMessage();
	}
	
	@Override
	public void printStackTrace() {
		super.printStackTrace();
		// The stored text goes to the debug log under this class's tag after the usual stack
		// trace.
		Log.d(TAG, message);
	}
	
	@Override
	public String toString() {
		// With a null superclass message this gives the class name, a space, then the text.
		return super.toString() +" " + message;
	}
}
