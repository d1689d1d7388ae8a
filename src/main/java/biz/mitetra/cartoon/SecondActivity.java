/*
 * Hosts a generic screen whose layout id arrives in the launch extras and whose behaviour lives in
 * the static activityMethods delegate, which receives lifecycle, key and saved-state events. The
 * delegate must be assigned before launch; without it, or without a positive layout id, the
 * activity finishes immediately. Analytics sessions follow onStart and onStop, and the ad SDK is
 * pointed at this activity on every resume. PurchasesManager sees activity results first; a search
 * result with code 1 is passed back to this activity's own caller as an episode request.
 */
package biz.mitetra.cartoon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import biz.mitetra.cartoon.purchases.PurchasesManager;
import biz.mitetra.cartoon.utils.Constants;
import biz.mitetra.cartoon.utils.DeviceInfo;
import biz.mitetra.cartoon.utils.Logger;

import com.flurry.android.FlurryAgent;
import com.heyzap.sdk.ads.HeyzapAds;

public class SecondActivity extends Activity {
	
	private final String TAG = SecondActivity.class.getSimpleName();
	
	/**
	 * Static, so it is shared by every instance and must be set by other code before launch;
	 * onCreate rebinds it to the newest instance through setActivity.
	 */
	public static ActivityMethods activityMethods;
	
	/**
	 * Returns result code 1 with a GOTO_EPISODE action intent carrying the given extras, then
	 * closes, passing the request to whichever activity started this one.
	 */
	protected void onLaunchWatchScreenIntent(Bundle extras) {
		Intent intent = new Intent("biz.mitetra.cartoon.GOTO_EPISODE");
		intent.putExtras(extras);
		this.setResult(1, intent);
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    Bundle extras = this.getIntent().getExtras();
	    // -1 marks a missing layout; only positive values are accepted.
	    int layout = extras == null ? -1 : extras.getInt("layout", -1);
	    
	    if (extras != null && layout > 0 && activityMethods != null) {
			Logger.d(TAG, "extras = " + extras + ", savedInstanceState =  " + savedInstanceState);

			this.setContentView(layout);

			activityMethods.setActivity(this);
			
			// Saved state is merged over the launch extras, so on recreation the delegate reads
			// restored values under the same keys.
			if (savedInstanceState != null) 
				extras.putAll(savedInstanceState);
			activityMethods.onCreate(extras);
		} else {
			Logger.w(TAG, "onCreate failed, "
					+ "extras " + extras + ", "
					+ "layout " + layout + ", "
					+ "activityMethods = " + activityMethods);
			this.finish();
		}
		
		// Runs in both branches, even after finish has been requested.
		DeviceInfo.getInstance().configureScreen(this);
	}

	@Override
	protected void onResume() {
		HeyzapAds.changeActivity(this);
		if (activityMethods != null) {
			activityMethods.onShow();
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		// The analytics key is an app constant looked up by name.
		FlurryAgent.onStartSession(this, MyCoreApplication.getAppConstantByName("FLUFFY_ID"));
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this.getApplicationContext());
		if (activityMethods != null) {
			activityMethods.onStop();
		}
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hosted screen handles keys first, e.g. Back navigates up from a node's children.
		if (activityMethods != null && activityMethods.onKeyDown(keyCode, event)) return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		Logger.d(TAG,"onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The delegate writes its state into the bundle before it is logged and saved; onCreate
		// merges that state back into the extras.
		if (activityMethods != null) activityMethods.onSaveInstanceState(outState);
		Logger.v(TAG, "onSaveInstanceState bundle = " + outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean ok = PurchasesManager.getInstance().onActivityResult(requestCode, resultCode, data);
		if (!ok) {
			// A search screen that returns code 1 with extras causes this screen to return those
			// same extras upward through onLaunchWatchScreenIntent.
			if (requestCode == Constants.Activities.SEARCH && resultCode == 1) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null)
						this.onLaunchWatchScreenIntent(extras);
				}
			} else if (requestCode == Constants.Activities.VIDEO_PLAYER && resultCode == 1) {
				boolean isPurchased = false;
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null)
						isPurchased = extras.containsKey("purchase") ? extras.getBoolean("purchase") : isPurchased;
				}
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
