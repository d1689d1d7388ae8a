/*
 * Sends one event per call to the Analytics tracker whose id comes from the app constants. Any
 * exception is logged and swallowed instead of being passed up.
 */
package biz.mitetra.cartoon.utils;

import biz.mitetra.cartoon.MyCoreApplication;

import com.google.analytics.tracking.android.GoogleAnalytics;

/**
 * Google Analytics event wrapper. Called from worker threads too; never throws.
 */
public final class Analytics {

	private static final String TAG = "Analytics";

	private Analytics() {
	}

	public static void logEvent(String category, String action) {
		// Sends the event with no label.
		logEvent(category, action, null);
	}

	public static void logEvent(String category, String action, String label) {
		try {
			// The instance and the tracker are fetched on every call rather than kept.
			GoogleAnalytics.getInstance(MyCoreApplication.getContext())
					.getTracker(MyCoreApplication.getAppConstantByName(Constants.AppConstNames.ANALYTICS_ID))
					.sendEvent(category, action, label, null);
		} catch (Exception e) {
			Logger.e(TAG, "logEvent failed: " + e);
		}
	}
}
