// Stand-in for the Google Analytics v2 SDK: hands out trackers that only log what they are sent.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
	static final String TAG = "GoogleAnalytics";
	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void setDebug(boolean debug) {
		Log.i(TAG, "setDebug " + debug);
	}

	/** Never null. */
	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void closeTracker(Tracker tracker) {
		Log.i(TAG, "closeTracker " + tracker);
	}
}
