/*
 * Groups the app's constants in nested interfaces. They cover server URLs, intent extras and
 * actions, ad JSON keys, activity codes, RPC parameter names, app constant names, status codes and
 * content ids. Most values are compile-time literals. The URL fields, however, are computed when
 * URL is first initialized and read MyCoreApplication, DeviceInfo and CommonUtils, so those must
 * be ready before URL is first touched.
 */
package biz.mitetra.cartoon.utils;

import biz.mitetra.cartoon.MyCoreApplication;

public interface Constants {
	/**
	 * Guards the Log calls across the app, such as those in the billing assistants; with true,
	 * every guarded log is written.
	 */
	public boolean LOGGING = true;
	public final boolean TESTSERVER = false;
	public final int BILLING_TYPE = 1;

	public interface URL{
		
		/**
		 * Setting the neomult.server system property overrides this host; otherwise the default is
		 * used, and every URL built from SERVER follows it.
		 */
		String SERVER = System.getProperty("neomult.server", "http://api.videoapp.example");
		String SERVER_TEST = "http://test.videoapp.example";
		
		String TEST_MODE_PARAM = "&test=1";
		/**
		 * Both branches of the conditional give the same path, so TESTSERVER doesn't change this
		 * URL.
		 */
		String RPC_REQUEST = SERVER + (TESTSERVER ? "/video/v2/jsonrpc" :  "/video/v2/jsonrpc");
		String RPC_ADS_REQUEST = SERVER + "/platform/v1/jsonRpc";
		/**
		 * Computed once when URL is initialized, so it keeps the screen size and versions of that
		 * moment. It contains two %s placeholders, for name and then itemId.
		 */
		String IMAGES = imagesUrl();

		/**
		 * A private static method in an interface needs Java 9 or later. DeviceInfo.getInstance()
		 * must already be non-null here, or initializing URL fails.
		 */
		private static String imagesUrl(){
			int serviceId = MyCoreApplication.getSERVICE_ID();
			int width = DeviceInfo.getInstance().getWidth();
			int height = DeviceInfo.getInstance().getHeight();
			return SERVER + "/video/v1/downloadImage?serviceId=" + serviceId
					+ "&name=%s&itemId=%s&displayWidth=" + width + "&displayHeight=" + height
					+ "&os=android&osVersion=" + DeviceInfo.getOSVersion()
					+ "&dpi=" + DeviceInfo.getInstance().getDensity()
					+ "&app=" + MyCoreApplication.getAppTag()
					+ "&appVersion=" + CommonUtils.getAppVersion(false);
		}
		
		String COMPANY = "http://videoapp.example/";
		/**
		 * Includes the app tag, and the three social URLs below extend it with their own path
		 * segments.
		 */
		String RATE_SERVER = "http://rate.videoapp.example/android/" + MyCoreApplication.getAppTag() + "/social";
		String FACEBOOK = RATE_SERVER + "/facebook/";
		String VKONTAKTE = RATE_SERVER + "/vkontakte/";
		String TWITTER = RATE_SERVER + "/twitter/";
		String EMAIL_FEEDBACK = "support@videoapp.example";

	}
	
	public interface Intents {

		public interface PurchaseExtras {
				public final String PRODUCT_NAME = "PRODUCT_NAME";
				/**
				 * The keys "data" and "signature" are the extras that
				 * CartoonsGoolleBillingAssistant.parseRespondPurchaseIntent reads.
				 */
				public final String PURCHASE_DATA = "data";
				public final String PURCHASE_SIGNATURE = "signature";
		}
		
		public interface PlayVideoExtras {
				public static final String INTENT_EXTRA_LINK = "link";
				public static final String INTENT_EXTRA_NODE_ID = "node_id";
				public static final String INTENT_EXTRA_MOVIE_ID = "movie_id";
				public static final String INTENT_EXTRA_ISLAST = "is_last";
				public static final String INTENT_EXTRA_SEASON_ID = "season_id";
				public static final String INTENT_EXTRA_SHOW_ADS = "showAds";
				public static final String INTENT_EXTRA_PURCHASE = "purchase";
				public static final String INTENT_EXTRA_PLAY_ALL_PURCHASED = "play_all_purchased";
				public static final String INTENT_EXTRA_NEXT_IS_PAID = "next_is_paid";
		}

		public interface GameExtras {

			String CARTOON_ID = "cartoon_id";

		}

		public interface WatchScreenExtras {
			String layout = "layout";
			String hasWatchScreenExtras = "hasWatchScreenExtras";
			String USE_SEASON = "USE_SEASON";
			String EPISODE_NODE_ID = "episode_id";
			String WHOLE_SEASON_INAPP = "WHOLE_SEASON_INAPP";
			String PURCHASE_MODE = "PURCHASE_MODE";
			String SELECTED_FLIPPER = "SELECTED_FLIPPER";
			String EPISODE_POSITION = "episode";
			String SEASON_NODE_ID = "season_id";
			String SEASON_POSITION = "season";
			String CARTOON_ROOT_ID = "root_id";
			String LAUNCH_VIDEO = "launch";
		}

		/**
		 * Actions and extras are prefixed with the app package, so broadcasts from other apps
		 * don't share these names.
		 */
		public static final String PURCHASE_RECEIVED_ITEM = "biz.mitetra.cartoon.PURCHASE_RECEIVED_ITEM";
		public static final String ACTION_PURCHASE_RECEIVED = "biz.mitetra.cartoon.PURCHASE_RECEIVED";
		public static final String ACTION_SMS_SENT = "biz.mitetra.cartoon.SMS_SENT";
		public static final String ACTION_SMS_DELIVERED = "biz.mitetra.cartoon.SMS_DELIVERED";
		public static final String ACTION_GOTO_EPISODE = "biz.mitetra.cartoon.GOTO_EPISODE";
	}

