/*
 * Drives GameActivity under Robolectric: each test sets up the activity, taps tile covers found
 * through the view tree, and advances the paused main looper by fixed spans so that flips and
 * their follow-up work run. solve pairs tiles by the drawable resource behind each tile image. The
 * best time is read back from PreferencesSingleton: under game_besttime_barbos after a launch with
 * cartoon_id 2, and under game_besttime_luntik after a launch without extras.
 */
package biz.mitetra.neomult.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.neomult.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The pairs game as VideoContentScreen starts it: tapping the covers pair by pair solves the round. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	@Test
	public void matchingAllPairsShowsDonePanelAndKeepsTimeAsBest() {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("cartoon_id", 2)).setup();
		GameActivity activity = game.get();
		// With no stored best, the record label shows 999 to two decimals, the same 999 used as
		// the default when the preference is read below.
		assertEquals("999.00", ((TextView) activity.findViewById(R.id.game_time_record)).getText().toString());
		solve((ViewGroup) activity.findViewById(R.id.game_table2));

		assertEquals(View.VISIBLE, activity.findViewById(R.id.game_done_panel).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.game_done_record).getVisibility());
		float best = PreferencesSingleton.getInstance().getFloat("game_besttime_barbos", 999f);
		// The bound only proves that a real round time replaced the 999 default.
		assertTrue("best " + best, best >= 0 && best < 60);
		assertEquals(String.format("%.2f", best), ((TextView) activity.findViewById(R.id.game_time_record)).getText().toString());
		game.pause().stop().destroy();
	}

	@Test
	public void slowerRoundKeepsTheStoredRecord() {
		// A stored best of 0.01 s makes the round solved below the slower one, so it must not
		// replace the record.
		PreferencesSingleton.getInstance().edit().putFloat("game_besttime_luntik", 0.01f).commit();
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = game.get();
		solve((ViewGroup) activity.findViewById(R.id.game_table1));

		assertEquals(View.VISIBLE, activity.findViewById(R.id.game_done_panel).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.game_done_record).getVisibility());
		assertEquals(0.01f, PreferencesSingleton.getInstance().getFloat("game_besttime_luntik", 999f), 0f);
		assertEquals("0.01", ((TextView) activity.findViewById(R.id.game_time_record)).getText().toString());
		game.pause().stop().destroy();
	}

	@Test
	public void restartWhileAMatchedPairTurnsLeavesTheNewRoundPlayable() {
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = game.get();
		ViewGroup table = (ViewGroup) activity.findViewById(R.id.game_table1);
		// first is the top-left tile; the loops then find the other tile that carries its picture.
		View first = ((ViewGroup) table.getChildAt(0)).getChildAt(0), pair = null;
		for (int r = 0; r < table.getChildCount(); r++) {
			for (int c = 0; c < ((ViewGroup) table.getChildAt(r)).getChildCount(); c++) {
				View tile = ((ViewGroup) table.getChildAt(r)).getChildAt(c);
				if (tile != first && picture(tile) == picture(first)) {
					pair = tile;
				}
			}
		}
		first.findViewById(R.id.gameTileCover).performClick();
		idle(300);
		// the cover restarts the round before the pair's second tile has turned
		pair.findViewById(R.id.gameTileCover).performClick();
		activity.findViewById(R.id.game_cover).performClick();
		// One second lets the interrupted flips and the restart settle; solve then reads every
		// picture afresh, so it pairs whatever the new round shows.
		idle(1000);
		solve(table);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.game_done_panel).getVisibility());
		game.pause().stop().destroy();
	}

	private static int picture(View tile) {
		// Robolectric's drawable shadow gives the resource id the image was created from. Both
		// tiles of a pair return the same id, and solve reads it before any tile has turned.
		return shadowOf(((ImageView) tile.findViewById(R.id.gameTileImage)).getDrawable()).getCreatedFromResId();
	}

	/** Taps the covers of each pair, pairing tiles by the picture they show once turned. */
	private static void solve(ViewGroup table) {
		// Maps a picture to the cover of the first unpaired tile that shows it. With pictures A B
		// A in a row, A's and B's covers are stored; the third tile then removes A's cover, and
		// both A covers are tapped.
		Map<Integer, View> firstCover = new HashMap<Integer, View>();
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				View tile = row.getChildAt(c);
				int picture = picture(tile);
				View other = firstCover.remove(picture);
				if (other == null) {
					firstCover.put(picture, tile.findViewById(R.id.gameTileCover));
				} else {
					// performClick returns true only when the cover has a click listener, so a
					// cover that ignores taps fails here.
					assertTrue(other.performClick());
					idle(300);
					assertTrue(tile.findViewById(R.id.gameTileCover).performClick());
					idle(1000);
				}
			}
		}
		assertTrue(firstCover.isEmpty());
		for (int r = 0; r < table.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) table.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				assertEquals(1, ((ViewAnimator) row.getChildAt(c)).getDisplayedChild());
			}
		}
	}

	private static void idle(long ms) {
		// idleFor moves the paused looper's clock forward, running the posted tasks and animation
		// frames that fall due within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
