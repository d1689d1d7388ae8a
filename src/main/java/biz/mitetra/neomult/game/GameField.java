/*
 * Builds a three-row, four-column grid of flipping tiles inside a TableLayout and turns tile
 * clicks into Game selections plus the flip, highlight or flip-back animations that follow. The
 * static init must run before any constructor, since the constructor and the Game it creates use
 * the shared time views and handler. One click listener serves every tile, so its enabled flag
 * lets only one turn animate at a time. The clicked tile flips first, and its completion runs the
 * pending StopablePendingAnimation, whose onFinish re-enables clicks. endGame blocks that pending
 * animation so it skips its visual work but still runs onFinish.
 */
package biz.mitetra.neomult.game;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.neomult.R;

import com.lorrobex.oss.android.animation.AnimationFactory;
import com.lorrobex.oss.android.animation.AnimationFactory.FlipDirection;

public class GameField {
    //TODO Make this values global
    /*
     * Time that stays tiles stay opened while waiting to be flipped back
     */
    private static final int ANIMATION_SHOW_TIME = 200;

    /*
     * Time used for animations
     */
    private static final int ANIMATION_DURATION = 120;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that initializes
     * this class; every delayed flip-back goes through it.
     */
    private static final Handler mHandler = new Handler();

    private final String TAG = "GameField";

    private SparseArray<Integer> tileImages;
    private int tileBackground, tileImageCover, curTimeBackground, cartoonLogo;
    /**
     * isTileAnimating is set when a flip starts and cleared by the default finish runnable, the
     * flip-back runnables or onTurnFinish.
     */
    private boolean isTileAnimating = false, isTableAnimating = false;
    private Tile[][] mTileViews;
    private TableLayout mTableView;
    private Game myGame;
    private Animation fadeOut;

    /**
     * The follow-up run when the clicked tile's flip ends; it is reset to null at the start of
     * every accepted click and blocked by endGame.
     */
    private StopablePendingAnimation currPendingAnimation;
    private static Handler onGameSolvedHandler;
    private static TextView tvGameTime, tvGameBestTime;
    private static ImageView ivGameTitleImage;
    /**
     * Best round time; the constructor replaces it with the stored preference value, or 999 when
     * none is stored.
     */
    private float timeRecord = -1f;

    /**
     * Stores the solved-game handler and views in static fields, so every GameField writes to the
     * same views; call this before constructing one.
     */
    public static void init(Handler handler, TextView tvTime, TextView tvTimeRecord, ImageView _ivGameTitleImage) {
        onGameSolvedHandler = handler;
        tvGameTime = tvTime;
        tvGameBestTime = tvTimeRecord;
        ivGameTitleImage = _ivGameTitleImage;
    }

