/*
 * Cover-flow item with three image buttons, each paired with a caption, for picking one of up to
 * three covers directly. The constructor gives every caption the same typeface and, when texts are
 * supplied, their text. updateTextVisibilities later shows as many button-caption pairs as there
 * are screenshots, and the button getters let an adapter attach its own click handling.
 */
package biz.mitetra.cartoon.views.coverflow.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

/**
 * Cartoon Mobile (Android.)
 *
 * CoverFlow item that uses buttons to switch covers on user's click.
 */
@SuppressLint("ViewConstructor")
public abstract class CoverFlowTogglingItem extends CoverFlowItem {

    protected ImageButton mButton1;
    protected ImageButton mButton2;
    protected ImageButton mButton3;
    protected TextView mButtonText1;
    protected TextView mButtonText2;
    protected TextView mButtonText3;

    public CoverFlowTogglingItem(Context context, LayoutInflater mInflator, int res, Typeface mFont,
            List<String> texts) {
        // The caption views are used straight after this call, so they must be non-null once the
        // superclass constructor returns.
        super(context, mInflator, res);

        // set font
        mButtonText1.setTypeface(mFont);
        mButtonText2.setTypeface(mFont);
        mButtonText3.setTypeface(mFont);

        // set buttons text
        if (texts != null)
            setButtonsText(texts);
    }

    /**
     * Texts are applied in order and any exception silently stops the rest. A two-element list
     * fills the first two captions, and the third keeps its text when get(2) throws; a null
     * element or too-short list never reaches the caller.
     */
    private void setButtonsText(List<String> texts) {
        try {
            mButtonText1.setText(texts.get(0));
            mButtonText2.setText(texts.get(1));
            mButtonText3.setText(texts.get(2));
        } catch (Exception e) {
        }
    }

    public void updateTextVisibilities(List<String> screenShotList) {
        if (screenShotList != null && screenShotList.size() > 0) {

            // One to three screenshots show that many pairs and set the rest to GONE, e.g. size 2
            // shows pairs 1 and 2 and drops pair 3 from layout. A null or empty list, or more than
            // three entries, leaves every visibility as it was.
            switch (screenShotList.size()) {
                case 3:
                    mButtonText1.setVisibility(View.VISIBLE);
                    mButton1.setVisibility(View.VISIBLE);

                    mButtonText2.setVisibility(View.VISIBLE);
                    mButton2.setVisibility(View.VISIBLE);

                    mButtonText3.setVisibility(View.VISIBLE);
                    mButton3.setVisibility(View.VISIBLE);
                    break;

                case 2:
                    mButtonText1.setVisibility(View.VISIBLE);
                    mButton1.setVisibility(View.VISIBLE);

                    mButtonText2.setVisibility(View.VISIBLE);
                    mButton2.setVisibility(View.VISIBLE);

                    mButtonText3.setVisibility(View.GONE);
                    mButton3.setVisibility(View.GONE);
                    break;

                case 1:
                    mButtonText1.setVisibility(View.VISIBLE);
                    mButton1.setVisibility(View.VISIBLE);

                    mButtonText2.setVisibility(View.GONE);
                    mButton2.setVisibility(View.GONE);

                    mButtonText3.setVisibility(View.GONE);
                    mButton3.setVisibility(View.GONE);
                    break;
            }
        }
    }

    public ImageButton getmButton1() {
        return mButton1;
    }

    public ImageButton getmButton2() {
        return mButton2;
    }

    public ImageButton getmButton3() {
        return mButton3;
    }
}
