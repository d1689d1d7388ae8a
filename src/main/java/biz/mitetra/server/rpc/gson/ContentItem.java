/*
 * Adds a content version and movie and trailer entries to the fields shared with TreeItem through
 * ItemAbstraction.
 */
package biz.mitetra.server.rpc.gson;

public class ContentItem extends ItemAbstraction {
	public int contentVersion;
	public ContentItemContentInfo content;
	
	@Override
    public String toString() {
		// Lists every inherited field except type.
		return "ContentItem [contentVersion=" + contentVersion + ", content=" + content + ", id=" + id
				+ ", parent=" + parent + ", title=" + title + ", description=" + description + ", resources="
				+ resources + ", paymentInfo=" + paymentInfo + ", attributes=" + attributes + "]";
	}
}
