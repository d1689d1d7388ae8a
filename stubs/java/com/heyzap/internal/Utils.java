// Stand-in for the Heyzap ads SDK's internal Utils: answers isTablet from the screen configuration.
package com.heyzap.internal;

import android.content.Context;

public class Utils {
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
}
