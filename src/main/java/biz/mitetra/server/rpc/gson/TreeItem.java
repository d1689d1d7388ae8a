/*
 * Tree node that uses only the shared ItemAbstraction fields. Its toString skips type and
 * attributes.
 */
package biz.mitetra.server.rpc.gson;

public class TreeItem extends ItemAbstraction{
	@Override
    public String toString() {
        return "TreeItem [id=" + id + ", parent=" + parent + ", title=" + title + ", description=" + description + ", resources=" + resources
                + ", paymentInfo=" + paymentInfo + "]";
    }
}
