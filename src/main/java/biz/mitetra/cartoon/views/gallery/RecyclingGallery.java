/*
 * Keeps one adapter item centred and fills both sides with its neighbours, laying out all children
 * again around the selected position and a pixel offset. Drags call scrollItems directly. Flings
 * and settle animations run through a Scroller stepped by a posted runnable, and each step also
 * shifts the offset and picks again the item nearest the centre. Children stay in adapter order,
 * one per position, so child index plus mFirstPosition is the position. Selection reports are
 * posted, skipped until layout is done, and sent only when the position differs from the last one
 * reported.
 */
package biz.mitetra.cartoon.views.gallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

/**
 * Horizontal gallery that keeps the selected item centred; drags and flings move the items and,
 * when the finger lifts or the fling ends, the item nearest the centre is moved onto it and
 * selected. A view that left the screen is handed back to the adapter as convertView only for
 * the position it was made for, and never after the data set changed.
 */
public class RecyclingGallery extends CustomAdapterView<SpinnerAdapter>
		implements GestureDetector.OnGestureListener {

	/**
	 * Length of both the settle animation and the tap-to-centre animation, in milliseconds.
	 */
	private static final int SETTLE_MS = 250;
	/** After a data change even an unchanged position (or none) is reported again. */
	private static final int UNREPORTED = Integer.MIN_VALUE;

	private SpinnerAdapter mAdapter;
	private int mItemCount;
	private boolean mDataChanged;
	private int mSpacing;
	/**
	 * When true, the selection is reported as soon as a drag or fling changes it.
	 */
	private boolean mCallbackDuringFling = true;
	/** Centre of the selected child minus the centre of the gallery, in pixels. */
	private int mOffset;
	/** A drag or an animation is under way; selection callbacks may wait for its end. */
	private boolean mMoving;
	/**
	 * The running animation is a fling, so its end starts a settle instead of ending the motion.
	 */
	private boolean mFlinging;
	/**
	 * Last position passed to the listener; the reporter fires only when the selection differs
	 * from it.
	 */
	private int mReportedPosition = UNREPORTED;
	/**
	 * Scroller x at the last animation step; each step moves the items by the difference.
	 */
	private int mLastX;
	/**
	 * Down position that onInterceptTouchEvent uses to measure the drag against the touch slop.
	 */
	private float mDownX;
	private final int mTouchSlop;
	/** Views that left the screen, by the position they were made for. */
	private final SparseArray<View> mCache = new SparseArray<View>();
	/**
	 * The children on screen during a layout, keyed by position, so each one can be reattached for
	 * the same position without asking the adapter again.
	 */
	private final SparseArray<View> mLive = new SparseArray<View>();
	private final GestureDetector mDetector;
	private final Scroller mScroller;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The count is read at layout: an adapter may update it after notifying.
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private final Runnable mAnimator = new Runnable() {
		@Override
		public void run() {
			// The step runs even on the last frame, so the final x is applied.
			boolean more = mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			// A step that hits an end of the data stops the animation at once.
			boolean free = scrollItems(x - mLastX);
			mLastX = x;
			// The next step runs on the next animation frame.
			if (more && free) {
				postOnAnimation(this);
				return;
			}
			mScroller.forceFinished(true);
			// When a fling ends, the nearest item is usually off-centre, so it settles. When a
			// settle ends, the motion is over and the selection is reported.
			if (mFlinging) {
				mFlinging = false;
				settle();
			} else {
				mMoving = false;
				reportSelection();
			}
		}
	};

	private final Runnable mReporter = new Runnable() {
		@Override
		public void run() {
			// A pending layout posts this again once the selected child is in place.
			if (!isLayoutRequested() && mReportedPosition != mSelectedPosition) {
				mReportedPosition = mSelectedPosition;
				fireSelectionChanged();
			}
		}
	};

	public RecyclingGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDetector = new GestureDetector(context, this);
		mDetector.setIsLongpressEnabled(false);
		mScroller = new Scroller(context);
		// Distance a move must exceed before onInterceptTouchEvent takes the gesture from a child.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(SpinnerAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		// The selection goes to INVALID_POSITION, which the next layout turns into 0 if the new
		// adapter has items. mDataChanged makes that layout drop all old views and the cache.
		stopMotion();
		mSelectedPosition = INVALID_POSITION;
		mOffset = 0;
		mDataChanged = true;
		requestLayout();
	}

	/** Gap between neighbouring items; negative values make them overlap. Used at the next layout. */
	public void setSpacing(int spacing) {
		mSpacing = spacing;
	}

	/** With false, selection callbacks wait until a drag or fling has settled. */
	public void setCallbackDuringFling(boolean callback) {
		mCallbackDuringFling = callback;
	}

	public void setSelection(int position) {
		setSelection(position, false);
	}

	/** Centres the item; animate scrolls to it when it is on screen, otherwise it jumps there. */
	public void setSelection(int position, boolean animate) {
		// Animation needs the item to be a laid-out child; a pending data change or an off-screen
		// item makes it jump instead.
		if (animate && !mDataChanged && getChildAt(position - mFirstPosition) != null) {
			scrollToPosition(position);
			return;
		}
		stopMotion();
		// Offset 0 centres the item exactly at the next layout, which also clamps a position that
		// is out of range.
		mSelectedPosition = position;
		mOffset = 0;
		requestLayout();
	}

	/** Moves every child to the reuse cache; the next layout asks the adapter for them again. */
	public void recycleAllViews() {
		for (int i = 0; i < getChildCount(); i++) {
			// Keyed by the position each child shows, so the next layout hands a view back only
			// for that position; entries far from the selection are trimmed then.
			mCache.put(mFirstPosition + i, getChildAt(i));
		}
		removeAllViews();
	}

	/** Adapter position of the top-most child under the point, or INVALID_POSITION. */
	public int pointToPosition(int x, int y) {
		int count = getChildCount();
		for (int i = count - 1; i >= 0; i--) {
			// Walking the drawing order backwards tests the child drawn last, the top-most one,
			// first.
			int index = getChildDrawingOrder(count, i);
			View c = getChildAt(index);
			if (x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()) {
				return mFirstPosition + index;
			}
		}
		return INVALID_POSITION;
	}

	/** Left children in order, then right children from the far end, the selected child last. */
	@Override
	protected int getChildDrawingOrder(int count, int i) {
		// Example: 5 children with the selected one at index 2 give the order 0, 1, 4, 3, 2. With
		// no selected child among them, the order is plain index order.
		int s = mSelectedPosition - mFirstPosition;
		if (s < 0 || s >= count || i < s) {
			return i;
		}
		return i == count - 1 ? s : count - 1 - (i - s);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size comes only from the specs and the minimum size; the children do not affect it.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems();
		// During a drag or an animation, reports are left to scrollItems and to the animation's
		// end.
		if (!mMoving) {
			reportSelection();
		}
	}

	private int center() {
		// Example: width 1000 with padding 20 on the left and 40 on the right gives 20 + 940 / 2 =
		// 490.
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
	}

	/** Lays the selected item out at the centre plus mOffset and fills both sides with its neighbours. */
	private void layoutItems() {
		// After a data change no view may be reused. Children and cache are dropped, and the next
		// report is sent even if the position has not changed.
		if (mDataChanged) {
			mDataChanged = false;
			removeAllViewsInLayout();
			mCache.clear();
			mReportedPosition = UNREPORTED;
		}
		mItemCount = mAdapter == null ? 0 : mAdapter.getCount();
		if (mItemCount <= 0) {
			removeAllViewsInLayout();
			mCache.clear();
			mSelectedPosition = INVALID_POSITION;
			mFirstPosition = 0;
			mOffset = 0;
			invalidate();
			return;
		}
		// Example: INVALID_POSITION (-1) becomes 0, and a position past the end becomes the last
		// item. In either case the offset resets so the clamped item is centred.
		int sel = Math.max(0, Math.min(mSelectedPosition, mItemCount - 1));
		if (sel != mSelectedPosition) {
			mSelectedPosition = sel;
			mOffset = 0;
		}
		for (int i = 0; i < getChildCount(); i++) {
			// Children are moved to mLive and detached, so obtain can reattach the ones still
			// needed for the same position.
			mLive.put(mFirstPosition + i, getChildAt(i));
		}
		detachAllViewsFromParent();
		mFirstPosition = sel;
		// Index 0 is used for the selected item and for each left neighbour, and right neighbours
		// are appended, so the children end up in position order.
		View v = obtain(sel, 0);
		int left = center() + mOffset - v.getMeasuredWidth() / 2;
		place(v, left);
		int selRight = v.getRight();
		// Example: centre 500, a 200-pixel selected item and spacing -50 put the item at 400..600.
		// The left neighbour ends at 450, so the two overlap by 50, and the next edge is that
		// neighbour's left plus 50.
		int edge = left - mSpacing;
		for (int p = sel - 1; p >= 0 && edge > getPaddingLeft(); p--) {
			v = obtain(p, 0);
			place(v, edge - v.getMeasuredWidth());
			mFirstPosition = p;
			// True only when the item width plus the spacing is zero or less.
			if (v.getLeft() - mSpacing >= edge) {
				break; // spacing eats the whole width: no progress
			}
			edge = v.getLeft() - mSpacing;
		}
		edge = selRight + mSpacing;
		for (int p = sel + 1; p < mItemCount && edge < getWidth() - getPaddingRight(); p++) {
			v = obtain(p, -1);
			place(v, edge);
			if (v.getRight() + mSpacing <= edge) {
				break;
			}
			edge = v.getRight() + mSpacing;
		}
		// Children not reused in this pass leave the view tree and are cached under their
		// positions.
		for (int i = 0; i < mLive.size(); i++) {
			removeDetachedView(mLive.valueAt(i), false);
			mCache.put(mLive.keyAt(i), mLive.valueAt(i));
		}
		mLive.clear();
		// Example: 5 children around selected position 10 keep cached views for positions 3 to 17;
		// the rest are dropped.
		int keep = getChildCount() + 2;
		for (int i = mCache.size() - 1; i >= 0; i--) {
			if (Math.abs(mCache.keyAt(i) - sel) > keep) {
				mCache.removeAt(i);
			}
		}
		invalidate();
	}

	/** The child for a position: the one on screen, else the adapter's view (with the cached one). */
	private View obtain(int position, int index) {
		// A child already on screen for this position keeps its view, and the adapter is not
		// called.
		View v = mLive.get(position);
		if (v != null) {
			mLive.remove(position);
			attachViewToParent(v, index, v.getLayoutParams());
		} else {
			// Only a cached view made for this same position is offered as convertView; otherwise
			// the adapter gets null.
			View convertView = mCache.get(position);
			mCache.remove(position);
			v = mAdapter.getView(position, convertView, this);
			LayoutParams lp = v.getLayoutParams();
			if (lp == null) {
				lp = generateDefaultLayoutParams();
			} else if (!checkLayoutParams(lp)) {
				lp = generateLayoutParams(lp);
			}
			addViewInLayout(v, index, lp, true);
		}
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		LayoutParams lp = v.getLayoutParams();
		// Measured against the padded size with the child's own layout params, using exact-size
		// parent specs.
		v.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0, lp.width),
				getChildMeasureSpec(MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY), 0, lp.height));
		return v;
	}

	/** Puts the child at left, centred vertically. */
	private void place(View v, int left) {
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// Integer division: an odd leftover pixel goes below the child.
		int top = getPaddingTop() + (h - v.getMeasuredHeight()) / 2;
		v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
	}

	/**
	 * Moves the items left by dx, selecting the child nearest the centre. Returns false when an end
	 * of the data stopped the move.
	 */
	private boolean scrollItems(int dx) {
		if (mItemCount <= 0 || getChildCount() == 0) {
			return false;
		}
		int old = mSelectedPosition;
		// Moving the items left by dx moves the selected item's centre left by dx.
		mOffset -= dx;
		layoutItems();
		// Example: centre 500, 200-pixel items, spacing 0, dx 120. The selected centre moves to
		// 380 (d -120) and the next one to 580 (d 80), so the next item becomes selected with
		// offset 80.
		int c = center(), best = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			int d = v.getLeft() + v.getWidth() / 2 - c;
			if (Math.abs(d) < Math.abs(best)) {
				best = d;
				mSelectedPosition = mFirstPosition + i;
			}
		}
		mOffset = best;
		boolean free = true;
		// Past the first item to the right, or past the last to the left, the end item is pinned
		// to the centre and the method reports that the move was stopped.
		if (mSelectedPosition == 0 && mOffset > 0 || mSelectedPosition == mItemCount - 1 && mOffset < 0) {
			mOffset = 0;
			layoutItems();
			free = false;
		}
		// With callbacks during fling turned off, the change is reported only when settle or the
		// animation's end runs.
		if (old != mSelectedPosition && mCallbackDuringFling) {
			reportSelection();
		}
		return free;
	}

	private void animateBy(int dx) {
		removeCallbacks(mAnimator);
		// The scroller runs from 0 to dx, and each animation step moves the items by the change in
		// x.
		mScroller.startScroll(0, 0, dx, 0, SETTLE_MS);
		mLastX = 0;
		mMoving = true;
		post(mAnimator);
	}

	private void scrollToPosition(int position) {
		// A child that is not on screen leaves the selection unchanged.
		View c = getChildAt(position - mFirstPosition);
		if (c != null) {
			mFlinging = false;
			// Distance from the item's centre to the gallery's centre; scrolling left by it brings
			// the item to the centre.
			animateBy(c.getLeft() + c.getWidth() / 2 - center());
		}
	}

	/** Moves the selected child onto the centre, then reports the selection. */
	private void settle() {
		if (mOffset != 0 && getChildCount() > 0) {
			// A positive offset means the selected child is right of centre, and moving left by
			// that amount centres it.
			animateBy(mOffset);
		} else {
			mMoving = false;
			reportSelection();
		}
	}

	private void stopMotion() {
		removeCallbacks(mAnimator);
		mScroller.forceFinished(true);
		mFlinging = false;
		mMoving = false;
	}

	private void reportSelection() {
		// Only one report is pending at a time; a newer call replaces the older one.
		removeCallbacks(mReporter);
		post(mReporter);
	}

	/** A horizontal drag that starts on a child (e.g. its button) still moves the gallery. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			// The detector sees the down even when a child takes the gesture, so a move
			// intercepted later can scroll from it.
			mDetector.onTouchEvent(ev);
			return false;
		}
		// Only a move beyond the touch slop from the down position is taken; taps stay with the
		// child.
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		mDetector.onTouchEvent(ev);
		int action = ev.getActionMasked();
		// The detector runs first, so a fling started by this up leaves the scroller running, and
		// the fling's end settles instead.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			settle();
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// A new touch stops any fling or settle where it is, and the items stay at their current
		// offset.
		removeCallbacks(mAnimator);
		mScroller.forceFinished(true);
		mFlinging = false;
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/** A tap on the selected item clicks it; a tap on another item scrolls it to the centre. */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = pointToPosition((int) e.getX(), (int) e.getY());
		if (position == INVALID_POSITION) {
			return false;
		}
		// A tap on an item that is not selected animates it to the centre instead of clicking it.
		if (position != mSelectedPosition) {
			scrollToPosition(position);
			return true;
		}
		return performItemClick(getSelectedView(), position, mAdapter.getItemId(position));
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mItemCount <= 0) {
			return false;
		}
		if (getParent() != null) {
			// Keeps parents such as scroll containers from taking the drag once it has started.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Marked as moving so that layout passes during the drag do not report the selection.
		mMoving = true;
		scrollItems(Math.round(distanceX));
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (mItemCount <= 0) {
			return false;
		}
		removeCallbacks(mAnimator);
		// The velocity is negated because a positive velocity means the finger moved right, so the
		// items must move right, which is a negative dx for scrollItems. The wide bounds leave the
		// stopping to the ends of the data.
		mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
		mLastX = 0;
		mFlinging = true;
		mMoving = true;
		post(mAnimator);
		return true;
	}
}
