package biz.mitetra.cartoon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.utils.Analytics;
import biz.mitetra.cartoon.utils.CommonUtils;
import biz.mitetra.cartoon.utils.Constants;
import biz.mitetra.cartoon.utils.DeviceInfo;
import biz.mitetra.cartoon.utils.Logger;
import biz.mitetra.cartoon.views.HorizontalListView;
import biz.mitetra.server.general.ServerAdapter;
import biz.mitetra.server.general.ServerAsyncTask;
import biz.mitetra.server.rpc.gson.AdsApp;

import com.heyzap.sdk.ads.HeyzapAds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Info screen with feedback and social links, an entry to the delete screen and a gallery of
 * promoted apps. The gallery is filled from the database, then refreshed from the server when
 * online.
 */
public abstract class InfoScreen extends ActivityMethods implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "InfoScreen";
	private static final String ANALYTICS_CATEGORY = "MOREAPPS";
	private static final String ANALYTICS_TAP_ACTION = "tap_moreapps";
	private static final String ANALYTICS_SHOW_ACTION = "show_moreapps";

	/**
	 * Keys for getResourceId. btnClickSelector must return these same values for onClick's switch
	 * to match.
	 */
	protected final int top_panel_btn_delete = 1;
	protected final int top_panel_feedback = 2;
	protected final int top_panel_fb = 3;
	protected final int top_panel_vk = 4;
	protected final int top_panel_twit = 5;
	protected final int info_logo = 6;
	protected final int info_version = 7;
	protected final int info_gallery = 8;
	protected final int info_text_others = 9;
	protected final int info_apps_gallery_item = 10;
	protected final int info_gallery_item_text = 11;
	protected final int info_gallery_item_image = 12;

	private HorizontalListView mAdsAppsGallery;
	private AppsGalleryAdapter mAdsAppsAdapter;
	private Typeface mFont;

	protected Typeface getFont() {
		return ContentStorageAdapter.getInstance().getFontAppetite();
	}

	public InfoScreen(Activity activity, int windowTheme, Bundle bundle) {
		super(activity, windowTheme, bundle);
	}

	public InfoScreen(Activity activity, int windowTheme, Bundle bundle, int layout) {
		super(activity, windowTheme, bundle, layout);

	}

	@Override
	protected void onCreate(Bundle bundle) {
		initAppsGallery();
		// initTypeface must run before initViews, which applies mFont to the version text.
		initTypeface();
		initViews();

		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connectionAvailable = ServerAdapter.getInstance().checkInternetConnection(cm);
		// The server list is requested only when connected; otherwise the database list or its
		// placeholder stays.
		if (connectionAvailable) {
			updateAdsAppFromServer();
		}
		Analytics.logEvent(ANALYTICS_CATEGORY, ANALYTICS_SHOW_ACTION);
	};


	@Override
	public void onClick(View v) {

		// Ids that map to no key fall through to the default branch and are only logged.
		switch (btnClickSelector(v.getId())) {

			case top_panel_btn_delete: {
				// start delete screen
				mActivity.startActivity(new Intent(getApplicationContext(), getDeleteActivityClass()));
			}
				break;
			case top_panel_feedback: {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");

				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@studio.example" });
				// The body holds device name, OS version and current time; the subject holds app
				// name, version, country and service id, in that argument order.
				String text = String.format(mActivity.getString(R.string.feedback_email_text),  getDeviceName(), getAndroidVersion(), getTimeUTC());
				String theme = String.format(mActivity.getString(R.string.feedback_email_theme), getAppName(), getVersion(), getDefaultCountry(), getServiceId());

				emailIntent.putExtra(Intent.EXTRA_SUBJECT, theme);
				emailIntent.putExtra(Intent.EXTRA_TEXT, text);
				mActivity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
				break;
			}

			case top_panel_fb:
				followURL(Constants.URL.FACEBOOK);
				break;
			case top_panel_vk:
				followURL(Constants.URL.VKONTAKTE);
				break;
			case top_panel_twit:
				followURL(Constants.URL.TWITTER);
				break;
			case info_logo:
				followURL("http://studio.example/");
				break;
			default:
				Logger.w(TAG, "onClick unsupported button");
				break;
		}
	}
	

	private String getTimeUTC() {
		// Uses the device's default time zone, not UTC; the zone offset is appended in
		// parentheses.
		final SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS '(UTC 'ZZZZZ')'");
		return ISO8601DATEFORMAT.format(new Date());
	}

	private String getDeviceName() {
		return DeviceInfo.getInstance().getDeviceName();
	}

	private String getAndroidVersion() {
		return DeviceInfo.getOSVersionName();
	}

	private String getAppName() {
		return "\"" + MyCoreApplication.getAppConstantByName("APP_TITLE")  + "\"";
	}

	private String getVersion() {
		return CommonUtils.getAppVersion(false);
	}

	private String getDefaultCountry() {
		return " (RU) ";
	}

	private String getServiceId() {
		return "[" + MyCoreApplication.getSERVICE_ID() + "]";
	}
	
	@Override
	public void onShow() {
		// Runs on every show, because downloads may have changed since the last visit.
		initDeleteBtn();
		super.onShow();
	}

	// this has to be implemented in subclasses.
	protected abstract int btnClickSelector(int id);

	protected abstract Class getDeleteActivityClass();

	protected abstract int getResourceId(int id);

	private void initViews() {
		findViewById(getResourceId(info_logo)).setOnClickListener(this);
		findViewById(getResourceId(top_panel_twit)).setOnClickListener(this);
		findViewById(getResourceId(top_panel_vk)).setOnClickListener(this);
		findViewById(getResourceId(top_panel_fb)).setOnClickListener(this);
		findViewById(getResourceId(top_panel_feedback)).setOnClickListener(this);
		findViewById(getResourceId(info_logo)).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				 showHeyzapTestActivity();
				return true;
			}
		});
		TextView tv = (TextView) findViewById(getResourceId(info_version));
		tv.setTypeface(mFont);
		tv.setText(String.format(mActivity.getString(R.string.about_version), CommonUtils.getAppVersion(true)));
	}
	
	private int index = 0;
	private void showHeyzapTestActivity() { // Show Heyzap test activity after every 10 long clicks
		// Pre-increment, so the 10th long click opens the test activity and resets the count.
		if (++index >= 10) {
			index = 0;
			HeyzapAds.startTestActivity(mActivity);
		}
	}

	private void initDeleteBtn() {
		final View deleteBtn = findViewById(getResourceId(top_panel_btn_delete));
		// Stays disabled until the background count arrives.
		deleteBtn.setEnabled(false);
		deleteBtn.setOnClickListener(this);

		new ServerAsyncTask<Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... v) {
				return DBAdapter.getInstance().getDownloadedMoviesCount();
			};

			@SuppressWarnings("deprecation")
			@Override
			protected void onPostExecute(Integer result) {

				// With no downloads the button is dimmed to alpha 120 of 255 and disabled.
				if (result < 1) {
					deleteBtn.getBackground().setAlpha(120);
					deleteBtn.setEnabled(false);
				} else {
					deleteBtn.getBackground().setAlpha(255);
					deleteBtn.setEnabled(true);
				}

				super.onPostExecute(result);
			};
		}.execute();
	}

	private void initAppsGallery() {

		mAdsAppsAdapter = new AppsGalleryAdapter(getApplicationContext(), -1);

		List<AdsApp> adsAppsDB = DBAdapter.getInstance().getAllAdsApps();

		if (adsAppsDB == null || adsAppsDB.size() < 1) {
			// An empty database list gets one placeholder entry so the gallery shows something.
			AdsApp app = new AdsApp("Interent not available", "", "", "");
			adsAppsDB = new ArrayList<AdsApp>();
			adsAppsDB.add(app);
		}

		mAdsAppsAdapter.addAllMy(adsAppsDB);
		mAdsAppsAdapter.notifyDataSetChanged();

		mAdsAppsGallery = (HorizontalListView) findViewById(getResourceId(info_gallery));
		mAdsAppsGallery.setAdapter(mAdsAppsAdapter);
		mAdsAppsGallery.setOnItemClickListener(this);

		// The origin position is always 0, so this selects the first item.
		mAdsAppsGallery.setSelection(mAdsAppsAdapter.getOriginPosition());
	}

	private void initTypeface() {
		mFont = getFont();
		if (mFont != null) {
			TextView others = (TextView) findViewById(getResourceId(info_text_others));
			others.setTypeface(mFont);
		}
	}

	private void updateAdsAppFromServer() {

		new AsyncTask<Void, Void, List<AdsApp>>() {
			@Override
			protected List<AdsApp> doInBackground(Void... params) {

				List<AdsApp> adsAppsServer = new ArrayList<>();
				ServerAdapter.getInstance().getAdsAppsList(adsAppsServer);

				Logger.v(TAG, "updateAdsAppFromServer, " + adsAppsServer);
				return adsAppsServer;
			}

			@Override
			protected void onPostExecute(List<AdsApp> adsAppsServer) {

				// An empty server reply keeps the current items instead of clearing the gallery.
				if (adsAppsServer != null && adsAppsServer.size() > 0) {
					mAdsAppsAdapter.clear();
					mAdsAppsAdapter.addAllMy(adsAppsServer);
					mAdsAppsAdapter.notifyDataSetChanged();

					mAdsAppsGallery.setSelection(mAdsAppsAdapter.getOriginPosition());	

					Logger.v(TAG, "updateAdsAppFromServer apps list and adapter updated. apps size = " + adsAppsServer.size());
				} else {
					Logger.w(TAG, "updateAdsAppFromServer() " + "server returns empty apps list");
				}
				super.onPostExecute(adsAppsServer);
			}
		}.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		// getItem wraps index by the item count.
		AdsApp appItem = mAdsAppsAdapter.getItem(index);
		Analytics.logEvent(ANALYTICS_CATEGORY, ANALYTICS_TAP_ACTION, appItem.getTitle());
		followURL(appItem.getUrl());
	}

	private void followURL(String url) {
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connectionIsOk = ServerAdapter.getInstance().checkInternetConnection(cm);
		// Connectivity is checked first; an empty url is only logged.
		if (connectionIsOk) {
			if (!TextUtils.isEmpty(url)) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mActivity.startActivity(myIntent);
			} else {
				Logger.w(TAG, "followURL Failed to view url since it is empty:" + url);
			}
		} else {
			Toast.makeText(mActivity, R.string.server_error_content_not_found, Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * Gallery adapter for promoted apps. getItem wraps positions modulo the item count; with 3
	 * apps, position 7 gives item 1.
	 */
	class AppsGalleryAdapter extends ArrayAdapter<AdsApp> {

		ContentStorageAdapter mContentAdapter = ContentStorageAdapter.getInstance();
		WeakHashMap<String, Bitmap> imagesCache = new WeakHashMap<>();

		public AppsGalleryAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		public int getItemsCount() {
			return super.getCount();
		}

		
		
		@Override
		public AdsApp getItem(int position) {
			return super.getItem(position % getItemsCount());
		}

		/**
		 * The origin is 0, so a position maps to itself.
		 */
		public int getPositionByIndex(int position) {
			return getOriginPosition() + position;
		}

		private int getOriginPosition() {
			return 0;
		}

		@Override
		public View getView(int fakePosition, View convertView, ViewGroup parent) {
			TextView tv;

			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(getResourceId(info_apps_gallery_item), parent, false);
				tv = (TextView) convertView.findViewById(getResourceId(info_gallery_item_text));
				tv.setTypeface(mFont);
			} else {
				tv = (TextView) convertView.findViewById(getResourceId(info_gallery_item_text));
			}
			ImageView iv = (ImageView) convertView.findViewById(getResourceId(info_gallery_item_image));
			AdsApp appItem = getItem(fakePosition);
			tv.setText(appItem.getTitle());
			String filename = appItem.getImageFileName();
			// check whether the image is already cached
			if (imagesCache.get(filename) != null) {
				iv.setImageBitmap(imagesCache.get(filename));
			} else {
				mContentAdapter.getAndSetImageByUrl(appItem.getImageUrl(), iv, filename, imagesCache, new DownloadImageListener() {

					@Override
					public void success() {
						notifyDataSetChanged();
					}
				});
			}

			return convertView;
		}

		public void addAllMy(Collection<? extends AdsApp> collection) {
			// Each add notifies observers unless setNotifyOnChange(false) was called.
			for (AdsApp adsApp : collection) {
				add(adsApp);
			}
		}
	}
}
