// Stand-in for the AppsMinistry SDK's rich media: shows nothing and reports completion(false, false).
package com.appsministry.sdk.richmedia;

import android.util.Log;

import com.appsministry.sdk.general.AppsMinistrySdk;

import java.util.Map;

public class AMRichMedia {
	private static final AMRichMedia INSTANCE = new AMRichMedia();

	public interface AMRichMediaCompletionListener {
		void showing();
		void completion(boolean didShow, boolean didClick);
	}

	public static AMRichMedia getInstance() {
		return INSTANCE;
	}

	public void startSessionWithOptions(Map<String, Object> options) {
		Log.i(AppsMinistrySdk.TAG, "startSessionWithOptions " + options);
	}

	/** Nothing to show: the listener is told at once (on the caller's thread) that nothing was shown. */
	public void show(AMRichMediaCompletionListener listener) {
		Log.i(AppsMinistrySdk.TAG, "show (nothing to show)");
		if (listener != null)
			listener.completion(false, false);
	}

	public void onDestroy() {
		Log.i(AppsMinistrySdk.TAG, "onDestroy");
	}
}
