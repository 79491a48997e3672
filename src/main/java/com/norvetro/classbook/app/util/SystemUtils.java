package com.norvetro.classbook.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Questions to the package manager.
 */
public class SystemUtils {

	/** Whether some installed activity answers the intent. */
	public static boolean isCallable(Intent intent, Context context) {
		return !context.getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static boolean isPackageInstalled(String packageName, Context context) {
		return FunctionHelper.appInstalledOrNot(context, packageName);
	}
}
