/*
 * Runs the launcher. After the base class's splash it sets the main layout, starts the
 * crash-report and SDK helpers, and wires one button per cartoon root. A cartoon click marks that
 * root's new episodes as old and opens the video screen in SecondActivity; the screen object is
 * handed over through a static field before the start. New-episode counts are read again whenever
 * the screen shows or the content list finishes loading. They are written both to the preferences
 * and to the badges.
 */
package biz.mitetra.cartoon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.cartoon.utils.AppSpecificConstants;
import biz.mitetra.cartoon.utils.AppsMinistrySdkConfiguration;
import biz.mitetra.cartoon.utils.AppsMinistrySdkUtils;
import biz.mitetra.cartoon.utils.Constants;
import biz.mitetra.cartoon.utils.HeyzapUtils;
import biz.mitetra.cartoon.utils.HockeyAppUtils;
import biz.mitetra.cartoon.utils.NeomultConstants;
import biz.mitetra.cartoon.utils.NeomultPreferencesKeys;
import biz.mitetra.neomult.BuildConfig;
import biz.mitetra.neomult.R;
import biz.mitetra.neomult.screens.NeomultInfoScreen;
import biz.mitetra.neomult.screens.NeomultVideoContentScreen;

/**
 * The launcher: the splash, then the main screen with a button per cartoon showing its count of
 * new episodes, an info button and a search button.
 */
public class NeomultMainActivity extends MainCoreActivity implements NeomultPreferencesKeys {

	/** The cartoon roots, in the order of NeomultConstants.CartoonId (1, 2, 3). */
	private static final int[] ROOT_IDS = {387, 315, 318};
	/**
	 * Preference keys per cartoon, with rows in ROOT_IDS order. Column k of a row stores column k
	 * of that cartoon's row of counts.
	 */
	private static final String[][] COUNT_KEYS = {
			{lunticTotalEpisodes, lunticNewEpisodes, lunticNewLastPos},
			{barbosTotalEpisodes, barbosNewEpisodes, barbosNewLastPos},
			{bogatyrTotalEpisodes, bogatyrNewEpisodes, bogatyrNewLastPos}};
	/**
	 * Button ids and badge ids, both in ROOT_IDS order.
	 */
	private static final int[] CARTOON_BUTTONS = {R.id.main_cartoon1_btn, R.id.main_cartoon2_btn, R.id.main_cartoon3_btn};
	private static final int[] NEW_COUNTS = {R.id.main_cartoon1_new, R.id.main_cartoon2_new, R.id.main_cartoon3_new};

