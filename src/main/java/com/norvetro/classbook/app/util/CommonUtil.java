/*
 * Hides or toggles the on-screen keyboard through the system input method service.
 */
package com.norvetro.classbook.app.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class CommonUtil {

  public static void hideSoftWareInput(Activity activity) {
    InputMethodManager imm = (InputMethodManager) activity
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // The window token comes from the focused view, so with nothing focused the hide call is
    // skipped and the method does nothing.
    if (activity.getCurrentFocus() != null) {
      imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }
  }

  @SuppressWarnings("unused")
  public static void showSoftWareInput(Context context, View view) {
    InputMethodManager imm = (InputMethodManager) context
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.toggleSoftInput(0, 0);
  }
}
