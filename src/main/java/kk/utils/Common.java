/*
 * Writes an info-level Android log entry with the given tag and message.
 */
package kk.utils;

import android.util.Log;

public class Common {

	public static void logI(String title, String msg) {

		Log.i(title, msg);

	}

}
