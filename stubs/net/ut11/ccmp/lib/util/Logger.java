/*
 * Stand-in for the push library's logger.
 */
package net.ut11.ccmp.lib.util;

import android.util.Log;

public class Logger {

	public static boolean DEBUG = true;

	public static void debug(String msg) {
		Log.d("ccmp", msg);
	}
}
