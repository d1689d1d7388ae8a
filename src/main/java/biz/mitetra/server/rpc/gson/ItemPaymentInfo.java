/*
 * Marks an item free or not and links its Google Play product. The constructor stores both values
 * as given, including a null googleplay.
 */
package biz.mitetra.server.rpc.gson;

public class ItemPaymentInfo {
	 	 
	 public boolean free;
	 public GoogleInappInfo googleplay;
	 
	 
	 public ItemPaymentInfo(boolean free,
			GoogleInappInfo googleplay) {
		this.free = free;
		this.googleplay = googleplay;
	}


	@Override
    public String toString() {
        return "TreeItemPaymentInfo [free=" + free + ", itunes=" + googleplay + "]";
    }
}
