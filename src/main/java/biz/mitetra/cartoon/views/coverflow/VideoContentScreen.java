/*
 * Shows the episodes of one cartoon's season tree in a cover-flow carousel, read from the local
 * database through DBAdapter. It lets the user step between seasons, toggle between all and
 * purchased episodes, and start purchases, a subscription, a search or a game. VideoContent keeps
 * the season lists and the cursors into them. initContentCarousel fills one of two cover-flow
 * views in a ViewFlipper from those cursors. CarouselListener tracks the selected node and drives
 * the action-button bar. onCreate must call initResources, then open the database and build
 * VideoContent, then call initButtonsListeners and finally initContentCarousel, because each step
 * reads views or fields set by the one before. Purchase and download callbacks reload the data
 * through handleDataSetChanged.
 */
package biz.mitetra.cartoon.views.coverflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import biz.mitetra.cartoon.ActivityMethods;
import biz.mitetra.cartoon.MyCoreApplication;
import biz.mitetra.cartoon.R;
import biz.mitetra.cartoon.SearchActivity;
import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.content.TreeNode;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.purchases.PurchasesManager;
import biz.mitetra.cartoon.utils.AnimationFinishedListener;
import biz.mitetra.cartoon.utils.AppSpecificConstants;
import biz.mitetra.cartoon.utils.Constants;
import biz.mitetra.cartoon.utils.Logger;
import biz.mitetra.cartoon.views.coverflow.item.CoverFlowItem;
import biz.mitetra.cartoon.views.gallery.CustomAdapterView;
import biz.mitetra.server.general.DownloadTaskManager;
import biz.mitetra.server.general.ServerAsyncTask;

import java.util.List;

/**
 * Subclasses supply the layout-specific parts: they map the local id constants below to real
 * resource ids, and they provide the views, adapter, button listener and activity classes.
 */
public abstract class VideoContentScreen extends ActivityMethods {
	private final String TAG = "VideoContentScreen";
	// ---- GUI
	private Button mPrevBtn, mNextBtn;
	/**
	 * Set in initButtonsListeners; initContentCarousel pushes the purchased-mode flag into it, and
	 * carousel clicks route movie and block actions through it.
	 */
	private ActionButtonsListener mButtonsClickListener;
	/**
	 * Opened in onCreate before VideoContent is built, because VideoContent's constructor already
	 * queries it.
	 */
	private DBAdapter mDB;

	// ---- State
	private boolean mPurchasedEpisodesMode = false;// false -- all,
													// true -- purchased

	// ---- Season's Content
	private VideoContent mVideoContent;
	/**
	 * Root node of the season tree, read from the "root_id" extra and 0 when absent; it is the
	 * node bought by buyRootNode and the key for the game's cartoon id.
	 */
	protected int seasonsRootNodeId = 0;

	// ---- CF
	private CoverFlowView mCoverFlowView, mCoverFlowViewPrevious;
	/**
	 * Replaced by a new adapter on every successful initContentCarousel; onKeyDown and
	 * onSaveInstanceState always work against the latest one.
	 */
	private CoverFlowAdapter mCoverImageAdapter;
	/**
	 * Created once and reused across carousel rebuilds so its selection state survives; it must
	 * exist before initButtonsListeners hands it to getActionButtonsListener.
	 */
	private CarouselListener mCarouselListener;
	/**
	 * Default spacing only; initContentCarousel overwrites it from the integer resource mapped
	 * from ws_carousel_spacing.
	 */
	private float gallerySpacing = 12;


	// ---- Controls
	private TextView mTitle;
	private ProgressBar mProgressBar;
	private View mAllButtonsBar, mButtonsOnlineBar;
	private View mToggleButton;
	private Button mBuyBtn, mBuyAllSeriesBtn;
	private View mBuySeasonPanel, mBuySeasonBtn;
	private View mWatchBtn;
	private Animation aFadeIn, aFadeOut;
	/**
	 * Format string with one argument, the season title; set in initButtonsListeners, which runs
	 * before the first getCurrentTitle call.
	 */
	private String seasonNString;
	/**
	 * Held only when the "launch" extra is true; onShow uses it once to start the selected movie
	 * and then clears it.
	 */
	private ActionButtonsListener tmpButtonsClickListenerLink;

	// ============= R.ID GLOBALS ===============
	protected final int coverflow_next_season_btn = 1;
	protected final int coverflow_prev_season_btn = 2;
	protected final int btnsbar_progress = 3;
	protected final int coverflow_btnsbar = 4;
	protected final int btnsbar_online = 5;
	protected final int top_panel_buyseason_btn = 6;
	protected final int coverflow_toggle = 7;
	protected final int top_panel_title = 8;
	protected final int top_panel_watch_btn = 9;
	protected final int coverFlow = 10;
	protected final int coverFlow2 = 11;
	protected final int ws_carousel_spacing = 12;
	protected final int btnsbar_watch = 13;
	protected final int btnsbar_buy = 14;
	protected final int btnsbar_watch_online = 15;
	protected final int btnsbar_download = 16;
	protected final int ws_season_n = 17;
	protected final int coverFlow_flipper = 18;
	protected final int top_panel_search_btn = 19;
	protected final int ws_buyseason_panel = 20;
	protected final int toggle_my = 24;
	protected final int toggle_all = 25;
	protected final int frame_two_buttons = 26;
	protected final int top_panel_sevendays_btn = 27;
	protected final int top_panel_buyallseries_btn = 28;
	protected final int top_panel_game_btn = 29;
	protected final int top_panel_collection_title = 30;
	protected final int top_panel_back_title = 31;

	// ===============================
	public VideoContentScreen(Activity launcherActivity, int windowTheme,
			Bundle parentSavedInstanceState) {
		super(launcherActivity, windowTheme, parentSavedInstanceState);
	}

	public VideoContentScreen(Activity launcherActivity, int windowTheme,
			Bundle parentSavedInstanceState, int themeLayoutId) {
		super(launcherActivity, windowTheme, parentSavedInstanceState,
				themeLayoutId);
	}

