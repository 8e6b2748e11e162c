package com.obvato.connect.debug;

import android.util.Log;

/**
 * Logs its parts after the tag, separated by spaces; null parts are shown as "null".
 */
public class CLog {

	public static void out(String tag, Object... parts) {
		StringBuilder sb = new StringBuilder();
		// With no parts the message is empty. The separator goes only between parts, never at
		// either end.
		for (Object part : parts) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.valueOf(part));
		}
		Log.d(tag, sb.toString());
	}
}
