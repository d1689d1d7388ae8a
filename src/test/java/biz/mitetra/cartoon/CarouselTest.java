/*
 * Drives the cartoon carousel through Robolectric in a fixed landscape configuration, checking
 * covers, buttons, season switching, back navigation, taps and cover images. Most tests open the
 * screen the way a user would, by clicking a launcher button and building SecondActivity from the
 * intent that click recorded. Simulated touches and clicks are followed by idling the main looper,
 * so posted work and animations finish before the assertions run. The field a always holds the
 * activity whose views text() reads, and lastSwitch carries the debounce timing from one
 * switchWith call to the next.
 */
package biz.mitetra.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.views.coverflow.CoverFlowView;
import biz.mitetra.neomult.R;
import biz.mitetra.neomult.screens.NeomultVideoContentScreen;
import biz.mitetra.server.rpc.gson.Payment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The cartoon carousel (NeomultVideoContentScreen in SecondActivity) over the stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CarouselTest {
	/**
	 * Reassigned by openFromLauncher and, in the buy test, by the season popup, so text() reads
	 * whichever screen is currently in front.
	 */
	private Activity a;
	/**
	 * Wall-clock time of the previous switchWith click; it starts at 0, so the first switch never
	 * sleeps.
	 */
	private long lastSwitch;

	@Before
	public void sync() throws Exception {
		// Runs before every test, so each test opens the screen after a sync against the
		// catalogue.
		StubContent.sync();
	}

	@Test
	public void carouselShowsTheSeasonsBlocksThatToggleTheirEpisodesAndTheCentredCoverItsButtons() {
		openFromLauncher(R.id.main_cartoon1_btn);
		assertEquals("Сезон 1", text(R.id.top_panel_title));
		CoverFlowView cf = (CoverFlowView) a.findViewById(R.id.coverFlow);
		// a block's cover shows its selected episode
		assertEquals("[Серия 1, Серия 3]", covers(cf));
		// the free first block is centred: its episodes can be streamed or downloaded
		assertShown(cf.getChildAt(0), true, R.id.btnsbar_watch_online, R.id.btnsbar_download, R.id.cover_button2);
		assertShown(cf.getChildAt(0), false, R.id.btnsbar_buy, R.id.btnsbar_watch, R.id.cover_button3);
		// The block covers episodes 1 and 2, so one click on this button moves the cover to
		// episode 2 and then disables the button, since no further episode remains.
		cf.getChildAt(0).findViewById(R.id.cover_button2).performClick();
		idle(500);
		assertEquals("[Серия 2, Серия 3]", covers(cf));
		assertFalse(cf.getChildAt(0).findViewById(R.id.cover_button2).isEnabled());

		// Dragging left by 100 px moves the selection one cover to the right.
		drag(cf, -100);
		// the paid, unbought second block, now selected: only the purchase is offered
		assertEquals(1, cf.getSelectedItemPosition());
		assertShown(cf.getChildAt(1), true, R.id.btnsbar_buy);
		assertShown(cf.getChildAt(1), false, R.id.btnsbar_watch_online, R.id.btnsbar_download, R.id.btnsbar_watch);
	}

	@Test
	public void buyOnAPaidBlockOpensTheSeasonPopupWithTheBlocksAndTheSeasonsEpisodes() {
		openFromLauncher(R.id.main_cartoon1_btn);
		CoverFlowView cf = (CoverFlowView) a.findViewById(R.id.coverFlow);
		drag(cf, -100);
		cf.getChildAt(1).findViewById(R.id.btnsbar_buy).performClick();
		// The get call consumes the recorded intent, and that same intent is used to build the
		// popup activity.
		ShadowActivity.IntentForResult popup = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(NeomultSeasonActivity.class.getName(), popup.intent.getComponent().getClassName());
		// From here on, text() reads the popup's views, not the carousel's.
		a = Robolectric.buildActivity(NeomultSeasonActivity.class, popup.intent).setup().get();
		assertEquals("Серии 3-4\nкупить за 99 руб", text(R.id.serieTitleId));
		assertEquals("Сезон, серии 1-4\nкупить за 149 руб", text(R.id.seasonTitleId));
	}

	@Test
	public void seasonButtonsSwitchTheSeasonAndTheToggleShowsOnlyPurchasedEpisodes() throws Exception {
		openFromLauncher(R.id.main_cartoon1_btn);
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.coverFlow_flipper);
		assertEquals("Сезон 2", text(R.id.coverflow_next_season_btn));
		switchWith(R.id.coverflow_next_season_btn);
		assertEquals("Сезон 2", text(R.id.top_panel_title));
		assertEquals("[Серия 5, Серия 7]", covers(flipper.getCurrentView()));

		switchWith(R.id.coverflow_prev_season_btn);
		assertEquals("Сезон 1", text(R.id.top_panel_title));
		assertEquals("[Серия 1, Серия 3]", covers(flipper.getCurrentView()));

		// only the free first block counts as purchased, in one season: no season to switch to
		switchWith(R.id.coverflow_toggle);
		assertEquals(R.id.coverFlow2, flipper.getCurrentView().getId());
		assertEquals("[Серия 1]", covers(flipper.getCurrentView()));
		assertEquals("Сезон 1", text(R.id.top_panel_title));
		assertShown(a.getWindow().getDecorView(), false, R.id.coverflow_next_season_btn, R.id.coverflow_prev_season_btn);
	}

	@Test
	public void withNothingBoughtTheSeasonButtonsStillSwitchTheSeason() throws Exception {
		// the free first block's key cancelled as the player cancels a refused one: nothing counts as purchased
		DBAdapter.getInstance().setPurchasedItemKeys(Collections.singletonList(new Payment(38701, "", "")));
		openFromLauncher(R.id.main_cartoon1_btn);
		switchWith(R.id.coverflow_next_season_btn);
		assertEquals("Сезон 2", text(R.id.top_panel_title));
		switchWith(R.id.coverflow_prev_season_btn);
		assertEquals("Сезон 1", text(R.id.top_panel_title));
	}

	@Test
	public void tapOnTheCentredNodeOpensItsChildrenAndBackReturnsToTheParentLevel() {
		// The launcher opens 387 season by season and a tap on a block runs it, so the screen is hosted
		// on 387 without seasons: its covers are the plain seasons, whose children are blocks.
		Bundle b = new Bundle();
		b.putInt("root_id", 387);
		b.putBoolean("USE_SEASON", false);
		// The screen object is created against a launcher activity and stored in SecondActivity's
		// static field. SecondActivity is then built with the same bundle and layout extra.
		SecondActivity.activityMethods = new NeomultVideoContentScreen(launcher(), 0, b, R.layout.video_content_screen);
		a = Robolectric.buildActivity(SecondActivity.class, new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class)
				.putExtras(b).putExtra("layout", R.layout.video_content_screen)).setup().get();
		idle(500);
		CoverFlowView cf = (CoverFlowView) a.findViewById(R.id.coverFlow);
		assertEquals("[Первый сезон, Второй сезон]", covers(cf));
		tapCentre(cf);
		assertEquals("[Серия 1, Серия 3]", covers(cf));

		// Both the down and the up event are sent, as a real key press would send them. The screen
		// must then go up one level and not finish.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(500);
		assertFalse(a.isFinishing());
		assertEquals("[Первый сезон, Второй сезон]", covers(cf));
		// Going back re-centres the first season, the node that was opened.
		assertEquals(0, cf.getSelectedItemPosition());
	}

	@Test
	public void tapOnTheCentredBlockPlaysAFreeBlockAndBuysAPaidOne() throws Exception {
		openFromLauncher(R.id.main_cartoon2_btn);
		CoverFlowView cf = (CoverFlowView) a.findViewById(R.id.coverFlow);
		assertEquals("[Серия 1, Серия 3]", covers(cf));
		tapCentre(cf);
		// peek leaves the intent in place, so the get call that follows still finds the player
		// intent.
		StubContent.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult().intent.getComponent().getClassName()
				.equals(NeomultVideoPlayer.class.getName()));
		ShadowActivity.IntentForResult play = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(11, play.requestCode);
		assertEquals(31511, play.intent.getIntExtra("movie_id", 0));

		drag(cf, -100);
		assertEquals(1, cf.getSelectedItemPosition());
		// Clearing the log first means billingLog holds only what the second tap produced.
		ShadowLog.clear();
		tapCentre(cf);
		assertEquals("[startPurchaseInapp block_3152 payload 3152: not bought, onPurchase false null]",
				PurchasePopupsTest.billingLog());
		// the store completes the purchase: the block's cover offers its episodes
		ContentSyncTest.deliverPurchase("block_3152", 3152);
		// The purchase result arrives asynchronously, so the test polls until the paid block's
		// download button appears.
		StubContent.waitFor(() -> cf.getChildAt(1).findViewById(R.id.btnsbar_download).getVisibility() == View.VISIBLE);
		assertShown(cf.getChildAt(1), true, R.id.btnsbar_watch_online, R.id.btnsbar_download);
		assertFalse(a.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void reopenedBlockCoversShowTheirOwnEpisodesImages() throws Exception {
		openFromLauncher(R.id.main_cartoon2_btn);
		File images = ContentStorageAdapter.getInstance().imageDir;
		// the first opening downloads the images to imageDir/<episode id>/
		StubContent.waitFor(() -> new File(images, "31511/screen1.jpg").exists() && new File(images, "31521/screen1.jpg").exists());
		// Finishing and reopening makes the second screen load its covers from the images already
		// on disk.
		a.finish();
		openFromLauncher(R.id.main_cartoon2_btn);
		ViewGroup cf = (ViewGroup) a.findViewById(R.id.coverFlow);
		assertCoverShows(new File(images, "31511/screen1.jpg"), cf.getChildAt(0));
		assertCoverShows(new File(images, "31521/screen1.jpg"), cf.getChildAt(1));
	}

	/** The launcher; it also sets up the storage that the covers' screenshots go to. */
	private static Activity launcher() {
		return Robolectric.buildActivity(NeomultMainActivity.class).setup().get();
	}

	private void openFromLauncher(int cartoonButton) {
		// A new launcher is built on every call, so each opening starts from a freshly set-up main
		// activity.
		Activity main = launcher();
		main.findViewById(cartoonButton).performClick();
		// The button click only records the intent; the screen exists only once it is built from
		// that intent.
		a = Robolectric.buildActivity(SecondActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle(500);
	}

	/**
	 * Clicks a season button or the toggle as a user can: past the screen's 1.2 s debounce (real clock)
	 * and with the toggle enabled; the end of the flipper's animations re-enables the toggle.
	 */
	private void switchWith(int button) throws InterruptedException {
		View toggle = a.findViewById(R.id.coverflow_toggle);
		assertTrue(toggle.isEnabled());
		// Example: with lastSwitch 10000 and the current time 10300, the sleep is 950 ms. Sleeping
		// until 1250 ms after the last click leaves 50 ms beyond the 1.2 s debounce. On the first
		// call lastSwitch is 0, so the value is negative and clamped to 0.
		Thread.sleep(Math.max(0, lastSwitch + 1250 - System.currentTimeMillis()));
		a.findViewById(button).performClick();
		lastSwitch = System.currentTimeMillis();
		// The toggle is disabled at once by the click and must be enabled again after 1100 ms of
		// looper time.
		assertFalse(toggle.isEnabled());
		idle(1100);
		assertTrue(toggle.isEnabled());
	}

	private static void drag(View g, int dx) {
		long t = SystemClock.uptimeMillis();
		float x = g.getWidth() / 2f, y = g.getHeight() / 2f;
		// All four events share down time t. The last move and the up come at the same point 100
		// ms apart, so the pointer is still at release, which makes this a plain drag and not a
		// fling.
		g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_MOVE, x + dx, y, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x + dx, y, 0));
		// A full second of looper time lets the cover flow finish settling on its new item.
		idle(1000);
	}

	private static void tapCentre(CoverFlowView cf) {
		long t = SystemClock.uptimeMillis();
		// Calls the view's single-tap handler directly at the centre point, without sending a down
		// and up sequence.
		cf.onSingleTapUp(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cf.getWidth() / 2f, cf.getHeight() / 2f, 0));
		idle(500);
	}

	/** The cover's image has the stored image's colour (BitmapLoader decodes to RGB 565: each channel within 8). */
	private static void assertCoverShows(File image, View cover) throws IOException {
		// Both images are sampled at pixel (1,1).
		int shown = ((BitmapDrawable) ((ImageView) cover.findViewById(R.id.cover_image)).getDrawable()).getBitmap().getPixel(1, 1);
		try (FileInputStream in = new FileInputStream(image)) {
			int stored = BitmapFactory.decodeStream(in).getPixel(1, 1);
			// Shifts 0, 8 and 16 compare blue, green and red; alpha is never compared. Example: a
			// stored red of 0xC3 kept to 5 bits reads back near 0xC0, a difference of 3, which is
			// under the bound of 8.
			for (int shift = 0; shift < 24; shift += 8) {
				assertTrue(image + ": " + Integer.toHexString(shown), Math.abs((shown >> shift & 0xff) - (stored >> shift & 0xff)) < 8);
			}
		}
	}

	private static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task that falls due within that
		// time. No real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The cover titles, left to right. */
	private static String covers(View coverFlow) {
		List<String> titles = new ArrayList<String>();
		// Titles come in child order, so only covers present as children are listed.
		for (int i = 0; i < ((ViewGroup) coverFlow).getChildCount(); i++) {
			titles.add(((TextView) ((ViewGroup) coverFlow).getChildAt(i).findViewById(R.id.cover_text)).getText().toString());
		}
		return titles.toString();
	}

	private static void assertShown(View parent, boolean shown, int... ids) {
		for (int id : ids) {
			// The failure message is the view's resource entry name, so a failed check names the
			// button.
			assertEquals(parent.getResources().getResourceEntryName(id), shown, parent.findViewById(id).getVisibility() == View.VISIBLE);
		}
	}
}
