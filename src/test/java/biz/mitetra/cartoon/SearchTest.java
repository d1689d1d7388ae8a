/*
 * Covers the search screen reached from the main screen's search button, with the database filled
 * by a sync first. Each test hands the recorded start-for-result intent to a new search activity,
 * types into the input, and lets the delayed auto-search fire. It then waits on the list or the
 * message view, because results arrive from background work. The first test checks the result
 * rows, the empty-query toast and the no-results message. The second feeds the picked episode back
 * to the launcher and checks the carousel it opens. The third checks that a recycled row's
 * download progress follows the episode it shows now.
 */
package biz.mitetra.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.views.coverflow.CoverFlowView;
import biz.mitetra.neomult.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The search screen as the main screen's search button opens it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void typedTextFillsTheListAndAnEmptyQueryAsksForText() throws Exception {
		StubContent.sync();
		NeomultMainActivity main = Robolectric.buildActivity(NeomultMainActivity.class).setup().get();
		main.findViewById(R.id.main_search_btn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(NeomultSearchActivity.class.getName(), intent.getComponent().getClassName());
		NeomultSearchActivity search = Robolectric.buildActivity(NeomultSearchActivity.class, intent).setup().get();
		EditText input = (EditText) search.findViewById(R.id.search_input_field);
		ListView list = (ListView) search.findViewById(R.id.search_list);
		TextView message = (TextView) search.findViewById(R.id.search_plate_no_results);

		// "серия 2": episodes titled "2", those of the three "Блок 1"
		type(input, "серия 2");
		StubContent.waitFor(() -> list.getChildCount() == 3);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView text = (TextView) row.findViewById(R.id.searchitem_text);
			// Each row is recorded as "title|subtitle". A hidden subtitle is recorded as empty, so
			// stale text in a hidden view does not count.
			rows.add(((TextView) row.findViewById(R.id.searchitem_title)).getText() + "|"
					+ (text.getVisibility() == View.VISIBLE ? text.getText() : ""));
		}
		// Sorting removes any dependence on list order. The three expected rows are identical, so
		// this matters only if their subtitles ever differ.
		rows.sort(null);
		assertEquals("[Серия 2|Блок 1, серия «2», Серия 2|Блок 1, серия «2», Серия 2|Блок 1, серия «2»]", rows.toString());
		assertEquals(View.GONE, message.getVisibility());

		input.setText("");
		// The search action on the keyboard runs the explicit search path, which shows a toast for
		// empty input.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(search.getString(R.string.input_text_is_empty), ShadowToast.getTextOfLatestToast());

		type(input, "серия 9");
		// The wait is on the message view because no rows appear when nothing matches.
		StubContent.waitFor(() -> message.getVisibility() == View.VISIBLE);
		assertEquals(search.getString(R.string.search_nothing_found), message.getText().toString());
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void pickOfAnEpisodeInABlockOfTheSecondSeasonOpensTheCarouselOnItsBlockAndEpisode() throws Exception {
		StubContent.sync();
		NeomultMainActivity main = Robolectric.buildActivity(NeomultMainActivity.class).setup().get();
		main.findViewById(R.id.main_search_btn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		NeomultSearchActivity search = Robolectric.buildActivity(NeomultSearchActivity.class, intent).setup().get();
		ListView list = (ListView) search.findViewById(R.id.search_list);
		type((EditText) search.findViewById(R.id.search_input_field), "серия 6");
		StubContent.waitFor(() -> list.getChildCount() == 1);
		// "серия 6" matches exactly one episode, so the only row is the pick.
		list.getChildAt(0).performClick();
		assertTrue(search.isFinishing());

		// the launcher opens the carousel from the pick
		shadowOf(main).receiveResult(intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		Activity carousel = Robolectric.buildActivity(SecondActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// 500 ms of virtual time lets the carousel scroll to and centre the picked block.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("Сезон 2", ((TextView) carousel.findViewById(R.id.top_panel_title)).getText().toString());
		CoverFlowView cf = (CoverFlowView) carousel.findViewById(R.id.coverFlow);
		// "Блок 3" centred, toggled to its second episode
		assertEquals(0, cf.getSelectedItemPosition());
		assertEquals("Серия 6", ((TextView) cf.getChildAt(0).findViewById(R.id.cover_text)).getText().toString());
		// A disabled second button is taken as the sign that the block is showing its second
		// episode.
		assertFalse(cf.getChildAt(0).findViewById(R.id.cover_button2).isEnabled());
	}

	@Test
	public void aRowThatNowShowsAnotherEpisodeShowsThatEpisodesDownload() throws Exception {
		StubContent.sync();
		NeomultMainActivity main = Robolectric.buildActivity(NeomultMainActivity.class).setup().get();
		main.findViewById(R.id.main_search_btn).performClick();
		NeomultSearchActivity search = Robolectric.buildActivity(NeomultSearchActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		EditText input = (EditText) search.findViewById(R.id.search_input_field);
		ListView list = (ListView) search.findViewById(R.id.search_list);
		type(input, "серия");
		// "серия" yields more than three rows, so row views exist that are rebound to other
		// episodes once the query narrows.
		StubContent.waitFor(() -> list.getChildCount() > 3);
		// the second row showed the free episode 31512 first; now the first row shows it
		type(input, "серия 2");
		StubContent.waitFor(() -> list.getChildCount() == 3);
		// Node 31512 is now at position 0, so the first row view was rebound to an episode another
		// row showed before.
		assertEquals(31512, ((NodeAbstraction) list.getItemAtPosition(0)).getId());
		View row = list.getChildAt(0);

		// The root path reports 1000 total, free and available blocks, so the download's
		// free-space check finds room.
		ShadowStatFs.registerStats("/", 1000, 1000, 1000);
		row.findViewById(R.id.btnsbar_download).performClick();
		// downloading over mobile data is confirmed
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Status 1 counts as downloaded. Row 0 then shows 100 while row 1 stays at 0, which shows
		// progress is routed by episode id and not by row view.
		StubContent.waitFor(() -> DBAdapter.getInstance().getMovieDownloadStatus(31512) == 1);
		assertEquals(100, ((ProgressBar) row.findViewById(R.id.btnsbar_progress)).getProgress());
		assertEquals(0, ((ProgressBar) list.getChildAt(1).findViewById(R.id.btnsbar_progress)).getProgress());
	}

	/** Types the text and lets the screen's auto-search delay pass. */
	private static void type(EditText input, String text) {
		// setText alone fires the screen's text watcher; no editor action is needed for the
		// auto-search.
		input.setText(text);
		// 1.6 s of virtual time is expected to exceed the auto-search delay. With less, the
		// caller's waitFor could see results from the previous query.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
	}
}
