/*
 * Turns taps on a cover-flow item's action buttons into popups, downloads, local playback,
 * streaming with or without ads, or a purchase. A SelectedNodeKeeper supplies two views of one
 * node: the playable movie (a content node itself, or a tree node's selected movie) and the node
 * used for purchases and ids. Subclasses map each tapped view to an action code and name the
 * activity classes to launch. Every playback and download path first checks the disablePayments
 * preference; network paths then fetch a URL on a ServerAsyncTask and build the launch Intent in
 * onPostExecute. Launches go through one static context shared by all instances.
 */
package biz.mitetra.cartoon.views.coverflow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import biz.mitetra.cartoon.MyCoreApplication;
import biz.mitetra.cartoon.R;
import biz.mitetra.cartoon.VideoPlayer;
import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.content.TreeNode;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.cartoon.purchases.PurchasesManager;
import biz.mitetra.cartoon.utils.Analytics;
import biz.mitetra.cartoon.utils.AppSpecificConstants;
import biz.mitetra.cartoon.utils.CommonUtils;
import biz.mitetra.cartoon.utils.Constants;
import biz.mitetra.cartoon.utils.Logger;
import biz.mitetra.server.general.DownloadAdapter;
import biz.mitetra.server.general.ServerAdapter;
import biz.mitetra.server.general.ServerAsyncTask;
import biz.mitetra.server.rpc.gson.ContentItemContentInfo;

import com.appsministry.sdk.richmedia.AMRichMedia;

import java.io.File;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Handles both short and long clicks; subclasses supply resources, the view-to-action mapping and
 * the activity classes, while this class owns the node lookup, debounce and launch logic.
 */
public abstract class ActionButtonsListener implements View.OnClickListener, View.OnLongClickListener
{

	/**
	 * Static, so each constructor overwrites it and every instance launches through the Activity
	 * passed to the most recently constructed listener.
	 */
	private static Context mContext;
	private final String TAG = "ActionButtonsListener";
	private ProgressBar mProgressBar;
	private Handler mButtonsVisibilityStateHandler;
	private SelectedNodeKeeper mSelectedNodeKeeper;
	/**
	 * Time of the last accepted tap in onClick, in milliseconds; starts at 0, so the first tap
	 * always passes the debounce.
	 */
	private long lastTimePressed;
	/**
	 * Copied into the play_all_purchased extra of every playback Bundle built here.
	 */
	private boolean isPurchasedMode = false;

	// Analytics
	private static final String ANALYTICS_RICHMEDIA_CATEGORY = "RICHMEDIA";
	private static final String ANAYLTICS_SHOW_RM_ACTION = "show_rm_banner";
	private static final String ANAYLTICS_TAP_RM_ACTION = "tap_rm_banner";
	private static final String ANAYLTICS_CLOSE_RM_ACTION = "close_rm_banner";

	/**
	 * Uses a caller-supplied keeper as is; the Subscription argument is not read.
	 */
	public ActionButtonsListener(SelectedNodeKeeper selectedNodeKeeper, Context mContext, final ProgressBar mProgressBar, final Handler mButtonsVisibilityStateHandler, final NodeAbstraction Subscription)
	{
		this();
		this.mSelectedNodeKeeper = selectedNodeKeeper;
		this.mProgressBar = mProgressBar;
		this.mButtonsVisibilityStateHandler = mButtonsVisibilityStateHandler;

		setActivity(mContext);
	}

