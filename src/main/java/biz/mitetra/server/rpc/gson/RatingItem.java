/*
 * Pairs an item id with an int rating.
 */
package biz.mitetra.server.rpc.gson;

public class RatingItem {
    public int id;
    public int rating;

    @Override
    public String toString() {
        return "RatingItem [id=" + id + ", rating=" + rating + "]";
    }

}
