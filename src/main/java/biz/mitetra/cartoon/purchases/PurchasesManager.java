package biz.mitetra.cartoon.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import biz.mitetra.cartoon.MyCoreApplication;
import biz.mitetra.cartoon.R;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.db.PreferencesKeys;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.cartoon.purchases.inapp.CartoonsGoolleBillingAssistant;
import biz.mitetra.cartoon.purchases.sms.SMSBillingAssistant;
import biz.mitetra.cartoon.utils.Analytics;
import biz.mitetra.cartoon.utils.AppSpecificConstants;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;

import java.util.HashMap;
import java.util.Map;

/**
 * singleton for proxying User-Interface "Buy button to the underlying
 * Asistants" <br>
 * not depending on application logic classes<br>
 * 
 * <b>usage<b>
 * 
 * - static call {@link PurchasesManager#init(Context)} in initiating component
 * 
 */
public class PurchasesManager {

	private static final String TAG = "PurchasesManager";

	private static final String ANALYTICS_CATEGORY = "PROFIT";
	
	private static final String ANALYTICS_INAPP_ACTION = "in_app";

	public static final int BILLING_TYPE_SMS = 0;
	
	public static final int BILLING_TYPE_GOOGLE= 1;

	/**
	 * Pending purchases keyed by item id. put replaces an earlier bundle for the same id, so only
	 * one purchase per item is tracked. Static and in memory, so entries are lost when the process
	 * ends.
	 */
	private static SparseArray<PurchaseCallbackBundle> cachedPurchasedRequestsInfo = new SparseArray<PurchaseCallbackBundle>();

	private static PurchasesManager instance = null;

	private Purchasable purchaseAssistant;

	private Handler onPurchaseFinishedGUICallback;

	/**
	 * When true, the assistant is bypassed and success is simulated after 3 s with a test key.
	 */
	private boolean IMITATE_INAP = false;


	/**
	 * request purchase implementation with underlaying current purchaseAssistant
	 * 
	 * @param btnBuy
	 *            view to inform user if something going wrong with purchasing
	 *            process
	 * @param mGUIStateHandler
	 *            transmitting notification if some asyncronous process done. It
	 *            notfies UI on main thread via handler. Outer coded notifies
	 *            content presenters (thats all happening inside onex call, not
	 *            in recivers)
	 * @param purchasingItem
	 *            item being purchased
	 * @param activity
	 */
	public boolean startPurchase(View btnBuy, Handler mGUIStateHandler, NodeAbstraction purchasingItem, Activity activity) {
		// Requires PreferencesSingleton to be initialized, otherwise getInstance throws. A missing
		// key counts as disabled.
		boolean paymentsDisabled = PreferencesSingleton.getInstance()
				.getInt(PreferencesKeys.disablePayments, 1) != 0;
		if(paymentsDisabled){
			Toast.makeText(activity, R.string.payment_disabled, Toast.LENGTH_LONG).show();
			return false;
		}
		PurchaseCallbackBundle bundle = new PurchaseCallbackBundle(btnBuy,
				mGUIStateHandler, purchasingItem);
		// The bundle is cached only after the assistant accepts the request. In imitation mode it
		// is cached before the delayed success fires 3 s later, so that success finds it.
		if (!IMITATE_INAP) {
			
			if (!this.purchaseAssistant.startPurchase(bundle, activity)) {
				return false;
			}
		} else {
			Log.i(TAG, "startPurchase launches test onPurchaseSuccess in 3 seconds");
			// Runs on the handler's thread after 3000 ms. In imitation mode mGUIStateHandler must
			// not be null.
			mGUIStateHandler.postDelayed(new Runnable() {
				public void run() {
					DBAdapter.getInstance().setPurchasedItemKey(purchasingItem.getId(), "testPurchaseKey");
					onPurchaseSuccess(purchasingItem.getId(), true);
				};
			}, 3000);
		}
		// purchase seccessful, then pend
		applyPendingForItem(bundle);

		return true;
	}

	/**
	 * 
	 * @param purchaseIntent
	 * @param callBack
	 *            delegates to underling {@link Purchasable} assistant to deal
	 *            with responce intent
	 */
	public void parsePurchaseIntent(Intent purchaseIntent,
			PurchasesManager callBack) {
		// The callBack argument is ignored; this instance is always passed on.
		this.purchaseAssistant.parseRespondPurchaseIntent(purchaseIntent, this);
	}

	/**
	 * delegates to underling {@link Purchasable} assistant to deal with
	 * verification purchase data
	 * 
	 * @param purchaseData
	 * @param signature
	 * @param isNewPurchase where this is new purchase responce (false if previously undelivered purchase respond)
	 */
	public void verifyPurchaseResponse(String purchaseData, String signature, boolean isNewPurchase) {
		// The raw data and signature are stored after verification is requested. They stay in
		// preferences until onPurchaseSuccess overwrites them with empty strings.
		this.purchaseAssistant.verifyPurchaseData(purchaseData, signature, isNewPurchase);
		storePurchaseData(purchaseData, signature);
	}
	