	// ========================================
	protected Typeface getFont() {
		// onCreate guards the result against null before applying it; subclasses may override this
		// to use another font.
		return ContentStorageAdapter.getInstance().getFontAppetite();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		// Reset first so a missing bundle gives root id 0 rather than a value left from an earlier
		// call.
		seasonsRootNodeId = 0;
		int bundle_season_number = 0, bundle_selectedEpisodeNumber = 0;
		int bundle_season_nodeId = 0, bundle_episode_nodeId = 0;
		boolean bundle_launch = false;
		boolean bundle_season = true;
		boolean bundle_purchase_episodes = true;
		int bundle_selected_flipper = 0;
		if (bundle != null) {

			// Keys read here match those written by onSaveInstanceState ("season", "episode",
			// "SELECTED_FLIPPER", "PURCHASE_MODE") plus launch-time extras.
			seasonsRootNodeId = bundle.getInt("root_id", 0);

			bundle_season_number = bundle.getInt("season", 0);
			bundle_selectedEpisodeNumber = bundle.getInt("episode", 0);
			bundle_season_nodeId = bundle.getInt("season_id", 0);
			bundle_episode_nodeId = bundle.getInt("episode_id", 0);
			bundle_launch = bundle.getBoolean("launch", false);
			bundle_season = bundle.getBoolean("USE_SEASON",
					true);
			mPurchasedEpisodesMode = bundle.getBoolean(
					"PURCHASE_MODE", false);
			bundle_selected_flipper = bundle
					.getInt("SELECTED_FLIPPER", 0);
			StringBuffer buff = new StringBuffer();
			Object value;
			for (String key : bundle.keySet()) {
				value = bundle.get(key);
				buff.append(key).append(" : ").append(value).append("; ");
			}

			buff.toString();

		}
		// Final snapshot of the root id for the purchase callback below, fixed at the value this
		// onCreate read.
		final int seasonsRootNodeId2 = seasonsRootNodeId;
		if (mCarouselListener == null)
			mCarouselListener = new CarouselListener();



		// Must run first: it finds the toggle, progress bar and buy panel views that
		// initButtonsListeners and initContentCarousel use.
		initResources(bundle_purchase_episodes);

		mDB = DBAdapter.getInstance();
		mDB.open(this.getApplicationContext());



		// A season node id is passed negated so updateContent can tell it apart from an index:
		// season_id 57 becomes -57 and is resolved to that season's list position, while with no
		// id the plain "season" index is used.
		mVideoContent = new VideoContent(seasonsRootNodeId,
				bundle_season_nodeId > 0 ? -bundle_season_nodeId
						: bundle_season_number, bundle_season);

		Log.v(TAG, "onCreate, bundle = " + bundle);

		// Besides returning the season-switch listener, this sets mButtonsClickListener and
		// seasonNString, both needed by initContentCarousel below.
		final View.OnClickListener switchSeasonListener = initButtonsListeners(bundle_launch);


		mNextBtn = (Button) this.findViewById(this
				.getResourceId(coverflow_next_season_btn));
		mPrevBtn = (Button) this.findViewById(this
				.getResourceId(coverflow_prev_season_btn));

		// When the layout has no season arrows, detached buttons stand in so later visibility,
		// text and typeface calls need no null checks.
		if (this.mNextBtn == null) {
			this.mNextBtn = new Button(getApplicationContext());
			this.mPrevBtn = new Button(getApplicationContext());
		}

		if (bundle_season) {
			this.mNextBtn.setOnClickListener(switchSeasonListener);
			this.mPrevBtn.setOnClickListener(switchSeasonListener);
		} else {
			this.mNextBtn.setVisibility(View.GONE);
			this.mPrevBtn.setVisibility(View.GONE);
		}
		// The toggle shares the season listener; the click handler tells the buttons apart through
		// btnClickSelector.
		this.mToggleButton.setOnClickListener(switchSeasonListener);

		ViewFlipper viewFlipper = (ViewFlipper) this
				.findViewById(getResourceId(coverFlow_flipper));
		// Child 0 is coverFlow and child 1 coverFlow2, restored from the saved state.
		viewFlipper.setDisplayedChild(bundle_selected_flipper);//coverFlow or coverFlow2
		// shift the flipper below the toggle button
		if (!bundle_purchase_episodes) {
			int vfTopPadding = viewFlipper.getPaddingTop()
					+ mToggleButton.getHeight();
			viewFlipper.setPadding(viewFlipper.getPaddingLeft(),
					vfTopPadding + 20, viewFlipper.getPaddingRight(),
					viewFlipper.getPaddingBottom());
		}

	
		// The episode uses the same negative encoding as the season: episode_id 42 becomes -42 and
		// initContentCarousel looks up position 42's node via getPositionById.
		initContentCarousel((bundle_episode_nodeId > 0 ? -bundle_episode_nodeId
				: bundle_selectedEpisodeNumber), bundle_selected_flipper);//коверфлоу или кавер флоу2


		Typeface font = getFont();
		if (font != null) {
			this.mNextBtn.setTypeface(font);
			this.mPrevBtn.setTypeface(font);
			this.mTitle.setTypeface(font);

			if (mBuyBtn != null)
				mBuyBtn.setTypeface(font);

		}



		// Any finished purchase reloads the whole season data for the root captured above.
		PurchasesManager.getInstance().setPurchaseFinishCallback(
				new Handler() {
					public void handleMessage(Message msg) {
						handleDataSetChanged(seasonsRootNodeId2);
						super.handleMessage(msg);
					}

				});

	}

	@Override
	public void onShow() {

		// Replays the movie launch requested by the "launch" extra once the screen is shown, then
		// drops the link so it fires only once.
		super.onShow();
		if (tmpButtonsClickListenerLink != null) {
			tmpButtonsClickListenerLink.executeSelectedMovie(mBuyBtn);
			tmpButtonsClickListenerLink = null;
		}
	}


