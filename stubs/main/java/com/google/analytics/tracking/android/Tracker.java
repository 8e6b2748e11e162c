package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for the analytics library's tracker: it sends nothing and only logs what it is given.
 */
public class Tracker {

	private static final String TAG = "Tracker";

	public void sendView(String screen) {
		Log.d(TAG, "sendView " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.d(TAG, "sendEvent " + category + " " + action + " " + label + " " + value);
	}
}
