package com.pax.gl.commhelper.impl;

import android.util.Log;

/**
 * Logging of the library, over android.util.Log. b, c and d are the short forms of debug, warn
 * and error.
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

	static void b(String tag, String msg) {
		debug(tag, msg);
	}

	static void c(String tag, String msg) {
		warn(tag, msg);
	}

	static void d(String tag, String msg) {
		error(tag, msg);
	}
}
