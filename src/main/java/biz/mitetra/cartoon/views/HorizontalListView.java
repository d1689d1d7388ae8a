/*
 * Rebuilds all its children on every layout. Current children go into a reuse list, and the
 * visible window of positions is computed from a horizontal scroll offset and a fixed item width.
 * Each visible item is then fetched from the adapter with a reused view. Drags and setSelection
 * only change the offset and request a layout, and that layout clamps the offset to the data.
 */
package biz.mitetra.cartoon.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of adapter items laid out left to right, scrolled by dragging. Every item takes the width
 * of the first one. A tap on an item is delivered to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * mScrollX is the pixel offset of the content's left edge. mItemWidth is measured once per
	 * adapter. mFirst is the position of child 0.
	 */
	private int mScrollX, mItemWidth, mFirst;
	/**
	 * mPendingSelection is used up by the next layout, which turns it into a scroll offset.
	 */
	private int mSelected = INVALID_POSITION, mPendingSelection = INVALID_POSITION;
	/**
	 * Views removed at the start of a layout are offered back to the adapter for any position;
	 * whatever is left over is dropped at the end.
	 */
	private final List<View> mRecycled = new ArrayList<View>();
	private final GestureDetector mGestures;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// A positive dx, from a finger moving left, increases the offset; layout clamps it
				// to the valid range.
				mScrollX += (int) dx;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						int position = mFirst + i;
						mSelected = position;
						// The position is the child's index plus mFirst, because children hold
						// consecutive positions.
						return performItemClick(child, position, mAdapter.getItemId(position));
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(mObserver);
		// Old views are not reused across adapters, and the item width is measured again for the
		// new adapter.
		removeAllViewsInLayout();
		mRecycled.clear();
		mScrollX = mItemWidth = 0;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// Null when nothing is selected; otherwise the child whose index matches the selected
		// position.
		return mSelected == INVALID_POSITION ? null : getChildAt(mSelected - mFirst);
	}

	/** Selects the item and scrolls it to the left edge. */
	@Override
	public void setSelection(int position) {
		mSelected = mPendingSelection = position;
		requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		for (int i = 0; i < getChildCount(); i++)
			mRecycled.add(getChildAt(i));
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count == 0)
			return;
		int width = right - left - getPaddingLeft() - getPaddingRight();
		int heightSpec = MeasureSpec.makeMeasureSpec(bottom - top - getPaddingTop() - getPaddingBottom(), MeasureSpec.AT_MOST);
		// Measured from item 0 alone, using its own layout width. Taking the max with 1 keeps the
		// divisions below from dividing by zero.
		if (mItemWidth <= 0) {
			View first = obtainView(0);
			measure(first, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, first.getLayoutParams().width), heightSpec);
			mItemWidth = Math.max(1, first.getMeasuredWidth());
			mRecycled.add(first);
		}
		if (mPendingSelection != INVALID_POSITION) {
			mScrollX = mPendingSelection * mItemWidth;
			mPendingSelection = INVALID_POSITION;
		}
		// Example: 10 items of 100 pixels in a 350-pixel row allow offsets 0 to 650, so
		// setSelection(9) ends at 650 with item 9 at the right edge. When the items do not fill
		// the row, the offset is 0.
		mScrollX = Math.max(0, Math.min(mScrollX, count * mItemWidth - width));
		mFirst = mScrollX / mItemWidth;
		// Example: an offset of 250 with 100-pixel items gives first position 2, starting at x =
		// -50, partly off the left edge. Items are added until x reaches the row's width or the
		// data ends.
		for (int pos = mFirst, x = pos * mItemWidth - mScrollX; pos < count && x < width; pos++, x += mItemWidth) {
			View child = obtainView(pos);
			addViewInLayout(child, -1, child.getLayoutParams(), true);
			// Every child is forced to the first item's width, while its height follows its layout
			// params within the row's height.
			measure(child, MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY), heightSpec);
			child.layout(getPaddingLeft() + x, getPaddingTop(), getPaddingLeft() + x + mItemWidth, getPaddingTop() + child.getMeasuredHeight());
		}
		mRecycled.clear();
	}

	private static void measure(View child, int widthSpec, int heightSpec) {
		// The width spec comes from the caller; the child's height is resolved from its layout
		// params against heightSpec.
		child.measure(widthSpec, getChildMeasureSpec(heightSpec, 0, child.getLayoutParams().height));
	}

	private View obtainView(int position) {
		// Takes the most recently recycled view, whatever position it showed before.
		View convert = mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1);
		View child = mAdapter.getView(position, convert, this);
		// Default params are added so that measure can read width and height from them.
		if (child.getLayoutParams() == null)
			child.setLayoutParams(generateDefaultLayoutParams());
		return child;
	}
}
