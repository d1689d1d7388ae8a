/*
 * Holds the display attributes of an item: theme, a new flag, rating, sort order and subscription
 * type.
 */
package biz.mitetra.server.rpc.gson;

import com.google.gson.annotations.SerializedName;

public class ItemAttributes {
    public String theme;
    /**
     * The JSON key is "new", a Java keyword, so the annotation maps it onto new2; the constructor
     * takes the same value as isnew.
     */
    @SerializedName("new")
    public int new2;
    public int rating;
    public int sort;
    public String subscription_type;

    public ItemAttributes(String theme, int isnew, int rating, int sort, String subscription_type) {
        this.theme = theme;
        this.new2 = isnew;
        this.rating = rating;
        this.sort = sort;
        this.subscription_type = subscription_type;
    }

    @Override
    public String toString() {
        // Prints new2 under the label isnew, matching the constructor parameter.
        return "TreeItemAttributes [theme=" + theme + ", isnew=" + new2 + ", rating=" + rating + ", sort=" + sort + ", subscription_type=" + subscription_type + "]";
    }

}
