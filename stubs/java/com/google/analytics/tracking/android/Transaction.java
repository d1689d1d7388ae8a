// Stand-in for the Google Analytics v2 SDK's e-commerce Transaction: a plain record for the log.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public final class Transaction {
	private final String text;
	private final List<String> items = new ArrayList<String>();

	private Transaction(String text) {
		this.text = text;
	}

	public void addItem(Item item) {
		items.add(item.text);
	}

	@Override
	public String toString() {
		return text + " items=" + items;
	}

	public static final class Builder {
		private final String id;
		private final long totalMicros;
		private String affiliation, currency;
		private long taxMicros, shippingMicros;

		public Builder(String transactionId, long totalCostInMicros) {
			id = transactionId;
			totalMicros = totalCostInMicros;
		}

		public Builder setAffiliation(String affiliation) {
			this.affiliation = affiliation;
			return this;
		}

		public Builder setTotalTaxInMicros(long micros) {
			taxMicros = micros;
			return this;
		}

		public Builder setShippingCostInMicros(long micros) {
			shippingMicros = micros;
			return this;
		}

		public Builder setCurrencyCode(String currency) {
			this.currency = currency;
			return this;
		}

		public Transaction build() {
			return new Transaction(id + " " + totalMicros + " " + currency + " tax=" + taxMicros
					+ " shipping=" + shippingMicros + " affiliation=" + affiliation);
		}
	}

	public static final class Item {
		private final String text;

		private Item(String text) {
			this.text = text;
		}

		public static final class Builder {
			private final String text;
			private String category;

			public Builder(String sku, String name, long priceInMicros, long quantity) {
				text = sku + " '" + name + "' " + priceInMicros + " x" + quantity;
			}

			public Builder setProductCategory(String category) {
				this.category = category;
				return this;
			}

			public Item build() {
				return new Item(text + " " + category);
			}
		}
	}
}
