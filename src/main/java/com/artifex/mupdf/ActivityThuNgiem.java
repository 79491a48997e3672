/*
 * An empty Activity subclass that adds nothing to its base class.
 */
package com.artifex.mupdf;

import android.app.Activity;

public class ActivityThuNgiem extends Activity {
}
