package biz.mitetra.cartoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.utils.DeviceInfo;
import biz.mitetra.server.general.ServerAsyncTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Abstract screen listing downloaded items, with a delete button on each row and a delete-all
 * button. Subclasses supply the layout through getResourceId.
 */
public abstract class DeleteActivity extends Activity {
	private static final String TAG = "SearchActivity";
	/**
	 * These are keys passed to getResourceId, not Android resource ids. Each subclass maps them to
	 * its own layout and view ids.
	 */
	protected final int delete_screen = 1;
	protected final int delete_list = 2;
	protected final int delete_plate_no_results = 3;
	protected final int delete_btn_delete_all = 4;
	protected final int deleteitem_btn_delete = 5;
	protected final int search_item_text = 6;
	protected final int search_item = 7;
	protected final int searchitem_text = 8;
	protected final int searchitem_title = 9;
	protected final int searchitem_image = 10;
	protected final int searchitem_btnsbar = 11;
	protected final int delete_logo = 12;
	protected final int searchitem_buttons_bar_online = 13;
	
	private Dialog mAskDialog;
	private View mDeleteAllBtn;
	private ListView mListView;
	private DownloadedMoviesAdapter mAdapter;
	private DBAdapter mDB;
	private Typeface font;
	
	protected Typeface getFont() {
		return ContentStorageAdapter.getInstance().getFontAppetite();
	}
	
