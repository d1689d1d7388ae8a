/*
 * Describes a Google Play in-app product by id. Price and currency are kept as strings exactly as
 * supplied to the constructor, not as numbers.
 */
package biz.mitetra.server.rpc.gson;

public class GoogleInappInfo {
    public String id;
    public String price;
    public String currency;

    public GoogleInappInfo(String id, String price, String currency) {
        this.id = id;
        this.price = price;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return "GoogleInappInfo [id=" + id + ", price=" + price + ", currency=" + currency + "]";
    }

}