	/**
	 * Builds a keeper that holds whatever node updateCurrentNode last gave it and reports button
	 * refreshes to the handler.
	 */
	public ActionButtonsListener(final NodeAbstraction currentNode, Context mActivity, final ProgressBar mProgressBar, final Handler mButtonsVisibilityStateHandler, final NodeAbstraction Subscription)
	{
		this();

		this.mSelectedNodeKeeper = new SelectedNodeKeeper()
		{
			private NodeAbstraction node;

			@Override
			public void updateButtonsVisibilityStateForNode(int nodeID, final boolean loadFromDb)
			{
				// Only the node id reaches the handler, as the message's what value; loadFromDb is
				// not passed on.
				mButtonsVisibilityStateHandler.sendEmptyMessage(nodeID);
			}

			@Override
			public NodeAbstraction getNode()
			{
				// A content node is returned as is; a tree node with a content block resolves to
				// the block's selected movie, and one without a block is returned unchanged. The
				// keeper therefore expects only TreeContentNode or TreeNode values.
				return node instanceof TreeContentNode ? node : ((TreeNode) node).getContentBlock() != null ? ((TreeNode) node).getContentBlock().getSelectedMovie() : node;
			}

			@Override
			public NodeAbstraction getPurchasingNode()
			{
				return node;
			}

			@Override
			public void updateNode(NodeAbstraction _node)
			{
				this.node = _node;
			}

		};

		this.mSelectedNodeKeeper.updateNode(currentNode);

		setActivity(mActivity);

		this.mProgressBar = mProgressBar;
		this.mButtonsVisibilityStateHandler = mButtonsVisibilityStateHandler;
	}

	/**
	 * Stores only the node's id and resolves the node itself from the adapter on first getNode, so
	 * the adapter must be able to find that id by then.
	 */
	public ActionButtonsListener(final NodeAbstraction currentNode, Context mActivity, final ProgressBar mProgressBar, final Handler mButtonsVisibilityStateHandler, final CoverFlowAdapter adapter, NodeAbstraction Subscription)
	{
		this();

		final int currNodeId = currentNode.getId();

		this.mSelectedNodeKeeper = new SelectedNodeKeeper()
		{
			private NodeAbstraction node;
			
			@Override
			public void updateButtonsVisibilityStateForNode(int nodeID, final boolean loadFromDb)
			{
				mButtonsVisibilityStateHandler.sendEmptyMessage(nodeID);
			}

			@Override
			public NodeAbstraction getNode()
			{
				if (node == null)
				{
					// resolve the node lazily from the adapter
					node = adapter.getNodeById(currNodeId);
				}
				// Same resolution as the other keeper: content node as is, otherwise the block's
				// selected movie when a block exists.
				return node instanceof TreeContentNode ? node : ((TreeNode) node).getContentBlock() != null ? ((TreeNode) node).getContentBlock().getSelectedMovie() : node;
			}

			@Override
			public NodeAbstraction getPurchasingNode()
			{
				// Returns null until getNode has run once, because only getNode fills the field.
				return node;
			}

			// Updates are ignored here, so updateCurrentNode does not change this keeper's node.
			@Override
			public void updateNode(NodeAbstraction _node)
			{
			}

		};

		setActivity(mActivity);

		this.mProgressBar = mProgressBar;
		this.mButtonsVisibilityStateHandler = mButtonsVisibilityStateHandler;
	}

	public void updateCurrentNode(NodeAbstraction currentNode)
	{
		this.mSelectedNodeKeeper.updateNode(currentNode);
	}

	/** A list row that now shows this listener's node hands its own progress bar. */
	public void setProgressBar(ProgressBar progressBar)
	{
		this.mProgressBar = progressBar;
	}

	/**
	 * setUpResources runs during construction, before the subclass's own field initializers and
	 * before the keeper, progress bar and handler are assigned, so implementations can rely only
	 * on filling resource fields such as ws_dialog_text.
	 */
	private ActionButtonsListener()
	{
		setUpResources();
	}

	protected abstract void setUpResources();

	/**
	 * Codes handled by onClick: 1 popup, 2 download, 3 stream, 4 watch, 5 stream with ads;
	 * onLongClick handles only 4.
	 */
	protected abstract int btnClickSelector(View v);

	/**
	 * Message resource id for the redownload dialog, expected to be set by setUpResources.
	 */
	protected int ws_dialog_text;

	protected abstract Class getVideoActivityClass();
	protected abstract Class getSubscrActivity();

	protected abstract Class getSeasonPopupClass();

	protected abstract Class getBlockPopupClass();

