/*
 * Broadcast receiver that creates PurchasesManager if needed, then passes each received intent to
 * it for parsing.
 */
package biz.mitetra.cartoon.purchases;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PurchaseReciever extends BroadcastReceiver {

	private final String TAG = "PurchaseReciever";

	private static Purchasable purchaseHandler;

	void setPurchaseHandler(Purchasable _purchaseHandler) {
		purchaseHandler = _purchaseHandler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");
		// The broadcast can arrive when no manager exists yet, so one is built from the receiver's
		// context.
		if (PurchasesManager.getInstance() == null) {
			PurchasesManager.init(context);
		}
		// Null is passed safely, because parsePurchaseIntent hands the manager itself to the
		// assistant.
		PurchasesManager.getInstance().parsePurchaseIntent(intent, null);
	}
}