	/**
	 * Saves the season as a list index, so a restore takes the plain-index branch in onCreate.
	 */
	public void onSaveInstanceState(Bundle outState) {
		int season = 0;
		if (mVideoContent.mCurrentSeason != null)
			season = mVideoContent.mCurrentSeason.mCurrentSeasonNumber;
		// The selected position is reduced modulo the adapter's real item count, e.g. position 23
		// with 10 real items is saved as episode 3.
		int episode = this.mCoverFlowView.getSelectedItemPosition()
				% mCoverImageAdapter.getCountReal();
		outState.putInt("season", season);
		outState.putInt("episode", episode);
		ViewFlipper viewFlipper = (ViewFlipper) this
				.findViewById(getResourceId(coverFlow_flipper));
		outState.putInt("SELECTED_FLIPPER",
				viewFlipper.getDisplayedChild());
		outState.putBoolean("PURCHASE_MODE",
				mPurchasedEpisodesMode);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Reloads season data in the background and then rebuilds the adapter list, restoring the
	 * previous selection; -1 means no cover flow existed to back up.
	 */
	private void handleDataSetChanged(final int seasonsRootNodeId) {
		int selectedPositionBackUp = -1;
		if (mCoverFlowView != null)
			selectedPositionBackUp = mCoverFlowView.getSelectedItemPosition();
		final int selectedPositionBackUpN = selectedPositionBackUp;


	
		new ServerAsyncTask<Void, List<? extends NodeAbstraction>>() {

				protected List<? extends NodeAbstraction> doInBackground(
						final Void... params) {
					// Keeps the current season index, and posts the toggle's visibility to the UI
					// thread from inside updateContent.
					mVideoContent.updateContent(seasonsRootNodeId);
					return mVideoContent
							.getEpisodes(mPurchasedEpisodesMode);
				};

				protected void onPostExecute(
						List<? extends NodeAbstraction> result) {
					try {
						// Failures while applying the result are logged and swallowed, so the
						// screen keeps its old list.
						updateBuySeasonPanel();

						if ((!mPurchasedEpisodesMode)
								&& mVideoContent.isSeasonPurchaseAvailable()) {

						}

						mCoverImageAdapter.setMoviesList(result);


						// Selection is restored without animation at the same raw position, not by
						// node id.
						if (selectedPositionBackUpN > -1) {
						
							mCoverFlowView.setSelection(
									selectedPositionBackUpN, false);
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}
					super.onPostExecute(result);
				};

		}.execute((Void) null);
		Log.d(TAG, "handleDataSetChanged()");

	}

	/**
	 * An active monthly subscription hides the whole buy panel. Otherwise the buy-all button shows
	 * unless the root's purchase status is 1, and the season button shows unless the current
	 * season already counts as bought (see isSeasonPurchaseAvailable).
	 */
	private void updateBuySeasonPanel() {
		if (mVideoContent.isMonthlySubscriptionPurchase()) {
			mBuySeasonPanel.setVisibility(View.GONE);
		} else {
			mBuySeasonPanel.setVisibility(View.VISIBLE);

			if (mVideoContent.isSectionPurchased())
				mBuyAllSeriesBtn.setVisibility(View.GONE);
			else {
				mBuyAllSeriesBtn.setVisibility(View.VISIBLE);
			}

			if (mVideoContent.isSeasonPurchaseAvailable())
				mBuySeasonBtn.setVisibility(View.GONE);
			else
				mBuySeasonBtn.setVisibility(View.VISIBLE);
			// Neomult: no season purchase button for Barboskiny and Bogatyri
			if (AppSpecificConstants.getInstanse().isNeomultBarbos(seasonsRootNodeId)
					||
					AppSpecificConstants.getInstanse().isNeomultBogatyri(seasonsRootNodeId)) {
				mBuySeasonBtn.setVisibility(View.GONE);
			}

		}


	}

	/**
	 * Looks up the panel and button views by their mapped ids; only the buttons bar gets a
	 * detached fallback when missing.
	 */
	private void initResources(boolean bundle_purchase_episodes) {
		mProgressBar = (ProgressBar) this
				.findViewById(getResourceId(btnsbar_progress));
		mAllButtonsBar = this.findViewById(this
				.getResourceId(coverflow_btnsbar));
		if (mAllButtonsBar == null) {
			mAllButtonsBar = new View(getApplicationContext());
		}
		mButtonsOnlineBar = this.findViewById(this
				.getResourceId(btnsbar_online));

		mBuySeasonBtn = this.findViewById(this
				.getResourceId(top_panel_buyseason_btn));
		if (mBuySeasonBtn instanceof Button) {
			((Button) mBuySeasonBtn).setTypeface(getFont());
		}

		// Starts visible; updateBuySeasonPanel decides its final state after the first carousel
		// build.
		mBuySeasonBtn.setVisibility(View.VISIBLE);

		mBuySeasonPanel = this.findViewById(this
				.getResourceId(ws_buyseason_panel));
		// ======================================================
		final Button seven_days_button = (Button) this.findViewById(this
				.getResourceId(top_panel_sevendays_btn));
		seven_days_button.setTypeface(getFont());
		// Opens the subscription screen for a result, matched by the request code in
		// startSubscrActivity.
		seven_days_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startSubscrActivity();

			}
		});



		// ======================================================

		mBuyAllSeriesBtn = (Button) this.findViewById(this
				.getResourceId(top_panel_buyallseries_btn));
		mBuyAllSeriesBtn.setTypeface(getFont());

