/*
 * Screenshot adapter for items whose three buttons each pick a screenshot, and the matching movie
 * in a content block, directly. Positions are 1-based and default to 1. registerButtonsListener
 * puts one shared listener on all three buttons. It records the chosen position, selects the
 * movie, loads its screenshot into the hidden flipper child and flips. It then shows the movie's
 * wrapped description, disables the chosen button and sends the movie id to the handler.
 * Subclasses map a button id to its position.
 */
package biz.mitetra.cartoon.views.coverflow.item;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import biz.mitetra.cartoon.content.ContentBlock;
import biz.mitetra.cartoon.views.coverflow.CoverFlowAdapter;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Cartoon Mobile (Android.)
 *
 * Class that provides access to node screenshots in a way when they are
 * explicitly selected by one of three buttons.
 */
public abstract class TogglingScreenshotsAdapter extends NodeScreenshotsAdapter {

    protected TogglingScreenshotsAdapter(List<String> nodeScreenshots, int currentDefaultPreview) {
        this(nodeScreenshots, currentDefaultPreview, 1);
    }

    protected TogglingScreenshotsAdapter(List<String> nodeScreenshots, int currentDefaultPreview,
            int initPosition) {
        super(currentDefaultPreview);
        mNodeScrensList = nodeScreenshots;
        mScreensCount = nodeScreenshots.size();
        // Only values 1 to 3 make setSelectionForButtons disable a button; the list is indexed
        // with this value minus one.
        mCurrentCoverPos = initPosition;
    }

    public void registerButtonsListener(final ImageView iv1, final ImageView iv2,
            final ViewFlipper flipper, final View button1, final View button2, final View button3,
            int itemPos, final WeakHashMap<String, Bitmap> coversCache,
            final ContentBlock contentBlock, final TextView tv, final CoverFlowAdapter adapter,
            final Handler handler) {

        // When there are fewer screenshots than movies in the block, the buttons get no listener,
        // because each movie position indexes the screenshot list.
        if (mScreensCount < contentBlock.size()) {
            Log.w(TAG, "registerButtonsListener fails, screens count (" + mScreensCount
                    + ") not the same as movies count (" + contentBlock.size()
                    + "). Aborting..");

        } else {

            // the same for all buttons
            View.OnClickListener onClick = new View.OnClickListener() {

                ImageView currentView = iv1;

                ImageView nextView = iv2;

                @Override
                public void onClick(View v) {

                    // update current cover nr
                    int res = flipperClickSelector(v.getId());
                    // A result of 2 sets position 2, selects block position 1 and later reads list
                    // index 1. A non-positive result keeps the previous position, yet the
                    // screenshot is still reloaded for the selected movie and the flipper still
                    // flips.
                    if (res > 0) {
                        mCurrentCoverPos = res;
                        contentBlock.setSelectedPosInBlock(res - 1);
                    }

                    Log.v(TAG, "registerButtonsListener, onClick(). position = " + res);

                    // load the selected screenshot into the hidden view
                    getAndSetCover(nextView,
                            mNodeScrensList.get(mCurrentCoverPos - 1), contentBlock
                                    .getSelectedMovieId(), true, coversCache,
                            Integer.toString(contentBlock.getSelectedMovieId()));

                    // animate next view appearing
                    flipper.showNext();

                    // reassign view fields
                    ImageView swap = nextView;
                    // Swapping after showNext keeps nextView on the hidden child, given that the
                    // flipper alternates between iv1 and iv2.
                    nextView = currentView;
                    currentView = swap;

                    // update "large" description
                    String descriptionRaw = contentBlock.getSelectedMovie().getDescription();
                    // The description comes from the movie just selected in the block, so
                    // setSelectedPosInBlock has to run before this.
                    String description = adapter.wrapUpLongTitle(descriptionRaw);
                    tv.setText(description);

                    // update buttons selection
                    setSelectionForButtons(button1, button2, button3);

                    // notify the handler with the selected movie id
                    handler.sendEmptyMessage(contentBlock.getSelectedMovieId());
                }
            };

            button1.setOnClickListener(onClick);
            button2.setOnClickListener(onClick);
            button3.setOnClickListener(onClick);

            // Run once at registration so the initial position's button starts out disabled.
            setSelectionForButtons(button1, button2, button3);
        }
    }

    private void setSelectionForButtons(View button1, View button2, View button3) {
        // The current position's button is disabled so it takes no further clicks, and the other
        // two are re-enabled. Any position outside 1 to 3 leaves all three states as they were.
        switch (mCurrentCoverPos) {
            case 1:
                button1.setEnabled(false);
                button2.setEnabled(true);
                button3.setEnabled(true);
                break;
            case 2:
                button2.setEnabled(false);
                button1.setEnabled(true);
                button3.setEnabled(true);
                break;
            case 3:
                button3.setEnabled(false);
                button2.setEnabled(true);
                button1.setEnabled(true);
                break;
        }
    }

    protected abstract int flipperClickSelector(int viewId);

}
