/*
 * Plays a whole round on Game directly, pausing and resuming right after the start, and checks
 * that onRoundFinished reports under 60 s; for each tile value it selects the two positions that
 * hold it.
 */
package biz.mitetra.neomult.game;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@Test
	public void pauseBeforeFirstTapKeepsRoundTimeShort() {
		// The value stays -1, and fails the check, if onRoundFinished never runs.
		final float[] finished = {-1};
		Game game = new Game(new TextView(RuntimeEnvironment.getApplication())) {
			@Override
			protected void onRoundFinished(float time) {
				finished[0] = time;
				super.onRoundFinished(time);
			}
		};
		game.startNewGame();
		game.onPause();
		game.onResume();

		int tiles = Game.ROWS_COUNT * Game.COLUMNS_COUNT;
		for (int value = 0; value < tiles / 2; value++) {
			int first = -1;
			for (int pos = 0; pos < tiles; pos++) {
				// didEnd stops the selections once the last pair has ended the round.
				if (!game.didEnd() && game.getTileValueByPos(pos) == value) {
					if (first < 0) {
						first = pos;
					} else {
						game.onTileSelect(first);
						game.onTileSelect(pos);
					}
				}
			}
		}
		assertTrue(game.didEnd());
		assertTrue("round time " + finished[0], finished[0] >= 0 && finished[0] < 60);
	}
}
