/*
 * Static helpers that register the HockeyApp login, crash and update managers for an activity or
 * context using the given app id.
 */
package biz.mitetra.cartoon.utils;

import android.app.Activity;
import android.content.Context;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.LoginManager;
import net.hockeyapp.android.UpdateManager;

public class HockeyAppUtils {
	
	public static void register(Activity activity, String APP_ID, String APP_SECRET, Class mainActivity) {
		  LoginManager.register(activity, APP_ID, APP_SECRET,
		  0, mainActivity);
		  // The login is checked against the activity's launch intent, after the login manager has
		  // been registered with the same activity.
		  LoginManager.verifyLogin(activity, activity.getIntent());
	}
	
	public static void checkForCrashes(Context context, String APP_ID) {
		CrashManager.register(context, APP_ID);
	}

	public static void checkForUpdates(Activity activity, String APP_ID) {
		UpdateManager.register(activity, APP_ID);
	}

	/**
	 * Only the update manager is unregistered here.
	 */
	public static void unregister() {
		UpdateManager.unregister();
	}
}
