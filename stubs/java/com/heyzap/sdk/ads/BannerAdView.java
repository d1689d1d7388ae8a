// Stand-in for the Heyzap ads SDK's banner view: holds no ad.
package com.heyzap.sdk.ads;

import android.util.Log;

public class BannerAdView {
	public void destroy() {
		Log.i(HeyzapAds.TAG, "BannerAdView.destroy");
	}
}
