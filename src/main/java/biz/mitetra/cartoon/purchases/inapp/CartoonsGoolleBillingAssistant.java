/*
 * Connects the app's purchase flow to the Google in-app billing base class. startPurchase launches
 * a purchase with the item id as payload. The base class's onPurchase and onRestore callbacks then
 * feed purchase data or a restored inventory into server checks. Each check runs
 * verifyPurchaseOnServer and then checkSubscriptions in a ServerAsyncTask, which fills two id
 * lists. onPostExecute then reports each purchased id to PurchasesManager as a success and each
 * cancelled id as a failure. A successful new purchase is handed to
 * PurchasesManager.verifyPurchaseResponse instead of being checked here directly.
 */
package biz.mitetra.cartoon.purchases.inapp;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import biz.mitetra.billing.googleinapp.GoogleBillingAssistant;
import biz.mitetra.billing.googleinapp.util.Inventory;
import biz.mitetra.billing.googleinapp.util.Purchase;
import biz.mitetra.cartoon.purchases.Purchasable;
import biz.mitetra.cartoon.purchases.PurchaseCallbackBundle;
import biz.mitetra.cartoon.purchases.PurchasesManager;
import biz.mitetra.cartoon.utils.Constants;
import biz.mitetra.cartoon.utils.DeviceInfo;
import biz.mitetra.server.general.ServerAdapter;
import biz.mitetra.server.general.ServerAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class CartoonsGoolleBillingAssistant extends GoogleBillingAssistant implements Purchasable {
	private final String TAG = "CartoonsGoolleBillingAssistant";

	/**
	 * Keyed by integer item id; the constructor fills it with a single entry.
	 */
	private SparseArray<String> mInappIds;

	public CartoonsGoolleBillingAssistant() {
		super(Constants.LOGGING);
		// Runs after the base constructor, so the map exists before any other method of this
		// object is called.
		fillItemsNamesMap();
	}

	// Purchasable implementation //
	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void verifyPurchaseData(String data, String signature,
 boolean isNewPurchase) {
		if (Constants.LOGGING)
			Log.i(TAG, "verifyPurchase");

		// Each task owns its own pair of lists: verifyPurchaseOnServer fills them in
		// doInBackground and onPostExecute reads them.
		new ServerAsyncTask<Void, Void>() {
			private List<Integer> purchasedIds = new ArrayList<Integer>();
			private List<Integer> cancelledIds = new ArrayList<Integer>();

			@Override
			protected Void doInBackground(Void... params) {
				if (Constants.LOGGING && DeviceInfo.getInstance() == null)
					Log.e(TAG, "verifyPurchaseData(), DeviceInfo is null");

				// The lists are passed in as output parameters, and checkSubscriptions runs after
				// every verification whatever the lists end up holding.
				ServerAdapter.getInstance().verifyPurchaseOnServer(data, signature, purchasedIds, cancelledIds);
				ServerAdapter.getInstance().checkSubscriptions();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				int size;
				// Every purchased id gets its own success call carrying the caller's isNewPurchase
				// flag, while an empty list only logs. Example: purchased [3, 7] and cancelled []
				// give two success calls and one warning about cancelledIds.
				if (purchasedIds != null && (size = purchasedIds.size()) > 0) {
					for (int i = 0; i < size; i++) {
						int id = purchasedIds.get(i);
						PurchasesManager.getInstance().onPurchaseSuccess(id, isNewPurchase);
					}
				} else {
					if (Constants.LOGGING)
						Log.w(TAG, "verifyPurchaseData received empty checked content id");
				}

				// Cancelled ids are handled independently of purchased ones, so one server answer
				// can produce both successes and failures.
				if (cancelledIds != null && (size = cancelledIds.size()) > 0) {
					for (int i = 0; i < size; i++) {
						int id = cancelledIds.get(i);
						PurchasesManager.getInstance().onPurchaseFailed(id);
					}
				} else {
					if (Constants.LOGGING)
						Log.w(TAG, "verifyPurchaseData received empty cancelledIds");
				}
				super.onPostExecute(result);
			}

		}.execute((Void) null);
	}

	/**
	 * Same flow as verifyPurchaseData, but the whole restored Inventory goes to the server. It is
	 * reached from onRestore, and every success is reported with isNewPurchase false.
	 */
	public void verifyPurchaseResponse(final Inventory inventory) {

		new ServerAsyncTask<Void, Void>() {
			private List<Integer> purchasedIds = new ArrayList<Integer>();
			private List<Integer> cancelledIds = new ArrayList<Integer>();

			@Override
			protected Void doInBackground(Void... params) {
				if (Constants.LOGGING && DeviceInfo.getInstance() == null)
					Log.e(TAG, "verifyPurchaseData(), DeviceInfo is null");

				ServerAdapter.getInstance().verifyPurchaseOnServer(inventory, purchasedIds, cancelledIds);
				ServerAdapter.getInstance().checkSubscriptions();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				int size;
				if (purchasedIds != null && (size = purchasedIds.size()) > 0) {
					for (int i = 0; i < size; i++) {
						int id = purchasedIds.get(i);
						PurchasesManager.getInstance().onPurchaseSuccess(id, false);
					}
				} else {
					if (Constants.LOGGING)
						Log.w(TAG, "verifyPurchaseData received empty checked content id");
				}

				if (cancelledIds != null && (size = cancelledIds.size()) > 0) {
					for (int i = 0; i < size; i++) {
						int id = cancelledIds.get(i);
						PurchasesManager.getInstance().onPurchaseFailed(id);
					}
				} else {
					if (Constants.LOGGING)
						Log.w(TAG, "verifyPurchaseData received empty cancelledIds");
				}
				super.onPostExecute(result);
			}

		}.execute((Void) null);
	}

	@Override
	public void onPurchaseSuccess(PurchaseCallbackBundle bundle) {
	}

	@Override
	public void onPurchaseFailed(PurchaseCallbackBundle bundle) {
		if (Constants.LOGGING)
			Log.i(TAG, "onPurchaseFailed");
	}

	/**
	 * getExtras() is dereferenced directly, so an intent without extras throws
	 * NullPointerException here.
	 */
	@Override
	public void parseRespondPurchaseIntent(Intent purchaseIntent, PurchasesManager callBack) {
		String sproductData = purchaseIntent.getExtras().getString(
				Constants.Intents.PurchaseExtras.PURCHASE_DATA);
		String sproductSignature = purchaseIntent.getExtras().getString(
				Constants.Intents.PurchaseExtras.PURCHASE_SIGNATURE);

		// Both values must be non-empty; they are then joined in the signeddata=...&signature=...
		// form from RPCKeys and logged.
		if (!TextUtils.isEmpty(sproductData) && !TextUtils.isEmpty(sproductSignature)) {

			String POSTString = Constants.RPCKeys.DATA + "=" + sproductData + "&"
					+ Constants.RPCKeys.SIGNATURE + "=" + sproductSignature;

			if (Constants.LOGGING)
				Log.i(TAG, "parsePurchaseIntent: " + POSTString);
		} else {
			if (Constants.LOGGING)
				Log.w(TAG, "Goodle billing error, purchase intent is empty");
		}
	}

	private void fillItemsNamesMap(){
		mInappIds = new SparseArray<String>();
		mInappIds.put(1, "inapp1");
	}

	@Override
	public void restorePurchases() {
		// isSuccess stays false when restoreInappsForce throws, so a thrown exception logs both
		// the connection warning and the failure line.
		boolean isSuccess = false;
		try {
			isSuccess = restoreInappsForce();
		} catch (Exception e) {
			if (Constants.LOGGING)
				Log.w(TAG, "restorePurchases() error: no connection");
		}
		if (Constants.LOGGING && isSuccess == false)
			Log.i(TAG, "restorePurchases() failed");
	}

	@Override
	public boolean startPurchase(PurchaseCallbackBundle bundle, Activity callTarget) {
		// The item's numeric id travels as the payload string; for example, id 42 becomes "42".
		// The method returns true without waiting for the purchase result.
		String itemName = bundle.getPurchasingItem().getPurchaseInappName();
		String playload = Integer.toString(bundle.getPurchasingItem().getId());

		super.startPurchaseInapp(itemName, playload, callTarget);

		return true;
	}

	@Override
	protected void onPurchase(boolean isSuccess, Purchase purchase) {
		// The base handling runs first. Only on success are the raw purchase JSON and signature
		// passed on, marked as a new purchase.
		super.onPurchase(isSuccess, purchase);

		if (isSuccess) {
			PurchasesManager.getInstance().verifyPurchaseResponse(
					purchase.getOriginalJson(), purchase.getSignature(), true);

		}

	}
	/*
	 * Handle inapp what was purchases with google server.
	 */
	@Override
	protected void onRestore(boolean isSuccess, Inventory inventory) {

		super.onRestore(isSuccess, inventory);

		// A successful restore sends the inventory to server verification; a failed one only logs
		// the inventory.
		if (isSuccess) {
			verifyPurchaseResponse(inventory);
		} else {
			if (Constants.LOGGING)
				Log.w(TAG, "onRestore failed. Inventory = "
						+ inventory);
		}
	}

	@Override
	protected void onInventoryReceive(boolean isSuccess, Inventory inventory) {
		super.onInventoryReceive(isSuccess, inventory);
	}

}
