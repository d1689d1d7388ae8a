/*
 * Screenshot adapter for items that step through a node's screenshots with prev/next buttons,
 * cycling without end. The constructor fixes the list and starts the position counter at a
 * multiple of the screen count. initPaginator adds one indicator per screenshot, and
 * registerButtonsListener puts one shared listener on both buttons that moves the counter, loads
 * the screenshot into the hidden flipper child, highlights its indicator and flips. Subclasses map
 * a button id to a direction and supply the indicator views.
 */
package biz.mitetra.cartoon.views.coverflow.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Cartoon Mobile (Android.)
 *
 * Adapter that provides access to node screenshots in a way when they are
 * explicitly toggles by prev/next buttons.
 */
public abstract class FlipperScreenshotsAdapter extends NodeScreenshotsAdapter {

    // IDs of the drawables to indicate screens
    final int indicator;
    final int indicator_selected;
    final int id;

    protected FlipperScreenshotsAdapter(List<String> nodeScreenshots, int id, int _indicator,
            int _indicator_selected, int currentDefaultPreview) {
        super(currentDefaultPreview);
        mNodeScrensList = nodeScreenshots;
        mScreensCount = nodeScreenshots.size();
        // Starting at the largest multiple of the count not above Integer.MAX_VALUE / 2
        // (1073741823) makes the first index 0 and leaves about a billion steps either way before
        // the counter turns negative; with 4 screens it starts at 1073741820. An empty list throws
        // ArithmeticException from the modulo.
        mCurrentCoverPos = Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2
                % mScreensCount;
        this.id = id;
        this.indicator = _indicator;
        this.indicator_selected = _indicator_selected;
    }

    public void initPaginator(ViewGroup mPaginatorBar) {
        // make indicator views if not yet
        ImageView ivFirst = null;
        // Only missing indicators are added, so a repeat call adds none, and the first one is
        // highlighted only when the bar started empty.
        if (mPaginatorBar.getChildCount() < mScreensCount) {
            for (int i = mPaginatorBar.getChildCount(); i < mScreensCount; i++) {
                ImageView indicatorImage = inflateIndicatorView(mPaginatorBar.getContext());
                mPaginatorBar.addView(indicatorImage);
                indicatorImage.setVisibility(View.VISIBLE);

                if (i == 0) {
                    ivFirst = indicatorImage;
                }
            }
        }

        if (ivFirst != null) {
            ivFirst.setImageResource(indicator_selected);
        }
    }

    public void registerButtonsListener(final ImageView iv1, final ImageView iv2,
            final ViewFlipper flipper, View nextBtn, View prevBtn, int itemPos,
            final ViewGroup paginator, final WeakHashMap<String, Bitmap> coversCache) {

        // release previous listener instance
        mFlipCoversButtonsListener = null;
        // new listener instance
        View.OnClickListener flipCoversButtonsListener = new View.OnClickListener() {

            ImageView currentView = iv1;

            ImageView nextView = iv2;

            @Override
            public void onClick(View v) {

                // -1 steps back and 0 or 1 step forward; any other value keeps the position but
                // still reloads and flips.
                switch (flipperClickSelector(v.getId())) {
                    case -1:
                        mCurrentCoverPos--;
                        break;
                    case 0:
                    case 1:
                        mCurrentCoverPos++;
                        break;
                }

                // The counter modulo the count gives the list index, e.g. 1073741821 with 4
                // screens is index 1. The cache key is the screenshot name followed by the id.
                Log.v(TAG, "onClick, mCurrentCoverPos = " + mCurrentCoverPos + ", pos = "
                        + (mCurrentCoverPos % mScreensCount) + ", mScreensCount = "
                        + mScreensCount + ", view " + nextView);

                // load the screenshot for the new position into the hidden view
                getAndSetCover(nextView, mNodeScrensList.get(mCurrentCoverPos % mScreensCount),
                        id, true, coversCache,
                        Integer.toString(id));

                setIndicator(mCurrentCoverPos % mScreensCount, paginator);

                // animate next view appearing
                flipper.showNext();

                // swap views
                ImageView swap = nextView;
                // nextView is loaded before showNext and the references swap afterwards, so with
                // iv1 and iv2 as the flipper's alternating children the next load lands on the
                // hidden one.
                nextView = currentView;
                currentView = swap;

            }

        };

        nextBtn.setOnClickListener(flipCoversButtonsListener);
        prevBtn.setOnClickListener(flipCoversButtonsListener);

        // assign listener to this instance
        mFlipCoversButtonsListener = flipCoversButtonsListener;

    }

    private void setIndicator(int pos, ViewGroup paginator) {
        ImageView iv;
        for (int i = 0; i < paginator.getChildCount(); i++) {
            iv = (ImageView) paginator.getChildAt(i);
            iv.setImageResource((i == pos) ? indicator_selected : indicator);
        }
    }

    protected abstract int flipperClickSelector(int viewId);

    protected abstract ImageView inflateIndicatorView(Context context);
}
