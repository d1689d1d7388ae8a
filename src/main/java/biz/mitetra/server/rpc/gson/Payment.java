/*
 * Links an internal int product id to an external string id and a key. The empty constructor
 * allows building before the fields are set, as when parsed from JSON; the other constructor sets
 * all three at once.
 */
package biz.mitetra.server.rpc.gson;

public class Payment {
	public int internalProductId;
	public String externalProductId;
	public String key;
	
	public Payment(){}
    
	public Payment(int internalProductId, String externalProductId, String key) {
		this.internalProductId = internalProductId;
		this.externalProductId = externalProductId;
		this.key = key;
	}

	@Override
    public String toString() {
		return "Payment [internalProductId=" + internalProductId + ", externalProductId=" + externalProductId
				+ ", key=" + key + "]";
	}
}
