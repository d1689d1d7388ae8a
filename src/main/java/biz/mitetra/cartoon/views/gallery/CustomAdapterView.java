/*
 * Gives adapter-backed ViewGroups the selection and click bookkeeping of AdapterView without
 * extending it. A subclass lays out the children and keeps mFirstPosition and mSelectedPosition
 * current, and this class turns them into listener calls. The selected child is found by
 * subtracting mFirstPosition from the selected position.
 */
package biz.mitetra.cartoon.views.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A ViewGroup that shows an adapter's items and reports selection and clicks through its own
 * listener types. Positions are absolute adapter positions; children hold the positions from
 * mFirstPosition on.
 */
public abstract class CustomAdapterView<T extends Adapter> extends ViewGroup {

	/**
	 * Same value as AdapterView.INVALID_POSITION.
	 */
	public static final int INVALID_POSITION = -1;

	public interface OnItemSelectedListener {
		void onItemSelected(CustomAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(CustomAdapterView<?> parent);
	}

	public interface OnItemClickListener {
		void onItemClick(CustomAdapterView<?> parent, View view, int position, long id);
	}

	private OnItemSelectedListener mOnItemSelectedListener;
	private OnItemClickListener mOnItemClickListener;

	/** Adapter position of the child at index 0. */
	protected int mFirstPosition;
	/**
	 * Starts with nothing selected.
	 */
	protected int mSelectedPosition = INVALID_POSITION;

	public CustomAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract T getAdapter();

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	/** The child showing the selected item, or null when it is not laid out. */
	public View getSelectedView() {
		// getChildAt gives null for an index outside the children, which covers both no selection
		// and an off-screen item.
		return getChildAt(mSelectedPosition - mFirstPosition);
	}

	/** Calls the click listener, if any; returns whether there was one. */
	public boolean performItemClick(View view, int position, long id) {
		if (mOnItemClickListener == null) {
			return false;
		}
		// The click sound plays only when a listener exists, just before the listener is called.
		playSoundEffect(SoundEffectConstants.CLICK);
		mOnItemClickListener.onItemClick(this, view, position, id);
		return true;
	}

	/** Tells the selection listener about the current selection (or that there is none). */
	protected void fireSelectionChanged() {
		if (mOnItemSelectedListener == null) {
			return;
		}
		// A missing adapter counts as nothing selected, even when a position is set.
		if (mSelectedPosition == INVALID_POSITION || getAdapter() == null) {
			mOnItemSelectedListener.onNothingSelected(this);
		} else {
			mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
					getAdapter().getItemId(mSelectedPosition));
		}
	}
}
