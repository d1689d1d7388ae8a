/*
 * Helper shared by the Robolectric tests. It starts the content server once per JVM, points the
 * app at it through the neomult.server system property, and runs the app's content sync to
 * completion. Every blocking wait goes through waitFor, which pumps the main looper so results
 * posted by background tasks are delivered.
 */
package biz.mitetra.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.server.general.FetchContentListTask;

import contentserver.ContentServer;

import java.util.function.BooleanSupplier;

/** Test helper: the content-server stand-in (stubs/catalogue.json) and the app's own sync from it. */
public final class StubContent {
	// Constants.URL reads neomult.server once, so one stand-in serves every test of this JVM.
	public static ContentServer server;

	private StubContent() {
	}

	/** Also drops the database handle a previous test opened: each test's app starts on its own, empty database. */
	public static void startServer() throws Exception {
		// This runs on every call, not only the first, so each test reopens the database even
		// though the server is reused.
		DBAdapter.getInstance().finalize();
		if (server == null) {
			server = new ContentServer("stubs/catalogue.json");
			// Port 0 makes the server choose a free port. The URL built from the returned port is
			// set as the property before the app reads it.
			System.setProperty("neomult.server", "http://127.0.0.1:" + server.start(0));
		}
	}

	/** Starts the stand-in if needed and syncs as MainCoreActivity.onStart does. */
	public static void sync() throws Exception {
		startServer();
		boolean[] done = {false};
		// A one-element array lets the listener lambda set a flag that the local scope can read.
		FetchContentListTask.getInstance().registerCompleteListener(() -> done[0] = true);
		FetchContentListTask.getInstance().execute();
		waitFor(() -> done[0]);
		// Once the listener has fired, the task must report status 1; any other value stops the
		// test here, before its own assertions.
		assertEquals(1, FetchContentListTask.getInstance().getStatus());
	}

	/** Runs the main looper until the condition holds (background tasks post to it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The limit is twenty wall-clock seconds. Each round idles the main looper, then sleeps 10
		// ms so background threads can make progress.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
