/*
 * Contract for a billing backend; PurchasesManager forwards purchases, responses, verification and
 * lifecycle calls to the one implementation it holds.
 */
package biz.mitetra.cartoon.purchases;

import android.app.Activity;
import android.content.Intent;

public interface Purchasable {

	/**
	 * When this returns false, the manager does not cache the bundle as pending.
	 */
	boolean startPurchase(PurchaseCallbackBundle puBundle, Activity activity);

	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	void parseRespondPurchaseIntent(Intent purchaseIntent,
			PurchasesManager callBack);

	void onPurchaseSuccess(PurchaseCallbackBundle puBundle);

	void onPurchaseFailed(PurchaseCallbackBundle puBundle);

	/**
	 * isPurchase is false when the data comes from an earlier undelivered response.
	 */
	void verifyPurchaseData(String purchaseData, String signature, boolean isPurchase);

	void onStart();

	void onStop();

	void onDestroy();

	void restorePurchases();

}
