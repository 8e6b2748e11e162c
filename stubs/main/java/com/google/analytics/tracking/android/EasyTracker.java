package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics library, which no public registry serves: it sends nothing and
 * only logs what it is given.
 */
public class EasyTracker {

	private static final String TAG = "EasyTracker";
	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	public void setContext(Context context) {
		Log.d(TAG, "setContext " + context);
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity);
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity);
	}
}