	public interface ParseAdsJSONKeys {
		public final String OPTIONS_KEY = "options";
		public final String FULLSCREEN_KEY = "fullscreen";
		public final String BANNERS_KEY = "banners";
		public final String ADMOB_KEY = "admob";
		public final String INMOBI_KEY = "inmobi";
		public final String ADCOLONY_KEY = "adcolony";
		public final String IAD_KEY = "iad";
		public final String TAPJOY_KEY = "tapjoy";
		public final String APPLIFT = "applift";
		public final String FULLSCREEN_PLAYER_KEY = "fullscreen_player_show";
		public final String FULLSCREEN_BEFORE_KEY = "fullscreen_before_shows";
		public final String FULLSCREEN_AFTER_KEY = "fullscreen_after_show";
		public final String FULLSCREEN_PRIORITY_KEY = "fullscreen_priority";

	}

	public interface Activities{
		public static final int SEARCH = 1;
		public static final int PLAY_MARKET = 2;
		public static final int SECOND_ACTIVITY = 10;
		public static final int VIDEO_PLAYER = 11;
		public static final int SEASON_ACTIVITY = 12;
		public static final int BLOCK_ACTIVITY = 13;
		public static final int SUBSCRIPTION_ACTIVITY = 14;
	}

	public interface RPCKeys {
		public final static String TYPE = "type";
		public final static String TEST = "test";

		public final static String PRICE = "sumWithCurrency";

		public final static String PRODUCT_ID = "externalProductId";
		/**
		 * DATA and SIGNATURE name the two fields of the signeddata=...&signature=... string that
		 * the Google billing assistant builds from a purchase intent.
		 */
		public final static String DATA = "signeddata";
		public final static String SIGNATURE = "signature";

		public final static String KEY = "key";

		public final static String ITEM_ID = "itemId";
		public final static String IS_PURCHASE = "isNewPurchase";
		public final static String CONTENT_NAME = "contentName";
		public final static String CONTENT_VERSION = "contentVersion";
		public final static String ITEM_VERSION = "lastItemVersion";

		public final static String PROTOCOL = "protocol";
		public final static String SERVICE_ID = "serviceId";
		public final static String WIDTH = "displayWidth";
		public final static String HEIGHT = "displayHeight";

		public final static String PAYLOAD = "payload";

	}

	public interface AppConstNames {
		public static final String APP_TITLE = "APP_TITLE";

		public static final String APP_TAG = "APP_TAG";

		/**
		 * The name under which AppSpecificConstants.getXSign looks up the secret it appends before
		 * hashing.
		 */
		public static final String CONTENT_SECRET_KEY = "CONTENT_SECRET_KEY";

		public static final String GCM_ID = "GCM_ID";

		public static final String ICON_RES = "ICON_RES";

		public static final String ANALYTICS_ID = "ANALYTICS_ID";

		public static final String FLUFFY_ID = "FLUFFY_ID";

		public static final String STREAM_ONLINE_KEY = "STREAM_ONLINE_KEY";

		/**
		 * These three fields lack static final, but interface fields are implicitly public static
		 * final anyway.
		 */
		public String ADCOLONY_APP_ID = "ADCOLONY_APP_ID";
		public String ADCOLONY_ZONE_ID = "ADCOLONY_ZONE_ID";
		public String ADMOB_INTERESTITIAL_UNIT_ID = "ADMOB_INTERESTITIAL_UNIT_ID";
	}

	/**
	 * Like every member of an interface, this nested interface is implicitly public and static,
	 * even without those modifiers.
	 */
	interface Status {
		public final int none 		= 0;
		public final int complete 	= 1;
		public final int inprocess 	= 99;
		public final int error 		= -1;
	}

	interface Content {
		public static final int MAX_DOWNLOADS = 10;
		public static final int ROOT_NODE_ID = 0;
		public static final int ROOT_HEROES_POPP_ID = 1847;
		public static final int ROOT_WORLDS_POPP_ID = 1848;
		public static final int ROOT_SERIES_POPP_ID = 1801;

		public static final int ROOT_HEROES_WINX_ID = 1845;
		public static final int ROOT_WORLDS_WINX_ID = 1846;
		public static final int ROOT_SERIES_WINX_ID = 1800;

		public static final String VIDEO_EXT = ".mp4";

		public static final String IMAGES_EXT_PNG = ".jpg";
		public static final String IMAGES_EXT_JPG = ".jpg";

	}

	/**
	 * One hour in milliseconds: 1000 × 60 × 60 = 3,600,000. The long literals keep the
	 * multiplication in long arithmetic.
	 */
	public static final long SMS_STORE_PERIOD = 1000L * 60L * 60L;

	public static final boolean SHOW_RATE_DIALOG = true;
	public static final int SHOW_RATE_DIALOG_PERIOD = 5;
	public static final int CAROUSEL_INFINITY_SCROLL_THRESHOLD = 5;
	/**
	 * Matches the Android API level of Jelly Bean (4.1).
	 */
	public static final int JELLY_BEAN = 16;
	public static final boolean DEBUG_MODE = false;
	public static final boolean LOGGING_TEST_AIRPUSH = false;

	public static final String PROTOCOL_TYPE_HTTP = "http";
	public static final String PROTOCOL_TYPE_HLS = "hls";
	public static final String CONTENT_TYPE_NAME_MOVIE = "movie";
	public static final String CONTENT_TYPE_NAME_TRAILER = "trailer";
	public final static int SIMULTANEOUS_DOWNLOADS = 2;


}
