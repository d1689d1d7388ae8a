/*
 * Wraps one inflated game_tile ViewAnimator that holds a clickable cover ImageView and a picture
 * ImageView, and records the tile's grid row, column and row-major position across four columns.
 * The position is stored as the cover's tag, which GameField reads back on click to find the tile.
 * updateDrawables sets the images, resetTile returns to the first child without animating, and
 * animate runs a view animation with an optional completion callback.
 */
package biz.mitetra.neomult.game;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ViewAnimator;

import biz.mitetra.neomult.R;

@SuppressLint("ViewConstructor")
public class Tile {
    
    private ViewAnimator mViewAnimator;
    private ImageView mImageCover, mImage;
    private int row, column, position;
    
    /**
     * Replaces any listener already set on the Animation, so an Animation shared by several tiles
     * calls back only the latest onFinish; a null onFinish means nothing runs at the end.
     */
    public void animate(Animation animation, final Runnable onFinish) {
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (onFinish != null)
                    onFinish.run();

            }

        });
        mViewAnimator.startAnimation(animation);
    }
    
    public Tile(LayoutInflater inflator, View.OnClickListener onTileClickListener, int row, int column) {
        mViewAnimator = (ViewAnimator) inflator.inflate(R.layout.game_tile, null);
        mImageCover = (ImageView) mViewAnimator.findViewById(R.id.gameTileCover);
        mImage = (ImageView) mViewAnimator.findViewById(R.id.gameTileImage);
        // Only the cover receives clicks.
        mImageCover.setOnClickListener(onTileClickListener);
        this.row = row;
        this.column = column;
        // Row-major across four columns: row 2, column 3 gives 2 * 4 + 3 = 11.
        this.position = row * 4 + column;
        mImageCover.setTag(Integer.valueOf(this.position));

    }
    
    public void updateDrawables(int coverDrawable, int backgraoundDrawable, int tileImageDrawable) {
        mImageCover.setBackgroundResource(coverDrawable);
        mImage.setBackgroundResource(backgraoundDrawable);
        mImage.setImageResource(tileImageDrawable);
    }

    public void resetTile() {
        // Clearing both animations first makes the switch to child 0 immediate instead of
        // replaying the last flip.
        mViewAnimator.setInAnimation(null);
        mViewAnimator.setOutAnimation(null);
        mViewAnimator.setDisplayedChild(0);
    }

    public ViewAnimator getView() {
        return mViewAnimator;
    }
    
    public ImageView getImageCover() {
        return mImageCover;
    }
    
    public ImageView getImage() {
        return mImage;
    }
    
    public int getRow() {
        return row;
    }
    
    public int getColumn() {
        return column;
    }
    
    public int getPosition() {
        return position;
    }

}
