/*
 * Holds only a key string, which is null when the JSON has no key.
 */
package biz.mitetra.server.rpc.gson;

public class PaymentInfo {
	public String key;
}
