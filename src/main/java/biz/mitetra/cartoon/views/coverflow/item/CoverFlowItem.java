/*
 * Base view for one carousel cover. It inflates a layout into itself, and then a subclass binds
 * its child views. getFlipper returns whatever mFlipper holds, which is null unless a subclass
 * assigns it.
 */
package biz.mitetra.cartoon.views.coverflow.item;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

/**
 * One cover of the carousel: inflates its layout into itself, then lets the subclass pick its
 * views in assignViews (called from this constructor, so subclass fields must have no
 * initializers).
 */
@SuppressLint("ViewConstructor")
public abstract class CoverFlowItem extends FrameLayout {

	protected ViewFlipper mFlipper;
	protected int mIndex;

	public CoverFlowItem(Context context, LayoutInflater inflater, int res) {
		super(context);
		// Inflated with attach set to true, so the inflated root is already this FrameLayout's
		// child when assignViews looks views up.
		inflater.inflate(res, this, true);
		assignViews();
	}

	protected abstract void assignViews();

	public ViewFlipper getFlipper() {
		return mFlipper;
	}

	/** The adapter's item index this cover was built for. */
	public void setIndex(int index) {
		mIndex = index;
	}

	public void onCoverSelected(boolean selected) {
		// Only the view's selected state changes here; subclasses may add more.
		setSelected(selected);
	}
}