	@Override
	protected int getResourcesId(int key) {
		// Only the four splash keys of the base class are mapped; any other key gives 0.
		if (key == splashscreen) return R.layout.splash;
		if (key == second_splash) return R.drawable.second_splash;
		if (key == splash_image) return R.id.splash_image;
		if (key == splash_copyright_text) return R.id.splash_copyright_text;
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Crash reports are checked on every start; the update check runs only in debug builds.
		HockeyAppUtils.register(this, NeomultConstants.HOCKEY_APP_ID, NeomultConstants.HOCKEY_APP_SECRET, NeomultMainActivity.class);
		HockeyAppUtils.checkForCrashes(this, NeomultConstants.HOCKEY_APP_ID);
		if (BuildConfig.DEBUG) {
			HockeyAppUtils.checkForUpdates(this, NeomultConstants.HOCKEY_APP_ID);
		}
		// Before the splash ends, so that its rich media has a session.
		AppsMinistrySdkUtils.getInstance().init(new AppsMinistrySdkConfiguration.Builder(getApplicationContext())
				.setAppId(NeomultConstants.APPSMINISTRY_APP_ID).setApiKey(NeomultConstants.APPSMINISTRY_API_KEY)
				.setSenderId(MyCoreApplication.getAppConstantByName("GCM_ID"))
				.setScreenOrientation(AppsMinistrySdkConfiguration.ScreenOrientation.SCREEN_ORIENTATION_LANDSCAPE)
				.build());
		HeyzapUtils.getInstance().start(this, NeomultConstants.HEYZAP_PUBLISHER_ID);

		// rootId is copied into a final local, so each listener opens its own cartoon rather than
		// the one from the loop's last pass.
		for (int i = 0; i < ROOT_IDS.length; i++) {
			final int rootId = ROOT_IDS[i];
			findViewById(CARTOON_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCartoon(rootId, new Bundle());
				}
			});
		}
		findViewById(R.id.main_info_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assigned before the start, so the SecondActivity that starts hosts this info
				// screen.
				SecondActivity.activityMethods = new NeomultInfoScreen(NeomultMainActivity.this, 0, null, R.layout.info_screen);
				startSecondActivity(new Bundle(), R.layout.info_screen);
			}
		});
		SearchActivity.initSearchBtn(findViewById(R.id.main_search_btn), this, NeomultSearchActivity.class, 0);
	}

	@Override
	protected void onResume() {
		// The ad helper is pointed at this activity before the base resume runs.
		HeyzapUtils.changeActivity(this);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The helper gets the back press first and may consume it.
		if (!HeyzapUtils.onBackPressed()) super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		HockeyAppUtils.unregister();
		AppsMinistrySdkUtils.getInstance().onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onShow() {
		// Refreshes the badges each time the base class reports that the screen is shown.
		showNewEpisodes();
	}

	@Override
	protected void onContentListLoaded() {
		super.onContentListLoaded();
		showNewEpisodes();
	}

	/** A search pick carries season_id and episode_id: the carousel opens on that episode. */
	@Override
	void onLaunchWatchScreenIntent(Bundle extras) {
		// The database is opened here because this can run before it is otherwise open. The season
		// id is then mapped to its root node to pick the cartoon.
		DBAdapter.getInstance().open(getApplicationContext());
		openCartoon(DBAdapter.getInstance().getRootNodeBy(extras.getInt("season_id")).getId(), extras);
	}

	/** Stores each cartoon's total, new and last new episode, and shows the new count. */
	private void showNewEpisodes() {
		// onShow may run before onStart opens the DB.
		DBAdapter.getInstance().open(getApplicationContext());
		// One row per root, in ROOT_IDS order. A row with fewer than three entries is skipped
		// below, so its stored values and its badge stay as they were.
		Integer[][] counts = DBAdapter.getInstance().getSeriesMoviesAndNewCount(ROOT_IDS);
		SharedPreferences.Editor editor = PreferencesSingleton.getInstance().edit();
		for (int i = 0; i < ROOT_IDS.length; i++) {
			if (counts[i].length < COUNT_KEYS[i].length) continue;
			for (int k = 0; k < COUNT_KEYS[i].length; k++) {
				// Example: a row 40, 3, 37 stores 40 as the total, 3 as new and 37 as the last new
				// position, and shows +3. A new count of 0 clears the badge.
				editor.putInt(COUNT_KEYS[i][k], counts[i][k]);
			}
			((TextView) findViewById(NEW_COUNTS[i])).setText(counts[i][1] > 0 ? "+" + counts[i][1] : "");
		}
		// One synchronous commit covers all three cartoons.
		editor.commit();
	}

	/** Opens the carousel on a cartoon (seasons under Luntik's root, blocks under the others). */
	private void openCartoon(int rootId, Bundle extras) {
		// The same Bundle goes to the screen object and to the intent, so both see root_id and
		// USE_SEASON.
		extras.putInt("root_id", rootId);
		extras.putBoolean("USE_SEASON", AppSpecificConstants.getInstanse().isNeomultLuntik(rootId));
		// Marked before the screen opens; the badge changes the next time showNewEpisodes runs.
		DBAdapter.getInstance().markAllNewEpisodesAsOld(rootId);
		SecondActivity.activityMethods = new NeomultVideoContentScreen(this, 0, extras, R.layout.video_content_screen);
		startSecondActivity(extras, R.layout.video_content_screen);
	}

	private void startSecondActivity(Bundle extras, int layout) {
		// The layout id travels as the "layout" extra, and the result comes back under
		// SECOND_ACTIVITY.
		startActivityForResult(new Intent(this, SecondActivity.class).putExtras(extras).putExtra("layout", layout), Constants.Activities.SECOND_ACTIVITY);
	}
}
