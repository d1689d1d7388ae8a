/*
 * Carries the buy button, GUI handler and item for one pending purchase. PurchasesManager caches
 * it by item id until the purchase succeeds or fails. It records its creation time so callers can
 * test its age.
 */
package biz.mitetra.cartoon.purchases;

import android.os.Handler;
import android.view.View;

import biz.mitetra.cartoon.content.NodeAbstraction;

public class PurchaseCallbackBundle {

	/**
	 * associated BUY button of item being purchased
	 */
	private View btnBuy;

	private Handler mGUIStateHandler;

	private NodeAbstraction purchasingItem;

	private long createTime = 0L;
	/**
	 * 10 * 60 * 1000 = 600000 ms, ten minutes.
	 */
	private static final int LIFETIME = 10 * 60 * 1000;

	/**
	 * bundle contains all info for next purchase-callback
	 * 
	 * @param btnBuy
	 * @param _GUIStateHandler
	 * @param purchasingItem
	 */
	PurchaseCallbackBundle(View btnBuy, Handler _GUIStateHandler,
			NodeAbstraction purchasingItem) {
		this.btnBuy = btnBuy;
		this.mGUIStateHandler = _GUIStateHandler;
		this.purchasingItem = purchasingItem;
		this.createTime = System.currentTimeMillis();
	}

	public View getBtnBuy() {
		return btnBuy;
	}

	public NodeAbstraction getPurchasingItem() {
		return purchasingItem;
	}

	public void setPurchasingItem(NodeAbstraction purchasingItem) {
		this.purchasingItem = purchasingItem;
	}

	public void notifyStatusChanged() {
		// With no handler or no item, nothing is sent.
		if (this.mGUIStateHandler != null && this.purchasingItem != null) {
			// The message's what field carries the item id, so receivers can tell which item
			// changed.
			this.mGUIStateHandler.sendEmptyMessage(this.purchasingItem.getId());
		}
	}

	public boolean keepAlive() {
		// With creation time t, this is still true at t+599999 ms and false from t+600000 ms.
		return (System.currentTimeMillis() - createTime < LIFETIME);
	}

	public void recycle() {
		try {
			this.finalize();
		} catch (Throwable e) {

			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "PurchaseCallbackBundle [btnBuy=" + btnBuy + ", purchasingItem="
				+ purchasingItem + "]";
	}

}
