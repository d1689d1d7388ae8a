// Stand-in for the Heyzap ads SDK's IncentivizedAd: no ad is ever available; calls are only logged.
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.util.Log;

public class IncentivizedAd {
	public static void fetch() {
		Log.i(HeyzapAds.TAG, "IncentivizedAd.fetch");
	}

	public static boolean isAvailable() {
		return false;
	}

	public static void display(Activity activity) {
		Log.i(HeyzapAds.TAG, "IncentivizedAd.display (nothing to show)");
	}

	public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
		Log.i(HeyzapAds.TAG, "IncentivizedAd.setOnStatusListener");
	}
}