    /**
     * Each int argument is a drawable resource id; bestTimePrefName is the preferences key under
     * which the best time is read and written.
     */
    public GameField(Context context, TableLayout table,
            int _tileImageCover, int _tileBackground, SparseArray<Integer> _tileImages,
            int _curTimeBackground, int _cartoonLogo, final String bestTimePrefName) {
        mTableView = table;
        // Kept hidden until startNewGame assigns pictures to the tiles.
        mTableView.setVisibility(View.INVISIBLE);

        tileImageCover = _tileImageCover;
        tileBackground = _tileBackground;
        tileImages = _tileImages;
        curTimeBackground = _curTimeBackground;
        cartoonLogo = _cartoonLogo;

        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        // Create TableRows
        TableRow mTableRows[] = new TableRow[3];
        for (int w = 0; w < 3; w++) {
            // Giving each row an equal weight of 1.0 splits the table height evenly across the
            // three rows.
            TableLayout.LayoutParams p = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
            p.gravity = Gravity.CENTER;
            mTableRows[w] = new TableRow(context);
            mTableRows[w].setGravity(Gravity.CENTER);
            mTableView.addView(mTableRows[w], p);
        }
        myGame = new Game(tvGameTime) {

            @Override
            protected void onRoundFinished(float time) {
                super.onRoundFinished(time);
                int message = 0;

                // Strict comparison, so a time equal to the record does not count as a new record.
                if (time < timeRecord) {
                    timeRecord = time;
                    message = 1;
                    PreferencesSingleton.getInstance().edit().putFloat(bestTimePrefName, time).commit();

                    tvGameBestTime.setText(String.format("%.2f", timeRecord ));
                }

                // The handler receives 1 when a new best time was saved and 0 otherwise.
                onGameSolvedHandler.sendEmptyMessage(message);
            }

        };

        View.OnClickListener onTileClick = new View.OnClickListener() {
            // Belongs to the single listener shared by all twelve tiles, so while it is false no
            // tile reacts until onTurnFinish runs.
            private boolean isOnClickEnabled = true;

            @Override
            public void onClick(View v) {

                if (isOnClickEnabled) {
                    // Stays -1 if the view has no tag, because unboxing a null tag throws
                    // NullPointerException, which is swallowed; -1 later selects the single-tile
                    // path.
                    int tilePos = -1;

                    try {
                        tilePos = (Integer) v.getTag();
                    }
                    catch (NullPointerException e) {
                    }

                    // The tile's ViewAnimator is expected to be the direct parent of the clicked
                    // cover.
                    final ViewAnimator tileView = (ViewAnimator) v.getParent();

                    // Cleared so that a rejected selection does not rerun the previous turn's
                    // follow-up when the clicked tile finishes flipping.
                    currPendingAnimation = null;

                    // res[0]: match flag, res[1]: first selected position, res[2]: last selected position
                    int[] res = myGame.onTileSelect(tilePos);

                    // Only when res is present and names a first position does this click complete
                    // a turn; otherwise the tile just flips with no follow-up.
                    if (res != null && res[1] > -1) {
                        isOnClickEnabled = false;
                        int firstSelectedPos = res[1];
                        int lastSelectedPos = res[2];
                        // Positions run row by row across four columns, so position 6 maps to row
                        // 6 / 4 = 1 and column 6 % 4 = 2.
                        Tile fistTile = mTileViews[firstSelectedPos / 4][firstSelectedPos % 4];
                        Tile newTile = mTileViews[lastSelectedPos / 4][lastSelectedPos % 4];
                        final ViewAnimator firstTileView = fistTile.getView();
                        final ViewAnimator newTileView = newTile.getView();
                        // Every follow-up, blocked or not, ends by calling this, and it is what
                        // re-enables clicks.
                        Runnable onTurnFinish = new Runnable() {

                            @Override
                            public void run() {
                                isOnClickEnabled = true;
                                isTileAnimating = false;
                                firstTileView.invalidate();
                                newTileView.invalidate();
                                mTableView.invalidate();
                            }

                        };

                        // Any nonzero res[0] counts as a match, which scales both tiles instead of
                        // flipping them back.
                        boolean didMatch = res[0] != 0;

                        if (didMatch)
                            currPendingAnimation = new TileHighlightRunnable(fistTile, newTile, onTurnFinish,
                                    AnimationUtils.loadAnimation(context, R.anim.tile_scale_up_down));
                        else {
                            // A negative tilePos comes from a missing tag; then only a delayed
                            // re-enable is queued and nothing is flipped back.
                            if (tilePos < 0)
                                currPendingAnimation = new SingleTileFlipBackRunnable(tileView, onTurnFinish);
                            else
                                currPendingAnimation = new TileFlipBackRunnable(firstTileView, tileView, onTurnFinish);
                        }
                    } else
                        Log.w(TAG, "onClick recieved null tiles info. Passing..");

                    // The clicked tile always flips here; when currPendingAnimation is null, the
                    // overload substitutes a runnable that only clears isTileAnimating.
                    processTileAnimation(tileView, FlipDirection.LEFT_RIGHT, currPendingAnimation);

                }

            }
        };

        LayoutInflater inflator = LayoutInflater.from(context);
        // Tiles are indexed [row][column], and each Tile derives the position row * 4 + column,
        // which the click handler divides back into row and column.
        mTileViews = new Tile[3][4];
        for (int mRow = 0; mRow < 3; mRow++) {
            for (int mColumn = 0; mColumn < 4; mColumn++) {
                Tile tileToAdd = new Tile(inflator, onTileClick, mRow, mColumn);
                // startNewGame later sets each tile's picture from the game's tile map.
                tileToAdd.updateDrawables(_tileImageCover, _tileBackground, 0);
                mTileViews[mRow][mColumn] = tileToAdd;

                mTableRows[mRow].addView(tileToAdd.getView());
            }
        }

        // 999 applies when no best time is stored, so a first finished round under 999 becomes the
        // record.
        timeRecord = PreferencesSingleton.getInstance().getFloat(bestTimePrefName, 999f);
        tvGameBestTime.setText( String.format("%.2f", timeRecord ));
    }

