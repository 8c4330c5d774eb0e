/*
 * Thin wrappers over android.util.Log; each one takes the caller's tag, except the one-argument e,
 * which logs under the shared CompanionUtil tag.
 */
package com.ralverio.companionutil;

import android.util.Log;

/** Log output of the companion library. */
class CompanionUtilLogUtil {
	private static final String TAG = "CompanionUtil";

	static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	static void e(String msg) {
		Log.e(TAG, msg);
	}
}
