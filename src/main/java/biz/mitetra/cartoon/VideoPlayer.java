/*
 * Plays a movie from the "link" extra in a VideoView and, when season and movie ids are given,
 * loads a SeasonTree of the following episodes on a background task so that a subclass-built
 * control panel can offer replay, play next or purchase near the end of playback. The panel runs
 * its own thread that polls the player position every second and shows or hides the bottom panel
 * when the remaining time falls inside a configured window. Next-episode URLs are resolved off the
 * main thread into mNextMovieUri, either from a downloaded file or from the server. On completion
 * the activity either auto-plays an owned next episode or finishes with a "purchase" result flag.
 * mLostMovies, mNextMovieUri and myControlPanelManager are shared between the UI thread, async
 * tasks and the panel thread.
 */
package biz.mitetra.cartoon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.content.SeasonTree;
import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.purchases.PurchasesManager;
import biz.mitetra.cartoon.utils.AppSpecificConstants;
import biz.mitetra.cartoon.utils.CommonUtils;
import biz.mitetra.cartoon.utils.DeviceInfo;
import biz.mitetra.cartoon.utils.Logger;
import biz.mitetra.server.general.ServerAdapter;
import biz.mitetra.server.general.ServerAsyncTask;
import biz.mitetra.server.rpc.gson.ContentItemContentInfo;
import biz.mitetra.server.rpc.gson.Payment;

import com.flurry.android.FlurryAgent;
import com.heyzap.sdk.ads.BannerAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Subclasses supply mVideoPlayer and the panel views; mVideoPlayer must already be non-null when
 * this onCreate runs, because it is dereferenced straight after super.onCreate.
 */
public abstract class VideoPlayer extends Activity {
	protected VideoView mVideoPlayer;
	private ProgressDialog progressDialog;
	private AdsMediaController mMediaController;
	/**
	 * Episode list for the current season, positioned at the playing movie; null until the task
	 * started in onCreate finishes, and replaced wholesale after each purchase.
	 */
	private SeasonTree mLostMovies;
	private ControlPanelManager myControlPanelManager;
	/**
	 * mCurrentMovieUri is what "play again" replays. mNextMovieUri is Uri.EMPTY while a lookup is
	 * pending, null when the next episode is not owned, and otherwise the parsed URL or file path.
	 */
	private Uri mCurrentMovieUri, mNextMovieUri;
	private static final String TAG = "VideoPlayer";
	private Handler handler = new Handler();
	private BannerAdView bannerAdView;
	private boolean onPause = false;
	private boolean isAllEpisodesMode = false;
	/**
	 * Playback position in milliseconds saved by onPause and restored by onResume; 0 means there
	 * is nothing to restore.
	 */
	int stopPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceInfo.getInstance().configureScreen(this);

		String link = null;
		// These stay -1 when there are no extras and become -2 when a key is missing; both values
		// fail the >= 0 check below, so the episode list is not loaded.
		int id = -1, parentId = -1, season_id = -1;

		Bundle b = getIntent().getExtras();
		if (b != null) {
			link = b.getString("link");
			id = b.getInt("movie_id", -2);
			parentId = b.getInt("node_id", -2);
			season_id = b.getInt("season_id", -2);
			boolean showAds = b.getBoolean("showAds");
			isAllEpisodesMode = b.getBoolean("play_all_purchased", false);
		}

		// The display size is set as the minimum size so the view covers the whole screen.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		mVideoPlayer.setMinimumHeight(display.getHeight());
		mVideoPlayer.setMinimumWidth(display.getWidth());

		Logger.e(TAG, "LINK: " + link);
		mCurrentMovieUri = Uri.parse(link);
		initMediaController(mCurrentMovieUri);
		mVideoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The finished clip's controller views are torn down and detached. With no panel,
				// because there were no further episodes or none remain, the activity closes;
				// otherwise the panel is shown and the next episode is tried.
				mMediaController.getResources().flushLayoutCache();
				mMediaController.destroyDrawingCache();
				mMediaController.removeAllViews();

				if (mVideoPlayer != null) {
					mVideoPlayer.setMediaController(null);
					mVideoPlayer.getResources().flushLayoutCache();
					mVideoPlayer.destroyDrawingCache();
				}

