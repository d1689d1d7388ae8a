/*
 * Cover-flow item whose prev/next buttons, paginator and flipper are shown and usable only while
 * the cover is selected. The constructor hides them as soon as the superclass has built the item.
 * onCoverSelected toggles them and then hands on to the superclass, and the getters let an adapter
 * attach click listeners to the buttons.
 */
package biz.mitetra.cartoon.views.coverflow.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Cartoon Mobile
 *
 * CoverFlow item that uses ViewFlipper to switch covers on user's click.
 */
@SuppressLint("ViewConstructor")
public abstract class CoverFlowFlippingItem extends CoverFlowItem {

    protected View nextBtn;

    protected View prevBtn;

    protected ViewGroup paginator;

    public CoverFlowFlippingItem(Context context, LayoutInflater mInflator, int res) {
        super(context, mInflator, res);
        // initially hiding buttons, see onCoverSelected()
        setButtonsEnabled(false);
    }

    public View getNextBtn() {
        return nextBtn;
    }

    public View getPrevBtn() {
        return prevBtn;
    }

    @Override
    public void onCoverSelected(boolean selected) {
        setButtonsEnabled(selected);
        super.onCoverSelected(selected);
    }

    /**
     * Uses INVISIBLE rather than GONE so hidden controls keep their layout space. All four views
     * are dereferenced here, so they must be set once the superclass constructor returns.
     */
    private void setButtonsEnabled(boolean enabled) {
        prevBtn.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        nextBtn.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        paginator.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        mFlipper.setEnabled(enabled);
    }

    public ViewGroup getPaginator() {
        return paginator;
    }
}
