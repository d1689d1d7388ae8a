/*
 * Drives the launcher through a cold start against the local content server. The splash dialog
 * stays up until the app's own sync sets serverContentUpdated; virtual time then lets the splash
 * close, and the main screen shows a "+1" new count for each cartoon. The stored per-cartoon
 * totals and new-episode counters are checked against the catalogue. The first cartoon button's
 * recorded start-for-result intent is replayed into a SecondActivity to inspect the carousel.
 * Cycling the launcher from pause back to resume then shows that only the opened cartoon's count
 * was cleared.
 */
package biz.mitetra.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.neomult.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The launcher as its users start it: splash, main screen with the new counts, a cartoon's carousel. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void splashGivesWayToNewCountsAndACartoonOpensItsCarouselAndClearsItsCount() throws Exception {
		StubContent.startServer();
		// the launcher's own onStart syncs from the stand-in (catalogue: one new episode per cartoon)
		ActivityController<NeomultMainActivity> launcher = Robolectric.buildActivity(NeomultMainActivity.class).setup();
		NeomultMainActivity main = launcher.get();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		StubContent.waitFor(() -> PreferencesSingleton.getInstance().getBoolean("serverContentUpdated", false));
		// waitFor has already pumped the looper until the sync flag was set. These seven seconds
		// only advance virtual time so the splash's delayed dismissal can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertFalse(splash.isShowing());
		assertEquals(Arrays.asList("+1", "+1", "+1"), Arrays.asList(text(main, R.id.main_cartoon1_new),
				text(main, R.id.main_cartoon2_new), text(main, R.id.main_cartoon3_new)));
		SharedPreferences prefs = PreferencesSingleton.getInstance();
		// Seven preference values are read in a fixed order: totals, new counts and last positions
		// for three cartoons. They are tied to the catalogue file, so editing that file means
		// updating these numbers.
		assertEquals(Arrays.asList(7, 1, 38722, 4, 31522, 3, 31821), Arrays.asList(prefs.getInt("lunticTotalEpisodes", 0),
				prefs.getInt("lunticNewEpisodes", 0), prefs.getInt("lunticNewLastPos", 0), prefs.getInt("barbosTotalEpisodes", 0),
				prefs.getInt("barbosNewLastPos", 0), prefs.getInt("bogatyrTotalEpisodes", 0), prefs.getInt("bogatyrNewLastPos", 0)));

		main.findViewById(R.id.main_cartoon1_btn).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The cartoon button starts the carousel for a result with request code 10 and passes the
		// cartoon's root node 387 as "root_id".
		assertEquals(10, started.requestCode);
		assertEquals(SecondActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(387, started.intent.getIntExtra("root_id", 0));
		Activity carousel = Robolectric.buildActivity(SecondActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Сезон 1", text(carousel, R.id.top_panel_title));
		assertEquals("Сезон 2", text(carousel, R.id.coverflow_next_season_btn));
		ViewGroup cover = (ViewGroup) carousel.findViewById(R.id.coverFlow);
		assertEquals(2, cover.getChildCount());
		for (int i = 0; i < 2; i++) {
			// Only odd episode numbers are expected on the two covers: 2*i+1 gives "Серия 1" for
			// i=0 and "Серия 3" for i=1.
			assertEquals("Серия " + (2 * i + 1), ((TextView) cover.getChildAt(i).findViewById(R.id.cover_text)).getText().toString());
		}

		// back on the main screen, the opened cartoon has nothing new; the others keep their count
		launcher.pause().stop().restart().start().resume();
		assertEquals("", text(main, R.id.main_cartoon1_new));
		assertEquals("+1", text(main, R.id.main_cartoon2_new));
		assertEquals(0, prefs.getInt("lunticNewEpisodes", -1));
	}

	/**
	 * A missing id or a view that is not a TextView throws here, which fails the test rather than
	 * returning an empty string.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
