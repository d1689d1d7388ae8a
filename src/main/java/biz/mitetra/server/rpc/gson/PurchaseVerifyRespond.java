/*
 * Holds a purchase verification reply with the payment and transaction id. Error stays a raw
 * JsonElement, so any error shape parses.
 */
package biz.mitetra.server.rpc.gson;

import com.google.gson.JsonElement;

public class PurchaseVerifyRespond  {
	public Payment payment;
	public String transactionId;
	public JsonElement  error;
	
	@Override
	public String toString() {
		return "PurchaseVerifyRespond [payment=" + payment + ", transactionId="
				+ transactionId + ", error=" + error + "]";
	}
}
