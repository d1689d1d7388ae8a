// Stand-in for the billing wrapper's Purchase: the purchase data JSON and its signature, as given.
package biz.mitetra.billing.googleinapp.util;

public class Purchase {
	private final String originalJson;
	private final String signature;

	public Purchase(String originalJson, String signature) {
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase " + originalJson;
	}
}