    /**
     * The tile map is read only after myGame.startNewGame, so the tiles get the new round's
     * layout; always returns true.
     */
    public boolean startNewGame() {
        mTableView.setVisibility(View.VISIBLE);
        tvGameTime.setBackgroundResource(curTimeBackground);
        ivGameTitleImage.setImageResource( cartoonLogo );
        tvGameBestTime.setText( String.format("%.2f", timeRecord ));

        myGame.startNewGame();
        int[][] tilesMap = myGame.getTilesMap();
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 4; column++) {
                Tile tile = mTileViews[row][column];
                // resetTile returns the tile to child 0 without animating, before the new picture
                // is set.
                tile.resetTile();
                // Each tilesMap entry is a key into tileImages, which yields the drawable id shown
                // on that tile.
                tile.updateDrawables(tileImageCover, tileBackground, tileImages.get(tilesMap[row][column]));

            }
        return true;
    }

    /**
     * Blocking makes the pending runnable skip its animation but still run onFinish, so clicks are
     * re-enabled for the next game.
     */
    public void endGame() {
        if (currPendingAnimation != null)
            currPendingAnimation.setBlocked(true);

        myGame.endGame();
    }

    public void onPause() {
        myGame.onPause();
    }

    public void onResume() {
        myGame.onResume();
    }

    public boolean didGameEnd() {
        return myGame.didEnd();
    }

    /**
     * Overload with no follow-up, so the default runnable that clears isTileAnimating is used.
     */
    private void processTileAnimation(ViewAnimator viewAnimator, FlipDirection dir) {

        processTileAnimation(viewAnimator, dir, null);
    }

    /**
     * Passes either onFinish or a default that only clears isTileAnimating to
     * AnimationFactory.flipTransition, with a flip duration of ANIMATION_DURATION.
     */
    private void processTileAnimation(ViewAnimator viewAnimator, FlipDirection dir, Runnable onFinish) {

        AnimationFactory.flipTransition(viewAnimator, dir,
                onFinish == null ? new Runnable() {

                    @Override
                    public void run() {
                        isTileAnimating = false;
                    }

                } : onFinish, ANIMATION_DURATION);

        isTileAnimating = true;
    }

    /**
     * Base for the follow-ups run after the clicked tile flips; blocked is read when they run, so
     * endGame can cancel their visuals.
     */
    abstract class StopablePendingAnimation implements Runnable {
        protected boolean blocked = false;

        void setBlocked(boolean b) {
            blocked = b;
        }
    }

    /**
     * Used on a mismatch: after ANIMATION_SHOW_TIME it flips both tiles back, and onFinish rides
     * on the first tile's flip.
     */
    class TileFlipBackRunnable extends StopablePendingAnimation {
        private ViewAnimator firstTile, secondTile;
        private Runnable onFinish;

        private TileFlipBackRunnable(ViewAnimator firstTile, ViewAnimator secondTile, Runnable onFinish) {
            this.firstTile = firstTile;
            this.secondTile = secondTile;
            this.onFinish = onFinish;
        }

        @Override
        public void run() {
            isTileAnimating = false;
            if (blocked)
                onFinish.run();
            else {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again because endGame may block this runnable during the 200 ms
                        // wait after posting.
                        if (blocked)
                            onFinish.run();
                        else {
                            // The second tile flips without a callback, so only the first tile's
                            // completion ends the turn.
                            processTileAnimation(secondTile, FlipDirection.RIGHT_LEFT);
                            processTileAnimation(firstTile, FlipDirection.RIGHT_LEFT, onFinish);
                        }
                    }

                }, ANIMATION_SHOW_TIME);
            }
        }
    }

    /**
     * Used on a match: plays one Animation on both tiles, and neither tile is flipped back.
     */
    class TileHighlightRunnable extends StopablePendingAnimation {
        private Tile firstTile, secondTile;
        private Runnable onFinish;
        Animation highlightAnimation;

        private TileHighlightRunnable(Tile fistTile, Tile newTile, Runnable onFinish, Animation animation) {
            this.firstTile = fistTile;
            this.secondTile = newTile;
            this.onFinish = onFinish;
            this.highlightAnimation = animation;

        }

        @Override
        public void run() {
            // When blocked, onFinish still runs so clicks are re-enabled.
            if (blocked)
                onFinish.run();
            else {
                // Tile.animate sets the listener on the shared Animation, so the second call's
                // listener, which carries onFinish, is the one that stays.
                firstTile.animate(highlightAnimation, null);
                secondTile.animate(highlightAnimation, onFinish);
            }
        }
    }

    /**
     * Used for a click without a tag: no view is flipped back, and after ANIMATION_SHOW_TIME it
     * only runs onFinish.
     */
    class SingleTileFlipBackRunnable extends StopablePendingAnimation {
        private Runnable onFinish;

        private SingleTileFlipBackRunnable(ViewAnimator tile, Runnable onFinish) {
            this.onFinish = onFinish;
        }

        @Override
        public void run() {
            isTileAnimating = false;
            if (blocked)
                onFinish.run();
            else {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        onFinish.run();
                    }

                }, ANIMATION_SHOW_TIME);
            }
        }
    }

}