	/**
	 * Order: mark the item purchased, load its download key from the database, notify the UI, tell
	 * the assistant, clear the stored purchase data, then recycle the bundle.
	 */
	private void onPurchaseSuccess(PurchaseCallbackBundle bundle) {
		NodeAbstraction purchasingItem = bundle.getPurchasingItem();
		purchasingItem.setPurchaseStatus(1);
		String key = DBAdapter.getInstance().getPurchaseKey(purchasingItem.getId());
		purchasingItem.setPurchaseDwnldKey(key);
		
		bundle.notifyStatusChanged();

		Log.d(TAG, "onPurchaseSuccess, setting complete status, notifing UI. node = " + purchasingItem);

		this.purchaseAssistant.onPurchaseSuccess(bundle);
		// Two separate commits; the stored data is overwritten with empty strings, not removed.
		PreferencesSingleton.getInstance().edit().putString(PreferencesKeys.lastPurchaseData, "").commit();
		PreferencesSingleton.getInstance().edit().putString(PreferencesKeys.lastPurchaseSignature, "").commit();
		bundle.recycle();
	}
	
	/**
	 * 
	 * @param id
	 * @param isNewPurchase where this is new purchase responce (false if previously undelivered purchase respond)
	 */
	public void onPurchaseSuccess(int id, boolean isNewPurchase) {
		// A success without a cached bundle, for example after a process restart, still reaches
		// the finish callback and the statistics.
		PurchaseCallbackBundle b=cachedPurchasedRequestsInfo.get(id);
		if(b!=null){
			onPurchaseSuccess(b);
			cachedPurchasedRequestsInfo.remove(id);			
		}else{
			Log.w(TAG, "onPurchaseSuccess(), purchase bundle is null!");
		}
		
		if(onPurchaseFinishedGUICallback!=null){
			onPurchaseFinishedGUICallback.sendEmptyMessage(id);
		}
		// Replayed responses are not reported to analytics.
		if(isNewPurchase){
			sendBillingStatistics(id);
		}
	}

	/**
	 * responce from purchaseAssistant
	 */
	public void onPurchaseFailed(int id) {
		// A failure without a cached bundle is only logged; unlike success, the finish callback is
		// not notified.
		PurchaseCallbackBundle b=cachedPurchasedRequestsInfo.get(id);
		if(b!=null){
			onPurchaseFailed(b, null);
			cachedPurchasedRequestsInfo.remove(id);			
		}else{
			Log.i(TAG, "onPurchaseFailed(), purchase bundle is null!");
		}

	}
	
	/**
	 * common handler for purchase operations errors
	 * @param owner bundle of the failed purchase
	 * @param sender caller name for logging, may be null
	 */
	public void onPurchaseFailed(PurchaseCallbackBundle owner, String sender) {
		// sender is used only for logging.
		if(sender != null){
			Log.i(TAG, "onPurchaseFailed, sender = "+sender);
		}
		// Re-enables the buy button. Called directly, this overload leaves the bundle in the
		// pending map.
		disablePendingForItem(owner);
		purchaseAssistant.onPurchaseFailed(owner);

	}

	public void onStart() {
		this.purchaseAssistant.onStart();
	}

	public void onStop() {
		this.purchaseAssistant.onStop();
	}

	public void onDestroy() {
		this.purchaseAssistant.onDestroy();
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return this.purchaseAssistant.onActivityResult(requestCode,
				resultCode, data);
	}

	public void restorePurchases() {
		this.purchaseAssistant.restorePurchases();
	}

	/**
	 * Null until init has been called.
	 */
	public static PurchasesManager getInstance() {
		return instance;
	}

	/**
	 * Each call builds a new manager and assistant. The pending map is static and survives the
	 * replacement.
	 */
	public static void init(Context c) {
		instance = new PurchasesManager();
		// Switching on a constant means only the Google branch ever runs.
		switch (BILLING_TYPE_GOOGLE) {
			case BILLING_TYPE_SMS:
				instance.purchaseAssistant = new SMSBillingAssistant(c);
				Log.d(TAG, "BILLING_TYPE_SMS not supported");
				break;
			case BILLING_TYPE_GOOGLE:
				CartoonsGoolleBillingAssistant googleIabAsistant = new CartoonsGoolleBillingAssistant();
				googleIabAsistant.onActivityCreate(c, AppSpecificConstants.getInstanse().getInappKey());
				instance.purchaseAssistant = googleIabAsistant;
				break;
			default:
				Log.e(TAG, "BILLING_TYPE not supported");
		}
	}

	/**
	 * 
	 * @param failedpurchaseData
	 * @param failedSignature
	 * @param isPurchase <br>
	 * <b>false</b> if intent is that previous undelivered purchase data.<br>
	 * true if getting real responce for just purchased item
	 */
	public void resumeLastPurchase(String failedpurchaseData, String failedSignature, boolean isPurchase) {
		// Unlike verifyPurchaseResponse, this does not store the data again.
		purchaseAssistant.verifyPurchaseData(failedpurchaseData,
				failedSignature, isPurchase);
	}

