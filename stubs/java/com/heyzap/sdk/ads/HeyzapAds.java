// Stand-in for the Heyzap ads SDK: no ad is ever available; calls are only logged.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.util.Log;

public class HeyzapAds {
	static final String TAG = "Heyzap";

	public interface OnStatusListener {
		void onShow(String tag);
		void onClick(String tag);
		void onHide(String tag);
		void onFailedToShow(String tag);
		void onAvailable(String tag);
		void onFailedToFetch(String tag);
		void onAudioStarted();
		void onAudioFinished();
	}

	public static void start(String publisherId, Activity activity) {
		Log.i(TAG, "start " + publisherId);
	}

	public static void changeActivity(Activity activity) {
		Log.i(TAG, "changeActivity " + activity);
	}

	/** No ad is ever on screen, so the back press is never consumed. */
	public static boolean onBackPressed() {
		return false;
	}

	public static void startTestActivity(Activity activity) {
		Log.i(TAG, "startTestActivity (nothing to show)");
	}
}
