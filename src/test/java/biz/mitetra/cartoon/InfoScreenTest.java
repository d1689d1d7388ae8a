/*
 * Checks that the info screen's gallery lists the promoted apps stored by an earlier sync, and
 * that tapping one starts a store view intent. The test syncs into the database first. It then
 * empties the server's "ads" list for the screen's own refresh, so the gallery can only show what
 * the database holds. The list is restored in a finally block because the server object is static
 * and later tests in the same JVM share it.
 */
package biz.mitetra.cartoon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import biz.mitetra.cartoon.views.HorizontalListView;
import biz.mitetra.neomult.R;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The info screen (NeomultInfoScreen in SecondActivity), opened from the launcher's info button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class InfoScreenTest {

	@Test
	public void galleryShowsThePromotedAppsFromTheDbAndATapOpensTheStore() throws Exception {
		StubContent.sync();
		// the screen's own refresh from the server then finds no apps and keeps the DB's
		JsonElement ads = StubContent.server.catalogue.remove("ads");
		StubContent.server.catalogue.add("ads", new JsonArray());
		Activity a;
		try {
			Activity main = Robolectric.buildActivity(NeomultMainActivity.class).setup().get();
			main.findViewById(R.id.main_info_btn).performClick();
			// Robolectric does not launch the activity that the info button requested. The
			// recorded intent is handed to a newly built SecondActivity so it gets the same
			// extras.
			a = Robolectric.buildActivity(SecondActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
			// One second of virtual main-looper time lets the refresh's results be posted and the
			// gallery be laid out before its children are read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		} finally {
			// The restore runs even when setup throws, so a failure here cannot leave the shared
			// catalogue without ads for later tests.
			StubContent.server.catalogue.add("ads", ads);
		}
		HorizontalListView gallery = (HorizontalListView) a.findViewById(R.id.info_gallery);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < gallery.getChildCount(); i++) {
			titles.add(((TextView) gallery.getChildAt(i).findViewById(R.id.info_gallery_item_text)).getText().toString());
		}
		assertEquals("[Раскраски, Пазлы, Азбука]", titles.toString());

		// Position 1 is the second title, "Пазлы", so the expected store link carries the puzzles
		// package id.
		gallery.performItemClick(gallery.getChildAt(1), 1, 1);
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=org.example.puzzles", store.getDataString());
	}
}
