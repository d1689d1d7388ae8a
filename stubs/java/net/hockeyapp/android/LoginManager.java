// Stand-in for the HockeyApp SDK's LoginManager: no sign-in is asked for; every launch passes.
package net.hockeyapp.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LoginManager {
	public static void register(Context context, String appId, String appSecret, int mode, Class<?> activity) {
		Log.i("HockeyApp", "LoginManager.register " + appId + " mode " + mode + " " + activity);
	}

	public static void verifyLogin(Activity activity, Intent intent) {
		Log.i("HockeyApp", "LoginManager.verifyLogin " + activity);
	}
}
