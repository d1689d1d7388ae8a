/*
 * Episode leaf of the content tree. It adds a content version, a download status, movie and
 * trailer content info, and a link to the block node that contains it. It is built either from a
 * parsed server item or from individual stored fields; in the second case the content info is
 * assembled from the given sizes and versions.
 */
package biz.mitetra.cartoon.content;

import biz.mitetra.server.rpc.gson.ContentItem;
import biz.mitetra.server.rpc.gson.ContentItemContentInfo;
import biz.mitetra.server.rpc.gson.ItemAttributes;
import biz.mitetra.server.rpc.gson.VideoContentEntry;
import biz.mitetra.server.rpc.gson.VideoContentProtocols;

public class TreeContentNode extends NodeAbstraction {
	
	private int contentVersion;
	private int downloadStatus;
	private ContentItemContentInfo content;
	/**
	 * Stays null after the field constructor until setParentBlockNode is called.
	 */
	private TreeNode mParentBlockNode;
	
	public int getContentVersion() {
		return contentVersion;
	}

	public void setContentVersion(int contentVersion) {
		this.contentVersion = contentVersion;
	}

	public ContentItemContentInfo getContent() {
		return this.content;
	}
	
	public void setContent(ContentItemContentInfo content) {
		this.content = content;
	}
	
	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public TreeNode getParentBlockNode() {
		return mParentBlockNode;
	}

	/**
	 * The field is assigned before the block is notified, so it stays set even when the
	 * notification throws, for example because the parent or its content block is null. Such
	 * exceptions are only printed.
	 */
	public void setParentBlockNode(TreeNode mParentBlockNode) {
		this.mParentBlockNode = mParentBlockNode;
		// after parent set - set to him current position in list
		try {
			mParentBlockNode.getContentBlock().setSelectedPosInBlockWithNodeId(this.id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	String printNode() {
		// Example: title "Pilot" with id 7 and status 1 gives "episode Pilot [7] owned".
		return "episode " + title + " [" + id + "]" + ((purchaseStatus == 1) ? " owned" : "");
	}
	
	/**
	 * Passes 0 as the end time, so isBuyedSubscr is false for nodes built this way.
	 */
	public TreeContentNode(ContentItem parsedItem, TreeNode parent) {
		super(parsedItem.id,
				parent,
				parsedItem.title,
				parsedItem.type,
				parsedItem.description,
				0,
				parsedItem.resources, 
				parsedItem.paymentInfo, 
				parsedItem.attributes);
				
		contentVersion = parsedItem.contentVersion;
		content = parsedItem.content;
		downloadStatus = 0; // by default, not downloaded
	}

	/**
	 * Passes null as paymentInfo and builds the attributes from the separate values; the purchase
	 * fields come straight from the arguments.
	 */
	public TreeContentNode(
			int id, int parent_id, String title, String type, String description, long timeEndMc, Resources resources, // init
			String theme, int isnew, int rating, int sort, String subscription_type, // attributes
			int purchase_status, String purchasePrice,
			float priceFloat, String purchaseInappName, String purchaseDwnldKey,
			int contentVersion, int duration, int movieVersion, boolean movieIsHls, int movieHttpSize, int trailerVersion,
			int downloadStatus) {
		super(id, parent_id, title, type, description, timeEndMc, resources, null, new ItemAttributes(
				theme,
				isnew,
				rating,
				sort,
				subscription_type
			),
			purchase_status,
			purchasePrice, priceFloat,
			purchaseInappName, purchaseDwnldKey);

		this.contentVersion = contentVersion;
		this.downloadStatus = downloadStatus;
		
		content = new ContentItemContentInfo();
		content.movie = new VideoContentEntry(
				duration,
				movieVersion,
				new VideoContentProtocols(
					movieHttpSize,
					movieIsHls
				)
			);
		// A trailerVersion of -1 or lower leaves content.trailer unset; any other value adds a
		// trailer entry with the fixed duration 100.
		if ( trailerVersion>-1 ) {
			content.trailer = new VideoContentEntry(
					100, // trailer duration
					trailerVersion,
					new VideoContentProtocols(-1, true)
				);	
		}
		
		this.mParentBlockNode = null; // will be set later
	}
	
	@Override
	public String toString() {
		return "TreeContentNode [contentVersion=" + contentVersion
				+ ", content=" + content
				+ ", downloadStatus=" + downloadStatus
				+ ", toString()=" + super.toString() + "]";
	}
	
}
