/*
 * Fills the SMS slot of the Purchasable interface without doing any billing. Lifecycle,
 * verification and restore calls are empty, and onActivityResult always returns false.
 * startPurchase always throws UnsupportedOperationException, and the success, failure and intent
 * callbacks only log.
 */
package biz.mitetra.cartoon.purchases.sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import biz.mitetra.cartoon.purchases.Purchasable;
import biz.mitetra.cartoon.purchases.PurchaseCallbackBundle;
import biz.mitetra.cartoon.purchases.PurchasesManager;

public class SMSBillingAssistant implements Purchasable {
	public final static String TAG = "SMSAssistant";
	private Context context;

    public SMSBillingAssistant(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	};

	@Override
	public void verifyPurchaseData(String data, String signature, boolean isNewPurchase) {

	};

	@Override
	public void restorePurchases() {

	};

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public boolean startPurchase(PurchaseCallbackBundle bundle, Activity callTarget) {
		// Every call throws, so any caller that selects this assistant must handle
		// UnsupportedOperationException; no purchase is ever started over SMS.
		throw new UnsupportedOperationException("SMS not yet implemented");
	}

	@Override
	public void onPurchaseSuccess(PurchaseCallbackBundle bundle) {
		Log.i(TAG, "onPurchaseSuccess");
	}

	@Override
	public void onPurchaseFailed(PurchaseCallbackBundle bundle) {
		Log.i(TAG, "onPurchaseFailed");
	}

	@Override
	public void parseRespondPurchaseIntent(Intent purchaseIntent, PurchasesManager callBack) {
		// Only the intent's string form is logged; no extras are read.
		Log.i(TAG, "parsePurchaseIntent: " + purchaseIntent);
	}

}
