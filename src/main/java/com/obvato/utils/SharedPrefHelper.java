package com.obvato.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the date of each camera's last GPS assist, keyed by its Bluetooth address.
 */
public class SharedPrefHelper {

	private static final String PREFS_NAME = "gps_assist_dates";

	private static SharedPreferences getPrefs(Context context) {
		// Every call opens the same private file, so all helpers share one store.
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getDeviceGpsAssistDate(Context context, String btAddress) {
		// A null address becomes the key "null". An address with no stored date gives "".
		return getPrefs(context).getString(String.valueOf(btAddress), "");
	}

	public static void setDeviceGpsAssistDate(Context context, String btAddress, String date) {
		// commit() writes synchronously before returning; its success result is not checked.
		getPrefs(context).edit().putString(String.valueOf(btAddress), date).commit();
	}
}
