/*
 * Base launcher activity that runs the splash sequence, starts the analytics and purchase
 * sessions, kicks off the server content-list fetch, and offers the periodic rate-the-app dialog.
 * onCreate decides whether to show the splash dialog or to let onStart call onShow directly, using
 * showOnCreate. When the splash ends, removeSplashScreen calls onShow, then processRateDialog,
 * then showRichMedia. Subclasses supply layout and view IDs through getResourcesId and react to
 * returned search or second-screen results through onLaunchWatchScreenIntent. The launch counter
 * and the server-load flags live in PreferencesSingleton, so they outlast the activity.
 */
package biz.mitetra.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.cartoon.purchases.PurchasesManager;
import biz.mitetra.cartoon.utils.Analytics;
import biz.mitetra.cartoon.utils.AnimationFinishedListener;
import biz.mitetra.cartoon.utils.Constants;
import biz.mitetra.cartoon.utils.DeviceInfo;
import biz.mitetra.cartoon.utils.Logger;
import biz.mitetra.server.general.FetchContentListTask;
import biz.mitetra.server.general.ServerAdapter;

import com.appsministry.sdk.richmedia.AMRichMedia;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public abstract class MainCoreActivity extends Activity {

	/**
	 * Set while the splash sequence is running; cleared again in onStart.
	 */
	protected boolean isAnimating = false;
	/**
	 * When true, onStart calls onShow itself because no splash will call it. onCreate sets it when
	 * the splash is skipped, and onStop sets it so that a restart goes straight to onShow.
	 */
	protected boolean showOnCreate = false;
	
   	protected Dialog mSplashDialog;

	/**
	 * Abstract keys passed to getResourcesId, which a subclass maps to its own layout, drawable
	 * and view IDs.
	 */
	protected final int splashscreen = 1;
	protected final int second_splash = 2;
	protected final int splash_image = 3;
	protected final int splash_copyright_text = 4;

	private final String TAG = "CartoonsCoreActivity";
	private static boolean firstLaunch = true;

	private Tracker gaTracker;

	/**
	 * Time the market page was opened from the rate dialog. Zero means the market was never opened
	 * from it, so processMarketRateAction ignores the result.
	 */
	private long votationStartTime = 0;

	protected abstract int getResourcesId(int resourceName);
	
	protected Typeface getFont() {
		return ContentStorageAdapter.getInstance().getFontAppetite();
	}
	
	public MainCoreActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		long startTime = System.currentTimeMillis();
		Log.i(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = getResources().getDisplayMetrics();

		DeviceInfo.init(display.getWidth(), display.getHeight(), dm.densityDpi);
		DeviceInfo.getInstance().configureScreen(this);

		ContentStorageAdapter.init(getApplicationContext());

		// An intent carrying hasWatchScreenExtras opens the watch screen directly, so the splash
		// is skipped.
		Bundle extras = getIntent().getExtras();
		boolean lanchWatchScreenDirectly = (extras != null && extras
				.getBoolean("hasWatchScreenExtras", false));
		showOnCreate = false;

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		
		// The splash also waits if the screen is off. In that case onShow runs from onStart
		// instead.
		if (!lanchWatchScreenDirectly &&
			pm.isScreenOn()) {
			// Holds the MyStateSaver returned by onRetainNonConfigurationInstance when the
			// activity is recreated after a configuration change. doShowSplashScreen tells whether
			// the splash was still up, and if so it is restarted on the new instance.
			MyStateSaver data = (MyStateSaver) getLastNonConfigurationInstance();
			if (data != null) {
				if (data.doShowSplashScreen)
					showSplashScreen();
				else
					showOnCreate = true;
			} else {
				showSplashScreen();
			}
		} else {
			showOnCreate = true;
		}

		firstLaunch = false;

		// Get an Analytics tracker
		GoogleAnalytics.getInstance(getApplicationContext()).setDebug(true);
		gaTracker = GoogleAnalytics.getInstance(getApplicationContext())
				.getTracker(MyCoreApplication.getAppConstantByName("ANALYTICS_ID"));
		
		// Reads the launch URI off the main thread. A utm_source parameter sets the campaign from
		// the URI path. Failing that, a referrer parameter is passed to the tracker as is.
		new Thread(new Runnable() {
	        @Override
	        public void run() {
	            Uri oUri = MainCoreActivity.this.getIntent().getData();
	            if( oUri != null ){
	                if (oUri.getQueryParameter("utm_source") != null) {
	                	gaTracker.setCampaign(oUri.getPath());
	            	} else if (oUri.getQueryParameter("referrer") != null) {
	            		gaTracker.setReferrer(oUri.getQueryParameter("referrer"));
	            	}
	            }
	        }
	    }).start();

		Log.i("", "MainActivity onCreate processed in "
				+ (System.currentTimeMillis() - startTime) + "ms");	
		
	}

	@Override
	protected void onStart() {

		Log.i(TAG, TAG + " onStart");
		if (showOnCreate) {
			onShow();
		}

		Log.i("Flurry", "FlurryAgentVersion: " + FlurryAgent.getReleaseVersion());
		FlurryAgent.onStartSession(this, MyCoreApplication.getAppConstantByName("FLUFFY_ID"));
		if (gaTracker != null) {
			gaTracker = GoogleAnalytics.getInstance(getApplicationContext())
					.getTracker(MyCoreApplication.getAppConstantByName("ANALYTICS_ID"));
		}
		gaTracker.sendView(MainCoreActivity.class.getName());

		DBAdapter.getInstance().open(getApplicationContext());
		PurchasesManager.getInstance().onStart();
		
		// The server list is fetched only if it has not been loaded, the device is online, and no
		// fetch is already in process. The listener is registered before execute so the completion
		// callback is not missed.
		boolean contentFetchlaunched = false;
		if (!PreferencesSingleton.getInstance().getBoolean("serverListLoaded", false)) {
			if (ServerAdapter.getInstance().checkInternetConnection(((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)))
					&& FetchContentListTask.getInstance().getStatus() != Constants.Status.inprocess) {
				final Runnable contentListLoaded = new Runnable () {
		            @Override
		            public void run() {
		                onContentListLoaded ();
		            }
		        };
				FetchContentListTask.getInstance().registerCompleteListener(contentListLoaded);
				FetchContentListTask.getInstance().execute();
				contentFetchlaunched = true;
			}
		} else if (!PreferencesSingleton.getInstance().getBoolean("serverContentUpdated", false)) {
			Log.i(TAG, "onStart(). FetchContentListTask had worked but onContentListLoaded wasn't called. Launch onContentListLoaded()");
			onContentListLoaded();
		}
		Log.d(TAG, "onStart()::FetchContentListTask was " + (contentFetchlaunched ? "launched" : "skipped. Server content loaded = " + PreferencesSingleton.getInstance().getBoolean("serverListLoaded", false)));
		
		
		isAnimating = false;

		super.onStart();
		
	}
	
	/**
	 * Persists serverContentUpdated so onStart does not replay this step. A subclass override has
	 * to call super, or the flag stays false and the step runs on every start.
	 */
	protected void onContentListLoaded () {
		PreferencesSingleton.getInstance().edit().putBoolean("serverContentUpdated", true).commit();
		Log.i(TAG, "onContentListLoaded()");
	}
	

	@Override
	protected void onStop() {
		Log.i(TAG, TAG + " onStop");

		FlurryAgent.onEndSession(this);
		GoogleAnalytics.getInstance(this).closeTracker(gaTracker);
		PurchasesManager.getInstance().onStop();

		// Dialogs are closed here so neither outlives the visible activity. showOnCreate is then
		// set so the next onStart shows content without a splash.
		if (mSplashDialog != null) {
			mSplashDialog.dismiss();
		}
		if (mRateDialog != null && mRateDialog.isShowing()) {
			mRateDialog.cancel();
		}
		showOnCreate = true;
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.i(TAG, TAG + " onPause");
		super.onPause();
	}

	@Override
	protected void onResume() {
		Logger.e(TAG, "call onResume");
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, TAG + " onDestroy");
		DBAdapter.getInstance().finalize();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Log.i(MyCoreApplication.getAppConstantByName("APP_TAG"), "onLowMemory()");
		System.gc();
		System.gc();
		Runtime.getRuntime().gc();
		super.onLowMemory();
	}

	protected void processMarketRateAction() {
		// A market visit longer than 8 seconds counts as a vote
		if (votationStartTime > 0 && (System.currentTimeMillis() - votationStartTime) > 8000) {
			// Writes Integer.MAX_VALUE into the same counter that processRateDialog increments and
			// compares. For example, a return after 10000 ms exceeds 8000, so this write happens.
			PreferencesSingleton.getInstance().edit().putInt("launchesCount", Integer.MAX_VALUE).commit();

		}
	}
	@Override
	 public Object onRetainNonConfigurationInstance() {

        final MyStateSaver data = new MyStateSaver();
        if (mSplashDialog != null) {
            data.doShowSplashScreen = true;
            removeSplashScreen();
        }
        return data;
    }
 
	protected void onShow() {
		
	}

    /**
     * Shows the first splash image. After 3000 ms it fades that image out, and when the fade ends
     * it swaps in second_splash and fades it in. After another 3000 ms it calls
     * removeSplashScreen, so the whole sequence is roughly six seconds plus the animations.
     */
    protected void showSplashScreen() {

        isAnimating = true;

        // Dismisses any earlier splash dialog before its reference is replaced.
        if( mSplashDialog != null ) {
            mSplashDialog.dismiss();
        }

        //use custom style
        mSplashDialog = new Dialog( this, R.style.SplashScreen);    

        //attach the custom layout to the splash screen dialog
        mSplashDialog.setContentView(getResourcesId(splashscreen));
        //set the splash dialog to not be cancelable to ensure it stays visible 
        mSplashDialog.setCancelable(false);

        //show the custom dialog
        mSplashDialog.show();
        
        final Handler handler = new Handler();
        final ImageView splash = (ImageView) mSplashDialog.findViewById(getResourcesId(splash_image));
        final Animation fadein = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_in);
        final Animation fadeout = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_out);
        final TextView splashCopyright = (TextView) mSplashDialog.findViewById(getResourcesId(splash_copyright_text));
        Animation copyrightFadeOut2 = null;
        
        /**setting typeface */
        if (splashCopyright != null) {
			splashCopyright.setTypeface(getFont());
			copyrightFadeOut2 = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_out);
		}
		
        // copy for annonym class scope
        final Animation copyrightFadeOutRef = copyrightFadeOut2;
        
        // The listener is attached before the delayed runnable starts the fade-out, so the image
        // swap fires on that fade's end.
        fadeout.setAnimationListener(new AnimationFinishedListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                splash.setImageResource(getResourcesId(second_splash));
                splash.startAnimation(fadein);
                
                if (splashCopyright != null) {
                    splashCopyright.setText(R.string.appsministry_copyright);
                    splashCopyright.setTextSize(splashCopyright.getTextSize());

                    // flip copyright animation with logo
                    splashCopyright.startAnimation(fadein);
                }
            }
        });
         
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splash.startAnimation(fadeout);
                
                if (splashCopyright != null) {
                    splashCopyright.setAnimation(copyrightFadeOutRef);
                }

                handler.postDelayed(new Runnable() {
                    public void run() {                       
                        removeSplashScreen();
                    }
                }, 3000);
            }
        }, 3000);
    }
	/**
	 * Fades out the splash, then dismisses and clears the dialog and runs onShow, the rate dialog
	 * and rich media in that order. With no splash dialog, only the rate dialog and rich media
	 * run, because onShow has already been called from onStart.
	 */
	private void removeSplashScreen() {
		
		final long startTime = System.currentTimeMillis();

        if( mSplashDialog != null ) {
		    Animation fadeout = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_out);
		    final ImageView splash = (ImageView) mSplashDialog.findViewById(getResourcesId(splash_image));
		    final TextView splashCopyright = (TextView) mSplashDialog.findViewById(getResourcesId(splash_copyright_text));
		    if (splashCopyright != null) {
		    splashCopyright.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_out));
		    }


		    splash.startAnimation(fadeout);

		    fadeout.setAnimationListener(new AnimationFinishedListener() {
		        @Override
		        public void onAnimationEnd(Animation animation) {
		            long onAnimEndStart = System.currentTimeMillis();
		            mSplashDialog.dismiss();
		            // Cleared so onStop, onRetainNonConfigurationInstance and showSplashScreen see
		            // that no splash is showing.
		            mSplashDialog = null;
		            onShow();
		             

		            Log.i("", "MainActivity removeSplashScreen().onAnimationEnd onShow processed in "
							+ (System.currentTimeMillis() - onAnimEndStart) + "ms");
		            processRateDialog();

		            showRichMedia();
		            
		            Log.i("", "MainActivity removeSplashScreen().onAnimationEnd processed in "
							+ (System.currentTimeMillis() - onAnimEndStart) + "ms, onAnimationEnd launched is " + (onAnimEndStart - startTime) + "ms");
		        }
		    });
			
        } else {
            processRateDialog();

            showRichMedia();
        
        }
	}

	protected static final String ANALYTICS_RICHMEDIA_CATEGORY = "RICHMEDIA";
	protected static final String ANAYLTICS_SHOW_RM_ACTION = "show_rm_banner";
	protected static final String ANAYLTICS_TAP_RM_ACTION = "tap_rm_banner";
	protected static final String ANAYLTICS_CLOSE_RM_ACTION = "close_rm_banner";
	

	/**
	 * Asks the rich media SDK to show its banner and logs an event when it appears. After
	 * completion it logs a tap if the banner was shown and clicked, or a close if it was shown but
	 * not clicked. Nothing is logged if it was not shown.
	 */
	protected void showRichMedia() {
		Logger.e("CartoonsCoreActivity", "showRichMedia");
		AMRichMedia.getInstance().show(new AMRichMedia.AMRichMediaCompletionListener() {

			@Override
			public void showing() {
				Analytics.logEvent(ANALYTICS_RICHMEDIA_CATEGORY, ANAYLTICS_SHOW_RM_ACTION);
			}

			@Override
			public void completion(boolean didShow, boolean didClick) {
				if (didShow && didClick) {
					Analytics.logEvent(ANALYTICS_RICHMEDIA_CATEGORY, ANAYLTICS_TAP_RM_ACTION);
				} else if (didShow && !didClick) {
					Analytics.logEvent(ANALYTICS_RICHMEDIA_CATEGORY, ANAYLTICS_CLOSE_RM_ACTION);
				}
			}
		});
	}

	
    /**
     * State carried across a configuration change through onRetainNonConfigurationInstance.
     */
    private class MyStateSaver {
        public boolean doShowSplashScreen = false;
    }

    abstract void onLaunchWatchScreenIntent (Bundle extras);

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// PurchasesManager gets the result first. When it reports the result as handled, nothing
    	// else runs, not even super.
    	if ( PurchasesManager.getInstance().onActivityResult(requestCode, resultCode, data) ) {

    	} else {
			// Search and second-screen results with result code 1 and non-null extras open the
			// watch screen through the subclass hook.
			if (requestCode == Constants.Activities.SEARCH && resultCode == 1)	{
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						onLaunchWatchScreenIntent(extras);
					}
				}
			}
			else if (requestCode == Constants.Activities.SECOND_ACTIVITY && resultCode == 1) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						onLaunchWatchScreenIntent(extras);
					}
				}
			}
			else if (requestCode == Constants.Activities.PLAY_MARKET) {

				processMarketRateAction();
				
			}
			super.onActivityResult(requestCode, resultCode, data);
    	}

    }
    
    private Dialog mRateDialog;
    /**
     * Counts launches in preferences and shows the rate dialog once the count reaches
     * SHOW_RATE_DIALOG_PERIOD, then starts counting from zero again. For example, with a stored 4
     * the count becomes 5. If that reaches the period, 0 is stored and the dialog appears.
     * Otherwise 5 is stored.
     */
    private void processRateDialog() {
    	long startTime = System.currentTimeMillis();
    	/**
    	 * write launch count to prefs
    	 */
    	int launchesCount = PreferencesSingleton.getInstance().getInt("launchesCount", 0) + 1;
    	
    	if (launchesCount <= Integer.MAX_VALUE - 10) {
        	
    		if (launchesCount >= Constants.SHOW_RATE_DIALOG_PERIOD) {
    			
        		launchesCount = 0;
    			// Cancels any rate dialog already showing so two are never stacked.
    			if (mRateDialog != null && mRateDialog.isShowing()) {
    				mRateDialog.cancel();
    			}
    			
                String message = String.format(getString(R.string.rate_dialog_text), MyCoreApplication.getAppConstantByName("APP_TITLE"));
    	    	mRateDialog = new AlertDialog.Builder(this)
    	    	                            .setMessage(message)
    	    	                            .setNegativeButton(R.string.later, null)
    	                                    .setPositiveButton(R.string.vote_app, new DialogInterface.OnClickListener() {
    																// Opens this app's market page for a result.
    																// votationStartTime is set even if the launch
    																// throws, and the later check in onActivityResult
    																// only runs when the market returns a result.
    																public void onClick(DialogInterface dialog, int which) {
    															
    																	try {
    																			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
    																					.parse("market://details?id=" + getApplicationContext().getPackageName()));
    																			startActivityForResult(intent, Constants.Activities.PLAY_MARKET);
    																			
    																		} catch (Exception e) {
    																			
    																		}
    																	votationStartTime = System.currentTimeMillis();
    																}
    	                                    })
    	                                    .setNeutralButton(R.string.cancel_voting, new DialogInterface.OnClickListener() {
    										
    										@Override
    										public void onClick(DialogInterface dialog, int which) {
    											// "Cancel voting" stores Integer.MAX_VALUE in the
    											// counter. The "later" button has no listener and
    											// only closes the dialog, leaving the stored 0.
    											PreferencesSingleton.getInstance().edit().putInt("launchesCount", Integer.MAX_VALUE).commit();
    											dialog.dismiss();
    										}
    									})
    	    	                            .create();
    	    	
    	    	mRateDialog.show();
    		}
    		
        	// Runs after show, so the 0 is stored before any button is pressed. A button pressed
        	// later overwrites it.
        	PreferencesSingleton.getInstance().edit().putInt("launchesCount", launchesCount).commit();	
    		
    	}
    }
}
