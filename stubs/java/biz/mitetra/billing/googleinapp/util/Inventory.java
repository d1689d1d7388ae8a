// Stand-in for the billing wrapper's Inventory: a plain list of owned purchases (empty unless a test adds one).
package biz.mitetra.billing.googleinapp.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	private final List<Purchase> purchases = new ArrayList<Purchase>();

	/** For tests: adds an owned purchase. */
	public void addPurchase(Purchase purchase) {
		purchases.add(purchase);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(purchases);
	}

	@Override
	public String toString() {
		return "Inventory " + purchases;
	}
}
