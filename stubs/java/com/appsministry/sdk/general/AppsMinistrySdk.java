// Stand-in for the AppsMinistry SDK's set-up calls: they are only logged.
package com.appsministry.sdk.general;

import android.content.Context;
import android.util.Log;

public class AppsMinistrySdk {
	public static final String TAG = "AppsMinistry";

	public static void setContext(Context context) {
		Log.i(TAG, "setContext");
	}

	public static void disableSDKLogging() {
		Log.i(TAG, "disableSDKLogging");
	}

	public static void enableSDKLogging() {
		Log.i(TAG, "enableSDKLogging");
	}

	public static void configure(String appId, String apiKey) {
		Log.i(TAG, "configure " + appId);
	}
}
