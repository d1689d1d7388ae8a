/*
 * Marks two episodes as downloaded, opens the info screen and then its delete screen, and deletes
 * one episode through its row and the confirmation dialog. It then checks that the status, the
 * file and the remaining row match. After that it removes the storage directory and confirms that
 * "delete all" still resets the status and closes the screen.
 */
package biz.mitetra.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.neomult.R;
import biz.mitetra.neomult.screens.NeomultInfoScreen;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The delete screen, opened from the info screen, removes one downloaded episode. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

	@Test
	public void deleteButtonRemovesTheEpisodeItsFileAndItsRow() throws Exception {
		StubContent.sync();
		// the launcher sets up the app's storage, where a finished download leaves its file
		NeomultMainActivity launcher = Robolectric.buildActivity(NeomultMainActivity.class).setup().get();
		DBAdapter db = DBAdapter.getInstance();
		// Each episode gets an empty file at the path the app uses and a download status of 1,
		// which setMovieDownloadStatus must confirm by returning true.
		for (int id : new int[] {31511, 38711}) {
			new FileOutputStream(ContentStorageAdapter.getInstance().getMovieFile(id)).close();
			assertTrue(db.setMovieDownloadStatus(id, 1));
		}
		SecondActivity.activityMethods = new NeomultInfoScreen(launcher, 0, new Bundle(), R.layout.info_screen);
		SecondActivity info = Robolectric.buildActivity(SecondActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class).putExtra("layout", R.layout.info_screen)).setup().get();
		View deleteScreenBtn = info.findViewById(R.id.top_panel_btn_delete);
		// The delete button becomes enabled asynchronously, so the test polls for it before
		// clicking.
		StubContent.waitFor(deleteScreenBtn::isEnabled);
		deleteScreenBtn.performClick();
		Intent intent = shadowOf(info).getNextStartedActivity();
		NeomultDeleteActivity screen = Robolectric.buildActivity(NeomultDeleteActivity.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.search_list);
		// One row per episode marked as downloaded.
		assertEquals(2, list.getChildCount());

		rowOf(list, 38711).findViewById(R.id.deleteitem_btn_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StubContent.waitFor(() -> list.getChildCount() == 1);

		assertEquals(0, db.getMovieDownloadStatus(38711));
		assertFalse(ContentStorageAdapter.getInstance().getMovieFile(38711).exists());
		assertEquals(31511, ((NodeAbstraction) list.getItemAtPosition(0)).getId());
		assertEquals(1, db.getMovieDownloadStatus(31511));
		assertTrue(ContentStorageAdapter.getInstance().getMovieFile(31511).exists());
		assertFalse(screen.isFinishing());

		// with the storage gone (unmounted), "delete all" still clears the rows and closes the screen
		assertTrue(ContentStorageAdapter.getInstance().getMovieFile(31511).delete());
		// The movie file is deleted first because File.delete removes a directory only when it is
		// empty.
		assertTrue(ContentStorageAdapter.getInstance().videoDir.delete());
		screen.findViewById(R.id.delete_btn_delete_all).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StubContent.waitFor(screen::isFinishing);
		assertEquals(0, db.getMovieDownloadStatus(31511));
	}

	private static View rowOf(ListView list, int id) {
		// Pairs adapter position i with child i, which holds while the list shows its first rows.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((NodeAbstraction) list.getItemAtPosition(i)).getId() == id) {
				return list.getChildAt(i);
			}
		}
		// Fails the test when no visible row carries the id.
		throw new AssertionError("no row for " + id);
	}
}
