/*
 * Forwards the library's debug, warning and error messages to the Android log, under each class's
 * tag.
 */
package com.pax.gl.commhelper.impl;

import android.util.Log;

/**
 * Logging of the library, over android.util.Log.
 */
class GLCommDebug {

	private GLCommDebug() {
	}

	static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	static void error(String tag, String msg) {
		Log.e(tag, msg);
	}
}
