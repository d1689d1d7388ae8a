// Stand-in for the Google Analytics v2 SDK's GAServiceManager: there is no queue to dispatch.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {
	private static final GAServiceManager INSTANCE = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return INSTANCE;
	}

	public void dispatch() {
		Log.i(GoogleAnalytics.TAG, "dispatch");
	}
}
