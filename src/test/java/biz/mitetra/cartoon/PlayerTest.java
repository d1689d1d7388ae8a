/*
 * Starts the video player directly with the extras of the app's streaming path, after syncing the
 * catalogue into the database, and fires the shadow VideoView's prepared and completion callbacks
 * by hand. One test plays the last free episode of season 1, whose successor is in a paid block.
 * It expects the subscription button in place of "play next", and expects the activity to finish
 * with result 1 on completion. The other test plays an episode whose successor is free and expects
 * completion to load the next link into the same VideoView while the activity stays open. Both
 * tests end by destroying the player.
 */
package biz.mitetra.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.neomult.R;
import biz.mitetra.server.general.ServerAdapter;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The player as ActionButtonsListener starts it for a streamed episode of the stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Test
	public void playsItsLinkAndClosesWhenTheNextEpisodeIsNotBought() throws Exception {
		StubContent.sync();
		// the free "Блок 1"'s last episode of season 1
		String link = streamingUrl(38712);
		ActivityController<NeomultVideoPlayer> player = start(link, 38712, 38701, 3871);
		Activity activity = player.get();
		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
		assertEquals(link, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());

		video.getOnPreparedListener().onPrepared(null);
		// The loading dialog is expected to have closed within 1.3 s of virtual time after
		// prepared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertFalse(loading.isShowing());

		// the season's next episode (38713, in the paid "Блок 2") is not bought: the panel offers the subscription instead
		View next = activity.findViewById(R.id.player_play_next);
		// Deciding between play-next and the subscription button is asynchronous, so waitFor keeps
		// pumping the looper until play-next is hidden.
		StubContent.waitFor(() -> next.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.activeButtonId).getVisibility());
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.player_panel).getVisibility());
		assertTrue(activity.isFinishing());
		// With no playable next episode, completion finishes the player with result code 1, and
		// the caller's onActivityResult receives that code.
		assertEquals(1, shadowOf(activity).getResultCode());
		player.pause().stop().destroy();
	}

	@Test
	public void freeNextEpisodeOfTheSeasonPlaysOnCompletion() throws Exception {
		StubContent.sync();
		// a block's episode: the carousel node is the block, its parent the season
		ActivityController<NeomultVideoPlayer> player = start(streamingUrl(38711), 38711, 38701, 3871);
		Activity activity = player.get();
		View next = activity.findViewById(R.id.player_play_next);
		StubContent.waitFor(() -> activity.findViewById(R.id.activeButtonId).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, next.getVisibility());
		// the next link is fetched on a bare thread that shows nothing until it is played
		Field nextUri = VideoPlayer.class.getDeclaredField("mNextMovieUri");
		nextUri.setAccessible(true);
		// mNextMovieUri holds Uri.EMPTY until the fetch thread sets it, and the loop compares it
		// by identity. It polls for at most ten wall-clock seconds without idling the looper,
		// because the value is written directly rather than posted.
		for (long end = System.currentTimeMillis() + 10000; nextUri.get(activity) == Uri.EMPTY; Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
		}

		ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
		video.getOnCompletionListener().onCompletion(null);
		// The expected link is computed independently for episode 38712, the one right after
		// 38711.
		assertEquals(streamingUrl(38712), video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertFalse(activity.isFinishing());
		player.pause().stop().destroy();
	}

	/** The extras of ActionButtonsListener.startStreaming. */
	static ActivityController<NeomultVideoPlayer> start(String link, int movieId, int nodeId, int seasonId) {
		// Only the link and the three ids vary between tests. play_all_purchased and showAds are
		// always false here. setup() runs create, start and resume, so the player has already been
		// handed its link when the controller is returned.
		Bundle b = new Bundle();
		b.putString("link", link);
		b.putInt("movie_id", movieId);
		b.putInt("node_id", nodeId);
		b.putInt("season_id", seasonId);
		b.putBoolean("play_all_purchased", false);
		b.putBoolean("showAds", false);
		return Robolectric.buildActivity(NeomultVideoPlayer.class,
				new Intent(RuntimeEnvironment.getApplication(), NeomultVideoPlayer.class).putExtras(b)).setup();
	}

	static String streamingUrl(int id) {
		// The cast throws if the id is not a TreeContentNode, so callers must pass episode ids
		// that the sync stored.
		TreeContentNode node = (TreeContentNode) DBAdapter.getInstance().getNodeById(id);
		return ServerAdapter.getInstance().getStreamingURL(id, node.getPurchaseDwnldKey(), node.getContent().movie.version, false);
	}
}
