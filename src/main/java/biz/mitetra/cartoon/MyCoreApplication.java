/*
 * Application base that sets up the process-wide services before any activity runs. onCreate
 * stores the context, lets a subclass fill the constants map through initAppConstants, then opens
 * the database and sets up preferences, the content fetch task and purchases. It resets
 * serverListLoaded so each new process fetches the list again, and does version and bitmap setup
 * on a background thread. onTerminate releases purchases and the database.
 */
package biz.mitetra.cartoon;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.cartoon.purchases.PurchasesManager;
import biz.mitetra.cartoon.utils.BitmapLoader;
import biz.mitetra.cartoon.utils.CommonUtils;
import biz.mitetra.server.general.FetchContentListTask;

import java.util.HashMap;
import java.util.Map;

public abstract class MyCoreApplication extends Application {

	private static Context context;
	protected static int SERVICE_ID = 115;
	protected static String APP_TAG = "winx";
	/**
	 * Filled by initAppConstants. getAppConstantByName returns null for any key that was never
	 * put.
	 */
	protected static Map<String, String> constants = new HashMap<String, String>();

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {

        long startTime = System.currentTimeMillis();
        
        context = getApplicationContext();

		// Runs first, so later code such as the analytics lookups in MainCoreActivity finds its
		// keys.
		initAppConstants ();
		try {

			DBAdapter.getInstance().open(getApplicationContext());

			SharedPreferences settings = PreferencesSingleton.init(getApplicationContext());
			// Cleared on every process start, so MainCoreActivity.onStart fetches the server list
			// again.
			settings.edit().putBoolean("serverListLoaded", false).commit();
			FetchContentListTask.init(R.string.network_error_try_again);
			PurchasesManager.init(getApplicationContext());

			new Thread() {
				@Override
				public void run() {

					CommonUtils.setAppVersion(getApplicationContext());
				
					BitmapLoader.init(getResources().getDisplayMetrics().densityDpi);

					super.run();
				}
			}.start();

		} catch (Throwable ex) {
			Log.e(getAppConstantByName("APP_TAG"), "MyCoreApplication error.", ex);
		}
		super.onCreate();
		Log.i("", "Application onCreate() processed in "
				+ (System.currentTimeMillis() - startTime) + "ms");
        
	}

	@Override
	public void onTerminate() {
		Log.e("", "Application terminates");
		PurchasesManager.getInstance().onDestroy();
		DBAdapter.getInstance().close();
		super.onTerminate();
	}

	protected void initAppConstants(){
		
	}

	public static String getAppConstantByName (String constantName) {
		return constants.get(constantName);
	}
	
	public static int getSERVICE_ID() {
		return SERVICE_ID;
	}

	public static String getAppTag() {
		return APP_TAG;
	}

}
