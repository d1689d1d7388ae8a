// Stand-in for the HockeyApp SDK's CrashManager: no crash reports are collected or sent.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {
	public static void register(Context context, String appId) {
		Log.i("HockeyApp", "CrashManager.register " + appId);
	}
}
