/*
 * Runs a pair-matching round on a 3-row by 4-column board holding six shuffled pairs of the values
 * 0 to 5. Callers pass tile positions one at a time to onTileSelect. The first pick of a turn
 * yields null, and the second yields the match flag with both positions. The round's first pick
 * starts a timer that writes elapsed seconds to the given TextView, and onPause and onResume stop
 * and restart it. After six matching turns the game ends and didEnd turns true.
 */
package biz.mitetra.neomult.game;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class Game {

	private final String TAG = "GAME";
	
	public static final int COLUMNS_COUNT = 4;
	public static final int ROWS_COUNT = 3;
	private int TIMER_PERIOD = 117;
	private TextView tvTime;

	private Round mCurrentRound;

	public Game(TextView tvTime) {
		this.tvTime = tvTime;
	}

	public int[] onTileSelect(int selectedTile) {
		return (mCurrentRound == null)? null : mCurrentRound.handleNewTileSelect(selectedTile);
	}

	/**
	 * Finalizing the old round pauses its timer before the round is replaced.
	 */
	public void startNewGame() {
		if (mCurrentRound!=null) mCurrentRound.finalize();
		mCurrentRound = new Round();
	}

	/**
	 * Clearing the round makes didEnd return true and onTileSelect return null.
	 */
	public void endGame() {
		if (mCurrentRound!=null) {
			mCurrentRound.finalize();
			mCurrentRound = null;
		}
		try {
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void onPause() {
		// Pauses only after the first tap has launched the timer, as onResume resumes.
		if (mCurrentRound!=null && !mCurrentRound.toLaunchTimer) mCurrentRound.timerUpdateTask.pause();
	}
	
	public void onResume() {
		if (mCurrentRound!=null && !mCurrentRound.toLaunchTimer) mCurrentRound.timerUpdateTask.start();
	}

	protected void onRoundFinished(float time) {
		endGame();
	}

	public boolean didEnd() {
		return mCurrentRound == null;
	}

	/**
	 * Returns the round's own array, not a copy.
	 */
	public int[][] getTilesMap() {
		return mCurrentRound.tileValuesMap;
	}

	public int getTileValueByPos(int pos) {
		// Positions run row by row, so position 6 is row 6/4 = 1, column 6%4 = 2.
		return mCurrentRound.tileValuesMap[pos / COLUMNS_COUNT][pos % COLUMNS_COUNT];
	}

	class Round {
		private int[][] tileValuesMap;
		private Stack<Turn> mTurnsList;
		private TimerUpdateTask timerUpdateTask;
		private int solvedCount;
		private boolean toLaunchTimer;

		public Round() {
			tileValuesMap = new int[ROWS_COUNT][COLUMNS_COUNT];
			mTurnsList = new Stack<Turn>();
			solvedCount = 0;
			toLaunchTimer = true;

			// Create map of pairs
			// and shuffle it randomly
			List<Integer> cardIds = new ArrayList<Integer>(ROWS_COUNT * COLUMNS_COUNT);
			// Adds each value 0 to 5 twice, giving six pairs for the twelve cells.
			for (int i = 0; i < (ROWS_COUNT * COLUMNS_COUNT) / 2; i++) {
				cardIds.add(i);
				cardIds.add(i);
			}

			Collections.shuffle(cardIds);

			// Fill actual map
			for (int i = 0; i < ROWS_COUNT; i++) {
				for (int j = 0; j < COLUMNS_COUNT; j++) {
					tileValuesMap[i][j] = cardIds.get(i * COLUMNS_COUNT + j);
				}
			}

			solvedCount = 0;
			tvTime.setText("0");
			timerUpdateTask = new TimerUpdateTask();
		}

		// null - first tile of a turn selected
		// res 0 - 1 if the turn was successful, 0 otherwise
		// res 1 - first tile index of the turn
		// res 2 - second tile index of the turn
		public int[] handleNewTileSelect(int selectedTile) {
			int[] res = null;
			if (toLaunchTimer) {
				timerUpdateTask.start();
				toLaunchTimer = false;
			}

			// A turn is open when the latest one has a first pick but no second yet; otherwise
			// this pick starts a new turn.
			if (!mTurnsList.isEmpty() && !mTurnsList.peek().didEnd()) {
				Turn turn = endTurn(selectedTile);
				if (turn.isSuccessful()) onSuccessfulTurn();
				res = new int[3];
				res[0] = turn.isSuccessful()? 1 : 0;
				res[1] = turn.firstPick;
				res[2] = turn.secondPick;
			} else {
				makeNewTurn(selectedTile);
			}
			return res;
		}

		private void onSuccessfulTurn() {
			solvedCount++;
			// The sixth successful turn ends the round, and stop returns the total seconds, which
			// are not capped.
			if (solvedCount >= ROWS_COUNT * COLUMNS_COUNT / 2) onRoundFinished(timerUpdateTask.stop());
		}

		class Turn {
			public Turn(int selectedTile) {
				firstPick = selectedTile;
			}

			public boolean isSuccessful() {
				return mSuccessful;
			}

			public boolean didEnd() {
				return (secondPick>-1);
			}

			public boolean endTurn(int selectedTile) {
				// A negative tile closes the turn as a repeat of the first pick, and picking the
				// same tile twice never matches.
				if (selectedTile < 0) selectedTile = firstPick;
				secondPick = selectedTile;
				boolean doMatch = false;
				if (firstPick != secondPick && firstPick > -1) {
					int selectedTileValue = getTileValueByPos(firstPick);
					int newTileValue = getTileValueByPos(selectedTile);
					doMatch = (selectedTileValue == newTileValue)? true : false;
				}
				mSuccessful = doMatch;
				return doMatch;
			}
			
			private int firstPick;
			private int secondPick = -1;
			private boolean mSuccessful = false;
		}

		private Turn makeNewTurn(int selectedTile) {
			Turn newTurn = new Turn(selectedTile);
			mTurnsList.add(newTurn);
			return newTurn;
		}

		private Turn endTurn(int selectedTile) {
			Turn res = mTurnsList.peek();
			res.endTurn(selectedTile);
			return res;
		}

		@Override
		protected void finalize() {
			if (timerUpdateTask!=null) timerUpdateTask.pause();
			try {
				super.finalize();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		private final class TimerUpdateTask {
			private float timeOffset = 0;
			private long launchTime;
			private Timer roundTimer;
			private TimerTask timerTask;
			private boolean isOnPause = false;

			/**
			 * Each start needs a fresh Timer, because a cancelled java.util.Timer cannot schedule
			 * again. launchTime marks where this run's seconds begin.
			 */
			public void start() {
				launchTime = System.currentTimeMillis();
				timerTask = new TimerTask() {
					public void run() {
						if (!isOnPause) {
							// Runs on the Timer thread, so the text is posted to the view's UI
							// thread. For example, an offset of 3.5 s plus 1200 ms gives "4.70",
							// capped at 999.
							final String updTime = String.format("%.2f", Math.min(
									timeOffset + (System.currentTimeMillis() - launchTime) / 1000f, 999f));
							tvTime.post(new Runnable() {
								public void run() {
									tvTime.setText(updTime);
								}
							});
						}
					}
				};
				roundTimer = new Timer();
				roundTimer.schedule(timerTask, TIMER_PERIOD, TIMER_PERIOD);
				isOnPause = false;
			}

			public void pause() {
				if (roundTimer != null) roundTimer.cancel();
				isOnPause = true;
				// Banks this run's seconds so the next start continues from them.
				timeOffset += (System.currentTimeMillis() - launchTime) / 1000f;
			}

			public float stop() {
				isOnPause = true;
				roundTimer.cancel();
				float totalTime = (timeOffset + (System.currentTimeMillis() - launchTime) / 1000f);
				final String updTime = String.format("%.2f", Math.min(totalTime, 999f));
				tvTime.post(new Runnable() {
					public void run() {
						tvTime.setText(updTime);
					}
				});
				return totalTime;
			}
		}
	}
}
