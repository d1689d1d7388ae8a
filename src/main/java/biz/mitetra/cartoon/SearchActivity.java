/*
 * Android screen that searches the local database for episodes, either after a pause in typing or
 * when the keyboard's search action is pressed, and lists the matches with covers and per-item
 * action buttons. Each edit cancels any pending automatic search and, once the text has at least
 * two characters, schedules a new one 1.5 s later. The query runs in a ServerAsyncTask and is
 * handed the adapter's id-to-season-title map, which rows read when they are drawn. Tapping a row
 * returns the season and episode ids to the caller with result code 1 and closes the screen.
 * Subclasses supply the real resource ids through getResourceId and the listener used for the
 * watch, buy and download buttons.
 */
package biz.mitetra.cartoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.content.TreeNode;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.purchases.PurchasesManager;
import biz.mitetra.cartoon.utils.Constants;
import biz.mitetra.cartoon.utils.DeviceInfo;
import biz.mitetra.cartoon.utils.Logger;
import biz.mitetra.cartoon.views.coverflow.ActionButtonsListener;
import biz.mitetra.cartoon.views.coverflow.ActoinButtonsStatusSwitcher;
import biz.mitetra.server.general.ServerAsyncTask;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class SearchActivity extends Activity {
	
	/**
	 * Minimum text length before typing triggers an automatic search; with 2, a single character
	 * never schedules one.
	 */
	private static final int AUTO_SEARCH_CHARS_THREATHHOLD = 2;
	/**
	 * Milliseconds of quiet after the last qualifying edit before the automatic search runs.
	 */
	private static final int AUTO_SEARCH_DELAY = 1500;
	private static final String TAG = "SearchActivity";

	// DATA
	
	private DBAdapter mDB;
    private SearchResultsAdapter mAdapter;
	
	// VIEW
	
	private View mClearBtn;
	private ListView mListView;
	private TextView mPanelNoResults;
	private EditText mInputText;
	
	private String messageNothingFound;
	private String messageInputQuery;
	
	private Typeface font;
	/**
	 * Maps one of the small keys declared below, such as search_screen or search_item_text, to the
	 * subclass's own layout, view or string resource id.
	 */
	protected abstract int getResourceId(int id);

	/**
	 * Builds the listener shared by a row's watch, buy, watch-online and download buttons; it gets
	 * the content node, the row's progress bar, the handler that reruns the search, and the
	 * monthly subscription node.
	 */
	protected abstract ActionButtonsListener getActionButtonsListener(NodeAbstraction node, Context context,
			ProgressBar progressBar, Handler notifier, NodeAbstraction subscription);

	/**
	 * Default typeface, applied to the input field, the empty-results panel and the text and
	 * buttons of each inflated row; subclasses may override it.
	 */
	protected Typeface getFont(){
		return ContentStorageAdapter.getInstance().getFontAppetite();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResourceId(search_screen));
		
		DeviceInfo.configureScreen(this);
		
		mDB = DBAdapter.getInstance();
		// The database must be open before any search query runs in onSearchPressed.
		mDB.open(getApplicationContext());
		
		mListView = (ListView) findViewById(getResourceId(search_list));
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);   // !!!!!!!!! see search item xml layout
		
		// The -1 resource id is never used for inflation because getView inflates its own row
		// layout.
		mAdapter = new SearchResultsAdapter(getApplicationContext(), -1);
		mListView.setAdapter(mAdapter);
		
		List<TreeContentNode> startData = new ArrayList<TreeContentNode>();
		mAdapter.addAllMy(startData); 
		mAdapter.notifyDataSetChanged();
		
		mPanelNoResults = (TextView)findViewById(getResourceId(search_plate_no_results));
		// A detached TextView stands in when the layout has no results panel, so later setText,
		// setVisibility and setTypeface calls need no null checks.
		if (mPanelNoResults == null) {
			mPanelNoResults = new TextView(getApplicationContext());
		}	
		
		mInputText = (EditText)findViewById(getResourceId(search_input_field));
		mClearBtn = findViewById(getResourceId(search_btn_clear));
		
		// Setting the text to empty also fires afterTextChanged; with length 0 that cancels any
		// pending automatic search and schedules none.
		mClearBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mInputText.setText("");
				mPanelNoResults.setText(messageInputQuery);
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();
				mPanelNoResults.setVisibility(View.VISIBLE);
			}
		});		
		
		messageNothingFound = getString(R.string.search_nothing_found);
		messageInputQuery =  getString(R.string.search_input_text);
		
		mInputText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Explicit search hides the keyboard when results arrive; returning false leaves
		        // the editor's default handling in place.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	onSearchPressed(true);
		        }
		        return false;
		    }
		});
		
		mInputText.addTextChangedListener(new TextWatcher() {

			Handler timer = new Handler();
			Runnable searchDelayedTask;
			long lastInputTime = 0;
			// Length seen at the previous edit; an edit that keeps the same length, such as
			// replacing "ab" with "ac", cancels the pending search without scheduling a new one.
			int mLastLength;
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {			
				
			}
		
			@Override
			public void afterTextChanged(Editable s) {	
								
				// Removing the pending task means only the last edit in a burst leads to a query.
				if (searchDelayedTask != null) {
					timer.removeCallbacks(searchDelayedTask);
					searchDelayedTask = null;
				} 
				
				int length = s.length();
				// Typing "c", "a", "t" quickly: "c" has length 1 and schedules nothing, "ca"
				// schedules a search, "cat" cancels it and schedules another, which runs 1500 ms
				// after "t" with the keyboard left open.
				if (length >= AUTO_SEARCH_CHARS_THREATHHOLD  && length != mLastLength) {
					
					searchDelayedTask = new Runnable() {
						
						@Override
						public void run() {
							
							onSearchPressed(false);
							
						}
					};				 
	
					timer.postDelayed(searchDelayedTask, AUTO_SEARCH_DELAY);			
				} 
				
				mLastLength = length;
				
				
			}
	
		});
		
		font = this.getFont();
		
		mInputText.setTypeface(this.font);
		mPanelNoResults.setTypeface(this.font);
	}
	
	

	@Override
	protected void onDestroy() {
		mAdapter.clear();
		super.onDestroy();
	}



	@Override
	protected void onStart() {
		FlurryAgent.onStartSession(this, MyCoreApplication.getAppConstantByName("FLUFFY_ID"));
		super.onStart();
	}



	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(getApplicationContext());
		super.onStop();
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// PurchasesManager gets the result first; only a result it reports as not handled reaches
		// the video-player check and the superclass.
		if (!PurchasesManager.getInstance().onActivityResult(requestCode, resultCode, data)) {			
			
			// resultCode == GOTO_EPISODE , other will ignored
			if (requestCode == Constants.Activities.VIDEO_PLAYER && resultCode == 1) {
				boolean purchase =  false;

				if (data!=null) {
					Bundle b = data.getExtras();
					if (b != null && b.containsKey("purchase")) {
						purchase = b.getBoolean("purchase");
					} else {
						purchase = false;
					  }
				  } else {
					purchase = false;
				}
			 }
		 
			super.onActivityResult(requestCode, resultCode, data);	
		}
	}
	
	
	/**
	 * Looked up for every bound row and passed to the button status switcher.
	 */
	private NodeAbstraction getRootNodeBy(int parentId) {
		return DBAdapter.getInstance().getRootNodeBy(parentId);
	}
	
	/**
	 * hideSearchWindow is true for the keyboard search action and for reruns from the adapter's
	 * notifier, and false for the typing-triggered search so the keyboard stays up.
	 */
	private void onSearchPressed(final boolean hideSearchWindow) {
		final EditText inputText = mInputText;
		
		// The do/while(false) block lets the empty-input case break out before any query starts.
		do {
			Editable eText = inputText.getText();
			if (TextUtils.isEmpty(eText)) {
				Toast.makeText(getApplicationContext(), R.string.input_text_is_empty,  Toast.LENGTH_SHORT).show();
				break;
			}
			
			new ServerAsyncTask<String, List<TreeContentNode>>() {
				@Override
				protected List<TreeContentNode> doInBackground(String... params) {
			        // Runs off the UI thread; the adapter's map goes to the query so season titles
			        // can be looked up per result id when rows are drawn.
			        return mDB.getMoviesListBySearchPattern(params[0], mAdapter.getMapIdToParentTitle());
			    }
	
				@Override
			    protected void onPostExecute(List<TreeContentNode> result) {
					// Clearing before the branch leaves the list empty when nothing matches; clear
					// also empties the cover cache.
					mAdapter.clear();
					if (result.size() > 0) {
							
						if (hideSearchWindow) {
							InputMethodManager imm =  (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);						
						}						
						
						mAdapter.addAllMy(result);
						mAdapter.notifyDataSetChanged();
						mPanelNoResults.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
						// scroll back to the first result
						mListView.post(new Runnable() {
						    @Override
						    public void run() {
						    	// Posted after the scroll-restore runnable that
						    	// notifyDataSetChanged queues, so it runs later and the list ends
						    	// at the top.
						    	mListView.setSelection(0);
						    }
						});
	
					} else {
						mPanelNoResults.setText(messageNothingFound);
						mPanelNoResults.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), R.string.search_nothing_found,  Toast.LENGTH_SHORT).show();		
	
					}
					
					super.onPostExecute(result);
			    }		    
			}.addProgressView(this).execute(eText.toString());
		}while (false);
	}

	/**
	 * Wires a button on another screen to open the given search activity for result with request
	 * code SEARCH; a tapped row comes back to that activity as result code 1 with the GOTO_EPISODE
	 * intent.
	 */
	public static void initSearchBtn(View btn, final Activity mActivity, 
			final Class searchActivityClass, int windowTheme) {
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, searchActivityClass);
				Logger.i(TAG, "initSearchBtn, class = " + searchActivityClass);
				mActivity.startActivityForResult(intent, Constants.Activities.SEARCH);
			}
		});
	}

	

	//#ResourceBegin
	final protected int search_screen = 1;
	/**
	 * Keys only, resolved through getResourceId; search_item_text is read as a string resource,
	 * the others as layouts or views.
	 */
	final protected int search_list = 2;
	final protected int search_plate_no_results = 3;
	final protected int search_input_field = 4;
	final protected int search_btn_clear = 5;
	final protected int search_item_text = 6;
	final protected int search_item = 7;
	final protected int searchitem_text = 8;
	final protected int searchitem_title = 9;
	final protected int searchitem_image = 10;
	final protected int searchitem_btnsbar = 11;
	final protected int btnsbar_online = 12;
	final protected int btnsbar_progress = 13;
	final protected int btnsbar_watch = 14;
	final protected int btnsbar_buy = 15;
	final protected int btnsbar_watch_online = 16;
	final protected int btnsbar_download = 17;
	final protected int searchitem_btnsbar_online = 18;
	final protected int frame_two_buttons = 19;
	//#ResourceEnd
	
	private Handler dataSetChangedNotifier;
	/**
	 * List adapter for search results; besides items it holds the cover cache, per-item button
	 * listeners and the season-title map shared with the query.
	 */
	class SearchResultsAdapter extends ArrayAdapter<TreeContentNode> { 
		
		private final String SEARCH_ICON_RES_NANE = "search";
		
		/**
		 * Set on the first row tap and never reset, so further taps before the screen finishes are
		 * ignored.
		 */
		private boolean didLockOnItemClick = false;
	
		/**
		 * Keyed by the item id as a string; weak keys let entries disappear, in which case getView
		 * requests the image again.
		 */
		private WeakHashMap<String, Bitmap> coversCache = new WeakHashMap<String, Bitmap>();
		private WeakHashMap<Integer, ActionButtonsListener> onClickListeners = new WeakHashMap<Integer, ActionButtonsListener>();
		// Filled by the search on a worker thread while rows read it on the UI thread.
		private Map<Integer, String> mapIdToParentTitle = Collections.synchronizedMap(new HashMap<Integer, String>());
		private ContentStorageAdapter contentAdapter = ContentStorageAdapter.getInstance();
		/**
		 * Formatted with the season title first and the item title second.
		 */
		private String DESCRIPTION_PATTERN;
	
		public SearchResultsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
	
			DESCRIPTION_PATTERN =  SearchActivity.this.getString(SearchActivity.this.getResourceId(search_item_text));
			// This handler is replaced by each new adapter. Any message sent to it reruns
			// the current query with the keyboard hidden. It is handed to every action-button
			// listener built in getView.
			dataSetChangedNotifier = new Handler() {

				@Override
				public void handleMessage(Message msg) {	
					
					onSearchPressed(true);
					
					super.handleMessage(msg);
				}
				
			};
		}
		
		/**
		 * Records the first visible position and its pixel offset, then restores them in a posted
		 * runnable that runs after the list lays out again; for example, row 4 scrolled 30 px up
		 * gives setSelectionFromTop(4, -30).
		 */
		@Override
		public void notifyDataSetChanged()
		{
			// keep the scroll position across the data change
	        final int index = mListView.getFirstVisiblePosition();
	        View v = mListView.getChildAt(0);
	        // An empty list has no child view, so the offset falls back to 0.
	        final int top = (v == null) ? 0 : v.getTop();
	        super.notifyDataSetChanged();
	        mListView.post(new Runnable() {
	           @Override public void run() {
	              mListView.setSelectionFromTop(index, top);
	           }
	        });
	    }
		
		/**
	     * Adds objs directly. This gives you more control over a multiplication of 'add' by using ArrayList.
	     * @param objs objects on to add
	     */
	    public void addAllMy(Collection<? extends TreeContentNode> objs) {
	        for (TreeContentNode obj : objs) {
	            super.add(obj);
	        }
	    }
	
		/**
		 * Recycled rows reuse their ViewHolder; a new row is inflated and its views found once.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item;
			ViewHolder holder;
			TreeContentNode obj = getItem(position);
			
			if (convertView == null) {
				item = LayoutInflater.from(parent.getContext()).inflate(getResourceId(search_item), parent,
						false);
				holder = new ViewHolder();
				
				holder.tvDescription = (TextView) item
						.findViewById(getResourceId(searchitem_text));
				holder.tvTitle =  (TextView) item
						.findViewById(getResourceId(searchitem_title));
				
				holder.imageView = (ImageView) item
						.findViewById(getResourceId(searchitem_image));
				
				holder.mAllButtonsPanel = item.findViewById(getResourceId(searchitem_btnsbar));
				holder.mButtonsOnlineBar = item.findViewById(getResourceId(btnsbar_online));
				holder.mProgressBar = (ProgressBar) item.findViewById(getResourceId(btnsbar_progress));
				
				holder.mWatchBtn = (Button) item.findViewById(getResourceId(btnsbar_watch));
				holder.mBuyBtn = (Button) item.findViewById(getResourceId(btnsbar_buy));
				holder.btnWatchOnline = (Button) item.findViewById(getResourceId(btnsbar_watch_online));
				holder.btnDownload = (ImageButton) item.findViewById(getResourceId(btnsbar_download));		
				
				item.setTag(holder);
				
				//apply custom Typeface
				holder.tvTitle.setTypeface(font);
				holder.tvDescription.setTypeface(font);
				holder.mBuyBtn.setTypeface(font);
				holder.btnWatchOnline.setTypeface(font);
				holder.mWatchBtn.setTypeface(font);

			} else {
				item = convertView;
				holder = (ViewHolder) item.getTag();
				
			}
			
			final int objId = obj.getId();
			
			// Listeners are cached per item id in a weak map, so an entry can vanish and be
			// rebuilt. A cached listener is pointed at the progress bar of the row that shows its
			// item now.
			ActionButtonsListener onButtonsClickListener = onClickListeners.get(objId);
			// Looked up on every bind and shared by the button listener and the status switcher.
			NodeAbstraction subscrMonthly = DBAdapter.getInstance().getMonthlySubsc();
			final TreeNode parentBlockNode = obj.getParentBlockNode();
		 
			if (onButtonsClickListener == null) {
				// Buttons act on the parent block when the item has one, otherwise on the item
				// itself.
				NodeAbstraction contentBlockNode = parentBlockNode != null ? parentBlockNode : obj; 
				onButtonsClickListener = SearchActivity.this.getActionButtonsListener(contentBlockNode, SearchActivity.this, 
						holder.mProgressBar, dataSetChangedNotifier, subscrMonthly);
				onClickListeners.put(objId, onButtonsClickListener);		
			} else {
				onButtonsClickListener.setProgressBar(holder.mProgressBar);
			}
			
			
			holder.mWatchBtn.setOnClickListener(onButtonsClickListener);
			holder.mBuyBtn.setOnClickListener(onButtonsClickListener);
			holder.btnWatchOnline.setOnClickListener(onButtonsClickListener);
			holder.btnDownload.setOnClickListener(onButtonsClickListener);
			
			// A new click listener is set on every bind so it captures the item now shown by this
			// recycled row.
			item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Logger.d(TAG, "onItemClick " + obj.getId() + ", didLockOnItemClick = " + didLockOnItemClick);
					if (!didLockOnItemClick) {
						didLockOnItemClick = true;
						Bundle bundle = new Bundle();
						// The season id comes from the parent block's parent when a block exists,
						// otherwise from the item's own parent id.
						bundle.putInt("season_id", parentBlockNode != null ? parentBlockNode.getParentId() : obj.getParentId());
						bundle.putInt("episode_id", obj.getId());
						bundle.putBoolean("hasWatchScreenExtras", true);
						bundle.putBoolean("launch", false);
						final Intent intent = new Intent("biz.mitetra.cartoon.GOTO_EPISODE");						
						intent.putExtras(bundle);
						// Result code 1 is the value callers test for to open the episode, as
						// onActivityResult above does for the video player.
						setResult(1, intent);
						SearchActivity.this.finish();				
					}
				}
			});
	
			// Without a cached cover the image is requested by id, falling back to the "search"
			// resource name when reading the item's search resource throws.
			Bitmap cover = coversCache.get(Integer.toString(objId));
			if (cover != null) {
				holder.imageView.setImageBitmap(cover);
			} else {
				String searchResource = SEARCH_ICON_RES_NANE;
				try {
					searchResource = obj.getResources().getSearchResource();
				} catch (Exception e) {
					Log.w(TAG, e);
				}
				contentAdapter.getAndSetImageByContentId(objId, searchResource, holder.imageView, -1, coversCache, "");
			}
			
			String seasonTitle = mapIdToParentTitle.get(objId);
			String title = obj.getTitle();
			// A null title would be printed as "null" by String.format, so it is replaced with an
			// empty string.
			if (TextUtils.isEmpty(title)) {
				title = "";
			}
			
			holder.tvTitle.setText(obj.getDescription());
			// Rows whose id has no season title in the map hide the description line entirely.
			if (TextUtils.isEmpty(seasonTitle)) {
				holder.tvDescription.setVisibility(View.GONE);
			}else {
				
				holder.tvDescription.setVisibility(View.VISIBLE);
				holder.tvDescription.setText(String.format(DESCRIPTION_PATTERN, seasonTitle, 
						title));
			}
			 
			Logger.i("", "holder.mButtonsOnlineBar = " + holder.mButtonsOnlineBar + ", holder.mWatchBtn = " + holder.mWatchBtn + ", holder.mProgressBar+ " + holder. mProgressBar);
			// Every bind resets the buttons to the NONE state and hands the switcher the block
			// node, its content block, a fresh Handler, the subscription and the root node.
			ActoinButtonsStatusSwitcher.switchFrontControlByStatus(ActoinButtonsStatusSwitcher.ButtonsVisibilityEnum.NONE, holder.mAllButtonsPanel, 
					holder.btnDownload, holder.mWatchBtn, holder.btnWatchOnline, holder.mProgressBar, holder.mBuyBtn, 
					parentBlockNode != null ? parentBlockNode : obj, parentBlockNode != null ? parentBlockNode.getContentBlock() : null, new Handler(), 
					subscrMonthly, getRootNodeBy(obj.getParentId()));
			
			return item;
		}
	
		@Override
		public void clear() {
			// Covers are dropped together with the items so a new result set starts with an empty
			// cache.
			coversCache.clear();
			super.clear();
		}
	
		/**
		 * The same map instance lives as long as the adapter and is passed to every query.
		 */
		public Map<Integer, String> getMapIdToParentTitle() {
			return mapIdToParentTitle;
		}
		
		
	}

	/**
	 * View references found once per inflated row and kept in the row's tag, so getView skips the
	 * lookups on recycled rows.
	 */
	class ViewHolder {
		ImageView imageView;
		TextView tvDescription;
		TextView tvTitle;
		
		View mAllButtonsPanel;
		View mButtonsOnlineBar;
		Button mWatchBtn;
		Button mBuyBtn;
		Button btnWatchOnline;
		ImageButton btnDownload;
		ProgressBar mProgressBar;
	}


	
}
