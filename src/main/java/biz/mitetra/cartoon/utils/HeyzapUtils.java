/*
 * Wraps the Heyzap ad SDK in a lazily made singleton that is the status listener for incentivized,
 * video and interstitial ads. start must run first: it starts the SDK with the publisher id,
 * prefetches all three formats and registers the singleton as their listener. show displays the
 * first format that is ready, in the order incentivized, video, interstitial, and records which
 * one in three flags. The hide, show-failure and fetch-failure callbacks then refetch that format.
 * The outside listener's hide() runs when an ad closes, fails to show, or when none is ready.
 */
package biz.mitetra.cartoon.utils;

import android.app.Activity;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;
import com.heyzap.sdk.ads.VideoAd;

public class HeyzapUtils implements HeyzapAds.OnStatusListener {
	private static final String TAG = "HeyzapUtils";
	private static final String ANALYTICS_CATEGORY = "PROFIT";
	private static final String ANALYTICS_ADS_ACTION = "show_ads";

	private static HeyzapUtils instance;
	
	public interface HeyzapUtilsListener {
		public void hide();
	}

	private Activity activity;
	private HeyzapUtilsListener heyzapUtilsListener;
	
	/**
	 * After show displays an ad exactly one of these flags is true. All three stay false until the
	 * first display, so callbacks before that refetch nothing.
	 */
	private boolean videoAd = false;
	private boolean incentiveAd = false;
	private boolean interstitialAd = false;

	private HeyzapUtils() {

	}

	public static HeyzapUtils getInstance() {
		if (instance == null) {
			instance = new HeyzapUtils();
		}
		return instance;
	}
	
	/**
	 * Hands the back press to the SDK and returns its boolean unchanged.
	 */
	public static boolean onBackPressed() {
		return HeyzapAds.onBackPressed();
	}

	public void start(Activity activity, String PUBLISHER_ID) {
		this.activity = activity;
		HeyzapAds.start(PUBLISHER_ID, this.activity);
		VideoAd.fetch();
		InterstitialAd.fetch();
		IncentivizedAd.fetch();
		// The listener registered is the singleton, which is this object when start is called
		// through getInstance().
		VideoAd.setOnStatusListener(HeyzapUtils.getInstance());
		InterstitialAd.setOnStatusListener(HeyzapUtils.getInstance());
		IncentivizedAd.setOnStatusListener(HeyzapUtils.getInstance());
	}

	public void setHeyzapUtilsListener(HeyzapUtilsListener heyzapUtilsListener) {
		this.heyzapUtilsListener = heyzapUtilsListener;
	}

	public static void changeActivity(Activity a) {
		// show() displays on the activity given last, and no longer holds the earlier one.
		getInstance().activity = a;
		HeyzapAds.changeActivity(a);
	}

	public void show() {
		// The check order sets the priority: incentivized first, then video, then interstitial.
		if (IncentivizedAd.isAvailable()) {
			videoAd = false;
			incentiveAd = true;
			interstitialAd = false;
			IncentivizedAd.display(activity);
			Logger.e(TAG, "show IncentivizedAd");
		} else if (VideoAd.isAvailable()) {
			videoAd = true;
			incentiveAd = false;
			interstitialAd = false;
			VideoAd.display(activity);
			Logger.e(TAG, "show VideoAd");
		} else if (InterstitialAd.isAvailable()) {
			videoAd = false;
			incentiveAd = false;
			interstitialAd = true;
			InterstitialAd.display(activity);
			Logger.e(TAG, "show InterstitialAd");
		} else {
			// When no format is ready, all three are fetched again and the listener is told at
			// once, so the caller does not wait for an ad.
			IncentivizedAd.fetch();
			InterstitialAd.fetch();
			VideoAd.fetch();
			hide();
			Logger.e(TAG, "no show Ad from HeyZap");
		}
	}

	private void hide() {
		if (heyzapUtilsListener != null) {
			heyzapUtilsListener.hide();
		}
	}

	@Override
	public void onShow(String tag) {
		Logger.e(TAG, "onShow: " + tag);
		// Each shown ad logs one analytics event under the PROFIT category.
		Analytics.logEvent(ANALYTICS_CATEGORY, ANALYTICS_ADS_ACTION);
	}

	@Override
	public void onClick(String tag) {
		Logger.e(TAG, "onClick: " + tag);
	}

	@Override
	public void onHide(String tag) {
		// The tag is ignored when choosing what to refetch; the choice comes from the flags set by
		// the latest show.
		if (videoAd) {
			VideoAd.fetch();
			Logger.e(TAG, "onHide: " + tag +" VideoAd reFetcth");
		} else if (incentiveAd) {
			IncentivizedAd.fetch();
			Logger.e(TAG, "onHide: " + tag +" IncentivizedAd reFetcth");
		} else if (interstitialAd) {
			InterstitialAd.fetch();
			Logger.e(TAG, "onHide: " + tag +" InterstitialAd reFetcth");
		}
		hide();
	}

	@Override
	public void onFailedToShow(String tag) {
		Logger.e(TAG, "onFailedToShow: " + tag);
		if (videoAd) {
			VideoAd.fetch();
		} else if (incentiveAd) {
			IncentivizedAd.fetch();
		} else if (interstitialAd) {
			InterstitialAd.fetch();
		}
		hide();
	}

	@Override
	public void onAvailable(String tag) {
		Logger.e(TAG, "onAvailable: " + tag);
	}

	@Override
	public void onFailedToFetch(String tag) {
		Logger.e(TAG, "onFailedToFetch: " + tag);
		// A fetch failure retries the format that was last shown, not the one named in the tag.
		if (videoAd) {
			VideoAd.fetch();
		} else if (incentiveAd) {
			IncentivizedAd.fetch();
		} else if (interstitialAd) {
			InterstitialAd.fetch();
		}
	}

	@Override
	public void onAudioStarted() {
		Logger.e(TAG, "onAudioStarted");
	}

	@Override
	public void onAudioFinished() {
		Logger.e(TAG, "onAudioFinished");
	}

}
