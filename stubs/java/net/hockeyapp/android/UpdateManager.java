// Stand-in for the HockeyApp SDK's UpdateManager: never finds an update.
package net.hockeyapp.android;

import android.app.Activity;
import android.util.Log;

public class UpdateManager {
	public static void register(Activity activity, String appId) {
		Log.i("HockeyApp", "UpdateManager.register " + appId);
	}

	public static void unregister() {
		Log.i("HockeyApp", "UpdateManager.unregister");
	}
}