	/**
	 * Hook called last in onCreate(Bundle), once the list, adapter and delete-all button are set
	 * up.
	 */
	protected void onCreate() {
		// override me in subclasses
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent().getExtras();
		// The layout must be set before any findViewById call below.
		setContentView(getResourceId(delete_screen));

		DeviceInfo.getInstance().configureScreen(this);

		mDB = DBAdapter.getInstance();
		// The database is opened before fillListWithDownloaded, which queries it.
		mDB.open(getApplicationContext());

		mListView = (ListView) findViewById(getResourceId(delete_list));
		mAdapter = new DownloadedMoviesAdapter(getApplicationContext(), -1);
		mListView.setAdapter(mAdapter);

		TextView mPanelNoResults = (TextView) findViewById(getResourceId(delete_plate_no_results));
		if (mPanelNoResults != null) {
			mPanelNoResults.setVisibility(View.GONE);
		}
		// The result is ignored here, so an empty list only hides the list view. The screen is
		// closed only after a background delete leaves nothing.
		fillListWithDownloaded();
		// find and init delete all button
		mDeleteAllBtn = findViewById(getResourceId(delete_btn_delete_all));
		mDeleteAllBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only one confirmation dialog is tracked. A showing one is cancelled before the
				// reference is replaced.
				if (mAskDialog != null && mAskDialog.isShowing()) {
					mAskDialog.cancel();
				}
				mAskDialog = new AlertDialog.Builder(DeleteActivity.this).setMessage(R.string.delete_all_episodes).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						doInBackground(new Runnable() {

							@Override
							public void run() {
								int removed = ContentStorageAdapter.getInstance().removeMovies();
								Log.v(TAG, "Delete all pressed, removed items count: " + removed);
							}
						});
					}
				}).create();
				mAskDialog.show();

			}
		});

		font = getFont();
		((Button) mDeleteAllBtn).setTypeface(font);
		((Button) mDeleteAllBtn).setTypeface(font);
		// The subclass hook runs after all views and listeners are in place.
		onCreate();
	}

	/** if dialog is opened - cancel dialog */
	@Override
	protected void onStart() {
		if (mAskDialog != null && mAskDialog.isShowing()) {
			mAskDialog.cancel();
		}
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// This also empties the adapter's covers cache.
		mAdapter.clear();

		super.onDestroy();
	}

	/**
	 * Runs the task off the UI thread with a progress view. Afterwards it reloads the list and
	 * finishes the activity once no downloaded items remain.
	 */
	private void doInBackground(final Runnable task) {

		new ServerAsyncTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... v) {
				task.run();

				return null;
			};

			protected void onPostExecute(Void result) {

				if (!fillListWithDownloaded()) {
					finish();
				}

				super.onPostExecute(result);
			};
		}.addProgressView(this).execute();
	}

	/**
	 * Reloads rows from the database and returns false when there are none. The adapter's
	 * id-to-title map goes to the query, and getView reads season titles from it by item id.
	 */
	private boolean fillListWithDownloaded() {

		boolean result = true;

		List<TreeContentNode> tablets = mDB.getDownloadedMoviesList(mAdapter.getMapIdToParentTitle());
		// Clearing also drops cached covers, so they reload after every refresh.
		mAdapter.clear();

		if (tablets.size() > 0) {
			mAdapter.addAllMy(tablets);
			mAdapter.notifyDataSetChanged();
			mListView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.GONE);
			result = false;
		}

		return result;
	}
	
	protected abstract int getResourceId(int resIdName);
	
	/**
	 * Built with resource id -1, so getView must inflate every row itself.
	 */
	class DownloadedMoviesAdapter extends ArrayAdapter<TreeContentNode> {
		private final String SEARCH_ICON_RES_NANE = "search";
		private ContentStorageAdapter contentAdapter;
		private String DESCRIPTION_PATTERN;
		private Map<Integer, String> mapIdToParentTitle;
		private WeakHashMap<String, Bitmap> coversCache = new WeakHashMap<String, Bitmap>();

		public DownloadedMoviesAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mapIdToParentTitle = new HashMap<Integer, String>();
			contentAdapter = ContentStorageAdapter.getInstance();
			// The pattern takes two arguments: season title first, then item title.
			DESCRIPTION_PATTERN = getString(getResourceId(search_item_text));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			final TreeContentNode item = getItem(position);
			final int id = item.getId();

			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(getResourceId(search_item), parent, false);

				// Rows here hide the buttons bar and show only the delete button.
				convertView.findViewById(getResourceId(searchitem_btnsbar)).setVisibility(View.GONE);
				holder = new ViewHolder();
				holder.decrTV = (TextView) convertView.findViewById(getResourceId(searchitem_text));
				holder.titleTV = (TextView) convertView.findViewById(getResourceId(searchitem_title));
				holder.imageView = (ImageView) convertView.findViewById(getResourceId(searchitem_image));
				holder.btnDelete = convertView.findViewById(getResourceId(deleteitem_btn_delete));
				convertView.setTag(holder);

				// set visible delete btn
				holder.btnDelete.setVisibility(View.VISIBLE);

				holder.titleTV.setTypeface(font);
				holder.decrTV.setTypeface(font);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// rebind on every call so a recycled row deletes its current item
			holder.btnDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					createAskDialog(id, item.getTitle());
				}
			});

			// Covers are keyed by the item id as a string. Weak keys may drop entries, and a miss
			// just starts another load.
			Bitmap b = coversCache.get(Integer.toString(id));
			if (b != null) {
				holder.imageView.setImageBitmap(b);
			} else {
				String searchResource = SEARCH_ICON_RES_NANE;
				try {
					// If reading the item's resources throws, the default "search" icon name is
					// used.
					searchResource = item.getResources().getSearchResource();
				} catch (Exception e) {
					Log.w(TAG, e);
				}
				contentAdapter.getAndSetImageByContentId(id, searchResource, holder.imageView, -1, coversCache, "");
			}

			String seasonTitle = mapIdToParentTitle.get(id);
			if (TextUtils.isEmpty(seasonTitle)) {
				// A missing or empty season title is shown as "0".
				seasonTitle = "" + 0;
			}
			holder.titleTV.setText(item.getDescription());
			holder.decrTV.setText(String.format(DESCRIPTION_PATTERN, seasonTitle, item.getTitle()));

			return convertView;
		}

		@Override
		public void clear() {
			coversCache.clear();
			super.clear();
		}

		public Map<Integer, String> getMapIdToParentTitle() {
			return mapIdToParentTitle;
		}

		public void addAllMy(Collection<? extends TreeContentNode> collection) {
			for (TreeContentNode treeContentNode : collection) {
				add(treeContentNode);
			}
		}

		/**
		 * Asks before deleting one item. On OK it removes the item in the background, then the
		 * list reloads.
		 */
		private void createAskDialog(final int contentId, String contentName) {

			if (mAskDialog != null && mAskDialog.isShowing()) {
				mAskDialog.cancel();
			}
			mAskDialog = new AlertDialog.Builder(DeleteActivity.this).setMessage(String.format(getContext().getString(R.string.delete_episode_n), contentName)).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					doInBackground(new Runnable() {

						@Override
						public void run() {
							ContentStorageAdapter.getInstance().removeMovie(contentId);
							Log.v(TAG, "Delete btn pressed, removed item  " + contentId);
						}
					});
				}
			}).create();
			mAskDialog.show();
		}
	}
	
	class ViewHolder {
		TextView titleTV;
		TextView decrTV;
		ImageView imageView;
		View btnDelete;
	}
}
