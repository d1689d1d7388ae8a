// Stand-in for the Google Play in-app billing wrapper: answers unpaid. A purchase flow ends in
// onPurchase(false, null), a restore finds no purchases, and no activity result is consumed.
// Only a test's own call to deliverPurchase hands the app a purchase.
package biz.mitetra.billing.googleinapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import biz.mitetra.billing.googleinapp.util.Inventory;
import biz.mitetra.billing.googleinapp.util.Purchase;

public abstract class GoogleBillingAssistant {
	private static final String TAG = "GoogleBilling";
	private final Handler main = new Handler(Looper.getMainLooper());

	public GoogleBillingAssistant(boolean logging) {
	}

	public void onActivityCreate(Context context, String base64PublicKey) {
		Log.i(TAG, "onActivityCreate (no billing service)");
	}

	/** No purchase flow exists: reports "not bought" on the main thread. */
	public void startPurchaseInapp(String sku, String developerPayload, Activity activity) {
		Log.i(TAG, "startPurchaseInapp " + sku + " payload " + developerPayload + ": not bought");
		main.post(new Runnable() {
			@Override
			public void run() {
				onPurchase(false, null);
			}
		});
	}

	/** Reports, on the main thread, a successful query that owns nothing. */
	public boolean restoreInappsForce() {
		Log.i(TAG, "restoreInappsForce: no purchases");
		main.post(new Runnable() {
			@Override
			public void run() {
				onRestore(true, new Inventory());
			}
		});
		return true;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void onDestroy() {
		Log.i(TAG, "onDestroy");
	}

	/**
	 * Test-only hook: reports a successful purchase, as the store would. Call it on the main
	 * thread; the purchase's original JSON carries "productId" and the node id as
	 * "developerPayload".
	 */
	public void deliverPurchase(Purchase purchase) {
		Log.i(TAG, "deliverPurchase " + purchase);
		onPurchase(true, purchase);
	}

	protected void onPurchase(boolean isSuccess, Purchase purchase) {
		Log.i(TAG, "onPurchase " + isSuccess + " " + purchase);
	}

	protected void onRestore(boolean isSuccess, Inventory inventory) {
		Log.i(TAG, "onRestore " + isSuccess + " " + inventory);
	}

	protected void onInventoryReceive(boolean isSuccess, Inventory inventory) {
		Log.i(TAG, "onInventoryReceive " + isSuccess + " " + inventory);
	}
}
