/*
 * Block node of the content tree that can own a ContentBlock of nested episodes. The field-based
 * constructor wraps a non-empty episode list in a ContentBlock, while the parsed-item constructor
 * leaves it null. Setting a download key on the block passes the same key to every nested episode.
 */
package biz.mitetra.cartoon.content;

import biz.mitetra.server.rpc.gson.ItemAttributes;
import biz.mitetra.server.rpc.gson.TreeItem;

import java.util.List;

public class TreeNode extends NodeAbstraction {

	private ContentBlock mContentBlock = null;

	public TreeNode(
		int id, int parent_id, String title, String type, String description, long timeEndMc, Resources resources, // init
		String theme, int isnew, int rating, int sort, String subscription_type, // attributes
		int purchase_status, String purchasePrice,
		float priceFloat, String purchaseInappName, String purchaseDwnldKey,
		List<TreeContentNode> blockMovies) { // nested content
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
		// A null or empty list leaves no content block, so callers of getContentBlock must handle
		// null.
		mContentBlock = ((blockMovies==null || blockMovies.size()<1) ? null : new ContentBlock(blockMovies));
	}


	public TreeNode(TreeItem parsedItem, TreeNode parent) {
		super(parsedItem.id,
			parent,
			parsedItem.title, parsedItem.type, parsedItem.description,
			0,
			parsedItem.resources, parsedItem.paymentInfo, parsedItem.attributes
		);
	}
	
	/**
	 * With no parent, parentId becomes -1; the type and other unset parsed fields keep TreeItem's
	 * defaults.
	 */
	public static TreeNode emptyRootNode(int seasonId) {
		// empty root node without parent, so its parentId = -1
		TreeItem emptyParsed = new TreeItem();
		emptyParsed.id = seasonId;
		emptyParsed.title = "root"; // artificially set
		emptyParsed.description = ""; // -//-
		return new TreeNode(emptyParsed, null);
	}
	
	public ContentBlock getContentBlock() {
		return mContentBlock;
	}
	
	/**
	 * The block's own key is set first, and then each nested episode gets the same key; without a
	 * content block only the block itself changes.
	 */
	@Override
	public void setPurchaseDwnldKey(String purchaseDwnldKey) {
		super.setPurchaseDwnldKey(purchaseDwnldKey);
		if (mContentBlock != null) {
			for ( NodeAbstraction n : mContentBlock.getMovies() ) {
				n.setPurchaseDwnldKey(purchaseDwnldKey);
			}
		}
	}

	@Override
	String printNode() {
		// Example: title "Season 1" with id 4 and status 1 gives "Season 1 [4] owned".
		return getTitle() + " [" + getId() + "]" + ((purchaseStatus == 1) ? " owned" : "");
	}

	@Override
	public String toString() {
		return "TreeNode " + super.toString();
	}
	

}
