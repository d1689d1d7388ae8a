// Stand-in for the Google Analytics v2 SDK's Tracker: every hit is only logged.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setCampaign(String campaign) {
		log("setCampaign " + campaign);
	}

	public void setReferrer(String referrer) {
		log("setReferrer " + referrer);
	}

	public void sendView(String screen) {
		log("sendView " + screen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		log("sendEvent " + category + "/" + action + "/" + label + "/" + value);
	}

	public void sendTransaction(Transaction transaction) {
		log("sendTransaction " + transaction);
	}

	private void log(String s) {
		Log.i(GoogleAnalytics.TAG, trackingId + ": " + s);
	}

	@Override
	public String toString() {
		return "Tracker " + trackingId;
	}
}
