/*
 * Holds one app-private SharedPreferences, so init must run before getInstance, which otherwise
 * throws.
 */
package biz.mitetra.cartoon.db;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesSingleton {

	private static final String PREFS_NAME = "WinxPreferenses";

	private static SharedPreferences instance = null;

	public static SharedPreferences getInstance() {
		if (instance == null) {
			throw new RuntimeException("SharedPreferences wasn't set");
		}
		return instance;
	}

	public static SharedPreferences init(Context c) {
		// Each call re-fetches and replaces the stored instance.
		instance = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return instance;
	}

}