		// Buys the whole root node rather than the current season.
		mBuyAllSeriesBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				buyRootNode();
			}
		});


		// ======================================================

		mToggleButton = this.findViewById(this
				.getResourceId(coverflow_toggle));

		mTitle = (TextView) this.findViewById(this
				.getResourceId(top_panel_title));

		// Visible by default; updateContent hides it when no purchased episodes exist.
		mToggleButton.setVisibility(View.VISIBLE);
		View topWatchBtn = this.findViewById(
				this.getResourceId(top_panel_watch_btn));
		if (topWatchBtn != null) {
			topWatchBtn.setVisibility(View.GONE);
		}

	}

	private void startSubscrActivity() {
		// The activity class comes from the subclass; the result arrives at mActivity under
		// Constants.Activities.SUBSCRIPTION_ACTIVITY.
		Intent intent = new Intent(mActivity, getSubscrActivity());
		mActivity.startActivityForResult(intent, Constants.Activities.SUBSCRIPTION_ACTIVITY);
	}

	private void buyRootNode() {
		// Does nothing when the root node is not in the database; no view or handler is passed, so
		// completion is only seen through the purchase-finish callback set in onCreate.
		NodeAbstraction purchaseNode = DBAdapter.getInstance().getNodeById(
				seasonsRootNodeId);
		if (purchaseNode != null) {
			PurchasesManager.getInstance().//
					startPurchase(null, null,//
							purchaseNode,
							mActivity);
		}
	}



	/**
	 * Lets one key press through while locked: the first press is swallowed and sets the flag, the
	 * next press is handled normally and clears it. For example, two back presses while locked
	 * give true, then normal back handling.
	 */
	private boolean antiLock = false;

	/**
	 * Returns true when the key is consumed and false when default handling should go on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean status = true;
		if (isLocked() && !antiLock) {


			Log.v(TAG, "onKeyDown stops: locked");
			antiLock = true;
		} else {
			antiLock = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				int prevParentPos = mCoverImageAdapter.navigateBack(mActivity);	
				// A parent position (0 for the first) counts as handled. Otherwise (-1, nothing to
				// go back to) status becomes false and the key goes on to default handling.
				if (prevParentPos >= 0) {
					// The parent is reselected at its place inside the adapter's origin offset.
					int origin = mCoverImageAdapter.getOrigin();
					mCoverFlowView.setSelection(origin + prevParentPos);



					return true;
				}
			}
			status = false;
		}

		return status;
	}



	/**
	 * Opens the first episode on the other cover flow, since -1 asks for the alternate view; used
	 * by the season switch.
	 */
	private boolean initContentCarousel() {
		return initContentCarousel(0, -1);
	}

	/**
	 * Rebuilds the carousel for the current season and mode; when the episode list is null or
	 * empty it returns false and leaves the current view, adapter and title untouched.
	 */
	private boolean initContentCarousel(
			final int orignSelectedEpisodePosition,
			int selectedFlipper) {
		boolean result;
		CoverFlowView cfv;
		List<? extends NodeAbstraction> newMoviesList = mVideoContent
				.getEpisodes(mPurchasedEpisodesMode);
		if (newMoviesList != null && newMoviesList.size() >= 1) {
			this.mButtonsClickListener
					.setPurchasedMode(mPurchasedEpisodesMode);

			if (mCoverImageAdapter != null) {
				// Invalidating the old adapter first makes the outgoing view drop its items before
				// it is recycled.
				mCoverImageAdapter.notifyDataSetInvalidated();
			}

			if (mCoverFlowView != null) {
				// The outgoing view is disabled and detached from the shared listener, but kept in
				// mCoverFlowViewPrevious so the caller can release it after the flip.
				mCoverFlowView.setEnabled(false);
				mCoverFlowViewPrevious = mCoverFlowView;
				mCoverFlowView.setOnItemSelectedListener(null);
				mCoverFlowView.setOnItemClickListener(null);
				mCoverFlowView.recycleAllViews();
			}

			// a negative flipper index switches to the other cover flow
			int coverFlowId = 0;
			// With no view yet, or coverFlow2 current, coverFlow is chosen; otherwise coverFlow2.
			// A non-negative flipper index maps 0 to coverFlow and any other value to coverFlow2.
			if (selectedFlipper < 0) {
				if (mCoverFlowView == null
						|| mCoverFlowView.getId() == getResourceId(coverFlow2))
					coverFlowId = coverFlow;
				else
					coverFlowId = coverFlow2;
			} else
				coverFlowId = selectedFlipper == 0 ? coverFlow : coverFlow2;
			
			cfv = getCoverFlowView(coverFlowId);
			mCoverFlowView = cfv;
			


			// A fresh adapter per rebuild, wired to the same button listener so item buttons act
			// on the current selection.
			mCoverImageAdapter = getCoverFlowAdapter(mActivity, newMoviesList, mWindowTheme);
			mCoverImageAdapter
					.setOnItemButtonsClickListener(this.mButtonsClickListener);

			cfv.setAdapter(mCoverImageAdapter);


			gallerySpacing = this.getApplicationContext().getResources()
					.getInteger(getResourceId(ws_carousel_spacing));
		

			cfv.setSpacingCoefficient(gallerySpacing);


	
			// Selection callbacks wait until a fling settles, so the button bar is not reset for
			// every cover passed.
			cfv.setCallbackDuringFling(false);



			// The same listener is reused; because it compares the reporting view, a selection in
			// the new view is handled even when the node id is unchanged.
			cfv.setOnItemSelectedListener(mCarouselListener);
			cfv.setOnItemClickListener(mCarouselListener);
			// Positions in the adapter are offset by this origin; pos is added to it below.
			int origin = mCoverImageAdapter.getOrigin();
			Log.v(TAG, "launchWatchScreen, videoContent = " + mVideoContent);
			// a negative position is a node id
			int pos = orignSelectedEpisodePosition;
			if (pos < 0) {
				pos = mCoverImageAdapter.getPositionById(-pos);
				Log.d(TAG, "mCoverImageAdapter.getPositionById "
						+ (-orignSelectedEpisodePosition) + ", pos = " + pos
						+ ", title = " + newMoviesList.get(pos).getTitle());
			}
			// With origin 0, the first episode requested and more than two items, position 1 is
			// selected instead, e.g. 5 episodes and pos 0 give selection 1; otherwise origin plus
			// pos, e.g. origin 100 and pos 3 give 103.
			if (origin == 0
					&& pos == 0
					&& (newMoviesList.size() > 2)) {
				cfv.setSelection(1, false);
			} else {
				cfv.setSelection(origin + pos, false);
			}

			// Title, season arrows and buy panel are refreshed on every rebuild so they follow the
			// new season and mode.
			mTitle.setText(mVideoContent
					.getCurrentTitle(mPurchasedEpisodesMode));

			mVideoContent.updateSeasonButtons(mPurchasedEpisodesMode);

			updateBuySeasonPanel();

			// The buy-season listener is attached only in all-episodes mode when the season is not
			// yet bought; in other cases the button keeps the listener set earlier.
			if ((!mPurchasedEpisodesMode)
					&& (!mVideoContent.isSeasonPurchaseAvailable())) {


				final NodeAbstraction curSeason = mVideoContent
						.getCurrentSeason();
				// Captures the season chosen at this rebuild; when its purchase finishes, data is
				// reloaded from that season's parent.
				final Handler mSeasonPurchasedHandler = new Handler() {

					public void handleMessage(Message msg) {
						handleDataSetChanged(curSeason.getParentId());

						super.handleMessage(msg);
					}

				};
				mBuySeasonBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PurchasesManager.getInstance().//
								startPurchase(mBuySeasonBtn,
										mSeasonPurchasedHandler,
										curSeason,
										mActivity
										);
					}
				});

			}
			result = true;
		} else {
			Log.w(MyCoreApplication.getAppTag(), "Error. Episodes list is empty");
			result = false;
		}

		return result;
	}


	/**
	 * The game gets the cartoon id mapped from the root node, passed as the "cartoon_id" extra.
	 */
	private void playGameButtonPressed() {
		Bundle extras = new Bundle();


		int cartoon_id = AppSpecificConstants.getInstanse().getCartoonIdBy(
				seasonsRootNodeId);
		extras.putInt("cartoon_id", cartoon_id);
		Intent gameIntent = new Intent(this.getApplicationContext(),
				getGameActivityClass());
		gameIntent.putExtras(extras);

		mActivity.startActivity(gameIntent);

	}

	/**
	 * Wires search, watch, buy, download and game buttons and the download progress handler,
	 * stores the content listener, and returns the listener used for the season arrows and the
	 * toggle.
	 */
	private View.OnClickListener initButtonsListeners(boolean bundle_launch) {

		{

			SearchActivity.initSearchBtn(
					this.findViewById(this
							.getResourceId(top_panel_search_btn)),
					mActivity,
					getSearchScreenClass(),
					mWindowTheme);

		}
		{

			mWatchBtn = this.findViewById(this
					.getResourceId(btnsbar_watch));

			mBuyBtn = (Button) this.findViewById(this
					.getResourceId(btnsbar_buy));

			View btnDownload = this.findViewById(this
					.getResourceId(btnsbar_download));

			// ======================================================
			Button play_game_button = (Button) findViewById(getResourceId(top_panel_game_btn));
			play_game_button.setTypeface(getFont());
			play_game_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playGameButtonPressed();
				}
			});
			// ======================================================
			final Handler mButtonsVisibilityStateHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (mCarouselListener != null)
						mCarouselListener.updateButtonsVisibilityStateForNode(
								msg.what, true);
					super.handleMessage(msg);
				}
			};


			DownloadTaskManager
					.updateGUIHandler(mButtonsVisibilityStateHandler);

			// The monthly subscription node is read once here and handed to the content listener.
			final NodeAbstraction subscrMonthly = DBAdapter.getInstance()
					.getMonthlySubsc();

			ActionButtonsListener contentClickListener = getActionButtonsListener(
					mCarouselListener, mActivity,
					mProgressBar,
					mButtonsVisibilityStateHandler,
					subscrMonthly);


			if (bundle_launch)
				tmpButtonsClickListenerLink = contentClickListener;
			else
				tmpButtonsClickListenerLink = null;

			// Any failure while wiring these buttons is logged, and the listener is still stored
			// below.
			try {
				this.mBuyBtn
						.setOnClickListener(contentClickListener);
				btnDownload
						.setOnClickListener(contentClickListener);
				mWatchBtn
						.setOnClickListener(contentClickListener);
				mWatchBtn
						.setOnLongClickListener(contentClickListener);

			} catch (Exception e) {
				Logger.e(TAG,
						"NPE, initButtonsListeners() failed to set content buttons in VideoScreen");
			}
			this.mButtonsClickListener = contentClickListener;
		}

		{

			// Must be set before the first title or arrow label is formatted in
			// initContentCarousel.
			this.seasonNString = getApplicationContext().getString(
					getResourceId(ws_season_n));

			{

				final ViewFlipper flipper = (ViewFlipper) this
						.findViewById(getResourceId(coverFlow_flipper));

				final View.OnClickListener switchSeasonClickListener = new View.OnClickListener() {
					// Debounce: a click is acted on only when at least 1200 ms have passed since
					// the last accepted one, e.g. accepted at 1000 ms, ignored at 2000 ms,
					// accepted at 2300 ms. The initial -1 lets the first click through.
					private long switchSeasonLastClickTime = -1;

					@Override
					public void onClick(View v) {
						if (System.currentTimeMillis()
								- switchSeasonLastClickTime >= 1200) {

							AnimationFinishedListener afl;
							// The adapter current before the rebuild; it is released when the flip
							// animation ends.
							final CoverFlowAdapter currAdapter = mCoverImageAdapter;
							// The start callback blocks scrolling on both cover flows during the
							// flip; the end callback unblocks both and re-enables the toggle.
							afl = new AnimationFinishedListener() {

								@Override
								public void onAnimationEnd(Animation animation) {
									mToggleButton.setEnabled(true);
									CoverFlowView cv = (CoverFlowView) findViewById(getResourceId(coverFlow));							
									cv.setBlockScrolling(false);
							
									cv = (CoverFlowView) findViewById(getResourceId(coverFlow2));					
									cv.setBlockScrolling(false);
								
									try {

										currAdapter.finalize();
									} catch (Throwable e) {
										e.printStackTrace();
									}
									

								}

								@Override
								public void onAnimationStart(Animation animation) {
									CoverFlowView cv = (CoverFlowView) findViewById(getResourceId(coverFlow));							
									cv.setBlockScrolling(true);
								
									cv = (CoverFlowView) findViewById(getResourceId(coverFlow2));					
									cv.setBlockScrolling(true);
									super.onAnimationStart(animation);
								}

							};
							// Kept only for the log line below.
							int oldSeason = mVideoContent.getCurrentSeason()//
									.getId();

							Animation aIn, aOut;
							switch (btnClickSelector(v.getId())) {
								// The arrows attach the finish listener to the in-animation and
								// the toggle attaches it to the out-animation; in both cases the
								// toggle stays disabled until that animation ends.
								case coverflow_next_season_btn:
									mToggleButton.setEnabled(false);
									aIn = AnimationUtils.loadAnimation(
											VideoContentScreen.this.mActivity,
											R.anim.go_next_in);
									aIn.setAnimationListener(afl);

									flipper.setInAnimation(aIn);
							
									flipper.setOutAnimation(AnimationUtils
											.loadAnimation(mActivity,
													R.anim.go_next_out));
								
									// Moves the all-episodes and purchased cursors together.
									mVideoContent.nextSeason(true);

									break;
								case coverflow_prev_season_btn:
									mToggleButton.setEnabled(false);

									aIn = AnimationUtils.loadAnimation(mActivity,
											R.anim.go_prev_in);
									aIn.setAnimationListener(afl);
									flipper.setInAnimation(aIn);
									flipper.setOutAnimation(AnimationUtils
											.loadAnimation(mActivity,
													R.anim.go_prev_out));
									mVideoContent.nextSeason(false);
									break;

								case coverflow_toggle:
									mToggleButton.setEnabled(false);
									flipper.setInAnimation(AnimationUtils
											.loadAnimation(mActivity,
													R.anim.go_next_in));
									aOut = AnimationUtils.loadAnimation(mActivity,
											R.anim.go_next_out);
									aOut.setAnimationListener(afl);
									flipper.setOutAnimation(aOut);

									// Flipping the mode changes which season list getEpisodes
									// reads in the rebuild below.
									mPurchasedEpisodesMode = !mPurchasedEpisodesMode;
									mToggleButton
											.setBackgroundResource(mPurchasedEpisodesMode ? getResourceId(toggle_my)
													: getResourceId(toggle_all));
									break;
								default:
									break;
							}

							Log.i(TAG,
									"switchSeasonClickListener, old season = "
											+ oldSeason
											+ ", new = "
											+ mVideoContent
											.getCurrentSeason().getId());

							// Recorded before the rebuild, so a failed rebuild still starts the
							// 1200 ms wait.
							switchSeasonLastClickTime = System
									.currentTimeMillis();
							// The rebuild fills the other cover flow and showNext flips to it, so
							// the flipper's two children must alternate in the same order as the
							// coverFlow/coverFlow2 choice.
							if (initContentCarousel()) {

								flipper.showNext();
								if (mCoverFlowViewPrevious != null) {

									// The outgoing view is released 1000 ms later rather than at
									// once, so it is not torn down while the flip starts.
									new android.os.Handler()
											.postDelayed(
													new Runnable() {
														public void run() {
															mCoverFlowViewPrevious
																	.finalize();
														}
													},
													1000);



								}

							} else {
								Log.w(TAG,
										"cannot flit, because initContentCarousel failed");
								// Nothing to flip to, so no animation re-enables the toggle: the
								// switch is undone and the toggle enabled again.
								int selector = btnClickSelector(v.getId());
								if (selector == coverflow_next_season_btn || selector == coverflow_prev_season_btn) {
									// Passing true only for the prev selector reverses the move:
									// prev is undone by a forward step and next by a backward one.
									mVideoContent.nextSeason(selector == coverflow_prev_season_btn);
								} else if (selector == coverflow_toggle) {
									mPurchasedEpisodesMode = !mPurchasedEpisodesMode;
									mToggleButton.setBackgroundResource(mPurchasedEpisodesMode ? getResourceId(toggle_my)
											: getResourceId(toggle_all));
								}
								mToggleButton.setEnabled(true);
							}
						}

					}
				};
				return switchSeasonClickListener;
			}
		}

	}

	// ========================
	protected NodeAbstraction getNodeById(int ID) {
		// Returns null until onCreate has set mDB.
		if (mDB != null) {
			return mDB.getNodeById(ID);
		}
		return null;
	}

	
	@Override
	public void finalize() {
		// Drops the activity reference first, then releases the adapter and both cover flows; any
		// Throwable is printed and not rethrown.
		this.mActivity = null;
		try {
			mButtonsClickListener = null;
			mCoverImageAdapter.notifyDataSetInvalidated();
			mCoverImageAdapter.finalize();

			mCoverFlowView.finalize();
			if (mCoverFlowViewPrevious != null)
				mCoverFlowViewPrevious.finalize();

			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// =====================================CAROUSEL LISTENER
	// =============================
	private class CarouselListener implements CustomAdapterView.OnItemClickListener,
			CustomAdapterView.OnItemSelectedListener, SelectedNodeKeeper {

		private final String TAG = "CarouselListener";
	
		/**
		 * The node whose buttons are shown; getNode and getPurchasingNode read it for the action
		 * buttons.
		 */
		private NodeAbstraction mSelectedNode;
		private final int SELECTION_REFRESH_TIME = 200;
		private long lastSelectionTime;
		/**
		 * With mSelectedId, filters repeated selection events: the same node in the same view is
		 * ignored.
		 */
		private ViewGroup mLastAdapter;
		private CoverFlowItem mSelectedView;
		/**
		 * Passed into ActoinButtonsStatusSwitcher and replaced by what it returns, so each switch
		 * starts from the last applied state.
		 */
		private ActoinButtonsStatusSwitcher.ButtonsVisibilityEnum mCurrButtonsVisibilityState = null;
		/**
		 * -1 means nothing selected yet.
		 */
		private int mSelectedId = -1;
		/**
		 * Created with the listener, so it posts to the thread that built it, the UI thread in
		 * onCreate.
		 */
		private Handler handler = new Handler();

		private CarouselListener() {
		}
	
		void setCurrentButtonsVisibilityState(
				ActoinButtonsStatusSwitcher.ButtonsVisibilityEnum bvs) {
			mCurrButtonsVisibilityState = bvs;
		}

		/**
		 * When asked, re-reads the node and pushes a content node into the adapter; the button bar
		 * is rebuilt only when that node is the selected one.
		 */
		@Override
		public void updateButtonsVisibilityStateForNode(int nodeId,
														boolean needRetrieveFromDb) {
			NodeAbstraction node = null;
			if (needRetrieveFromDb) {
				DBAdapter db = DBAdapter.getInstance();
				db.open(MyCoreApplication.getContext());
				node = db.getNodeById(nodeId);
				if (node instanceof TreeContentNode)
					mCoverImageAdapter
							.updateMovieIfExists((TreeContentNode) node);
			}





			Logger.v(TAG, "updateButtonsVisibilityStateForNode for id = "
					+ nodeId + ", selected = " + mSelectedId + ", DB node = "
					+ node);
			if (mSelectedId == nodeId) {
				// A null database result keeps the previously selected node.
				if (node != null)
					mSelectedNode = node;
				NodeAbstraction subscrMonthly = DBAdapter.getInstance()
						.getMonthlySubsc();
				mCurrButtonsVisibilityState = ActoinButtonsStatusSwitcher
						.switchFrontControlByStatus(

								mCurrButtonsVisibilityState,

								mAllButtonsBar,									mButtonsOnlineBar,
										mWatchBtn,										null,										mProgressBar,										mBuyBtn,
										mSelectedNode,										null,										new Handler(),										subscrMonthly,
												getNodeById(seasonsRootNodeId));
			}
		}

		/**
		 * Work is posted to the handler instead of run inline; init copies the arguments into the
		 * runnable, and a null view is ignored.
		 */
		@Override
		public void onItemSelected(final CustomAdapterView<?> parent,
								   final View view, final int position, final long id) {
			Runnable task = new Runnable() {
				CustomAdapterView<?> p;
				View v;
				int pos;
				long id;

				Runnable init(CustomAdapterView<?> p, View v, int pos, long id) {
					this.p = p;
					this.v = v;
					this.pos = pos;
					this.id = id;
					return this;
				}

				@Override
				public void run() {
					CarouselListener.this.onItemSelected2((ViewGroup) p, v, pos,
							id);
				}
			}.init(parent, view, position, id);
			if (view != null) {
	
				handler.post(task);
			}
		}

		@Override
		public void onNothingSelected(CustomAdapterView<?> parent) {
			this.onNothingSelected2((ViewGroup) parent);
		}

		@Override
		public void onItemClick(CustomAdapterView<?> parent, View view,
								int position, long id) {
			this.onItemClick2((ViewGroup) parent, view, position, id);

		}

		// ======================================================
		public void onItemClick2(ViewGroup parent, View view, int position,
				long id) {

			// A block node runs its block, a tree node without a block opens its children (keeping
			// the parent id for back navigation in onKeyDown), and a content node runs the movie.
			NodeAbstraction node = mCoverImageAdapter.getNodeByView(view);
			int nodeID = node.getId();


			if (node instanceof TreeNode) {

				if (((TreeNode) node).getContentBlock() != null) {

					Logger.v(TAG, "onItemClick" + nodeID
							+ ", Node is ContentBlock.");
					mButtonsClickListener.executeSelectedBlock(mBuyBtn,
							node.getId());
				} else {


					List<NodeAbstraction> newNodes = null;
					DBAdapter db = DBAdapter.getInstance();
					// Children are loaded only when the database opens; an empty result leaves the
					// carousel as it is.
					if (db.open(view.getContext())) {
						newNodes = db.getNodeListWithParent(nodeID);
					}
					if (newNodes != null && newNodes.size() > 0) {


						mCoverImageAdapter.navigateToNewDataSet(newNodes,
								node.getParentId());
					} else {
						Logger.w(TAG, "onItemClick" + nodeID
								+ ", Node has no children");
					}
				}
			} else if (node instanceof TreeContentNode) {
				mButtonsClickListener.executeSelectedMovie(mBuyBtn,
						node.getId());

			} else
				Logger.w(TAG, "onItemClick" + nodeID
						+ ", Node class is undefined");

		}

		// ======================================================
		public void onItemSelected2(final ViewGroup parent, View view,
									final int position, final long id) {


			// On a new selection the previous cover is unhighlighted, the new one highlighted, and
			// the button bar reset to NONE; the view must be a CoverFlowItem.
			NodeAbstraction node = mCoverImageAdapter.getNodeByView(view);
			if (node != null) {
				int nodeID = node.getId();
				if (!(//
				(nodeID == mSelectedId) &&//
						(parent == mLastAdapter) //
				)) {


					mLastAdapter = parent;
					mSelectedId = nodeID;
					mSelectedNode = node; 

					if (mSelectedView != null) {
						mSelectedView.onCoverSelected(false);
					}
					mSelectedView = (CoverFlowItem) view;
					mSelectedView.onCoverSelected(true);


					Log.v(TAG, "onItemSelected(" + nodeID
							+ ") -> setButtonsEnabled ");



					if (node instanceof TreeNode) {
						mCurrButtonsVisibilityState = ActoinButtonsStatusSwitcher
								.switchFrontControlByState(
										mCurrButtonsVisibilityState,
												ActoinButtonsStatusSwitcher.ButtonsVisibilityEnum.NONE,												mAllButtonsBar,												mButtonsOnlineBar,												mWatchBtn,												null,												mProgressBar,												mBuyBtn);
					} else {
						mCurrButtonsVisibilityState = ActoinButtonsStatusSwitcher
								.switchFrontControlByState(
										mCurrButtonsVisibilityState,
												ActoinButtonsStatusSwitcher.ButtonsVisibilityEnum.NONE,												mAllButtonsBar,												mButtonsOnlineBar,												mWatchBtn,												null,												mProgressBar,												mBuyBtn);
					}
				}


			}
		}

		@Override
		public NodeAbstraction getNode() {

			// With no selection, an empty root node with id 0 is returned after logging. A tree
			// node holding a content block yields that block's selected movie; other nodes are
			// returned as they are.
			if (mSelectedNode == null) {
				Log.e(TAG, "NEOMULT EXCEPTION getNode() failed mSelectedNode is null");
				return TreeNode.emptyRootNode(0);
			} else {
				if (mSelectedNode instanceof TreeContentNode)
					return mSelectedNode;
				else {
					// a content block yields its selected movie
					if (((TreeNode) mSelectedNode).getContentBlock() != null)
						return ((TreeNode) mSelectedNode)
								.getContentBlock().getSelectedMovie();
					return mSelectedNode;
				}

			}
		}

		@Override
		public NodeAbstraction getPurchasingNode() {
			// Unlike getNode, returns the raw selection without resolving content blocks, and may
			// return null.
			return mSelectedNode;
		}



		public void onNothingSelected2(ViewGroup parent) {

		}

		@Override
		public void updateNode(NodeAbstraction node) {

		}


	}

	// ======================================CONTENT HOLDER
	// =====================================
	class CurrentSeason {
		/**
		 * Index into the season list this cursor belongs to.
		 */
		private int mCurrentSeasonNumber;
		/**
		 * Size of that list; 0 means no season to move through.
		 */
		private int total;

		private CurrentSeason(int seasonNumber, int total) {
			this.mCurrentSeasonNumber = seasonNumber;
			this.total = total;
		}

		public int get() {
			return mCurrentSeasonNumber;
		}

		public void inc() {
			// Wraps forward past the last season to 0, e.g. total 3, index 2 becomes 0. An empty
			// list (no purchased season) has nothing to move.
			if (total > 0) mCurrentSeasonNumber = (++mCurrentSeasonNumber) % total;
		}

		public void dec() {
			// Wraps backward to the last season, e.g. total 3 and index 0 give (3 - 1) % 3 = 2.
			if (total > 0) mCurrentSeasonNumber = (total + (--mCurrentSeasonNumber)) % total;
		}

		/**
		 * Reads without moving, e.g. total 4 and index 3 give 0.
		 */
		public int getNextSeasonN() {
			return (mCurrentSeasonNumber + 1) % total;

		}

		public int getPrevSeasonN() {
			// Reads without moving, e.g. total 4 and index 0 give 3.
			return (total + mCurrentSeasonNumber - 1) % total;
		}

		public boolean isFirst() {
			return mCurrentSeasonNumber == 0;
		}

		/**
		 * With total 1 the only season is both first and last.
		 */
		public boolean isLast() {
			return mCurrentSeasonNumber == total - 1;
		}

		@Override
		public String toString() {
			return "CurrentSeason " + mCurrentSeasonNumber;
		}

	}

	class VideoContent {

		/**
		 * All seasons under the root, and only those with purchased items; each list has its own
		 * cursor below.
		 */
		private List<NodeAbstraction> mSeasonsList, mSeasonsListPurchased;
		private CurrentSeason mCurrentSeason, mCurrentSeasonPurchased;
		/**
		 * Set only when seasons mode is off: the root node itself is then treated as the one
		 * season.
		 */
		private NodeAbstraction singleSeason;
		private NodeAbstraction mRootNode;

		public VideoContent(int id, int selectedSeason, boolean seasonsPresentMode) {
			updateContent(id, selectedSeason, seasonsPresentMode);
		}

		/**
		 * Keeps the current index and infers seasons mode from whether a season list was loaded;
		 * the purchased cursor restarts at 0.
		 */
		public void updateContent(int id) {
			updateContent(id, mCurrentSeason != null ? mCurrentSeason.get() : 0,//
					mSeasonsList != null);
		}

		// a negative selectedSeason is a season node id
		private void updateContent(int id, int selectedSeason,
				boolean seasonsPresentMode) {

			boolean hasPurchasedEpisodes;

			mRootNode = mDB.getNodeById(id);
			if (seasonsPresentMode) {

				mSeasonsList = mDB.getNodeListWithParent(id);
				mSeasonsListPurchased = mDB.getNodeListWithParentWithPurchasedItems(id, mRootNode);
				// e.g. -57 looks for season id 57 and takes its index; when no season matches,
				// index 0 is used.
				if (selectedSeason < 0) {
					int seasonId = -selectedSeason;
					selectedSeason = 0;
					for (NodeAbstraction node : mSeasonsList) {
						if (node.getId() == seasonId) {
							selectedSeason = mSeasonsList.indexOf(node);
							break;
						}
					}
				}
				// The purchased cursor always restarts at 0, whatever season was selected.
				mCurrentSeason = new CurrentSeason(selectedSeason,
							mSeasonsList.size());
						mCurrentSeasonPurchased = new CurrentSeason(0,						mSeasonsListPurchased.size());
						hasPurchasedEpisodes = mSeasonsListPurchased.size() > 0;
			} else {
				singleSeason = mDB.getNodeById(id);
					hasPurchasedEpisodes = mDB.getPurchasedNodesWithParendId(id, false, mRootNode).size() > 0;
			}
			final boolean hasPurchasedEpisodesFinal = hasPurchasedEpisodes;

				// Posted to the UI thread because this also runs from the background task in
				// handleDataSetChanged.
				mActivity.runOnUiThread(new Runnable() {
						@Override
					public void run() {
						if (hasPurchasedEpisodesFinal == true) {									mToggleButton.setVisibility(View.VISIBLE);
						} else {
									mToggleButton.setVisibility(View.GONE);
								}
							}				});

		}

		/**
		 * Opens the database, then returns the children of the single season or of the season
		 * under the matching cursor; purchased mode reads the purchased list with its own cursor.
		 */
		public List<? extends NodeAbstraction> getEpisodes(boolean purchasedEpisodes) {
					mDB.open(getApplicationContext());
			if (singleSeason != null) {
			
						return purchasedEpisodes ?
								mDB.getPurchasedNodesWithParendId(singleSeason.getId(), true, mRootNode) //
								: mDB.getNodeListWithParent(singleSeason.getId());
			} else {
				List<? extends NodeAbstraction> newMoviesList;
				if (purchasedEpisodes) {
					NodeAbstraction node = mSeasonsListPurchased.get(mCurrentSeasonPurchased.get());
							newMoviesList = mDB.getPurchasedNodesWithParendId(node.getId(), true, mRootNode);
						} else {
					NodeAbstraction node = mSeasonsList.get(mCurrentSeason.get());
							newMoviesList = mDB.getNodeListWithParent(node.getId());
						}
						return newMoviesList;			}
		}

		/**
		 * A single season shows its season title as is; otherwise the title is put into the
		 * seasonNString format.
		 */
		public String getCurrentTitle(final boolean purchasedEpisodesMode) {
			String str;



			if (singleSeason != null) {
				str = singleSeason.getTitleSeason();
			} else {

				if (purchasedEpisodesMode) {

					NodeAbstraction node = mSeasonsListPurchased
							.get(mCurrentSeasonPurchased.get());
					str = String.format(seasonNString, node.getTitleSeason());
				} else {
					NodeAbstraction node = mSeasonsList.get(mCurrentSeason
							.get());
					str = String.format(seasonNString, node.getTitleSeason());
				}
			}

			return str;
		}

		/**
		 * Purchased mode hides both arrows below 2 seasons. Below 3 it also hides prev on the
		 * first season and next on the last, e.g. 2 seasons at index 0 show only next. All mode
		 * always shows both arrows with wrapped labels.
		 */
		public void updateSeasonButtons(final boolean purchasedEpisodesMode) {
			if (singleSeason != null) {
				mNextBtn.setVisibility(View.INVISIBLE);
				mPrevBtn.setVisibility(View.INVISIBLE);
			} else {

				if (purchasedEpisodesMode) {
					if (mSeasonsListPurchased.size() < 2) {
						mNextBtn.setVisibility(View.INVISIBLE);
						mPrevBtn.setVisibility(View.INVISIBLE);
					} else {
						mNextBtn.setVisibility(View.VISIBLE);
						mPrevBtn.setVisibility(View.VISIBLE);

						NodeAbstraction node = mSeasonsListPurchased
								.get(mCurrentSeasonPurchased.getNextSeasonN());
						mNextBtn.setText(String.format(seasonNString,
								node.getTitleSeason()));
						node = mSeasonsListPurchased.get(mCurrentSeasonPurchased
								.getPrevSeasonN());
						mPrevBtn.setText(String.format(seasonNString,
								node.getTitleSeason()));
					}
					if (mSeasonsListPurchased.size() < 3) {
						if (mCurrentSeasonPurchased.isFirst()) {
							mPrevBtn.setVisibility(View.INVISIBLE);
						}
						if (mCurrentSeasonPurchased.isLast()) {
							mNextBtn.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					mNextBtn.setVisibility(View.VISIBLE);
					NodeAbstraction node = mSeasonsList.get(//
							mCurrentSeason.getNextSeasonN());
					mNextBtn.setText(String.format(seasonNString,
							node.getTitleSeason()));
					mPrevBtn.setVisibility(View.VISIBLE);
					node = mSeasonsList.get(mCurrentSeason.getPrevSeasonN());
					mPrevBtn.setText(String.format(seasonNString,
							node.getTitleSeason()));
				}
			}

		}

		/**
		 * With seasons loaded, the season under the all-episodes cursor, even in purchased mode.
		 */
		public NodeAbstraction getCurrentSeason() {
			return singleSeason != null ? singleSeason : mSeasonsList
					.get(mCurrentSeason.get());
		}

		/**
		 * False when no subscription node exists.
		 */
		private boolean isMonthlySubscriptionPurchase() {
			NodeAbstraction node = mDB.getMonthlySubsc();
			return node != null ? node.isBuyedSubscr() : false;
		}

		/**
		 * True when the current season is bought and has a non-empty in-app name, or when the
		 * database reports all series bought for that season id; single-season mode checks the
		 * root node.
		 */
		private boolean isSeasonPurchaseAvailable() {
			NodeAbstraction currentNode = null;
			if (mSeasonsList != null) {
				currentNode = mSeasonsList.get(mCurrentSeason.get());
			} else {
				currentNode = singleSeason;
			}
			return currentNode != null
					&& ((currentNode.isBuyed() && !TextUtils
							.isEmpty(currentNode.getPurchaseInappName())) || mDB
							.isBuyAllSeriesInSeasonId(currentNode.getId()));
		}

		private boolean isSectionPurchased() {
			// Status 1 is the only value that counts as purchased here.
			return mRootNode != null && mRootNode.getPurchaseStatus() == 1;
		}

		/**
		 * Both cursors move one step, each wrapping within its own list, e.g. all 5 at index 2 and
		 * purchased 2 at index 0 become 3 and 1. In single-season mode nothing moves.
		 */
		public void nextSeason(boolean forward) {
			if (mCurrentSeason != null) {
				if (forward) {
					mCurrentSeason.inc();
					mCurrentSeasonPurchased.inc();
				} else {
					mCurrentSeason.dec();
					mCurrentSeasonPurchased.dec();
				}
			}
		}

		@Override
		public String toString() {
			return "VideoContent [ mSeasonsList="
					+ (mSeasonsList != null ? mSeasonsList.size() : "null") //
					+ ", mSeasonsListPurchased="//
					+ (mSeasonsListPurchased != null ? mSeasonsListPurchased
							.size() : "null") + //
					", mCurrentSeason=" + mCurrentSeason //
					+ ", mCurrentSeasonPurchased=" + mCurrentSeasonPurchased + "]";
		}

	}


	protected abstract Class getGameActivityClass();

	protected abstract Class getSubscrActivity();

	protected abstract Class getSearchScreenClass();

	/**
	 * Maps a clicked view's real id back to one of the local constants, the inverse of
	 * getResourceId.
	 */
	protected abstract int btnClickSelector(int btnId);

	/**
	 * Receives the carousel listener as the source of the selected and purchasing node.
	 */
	protected abstract ActionButtonsListener getActionButtonsListener(SelectedNodeKeeper _mSelected,
																	  Context mActivity,
																	  ProgressBar _mProgressBar,
																	  Handler buttonsVisibilityStateHandler,
																	  NodeAbstraction subscrMonthly);

	/**
	 * Receives the local constant coverFlow or coverFlow2, not a resource id; its result's getId
	 * is compared to getResourceId(coverFlow2).
	 */
	protected abstract CoverFlowView getCoverFlowView(int id);

	/**
	 * Maps the local constants above to the subclass layout's real ids.
	 */
	protected abstract int getResourceId(int xmlResourceId);


	protected abstract CoverFlowAdapter getCoverFlowAdapter(Context c, List<? extends NodeAbstraction> movies, int theme);
}