	/**
	 * sets the handler notified with the item id when a purchase finishes
	 * @param h
	 */
	public void setPurchaseFinishCallback(Handler h) {
		this.onPurchaseFinishedGUICallback = h;
	}

	/**
	 * 
	 * @param purchaseData
	 * @param signature
	 */
	private void storePurchaseData(String purchaseData, String signature) {
		// Re-initializes preferences from the application context, so this works even if init had
		// not yet run.
		PreferencesSingleton.init(MyCoreApplication.getContext());
		// commit returns false when the write fails; that case is only logged.
		if (!PreferencesSingleton.getInstance()
				.edit()
				.putString(PreferencesKeys.lastPurchaseData,
						purchaseData)
				.commit()) {
			Log.w(MyCoreApplication.getAppTag(),
					"Failed to save last purchase information");
		}
		if (!PreferencesSingleton.getInstance()
				.edit()
				.putString(PreferencesKeys.lastPurchaseSignature,
						signature)
				.commit()) {
			Log.w(MyCoreApplication.getAppTag(),
					"Failed to save last purchase information");
		}
	}

	/**
	 * 
	 * @param bundle
	 */
	  private void applyPendingForItem(PurchaseCallbackBundle bundle) {
		  try {
			// If the purchasing item is null, getId throws before anything is cached, the
			// exception is only logged, and startPurchase still returns true.
			cachedPurchasedRequestsInfo.put(bundle.getPurchasingItem().getId(), bundle);
	    	NodeAbstraction node = bundle.getPurchasingItem();
	    	Log.i(TAG, "Purchase started successfull. applyPendingForItem "+node.getId()+", request map size = "+cachedPurchasedRequestsInfo.size());
		  } catch (Exception e) {
	    	Log.w(TAG, "applyPendingForItem fialed: ", e);
	      }
	  }

	  /**
	   * 
	   * @param bundle
	   */
	  private void disablePendingForItem(PurchaseCallbackBundle bundle) {
		  try {
	    	 NodeAbstraction node = bundle.getPurchasingItem();
	    	 Log.i(TAG, "disablePendingForItem "+node.getId());
	    	 // A null button throws here; the exception is logged and otherwise ignored.
	    	 bundle.getBtnBuy().setEnabled(true);
		  }catch (Exception e) {
	       Log.w(TAG, "cancelWaiting error: ",e);	
	     }
	  }

	  private void sendBillingStatistics(final int id) {
		// Runs on its own thread because it opens the database and sends analytics. Any exception,
		// including a missing node, is only printed.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
	    		try {
			    	DBAdapter db = DBAdapter.getInstance();
			    	db.open(MyCoreApplication.getContext());
			    	NodeAbstraction purchasedItem = db.getNodeById(id);
	    			// Google Analytics events tracking
	  				Analytics.logEvent(ANALYTICS_CATEGORY, ANALYTICS_INAPP_ACTION, purchasedItem.getPurchaseInappName());

			    	// sendTransanaction to FlureyAgent:
					Map<String, String> params = new HashMap<String, String>();
					params.put("item", purchasedItem.getTitle() + "; " + purchasedItem.getDescription());				
					params.put("inapp", purchasedItem.getPurchaseInappName());
					params.put("price", purchasedItem.getPurchasePrice());
			    	FlurryAgent.logEvent("purchase", params);			
			    	Log.i(TAG,"sendBillingStatistics: "+params);
						
					// sendTransanaction to GAnalytics:
			    	
			    	long microCost = (long)(purchasedItem.getPurchasePriceFloat() * 1000000f);
			    	// The price is scaled to micros and truncated: 99.0 becomes 99000000. The
			    	// currency is fixed to RUB. The transaction id is the current time in ms, so
			    	// two purchases in the same millisecond share an id.
			    	Transaction myTrans =
		    			        new Transaction.Builder(
		    			           // Transaction ID
		    			            Long.toString(System.currentTimeMillis()),
		    			            // Transaction revenue, in micros (1,000,000 micros equals one unit of the currency)
		    			            microCost)
		    			            .setAffiliation(MyCoreApplication.getAppTag())
		    			            .setTotalTaxInMicros(0)
		    			            .setShippingCostInMicros(0).setCurrencyCode("RUB").build();
		    	
		    	
		    	myTrans.addItem(
	    			new Transaction.Item.Builder(purchasedItem.getPurchaseInappName(), purchasedItem.getTitle() + "; " + purchasedItem.getDescription() , microCost, /*item quantity*/ 1)
		    			.setProductCategory("Video")
		    			.build()
		    	);
		    	
		    	 // The tracker id comes from the app constant named "ANALYTICS_ID".
		    	 Tracker gaTracker = GoogleAnalytics.getInstance(MyCoreApplication.getContext()).getTracker(MyCoreApplication.getAppConstantByName("ANALYTICS_ID"));
			    	gaTracker.sendTransaction(myTrans);
			    	// Sends the queued hits immediately instead of waiting for the next scheduled
			    	// dispatch.
			    	GAServiceManager.getInstance().dispatch();

	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
			}
		}).start();

	  }		
}
