// Stand-in for the AppsMinistry SDK's push service: registers nothing, receives no push.
package com.appsministry.sdk.push;

import android.util.Log;

import com.appsministry.sdk.general.AppsMinistrySdk;

public class PushService {
	private static final PushService INSTANCE = new PushService();

	public static PushService getInstance() {
		return INSTANCE;
	}

	public void startSessionWithSenderId(String senderId) {
		Log.i(AppsMinistrySdk.TAG, "startSessionWithSenderId " + senderId);
	}
}