	@Override
	public void onClick(View v)
	{
		// Both nodes are read before the debounce check, so the cast to TreeContentNode runs even
		// for taps that are then dropped.
		final TreeContentNode movie = (TreeContentNode) mSelectedNodeKeeper.getNode();
		NodeAbstraction node = mSelectedNodeKeeper.getPurchasingNode();

		// Taps within 1000 ms of the last accepted tap are dropped, and only accepted taps reset
		// the timer: taps at 0, 600 and 1100 ms run actions at 0 and 1100 only.
		if (System.currentTimeMillis() - lastTimePressed < 1000)
		{
			return;
		}
		lastTimePressed = System.currentTimeMillis();

		switch (btnClickSelector(v))
		{
			case 1:
				this.startPopup(node);
				break;

			case 2:
				/*
				 * If the download was started by click on the download button - schedule the RichMedia to show in 5 seconds
				 */
				Handler handler = new Handler();
				// The Handler belongs to the thread running onClick, and the banner is scheduled
				// five seconds out before the download below is attempted, so it is shown whether
				// or not the download starts.
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								showRichMedia();
							}
						});
					}
				}, 5000);

				// deleteFile is false for a normal download; only the long-press redownload passes
				// true.
				startAsyncDownload(movie, mProgressBar, mButtonsVisibilityStateHandler, false);
				break;

			case 3:
				startStreamWatch(node, movie);
				break;

			case 4:
				startWatch(node, movie);
				break;

			case 5:
				startWatchAds(node, movie);
				break;

			default:
				Log.w(TAG, "Unsupported btn pressed");
				break;
		}
	}



	/**
	 * Logs a show event when the banner appears, then at completion a tap event if it was shown
	 * and clicked, or a close event if shown but not clicked; nothing is logged when it was not
	 * shown.
	 */
	private void showRichMedia()
	{
		Logger.e(TAG, "showRichMedia for downloadButton after 5 seconds");
		AMRichMedia.getInstance().show(new AMRichMedia.AMRichMediaCompletionListener()
		{
			@Override
			public void showing()
			{
				Analytics.logEvent(ANALYTICS_RICHMEDIA_CATEGORY, ANAYLTICS_SHOW_RM_ACTION);
			}

			@Override
			public void completion(boolean shown, boolean clicked)
			{
				if (shown && clicked)
				{
					Analytics.logEvent(ANALYTICS_RICHMEDIA_CATEGORY, ANAYLTICS_TAP_RM_ACTION);
				}
				else if (shown && !clicked)
				{
					Analytics.logEvent(ANALYTICS_RICHMEDIA_CATEGORY, ANAYLTICS_CLOSE_RM_ACTION);
				}
			}
		});
	}

	/**
	 * A movie is free only when its download key equals "free" ignoring case; null movie or null
	 * key gives false.
	 */
	private boolean isFreeMovie(TreeContentNode movie)
	{
		boolean isFree = false;
		if (movie != null)
		{
			String purchaseDwnlKey = movie.getPurchaseDwnldKey();
			if (purchaseDwnlKey != null && purchaseDwnlKey.equalsIgnoreCase("free"))
			{
				isFree = true;
			}
		}

		return isFree;
	}

	/**
	 * True for any non-empty key, including "free", so a free movie also counts as a purchase
	 * movie.
	 */
	private boolean isPurchaseMovie(TreeContentNode movie)
	{
		boolean isPurchase = false;
		if (movie != null)
		{
			String purchaseDwnlKey = movie.getPurchaseDwnldKey();
			if (purchaseDwnlKey != null && !purchaseDwnlKey.isEmpty())
			{
				isPurchase = true;
			}
		}

		return isPurchase;
	}

	/**
	 * A null node opens nothing. Series under the two special parents get the block popup; every
	 * other series gets the season popup.
	 */
	private void startPopup(NodeAbstraction node)
	{
		Class popupClass;
		Intent intent;
		if (node != null)
		{
			int serieId = node.getId();
			int parentId = node.getParentId();
			boolean isBarbos = AppSpecificConstants.getInstanse().isNeomultBarbos(parentId);
			boolean isBogatyri = AppSpecificConstants.getInstanse().isNeomultBogatyri(parentId);
			if (isBarbos || isBogatyri)
			{
				popupClass = getBlockPopupClass();
				intent = new Intent(mContext, popupClass);

				intent.putExtra("rootId", parentId);
				intent.putExtra("serieId", serieId);

				getActivity().startActivityForResult(intent, Constants.Activities.BLOCK_ACTIVITY);
			}

			else
			{
				// The season popup needs the series' grandparent: a series 42 in season 7 whose
				// parent is 3 sends rootId 3, seasonId 7, serieId 42; if season 7 is not in the
				// database, rootId is -1.
				NodeAbstraction root = DBAdapter.getInstance().getNodeById(parentId);
				int rootId = root == null ? -1 : root.getParentId();

				popupClass = getSeasonPopupClass();
				intent = new Intent(mContext, popupClass);

				intent.putExtra("rootId", rootId);
				intent.putExtra("serieId", serieId);
				intent.putExtra("seasonId", parentId);

				getActivity().startActivityForResult(intent, Constants.Activities.SEASON_ACTIVITY);
			}
		}
	}

	private void startWatch(NodeAbstraction node, TreeContentNode movie)
	{
		int nodeId = node.getId();
		int nodeParentId = node.getParentId();

		// Ads are requested only when the movie's key is null or empty, because isPurchaseMovie
		// already covers "free".
		if (this.isFreeMovie(movie) || this.isPurchaseMovie(movie))
		{
			this.startWatching(movie, nodeId, nodeParentId, false);
		}
		else
		{
			this.startWatching(movie, nodeId, nodeParentId, true);
		}
	}

	private void startStreamWatch(NodeAbstraction node, TreeContentNode movie)
	{
		int nodeId = node.getId();
		int nodeParentId = node.getParentId();

		// Purchase status 1 streams without ads; any other status streams with ads.
		if (movie.getPurchaseStatus() == 1)
		{
			this.startStreaming(movie, false, nodeId, nodeParentId, false);
		}
		else
		{
			this.startStreamingWithAds(movie, nodeId, nodeParentId);
		}
	}

	private void startWatchAds(NodeAbstraction node, TreeContentNode movie)
	{
		int nodeId = node.getId();
		int parentNodeId = node.getParentId();

		// The key is read from the purchasing node, not from the movie that is played.
		String purchaseDwnlKey = node.getPurchaseDwnldKey();
		if (purchaseDwnlKey == null || purchaseDwnlKey.equalsIgnoreCase("free"))
		{
			this.startStreamingWithAds(movie, nodeId, parentNodeId);
		}
		else
		{
			this.startStreamingWithAds(movie, nodeId, parentNodeId);
		}
	}

	/**
	 * Asks before downloading over mobile data; OK starts the download with the same arguments,
	 * Cancel does nothing.
	 */
	private void showMobileDialog(final TreeContentNode _node, final ProgressBar progressBar, final Handler buttonsVisibilityStateHandler,
			final boolean deleteFile)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.mobile_dialog_message).setTitle(R.string.mobile_dialog_title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						internalStartAsynchDownload(_node, progressBar, buttonsVisibilityStateHandler, deleteFile);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * No connection shows the not-found toast; a mobile connection goes through the confirmation
	 * dialog; any other connection downloads at once.
	 */
	private void startAsyncDownload(final TreeContentNode _node, final ProgressBar progressBar, final Handler buttonsVisibilityStateHandler,
			final boolean deleteFile)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (ServerAdapter.getInstance().checkInternetConnection(connectivityManager))
		{
			if (ServerAdapter.getInstance().checkMobileInternetConnection(connectivityManager))
			{
				showMobileDialog(_node, progressBar, buttonsVisibilityStateHandler, deleteFile);
			}
			else
			{
				internalStartAsynchDownload(_node, progressBar, buttonsVisibilityStateHandler, deleteFile);
			}
		}
		else
		{
			Toast.makeText(mContext, R.string.server_error_content_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	private void internalStartAsynchDownload(final TreeContentNode _node, final ProgressBar progressBar, final Handler buttonsVisibilityStateHandler,
			final boolean deleteFile)
	{
		SharedPreferences preferencesSingleton = PreferencesSingleton.getInstance();
		// A missing disablePayments value reads as 1, so downloading stays blocked until the
		// preference is stored as 0.
		int blockIP = preferencesSingleton.getInt("disablePayments", 1);

		if (blockIP != 0)
		{
			Toast.makeText(mContext.getApplicationContext(), R.string.payment_disabled, Toast.LENGTH_LONG).show();
		}

		else
		{
			new ServerAsyncTask<TreeContentNode, String>()
			{
				// Set in doInBackground and read in onPostExecute, which AsyncTask runs after the
				// background step finishes.
				TreeContentNode node;

				@Override
				protected String doInBackground(TreeContentNode... params)
				{
					String url = null;
					if (params != null) node = params[0];

					if (node == null)
					{
						Logger.w(TAG, "downloadMovieTask was sent null Node");
					}
					else
					{
						Logger.v("downloadMovieTask", "downloadContent started, content id =" + node);
						long time = System.currentTimeMillis();
						try
						{
							// The purchase key comes from the database rather than the node, and
							// any exception from it or the URL request is reported through
							// VideoPlayer, leaving url null.
							String purchaseDwnlKey = DBAdapter.getInstance().getPurchaseDwnlKeyBy(node);
							url = ServerAdapter.getInstance().getContentDownloadUrl(node.getId(), purchaseDwnlKey,
									node.getContent().movie.version);
						}
						catch (Exception e)
						{
							VideoPlayer.parseGetMovieURLError(e, MyCoreApplication.getContext(), node.getId());
						}

						Logger.i(MyCoreApplication.getAppTag(), "startAsyncDownload (get content url) finished in "
								+ (System.currentTimeMillis() - time) + "ms");
					}

					return url;
				}

				@Override
				protected void onPostExecute(String contentURL)
				{
					// TextUtils.isEmpty treats null and "" alike, so both a failed lookup and an
					// empty reply end in the not-found toast.
					if (!TextUtils.isEmpty(contentURL))
					{
						Logger.v("downloadMovieTask", "fetched url = " + contentURL + ". Starting download.");
						boolean isDownloading = DownloadAdapter
								.getInstance()
								.downloadMovie(
										contentURL,
										node,
										progressBar,
										buttonsVisibilityStateHandler,
										deleteFile,
										R.string.download_postponed,
										R.string.already_downloading_);

						// downloadMovie receives message resources for postponed and
						// already-running downloads; a false return is only logged here.
						if (!isDownloading)
						{
							Log.w(MyCoreApplication.getAppTag(),
									"ItemsDownloadRespond failed to start downloading, url = " + contentURL);
						}
					}
					else
					{
						Logger.w("downloadMovieTask", "fetched url is empty, aborting download.");
						Toast.makeText(MyCoreApplication.getContext(), R.string.server_error_content_not_found,
								Toast.LENGTH_SHORT).show();
					}

					super.onPostExecute(contentURL);
				}
			}.addProgressView(ActionButtonsListener.getActivity()).execute(_node);
		}
	}

	/**
	 * Acts only when the keeper's playable node has the given id; for any other id the call does
	 * nothing.
	 */
	public void executeSelectedMovie(Button mBuyBtn, int currentNode)
	{
		NodeAbstraction node = mSelectedNodeKeeper.getNode();
		if (node.getId() == currentNode)
		{
			this.executeSelectedMovie(mBuyBtn);
		}
	}

	public void executeSelectedBlock(Button mBuyBtn, int currentNode)
	{
		NodeAbstraction node = null;
		try
		{

			// The caught exception is logged with a note about taps arriving before the cover-flow
			// adapter is ready; node then stays null and nothing runs.
			node = mSelectedNodeKeeper.getPurchasingNode();
		}
		catch (NullPointerException e)
		{
			Log.w("", "The next error is due to quick tap on CoverFlowView which hasn't been initialized adapter items :(\n");
			e.printStackTrace();
		}

		if (node != null && node.getId() == currentNode)
		{
			// A purchased block plays its selected movie, while ids are taken from the block node;
			// an unpurchased block goes to the purchase flow.
			if (node.getPurchaseStatus() == 1)
			{

				// A negative selected index means no movie is chosen in the block, so the tap does
				// nothing.
				int selectedMovieIdInBlock = ((TreeNode) node).getContentBlock().getSelectedMovieId();
				if (selectedMovieIdInBlock >= 0)
				{
					try
					{
						TreeContentNode movieFromBlock = ((TreeNode) node).getContentBlock().getSelectedMovie();
						executeMovie(mBuyBtn, movieFromBlock, node.getId(), node.getParentId());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}
			else
			{
				PurchasesManager.getInstance().startPurchase(mBuyBtn, mButtonsVisibilityStateHandler, node, ActionButtonsListener.getActivity());
			}
		}
	}

	/**
	 * Purchase status 1 plays the movie; any other status starts the purchase flow with the buy
	 * button and handler.
	 */
	public void executeSelectedMovie(Button mBuyBtn)
	{
		TreeContentNode node = (TreeContentNode) mSelectedNodeKeeper.getNode();

		if (node.getPurchaseStatus() == 1)
		{
			executeMovie(mBuyBtn, node, node.getId(), node.getParentId());
		}
		else
		{
			PurchasesManager.getInstance().startPurchase(mBuyBtn, mButtonsVisibilityStateHandler, node, ActionButtonsListener.getActivity());
		}
	}

	private void executeMovie(Button mBuyBtn, TreeContentNode node, int node_id, int node_parent_id)
	{
		// Download status 1 plays the local file without ads; otherwise the movie is streamed
		// without ads and not as a trailer.
		if (node.getDownloadStatus() == 1)
		{
			this.startWatching(node, node_id, node_parent_id, false);
		}
		else
		{
			this.startStreaming(node, false, node_id, node_parent_id, false);
		}
	}

	/**
	 * Fetches an ad-supported stream URL in the background and launches a player with showAds
	 * true, or shows the network error toast when no usable URL comes back.
	 */
	private void startStreamingWithAds(TreeContentNode node, final int nodeId, final int parentNodeId)
	{
		SharedPreferences preferencesSingleton = PreferencesSingleton.getInstance();
		int blockIP = preferencesSingleton.getInt("disablePayments", 1);

		if (blockIP != 0)
		{
			Toast.makeText(mContext.getApplicationContext(), R.string.payment_disabled, Toast.LENGTH_LONG).show();
		}

		else
		{
			new ServerAsyncTask<TreeContentNode, Bundle>()
			{
				@Override
				protected Bundle doInBackground(TreeContentNode... params)
				{
					TreeContentNode movie = null;
					if (params != null) movie = params[0];

					if (movie == null)
					{
						Log.w(TAG, "watchStreamWithAdsMovieTask, was sent null Node");
						return null;
					}

					int movieId = movie.getId();
					Logger.v(MyCoreApplication.getAppTag(), "downloadContent (streaming with ads) started, content id = "
							+ movieId);

					String videoURL = null;
					try
					{
						ContentItemContentInfo content = movie.getContent();
						// Ad-supported streaming uses the application constant STREAM_ONLINE_KEY
						// as the key instead of the movie's purchase key; a NoSuchElementException
						// is reported through VideoPlayer and leaves the URL null.
						String key = MyCoreApplication.getAppConstantByName("STREAM_ONLINE_KEY");
						videoURL = ServerAdapter.getInstance().getStreamingUrlWithAds(movie.getId(), key,
								content.movie.version);

					}
					catch (NoSuchElementException e)
					{
						VideoPlayer.parseGetMovieURLError(e, MyCoreApplication.getContext(), movie.getId());
					}
					if (!TextUtils.isEmpty(videoURL))
					{
						// Both checks must pass to build a Bundle; otherwise null makes
						// onPostExecute show the network error toast.
						if (!Uri.parse(videoURL).equals(Uri.EMPTY))
						{
							Bundle b = new Bundle();
							b.putString("link", videoURL);
							b.putInt("movie_id", movieId);
							b.putInt("node_id", nodeId);
							if (AppSpecificConstants.getInstanse().useCustomVideoPanel())
							{
								b.putInt("season_id", parentNodeId);
							}

							// The keys link, movie_id, node_id, season_id, play_all_purchased and
							// showAds become the video activity's extras; season_id is added only
							// when the custom video panel is in use.
							b.putBoolean("play_all_purchased", isPurchasedMode);
							b.putBoolean("showAds", true);
							return b;
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Bundle result)
				{
					super.onPostExecute(result);

					if (result != null)
					{
						Intent playVideo;
						// When in-app streaming is not allowed, the URL goes to the Intent from
						// launchExternalStreaming; if that Intent is null nothing starts and no
						// toast is shown.
						if (!CommonUtils.isStreamingAlowed())
						{
							String url = result.getString("link");
							Uri videoUri = Uri.parse(url);
							playVideo = CommonUtils.launchExternalStreaming(videoUri);
						}
						else
						{
							playVideo = new Intent(getActivity(), getVideoActivityClass())
									.putExtras(result).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						}
						if (playVideo != null)
						{
							getActivity().startActivityForResult(playVideo, Constants.Activities.VIDEO_PLAYER);
						}
					}
					else
					{
						Toast.makeText(MyCoreApplication.getContext(),
								R.string.network_error_while_lunching_streaming, Toast.LENGTH_LONG).show();
					}
				}

			}.addProgressView(ActionButtonsListener.getActivity()).execute(node);
		}
	}

	/**
	 * Same flow as startStreamingWithAds, but keyed by the movie's own purchase key, with trailer
	 * and ad flags chosen by the caller.
	 */
	private void startStreaming(TreeContentNode node, final boolean isTrailer, final int nodeId,
			final int parentNodeId, final boolean showAds)
	{
		SharedPreferences preferencesSingleton = PreferencesSingleton.getInstance();
		int blockIP = preferencesSingleton.getInt("disablePayments", 1);

		if (blockIP != 0)
		{
			Toast.makeText(mContext.getApplicationContext(), R.string.payment_disabled, Toast.LENGTH_LONG).show();
		}

		else
		{
			new ServerAsyncTask<TreeContentNode, Bundle>()
			{
				@Override
				protected Bundle doInBackground(TreeContentNode... params)
				{
					TreeContentNode movie = null;
					if (params != null) movie = params[0];
					if (movie == null)
					{
						Logger.w(TAG, "watchStreamMovieTask, was sent null Node");
						return null;
					}

					int movieId = movie.getId();
					Logger.v(MyCoreApplication.getAppTag(), "downloadContent (streaming) started, content id = "
							+ movieId + ", isTrailer = " + isTrailer);

					String videoURL = null;
					try
					{
						ContentItemContentInfo content = movie.getContent();
						// The trailer flag picks which content version is requested; every caller
						// in this class passes false, so the movie version is used.
						int version = isTrailer ? content.trailer.version : content.movie.version;
						videoURL = ServerAdapter.getInstance().getStreamingURL(movie.getId(), movie.getPurchaseDwnldKey(), version, isTrailer);
					}
					catch (NoSuchElementException e)
					{
						VideoPlayer.parseGetMovieURLError(e, MyCoreApplication.getContext(), movie.getId());
					}

					if (!TextUtils.isEmpty(videoURL))
					{
						if (!Uri.parse(videoURL).equals(Uri.EMPTY))
						{
							Bundle b = new Bundle();
							b.putString("link", videoURL);
							b.putInt("movie_id", movieId);
							b.putInt("node_id", nodeId);
							if (AppSpecificConstants.getInstanse().useCustomVideoPanel())
							{
								b.putInt("season_id", parentNodeId);
							}
							b.putBoolean("play_all_purchased", isPurchasedMode);

							b.putBoolean("showAds", showAds);
							return b;
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Bundle result)
				{
					super.onPostExecute(result);
					if (result != null)
					{
						Intent playVideo;

						if (!CommonUtils.isStreamingAlowed())
						{
							String url = result.getString("link");
							Uri videoUri = Uri.parse(url);
							playVideo = CommonUtils.launchExternalStreaming(videoUri);
						}
						else
						{
							playVideo = new Intent(getActivity(), getVideoActivityClass()).putExtras(result)
									.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						}
						if (playVideo != null)
						{
							getActivity().startActivityForResult(playVideo, Constants.Activities.VIDEO_PLAYER);
						}
					}
					else
					{
						Toast.makeText(MyCoreApplication.getContext(),
								R.string.network_error_while_lunching_streaming, Toast.LENGTH_LONG).show();
					}
				}

			}.addProgressView(ActionButtonsListener.getActivity()).execute(node);
		}
	}

	/**
	 * Plays the downloaded file. A readable file goes to the in-app player, or to any external app
	 * that handles video/mp4. A missing file resets the movie to not downloaded.
	 */
	private void startWatching(TreeContentNode node, int nodeId, int parentNodeId, boolean showAds)
	{
		SharedPreferences preferencesSingleton = PreferencesSingleton.getInstance();
		int blockIP = preferencesSingleton.getInt("disablePayments",
				1);

		if (blockIP != 0)
		{
			Toast.makeText(mContext.getApplicationContext(), R.string.payment_disabled,
					Toast.LENGTH_LONG).show();
		}
		else
		{
			DBAdapter mDB = DBAdapter.getInstance();
			int movieId = node.getId();
			File filePath = ContentStorageAdapter.getInstance().getMovieFile(movieId);

			// A null path is handled like a file that no longer exists.
			if (filePath != null && filePath.exists())
			{
				if (!filePath.canRead())
					Toast.makeText(ActionButtonsListener.getActivity(), R.string.content_cannot_be_read,
							Toast.LENGTH_SHORT).show();
				else
				{
					// When in-app playback is not allowed, an ACTION_VIEW Intent is started only
					// if at least one activity resolves it; otherwise the user is asked to install
					// a player.
					if (!CommonUtils.isVideoPlayAlowed())
					{
						Uri videoUri = Uri.parse(filePath.toString());
						Intent playVideo = new Intent(Intent.ACTION_VIEW);
						playVideo.setDataAndType(videoUri, "video/mp4");
						List<ResolveInfo> list = ActionButtonsListener.getActivity().getPackageManager()
								.queryIntentActivities(playVideo, PackageManager.MATCH_DEFAULT_ONLY);
						if (list.size() < 1)
						{
							Toast.makeText(ActionButtonsListener.getActivity(), R.string.install_video_player, Toast.LENGTH_LONG)
									.show();
						}
						else
						{
							ActionButtonsListener.getActivity().startActivity(playVideo);
						}
					}
					else
					{
						// Uses the same extras as the streaming paths, with the file path as link.
						Bundle b = new Bundle();
						b.putString("link", filePath.toString());
						b.putInt("movie_id", movieId);
						b.putInt("node_id", nodeId);
						if (AppSpecificConstants.getInstanse().useCustomVideoPanel())
						{
							b.putInt("season_id", parentNodeId);
						}
						b.putBoolean("play_all_purchased", isPurchasedMode);
						b.putBoolean("showAds", showAds);

						Intent intent = new Intent(getActivity(), getVideoActivityClass())
								.putExtras(b).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

						getActivity().startActivityForResult(intent, Constants.Activities.VIDEO_PLAYER);
					}
				}
			}
			else
			{
				// The status is reset to 0 in both the database and the in-memory node, and the
				// keeper is asked to recompute the buttons for nodeId.
				mDB.setMovieDownloadStatus(movieId, 0);
				node.setDownloadStatus(0);
				mSelectedNodeKeeper.updateButtonsVisibilityStateForNode(nodeId, false);
				Toast.makeText(ActionButtonsListener.getActivity(), R.string.content_was_removed, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * For the watch button, offers to redownload the movie, with text from ws_dialog_text; other
	 * buttons show nothing.
	 */
	@Override
	public boolean onLongClick(View view)
	{
		switch (btnClickSelector(view))
		{
			case 4:
			{
				Dialog dialog = new AlertDialog.Builder(ActionButtonsListener.getActivity())
						.setPositiveButton(R.string.redownload, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{

								// The download is started later from the progress bar's message
								// queue, reading the keeper's node at that time, with deleteFile
								// true.
								mProgressBar.post(new Runnable()
								{
									@Override
									public void run()
									{
										TreeContentNode node = (TreeContentNode) mSelectedNodeKeeper.getNode();
										startAsyncDownload(node, mProgressBar, mButtonsVisibilityStateHandler, true);
									}
								});

								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.setMessage(ws_dialog_text).create();
				dialog.show();
				break;
			}

		}
		// Returning true for every view consumes the long press, so Android does not also deliver
		// onClick for it.
		return true;
	}

	public void setPurchasedMode(boolean isPurchasedMode)
	{
		this.isPurchasedMode = isPurchasedMode;
	}

	/**
	 * Casts the shared context, so setActivity must have been given an Activity; any other context
	 * fails here with ClassCastException.
	 */
	public static Activity getActivity()
	{
		return (Activity) mContext;
	}

	/**
	 * Replaces the context for every instance, not only the one being built.
	 */
	public static void setActivity(Context mActivity)
	{
		ActionButtonsListener.mContext = mActivity;
	}

}
