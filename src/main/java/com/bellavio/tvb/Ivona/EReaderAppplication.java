/*
 * Saves the Application instance in a static field when constructed; getAPP_CONEXT returns it, or
 * null before construction.
 */
package com.bellavio.tvb.Ivona;

import android.app.Application;
import android.content.Context;

public class EReaderAppplication extends Application {
	private static Context APP_CONEXT; 
	public EReaderAppplication(){
		APP_CONEXT = this;
	}
	public static Context getAPP_CONEXT() {
		return APP_CONEXT;
	}
	
}