				System.gc();
				System.gc();
				if (myControlPanelManager == null)
					closeVideoPlayer();
				else {
					myControlPanelManager.show();
					autoStartNextVideo();
				}
			}
		});

		mVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				Logger.e(TAG, "onPrepared link");
				// The loading dialog opened by initMediaController is dismissed 1300 ms after the
				// player reports it is prepared, not at once.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						closeDialogLoading();
					}
				}, 1300);
			}
		});
		mVideoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(final MediaPlayer mp, int what, int extra) {
				Logger.e(TAG, "what: " + what + " extra: " + extra);
				
				// The activity is closed 500 ms later from a handler on this thread. Returning
				// false lets VideoView carry on with its own default error handling.
				Handler handler = new Handler();
			    handler.postDelayed(new Runnable() {
			            @Override
			            public void run() {
			                closeWithAds(mp);
			            	
			            }
			        }, 500);
				
				return false;
			}
		});

		mVideoPlayer.getHolder().setFixedSize(mVideoPlayer.getWidth(),
				mVideoPlayer.getHeight());
		// The three ints reach doInBackground in this order: season_id as params[0], parentId as
		// params[1], movie id as params[2]. The tree is then built with the movie id as start and
		// the season id.
		if (season_id >= 0 && id >= 0) {
			new ServerAsyncTask<Integer, Void>() {

				@Override
				protected Void doInBackground(Integer... params) {
					mLostMovies = new SeasonTree(DBAdapter.getInstance()
							.getMoviesListWithParentStartingWithId(params[0],
									params[1], params[2], isAllEpisodesMode),
							params[2], params[0]);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// A size of 1 or less means only the current movie is present, so no panel is
					// created. Any existing panel is turned off first, so its polling thread exits
					// before a new one replaces it.
					if (mLostMovies == null || mLostMovies.size() <= 1
							|| mLostMovies.noMoreEpisodes()) 
						Logger.w(TAG, "mLostMovies is empty, pass loading panel. isAllEpisodesMode = "
										+ isAllEpisodesMode);
					 else {
							if(myControlPanelManager!=null){
							   myControlPanelManager.turnOff();
							}
							myControlPanelManager = createVideoPanel();
					}
					processShowBanner();
					super.onPostExecute(result);
				}
			}.execute(season_id, parentId, id);
		} else {
			Logger.w(TAG, "onCreate fails, node id is incorrect (<0)");
		}

		if (mVideoPlayer != null) {
			// VideoView defers the real start until the URI set in initMediaController is
			// prepared.
			mVideoPlayer.start();
		}
	}

	@Override
	public void onBackPressed() {
		if (mVideoPlayer != null) {
			mVideoPlayer.stopPlayback();
		}
		closeVideoPlayer();
	}
	
	 /**
	  * Stops playback and finishes the activity with the usual result. The player argument is not
	  * read.
	  */
	 private void closeWithAds(MediaPlayer mPlayer) {
		    if(mVideoPlayer!=null){
		    mVideoPlayer.stopPlayback();
		    }
			closeVideoPlayer();
	 }

	/**
	 * Only writes a log line; the text depends on whether the current movie carries any purchase
	 * key.
	 */
	private void processShowBanner() {
		final String logString;
			if (isPurchaseCurrentMovie() || isFreeCurrentMovie()) {
				logString = "close ads banner";
			} else {
				logString = null;
			}
		Logger.v(TAG, "processShowBanner: " + logString);
	}

	/**
	 * True when the current node has a non-null key other than "free", compared without case. It
	 * is false with no tree, no current node or a null key.
	 */
	private boolean isPurchaseCurrentMovie() {
		boolean isPurchase = false;
		if (mLostMovies != null) {
			TreeContentNode currentNode = mLostMovies.getCurrentMovie();
			if (currentNode != null) {
				String key = currentNode.getPurchaseDwnldKey();
				if (key != null && !key.equalsIgnoreCase("free")) {
					isPurchase = true;
				}
			}
		}
		return isPurchase;
	}

	/**
	 * Complement of isPurchaseCurrentMovie among non-null keys: true only for a key equal to
	 * "free" ignoring case. A null key makes both methods false.
	 */
	private boolean isFreeCurrentMovie() {
		boolean isFree = false;
		if (mLostMovies != null) {
			TreeContentNode currentNode = mLostMovies.getCurrentMovie();
			if (currentNode != null) {
				String key = currentNode.getPurchaseDwnldKey();
				if (key != null && key.equalsIgnoreCase("free")) {
					isFree = true;
				}
			}
		}
		return isFree;
	}

	/**
	 * Always returns result code 1 through the launching intent, so the caller gets its original
	 * extras back. "purchase" is true when the current movie has any key, free or paid.
	 */
	private void closeVideoPlayer() {
		closeDialogLoading();
		boolean purchase = isPurchaseCurrentMovie() || isFreeCurrentMovie();
		Logger.e(TAG, "current movie, purchase: " + purchase);
		if (purchase) {
			Intent i = getIntent();
			i.putExtra("purchase", purchase);
			setResult(1, i);
			finish();

		} else {
			Intent i = getIntent();
			i.putExtra("purchase", purchase);
			setResult(1, i);
			finish();
		}
	}

	/**
	 * Runs only from the completion listener when a panel exists, so mLostMovies is set. If the
	 * background lookup has not finished, mNextMovieUri is still Uri.EMPTY and playUri closes the
	 * player with a toast.
	 */
	private void autoStartNextVideo() {
		TreeContentNode myTree = mLostMovies.getNextMovie();
		if (myTree != null && myTree.isBuyed()) {
			playUri(mNextMovieUri);
			// The cursor advances before processNextMovie so that the panel looks up the episode
			// after the one now playing.
			mLostMovies.moveToNext();
			if (myControlPanelManager != null) {
				myControlPanelManager.processNextMovie();
			}
			processShowBanner();
		} else
			closeVideoPlayer();
	}

	/**
	 * Loads a URI into the same VideoView or hands it to an external app, then restarts the
	 * panel's polling for the new clip.
	 */
	private void playUri(Uri videoUri) {
		Logger.d(TAG, "playUri(), URI = " + videoUri);

		// Uri.EMPTY is compared by identity because getMovieLinkAsync stores that exact instance
		// as its pending marker.
		if (videoUri == null || videoUri == Uri.EMPTY) {
			Logger.w(TAG, "playUri() failed to launch empty uri");
			Toast.makeText(
					this,
					getString(R.string.network_error_while_lunching_streaming),
					Toast.LENGTH_SHORT).show();
			closeVideoPlayer();
			return;
		}
		// HLS playlists (".m3u8") play in place only when streaming is allowed. Otherwise they go
		// to an external player and this activity finishes.
		if (!videoUri.toString().endsWith(".m3u8")
				|| CommonUtils.isStreamingAlowed()) {
			initMediaController(videoUri);
			mVideoPlayer.start();
			if (myControlPanelManager != null) {
				myControlPanelManager.hide();
				// The polling thread is restarted so that it fetches the new clip's duration.
				myControlPanelManager.start();
			}
			mCurrentMovieUri = videoUri;
		} else // search for external player
		{
			Intent playerIntent = CommonUtils
					.launchExternalStreaming(videoUri);
			startActivity(playerIntent);
			closeVideoPlayer();
		}
	}

	/**
	 * Builds a new controller for every clip and shows a loading dialog, which is dismissed from
	 * onPrepared or on close. Each call replaces the stored dialog and controller references.
	 */
	private void initMediaController(Uri videoUri) {
		showDialogLoading(getString(R.string.server_pending));

		mMediaController = new AdsMediaController(this);

		mMediaController.setAnchorView(mVideoPlayer);
		mVideoPlayer.setMediaController(mMediaController);

		mVideoPlayer.setVideoURI(videoUri);
		Logger.d("Video", "Video activity onCreate, linkUri = "
				+ videoUri.toString());
	}

	@Override
	protected void onPause() {
		if (mVideoPlayer != null) {
			// The position is saved before pausing so that onResume can seek back to it.
			stopPosition = mVideoPlayer.getCurrentPosition();
			 mVideoPlayer.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// On the first resume stopPosition is 0, so nothing happens and playback relies on the
		// start call in onCreate.
		if(stopPosition>0){
		  mVideoPlayer.seekTo(stopPosition);
		  mVideoPlayer.start();
		}
		stopPosition = 0;
		super.onResume();
	}

	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, MyCoreApplication
				.getAppConstantByName("FLUFFY_ID"));
		super.onStart();
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(this.getApplicationContext());
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mVideoPlayer != null) {
			mVideoPlayer.setMediaController(null);
			mVideoPlayer.getResources().flushLayoutCache();
			mVideoPlayer.destroyDrawingCache();
			// Setting the field to null also ends the panel thread's loops, which run only while
			// mVideoPlayer is non-null.
			mVideoPlayer = null;
		}
		if (bannerAdView != null) {
			bannerAdView.destroy();
		}
		System.gc();
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PurchasesManager handles the result first; the superclass sees it only when the manager
		// reports that it did not consume it.
		if (!PurchasesManager.getInstance().onActivityResult(requestCode,
				resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Non-cancelable, so the user cannot dismiss it while the stream is loading.
	 */
	private void showDialogLoading(String msg) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void closeDialogLoading() {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Writes Uri.EMPTY as the pending marker before the thread starts. The worker replaces it only
	 * when it finds a non-empty URL, so a failed lookup leaves EMPTY and playUri rejects it.
	 */
	private void getMovieLinkAsync(final int id, final String key,
			final int videoQuality, final int isDownloaded) {
		mNextMovieUri = Uri.EMPTY;
		synchronized (mNextMovieUri) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					setNextMovieUri(id, key, videoQuality, isDownloaded);
				}
			}).start();
		}
	}

	/**
	 * Blocking; it runs on a worker thread or in an async task's background method. A download
	 * status of 1 uses the local file path when it is readable, and any other status asks the
	 * server for a streaming URL with the key and quality.
	 */
	private void setNextMovieUri(int id, String key, int videoQuality,
			int isDownloaded) {
		String url = null;

		if (isDownloaded == 1){
			File f = (ContentStorageAdapter.getInstance().getMovieFile(id));
			if (f != null && f.canRead()) {
				url = f.toString();
			}
		}		
		else{
			try {
				url = ServerAdapter.getInstance().getStreamingURL(id, key, videoQuality,
						false);
			} catch (Exception e) {
					// Server failures are reported through the exception message, which
					// parseGetMovieURLError reads as a numeric code.
					parseGetMovieURLError(e, getApplicationContext(),id);
			} 
		}
		if (!TextUtils.isEmpty(url))
			mNextMovieUri = Uri.parse(url);
		Log.d(TAG, "loadNextMovieLink() finished, uri = " + mNextMovieUri);
	}

	/**
	 * Parses the exception message as an error code. For codes 15005 and 15007 the stored purchase
	 * key for the id is overwritten with empty strings, and for 20001 a toast is posted. Any other
	 * code, or a non-numeric message that makes parseInt throw, lands in the catch and is only
	 * logged.
	 */
	public static void parseGetMovieURLError(Exception ex, Context context,int id){
			try {
				int ErrorCode = Integer.parseInt(ex.getMessage());

				switch (ErrorCode) {
				case 15005:
				case 15007:
					Log.w(TAG,
							"parseGetMovieURLError wrong key or refunded. Cancel purchase status for item "
									+ id);
					List<Payment> paymentList = new ArrayList<Payment>();
					paymentList.add(new Payment(id, "", ""));
					DBAdapter.getInstance().setPurchasedItemKeys(paymentList);
					break;

				case 20001:
					// Callers run on worker threads, so the toast is shown from the main looper.
					final Context toastContext = context;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(toastContext,
									toastContext.getString(R.string.search_nothing_found),
									Toast.LENGTH_LONG).show();
						}
					});
					break;
				default:
					throw new Exception(
							"parseGetMovieURLError failed, exception = "
									+ ex.getMessage());
				}
			} catch (Throwable t) {
				Log.w(TAG,
						"parseGetMovieURLError failed, exception = "
								+ ex.getMessage());
			}
	}

	/**
	 * Called only after the episode list has been checked for further episodes, so the panel
	 * constructor can rely on mLostMovies.
	 */
	protected abstract ControlPanelManager createVideoPanel();

	/**
	 * Bottom panel shown near the end of a clip, driven by its own polling thread started in
	 * start(). turnOff stops both the polling and click handling.
	 */
	protected abstract class ControlPanelManager implements Runnable,
			View.OnClickListener {
		View mBottomPanel;
		ImageView persImage;
		Button activeButton;
		View playNext, playAgain;
		Space leftSpace;
		TextView subscrTitle;

		private Thread currentThread;
		/**
		 * Compared against remaining playback time in milliseconds, as computed in run().
		 */
		private final int SHOWBAR_TIME_TO_END = AppSpecificConstants
				.getInstanse().getVideoPanelShowTime();
		private boolean itsTimeForPanel = false;
		private boolean isActive = true;

		protected abstract void initViews();

		/**
		 * Order matters: initViews must assign every view field before processNextMovie sets
		 * visibilities, and the panel starts hidden before polling begins.
		 */
		protected ControlPanelManager() {
			Logger.d(TAG, "ControlPanelManager created");
			initViews();
			processNextMovie();
			mBottomPanel.setVisibility(View.GONE);
			start();
		}

		/**
		 * The next episode counts as owned if its purchase/download node is bought or a monthly
		 * subscription is bought. The key comes from the node first, then from the subscription.
		 */
		private void processNextMovie() {
			boolean noMoreEpisodes = mLostMovies.noMoreEpisodes();
			if (!noMoreEpisodes) {
				TreeContentNode nextNode = mLostMovies.getNextMovie();
				TreeContentNode purchaseDwnldNode = DBAdapter.getInstance()
						.getPurchaseDwnlNodeBy(nextNode);
				NodeAbstraction monthSubscrNode = DBAdapter.getInstance()
						.getMonthlySubsc();
				boolean isPurchaseDwnldBuyed = (purchaseDwnldNode != null && purchaseDwnldNode
						.isBuyed()) ? true : false;
				boolean isMonthlySubscrBuyed = (monthSubscrNode != null && monthSubscrNode
						.isBuyedSubscr()) ? true : false;
				String purcahseKey = isPurchaseDwnldBuyed ? purchaseDwnldNode
						.getPurchaseDwnldKey()
						: isMonthlySubscrBuyed ? monthSubscrNode
								.getPurchaseDwnldKey() : null;

				if (isPurchaseDwnldBuyed || isMonthlySubscrBuyed) {
					playNext.setVisibility(View.VISIBLE);
					playAgain.setVisibility(View.VISIBLE);
					leftSpace.setVisibility(View.GONE);
					persImage.setVisibility(View.GONE);
					activeButton.setVisibility(View.GONE);
					subscrTitle.setVisibility(View.GONE);
					// Starts the next episode's URL lookup early so that "play next" and auto-play
					// have it ready.
					getMovieLinkAsync(nextNode.getId(), purcahseKey, nextNode
							.getContent().movie.version, nextNode
							.getDownloadStatus());
				} else {
					playNext.setVisibility(View.GONE);
					playAgain.setVisibility(View.GONE);
					leftSpace.setVisibility(View.VISIBLE);
					persImage.setVisibility(View.VISIBLE);
					activeButton.setVisibility(View.VISIBLE);
					subscrTitle.setVisibility(View.VISIBLE);
					mNextMovieUri = null;
				}
			} else {
				Logger.i(TAG, "processNextMovie(), lost movies ended up");
				// Clearing the shared reference makes the completion listener close the player and
				// the polling loop stop reporting.
				myControlPanelManager = null;
			}			
		}

		/**
		 * Interrupting the old thread breaks its sleep, and it returns from the
		 * InterruptedException handler, so at most one poller keeps running.
		 */
		public void start() {
			// Interrupt old
			if (currentThread != null) {
				currentThread.interrupt();
			}

			// Starts new
			currentThread = new Thread(this);
			currentThread.start();
		}

		public void showHide(boolean itsTime) {
			if (itsTime)
				show();
			else
				hide();
		}

		public void show() {
			mBottomPanel.setVisibility(View.VISIBLE);
			mBottomPanel.bringToFront();
			// The media controller is hidden so its controls do not cover the panel.
			mMediaController.hide();
		}

		public void hide() {
			// The controller is re-attached here because the completion listener detaches it.
			mVideoPlayer.setMediaController(mMediaController);
			mBottomPanel.setVisibility(View.GONE);
		}

		/**
		 * Hides every child of the given controller, not the controller itself.
		 */
		public void hideDefaultPanel(MediaController mediaController) {
			int childs = mediaController.getChildCount();
			for (int i = 0; i < childs; i++) {
				mediaController.getChildAt(i).setVisibility(View.GONE);
			}
		}

		/**
		 * Called from the polling thread. It posts to the view's thread only when the visibility
		 * differs, and itsTimeForPanel is read again when the runnable runs.
		 */
		public void postVisibility() {
			final int currentVisibility = itsTimeForPanel ? View.VISIBLE : View.GONE;
			if (mBottomPanel.getVisibility() != currentVisibility) {
				mBottomPanel.post(new Runnable() {
					@Override
					public void run() {
						showHide(itsTimeForPanel);
					}
				});
			}
		}

		public void setIsPaid(boolean hasNext) {
			playNext.setVisibility(hasNext ? View.VISIBLE : View.GONE);
		}

		public boolean isVisible() {
			return mBottomPanel.getVisibility() == View.VISIBLE;
		}

		/**
		 * With a window of 5000, a duration of 60000 and a position of 55000 give 4999, which
		 * shows the panel; at position 60000 the value is -1 and the panel hides.
		 */
		public void onVideoProgress(int timeRemaining) {
			if (timeRemaining <= SHOWBAR_TIME_TO_END && timeRemaining > 0) {
				itsTimeForPanel = true;
			} else {
				itsTimeForPanel = false;
			}
			postVisibility();
		}

		protected abstract int actionButtonClickSelector(int id);

		/**
		 * Clicks are ignored after turnOff. The subclass maps view ids to 1 (replay), 2 (buy
		 * next), 3 (play next) and 4 (stream next with ads).
		 */
		@Override
		public void onClick(View view) {
			if (isActive) {
				final String logString;
				switch (actionButtonClickSelector(view.getId())) {
				case 1:
					logString = "player_play_again";
					playUri(mCurrentMovieUri);
					processShowBanner();
					break;
				case 2: {
					logString = "player_buy_next";
					if (myControlPanelManager != null) {
						myControlPanelManager.hide();
					}
					final TreeContentNode nextMovie = mLostMovies
							.getNextMovie();
					// Runs after PurchasesManager reports a purchase update. It rebuilds the
					// episode list starting at the bought movie and resolves its URL on a
					// background task.
					Handler onPurchaseUpdateHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							new ServerAsyncTask<Void, Uri>() {
								@Override
								protected Uri doInBackground(Void... params) {
									// Cleared first so that a rebuilt list with no further
									// episodes returns null rather than an older URI.
									mNextMovieUri = null;
									int season_id = mLostMovies.getSeasonId();
									int nodeId = nextMovie.getId();
									// When the movie sits under a sub-node rather than directly
									// under the season, that parent id is used as the list's node
									// id.
									if (season_id != nextMovie.getParentId())
										nodeId = nextMovie.getParentId();
									mLostMovies = new SeasonTree(DBAdapter
											.getInstance()
											.getMoviesListWithParentStartingWithId(
													season_id,
													nodeId,
													nextMovie.getId(),
													isAllEpisodesMode),
											nextMovie.getId(), season_id);
									if (mLostMovies == null
											|| mLostMovies.size() <= 1
											|| mLostMovies.noMoreEpisodes()) {
										Logger.w(TAG,"mLostMovies is empty, failed to prepare purchased movie. isAllEpisodesMode = "
														+ isAllEpisodesMode);
									} else {
										TreeContentNode myTree = mLostMovies
												.getCurrentMovie();
										if (myTree.getId() != nextMovie.getId()) {
											Logger.w(TAG,
													"onPurchaseUpdateHandler, fetched wrong movie! Purchasing node = "
															+ nextMovie.getId()
															+ ", selected = "
															+ myTree.getId());
										}
										setNextMovieUri(myTree.getId(),
												myTree.getPurchaseDwnldKey(),
												myTree.getContent().movie.version,
												myTree.getDownloadStatus());
									}
									return mNextMovieUri;
								}

								@Override
								protected void onPostExecute(Uri result) {
									if (result != null) {
										playUri(result);
										processNextMovie();
										processShowBanner();
									} else {
										// With no URL, the panel is turned off so its thread and
										// clicks stop.
										if(myControlPanelManager!=null){
										   			myControlPanelManager.turnOff();
										}
										Logger.w(TAG, "Bying async task mLostMovies is empty, pass playing the next movie");
										
									}
									super.onPostExecute(result);
								}
							}.addProgressView(VideoPlayer.this).execute();
							Logger.d(TAG, "GUI handler RUN");
							super.handleMessage(msg);
						}
					};

					NodeAbstraction purchasingNode = mLostMovies
							.getPurchasableNode(nextMovie);
					if (purchasingNode == null) {
						Logger.w(TAG,
								"Cannot find purchasable node for movie "
										+ nextMovie.getId());
						// With no purchasable node found, the movie node itself is purchased.
						purchasingNode = nextMovie;
					}
					PurchasesManager.getInstance().startPurchase(view,
							onPurchaseUpdateHandler, purchasingNode,
							VideoPlayer.this);

					break;
				}
				case 3:
					// Relies on the URI prefetched by processNextMovie; if it is still pending,
					// playUri closes the player.
					playUri(mNextMovieUri);
					mLostMovies.moveToNext();
					processNextMovie();
					processShowBanner();
					logString = "player_play_next";
					break;
				case 4:
					Logger.e(TAG, "hide HeyZap Ads");
					boolean noMoreEpisodes = mLostMovies.noMoreEpisodes();
					if (noMoreEpisodes == false) {
						final TreeContentNode nextMovie = mLostMovies
								.getNextMovie();
						new ServerAsyncTask<TreeContentNode, String>() {
							@Override
							protected String doInBackground(TreeContentNode... params) {
								String selected = null;
								TreeContentNode movie = null;
								if (params != null) {
									movie = params[0];
								}
								if (movie == null) {
									Logger.w(TAG,"watchStreamWithAdsMovieTask, was sent null Node");
								} else {
									try {
										ContentItemContentInfo movieData = movie
												.getContent();
										// The stream key comes from the app constant of this name;
										// a NoSuchElementException yields null, which turns the
										// panel off below.
										String keys = MyCoreApplication
												.getAppConstantByName("STREAM_ONLINE_KEY");
										selected = ServerAdapter.getInstance()
												.getStreamingUrlWithAds(movie.getId(), keys, movieData.movie.version);
										Logger.w(TAG,"movieId: " + movie.getId() + " version: "+ movieData.movie.version);
									} catch (NoSuchElementException e) {
										Logger.e(TAG,"NoSuchElementException in player play next video with ads");
									}
								}
								return selected;
							}

							@Override
							protected void onPostExecute(String result) {
								if (result != null) {
									Uri uri = Uri.parse(result);
									playUri(uri);
									mLostMovies.moveToNext();
									processNextMovie();
									processShowBanner();
								} else {
									if(myControlPanelManager!=null){
									   myControlPanelManager.turnOff();
									}
									Logger.w(TAG, "Watch async task mLostMovies is empty, pass playing the next movie");
								}
								super.onPostExecute(result);
							}
						}.execute(nextMovie);
						logString = "player_play_next_online";
					} else {
						Logger.e(TAG, "noMoreEpisodes");
						// Returns early, so no click log is written when no episodes remain.
						return;
					}
					break;
				default:
					logString = null;
					break;
				}
				Logger.v(TAG, "CustomMediaController clicked: " + logString);
			}
		}

		@Override
		public void run() {
			// First phase: waits in 100 ms steps for a positive duration, giving up once
			// sleepCount passes 5000, which is after 51 sleeps or about 5.1 s.
			int duration = 0;
			int sleepCount = 0;
			while (mVideoPlayer != null) {
				duration = mVideoPlayer.getDuration();
				if (duration > 0 || sleepCount > 5000) {
					break;
				} else {
					if (!isActive) {
						return;
					}
					sleepCount += 100;
					try {
						Thread.sleep(100); // 100 ms
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}

			Log.d(TAG, "run(), video duration fetched: " + duration);
			int progress = 0;
			// Second phase: once a second it reports the remaining time, duration - position - 1.
			// It stops when the position passes the duration, the panel reference is gone, turnOff
			// was called, or the thread is interrupted or hits any exception.
			while (mVideoPlayer != null && progress <= duration) {
				if (!isActive) {
					return;
				}
				try {
					Thread.sleep(1000); // 1000 ms
					progress = mVideoPlayer.getCurrentPosition();
					if (myControlPanelManager != null) {
						myControlPanelManager.onVideoProgress(duration
								- progress - 1);
					} else
						break;
				}catch (InterruptedException e) {
					return;
				}catch (Exception e) {
					return;
				}
			}
			Log.d(TAG, "run() exit, video duration = " + duration);
		}

		/**
		 * Read by run() and onClick; once cleared, this instance stays inactive, and a new panel
		 * is created instead.
		 */
		public void turnOff() {
			isActive = false;
		}
	}

	/**
	 * Ad panel whose views are set by the subclass's initViews, which is called from the
	 * constructor, so subclass field initializers run only after it.
	 */
	public abstract class AdsVideoPanel implements View.OnClickListener {
		protected Button closeAds;
		protected FrameLayout defaultBanner;
		protected FrameLayout admobFrameLayout;
		protected FrameLayout adPanelMain;

		protected AdsVideoPanel() {
			Logger.d(TAG, "AdsVideoPanel created");
			initViews();
		}

		public FrameLayout getAdPanelMain() {
			return adPanelMain;
		}
		
		public FrameLayout getAdMobFrameLayout() {
			return admobFrameLayout;
		}

		public FrameLayout getDefaultBanner() {
			return defaultBanner;
		}

		protected abstract int actionClickSelector(int id);

		protected abstract void initViews();

		@Override
		public void onClick(View view) {
			String logString;
			switch (actionClickSelector(view.getId())) {
			case 1:
				logString = "defaultBanner";
				// Opens a fixed store page through ACTION_VIEW.
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.kidsgame"));
				startActivity(myIntent); 
				break;
			case 2:
				logString = "closeAdsButton";
				// Only non-free movies start a purchase. The handler then rebuilds the list at the
				// current movie and lets the panel recompute the next episode's state.
				if (isFreeCurrentMovie() != true) {
					final TreeContentNode currentMovie = mLostMovies
							.getCurrentMovie();
					Handler onPurchaseUpdateHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Logger.e(TAG,
									"handleMessage after buy with ads.");
							int season_id = mLostMovies.getSeasonId();
							int nodeId = currentMovie.getId();
							// Same parent rule as the buy-next flow: a movie nested under a
							// sub-node uses that parent as the list's node id.
							if (season_id != currentMovie.getParentId())
								nodeId = currentMovie.getParentId();
							mLostMovies = new SeasonTree(DBAdapter
									.getInstance()
									.getMoviesListWithParentStartingWithId(
											season_id, nodeId,
											currentMovie.getId(),
											isAllEpisodesMode),
									currentMovie.getId(), season_id);
							if (myControlPanelManager != null) {
								myControlPanelManager.processNextMovie();
							}
							super.handleMessage(msg);
						}
					};
					NodeAbstraction purchasingNode = mLostMovies
							.getPurchasableNode(currentMovie);
					if (purchasingNode == null) {
						Logger.w(
								TAG,
								"Caanot find purchasable node for movie "
										+ currentMovie.getId());
						purchasingNode = currentMovie;
					}
					PurchasesManager.getInstance().startPurchase(view,
							onPurchaseUpdateHandler, purchasingNode,
							VideoPlayer.this);
				}
				break;
			default:
				logString = null;
				break;
			}
			Logger.v(TAG, "AdsVideoPanel clicked: " + logString);
		}
	}
}
