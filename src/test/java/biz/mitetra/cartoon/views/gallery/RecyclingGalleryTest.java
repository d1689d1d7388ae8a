/*
 * Drives a 300 px wide RecyclingGallery over 50 items of 100x80 px, where each new view is tagged
 * with its position and every reuse is counted. It checks that setSelection centres an item, that
 * a tap at the centre clicks it, and that a 70 px drag to the left settles on the next item. It
 * also checks that recycled views come back only for their own position, and not at all after a
 * data change. The listener fields record the last selected view and position and the last clicked
 * position.
 */
package biz.mitetra.cartoon.views.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecyclingGalleryTest {
	/**
	 * selected and clicked start at -1, so a listener that never fires fails the position asserts.
	 */
	int reused, selected = -1, clicked = -1;
	View selectedView;

	final BaseAdapter adapter = new BaseAdapter() {
		public int getCount() { return 50; }
		public Object getItem(int p) { return p; }
		public long getItemId(int p) { return p; }
		public View getView(int p, View cv, ViewGroup parent) {
			if (cv != null) {
				// The tag is the position the view was created for, so a view handed back for a
				// different position fails here.
				assertEquals(p, cv.getTag()); // reused only for its own position
				reused++;
				return cv;
			}
			View v = new View(parent.getContext());
			v.setLayoutParams(new ViewGroup.LayoutParams(100, 80));
			v.setTag(p);
			return v;
		}
	};

	@Test
	public void centresClicksAndReusesViewsOnlyForTheirPosition() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclingGallery g = new RecyclingGallery(a, null, 0);
		a.setContentView(g, new ViewGroup.LayoutParams(300, 100));
		g.setOnItemSelectedListener(new CustomAdapterView.OnItemSelectedListener() {
			public void onItemSelected(CustomAdapterView<?> p, View v, int pos, long id) { selected = pos; selectedView = v; }
			public void onNothingSelected(CustomAdapterView<?> p) { }
		});
		g.setOnItemClickListener((p, v, pos, id) -> clicked = pos);
		g.setAdapter(adapter);
		g.setSelection(20);
		idle(0);
		assertCentred(20);
		// x = 150 is the gallery's horizontal centre (300 / 2), where the selected item sits.
		g.onSingleTapUp(event(MotionEvent.ACTION_UP, 150, 0));
		assertEquals(20, clicked);

		// a 70 px drag to the left settles on the next item
		long t = SystemClock.uptimeMillis();
		g.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 150, t));
		g.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 80, t + 100));
		g.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 80, t + 800));
		g.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 80, t + 900));
		idle(1000);
		assertCentred(21);

		// Four 100 px scrolls one way and four back move items off screen and bring them back,
		// which exercises reuse.
		for (int i = 0; i < 8; i++) g.onScroll(null, null, i < 4 ? 100 : -100, 0);
		assertTrue(reused > 0);
		adapter.notifyDataSetChanged();
		reused = 0;
		idle(0);
		// After notifyDataSetChanged the next layout must build fresh views, so the reuse counter
		// stays at 0.
		assertEquals(0, reused); // not after a data change
	}

	private static MotionEvent event(int action, float x, long t) {
		// downTime and eventTime are both t, and y is 40, half the 80 px item height.
		return MotionEvent.obtain(t, t, action, x, 40, 0);
	}

	private static void idle(long ms) {
		// The extra millisecond also runs callbacks scheduled exactly at the requested delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms + 1));
	}

	private void assertCentred(int pos) {
		assertEquals(pos, selected);
		assertEquals(pos, selectedView.getTag());
		// A 100 px item is centred when its left edge is at 100, since 100 + 100 / 2 = 150.
		assertEquals(150, selectedView.getLeft() + selectedView.getWidth() / 2);
	}
}
