/*
 * Abstract node of the content tree that holds the id, parent id, a lazily created child list,
 * text fields, attributes and purchase state shared by block nodes and episode nodes. A node can
 * copy purchase state from a parent through pullParentPurchaseInfo, and isBuyed and isBuyedSubscr
 * read it back. printTree walks the children recursively and draws box-line connectors, either
 * into a returned string or into the verbose log. Each subclass supplies its own label through
 * printNode. compareTo orders nodes by parent id and then by the attributes' sort value.
 */
package biz.mitetra.cartoon.content;

import android.text.TextUtils;
import android.util.Log;

import biz.mitetra.server.rpc.gson.ItemAttributes;
import biz.mitetra.server.rpc.gson.ItemPaymentInfo;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the nodes of the content tree.
 * 
 */
public abstract class NodeAbstraction implements Comparable<NodeAbstraction> {
	
	protected int id;
	protected int parentId;
	/**
	 * Left null until getChildren first runs; print and printToLog test for null, so printing
	 * never creates the list.
	 */
	protected List<NodeAbstraction> children;
	protected String title, type;
	protected String description;
	protected Resources resources;
	protected ItemAttributes attributes;

	/**
	 * Value 1 counts as purchased for isBuyed and for the printNode labels; any other value counts
	 * as not purchased.
	 */
	protected int purchaseStatus;
	protected String purchasePrice;
	protected float purchasePriceFloat;
	/**
	 * Compared against System.currentTimeMillis, so it holds an end time in epoch milliseconds;
	 * the parsed-item constructors pass 0.
	 */
	protected long timeEndMc;
	
	protected String purchaseInappName, purchaseDwnldKey;
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parent_id) {
		this.parentId = parent_id;
	}

	/**
	 * Creates and stores an empty list on the first call, so callers can add children through the
	 * returned list and never receive null.
	 */
	public List<NodeAbstraction> getChildren() {
		if (children==null) {
			children = new ArrayList<NodeAbstraction>();
		}
		return children;
	}

	public void setChildren(List<NodeAbstraction> children) {
		this.children = children;
	}

	public String getTitle() {
		return title;
	}
	
	public String getType() {
		return type;
	}

	/**
	 * Delegates to the shared NodeUtils instance, whose getSeasonName returns the node's title.
	 */
	public String getTitleSeason() {
		return NodeUtils.getInstance().getSeasonName(this);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Resources getResources() {
		return resources;
	}

	public ItemAttributes getAttributes() {
		return attributes;
	}

	public void setAttributes(ItemAttributes attributes) {
		this.attributes = attributes;
	}

	public int getPurchaseStatus() {
		return purchaseStatus;
	}

	public void setPurchaseStatus(int purchaseStatus) {
		this.purchaseStatus = purchaseStatus;
	}

	public String getPurchasePrice() {
		return purchasePrice;
	}
	
	public void setPurchasePrice(String purchasePrice) {
		this.purchasePrice = purchasePrice;
	}
	
	public float getPurchasePriceFloat() {
		return purchasePriceFloat;
	}

	public String getPurchaseInappName() {
		return purchaseInappName;
	}
	
	public String getPurchaseDwnldKey() {
		return purchaseDwnldKey;
	}

	public void setPurchaseDwnldKey(String purchaseDwnldKey) {
		this.purchaseDwnldKey = purchaseDwnldKey;
	}

	/**
	 * Keeps a non-empty own in-app name and copies the parent's only when its own is empty. It
	 * returns false only when both names are empty, and the name then stays empty.
	 */
	public boolean updatePurchaseInappName(NodeAbstraction parent) {
		boolean res = true;
		if ( TextUtils.isEmpty(purchaseInappName) ) {
			String blockInappName = parent.getPurchaseInappName();
			if ( TextUtils.isEmpty(blockInappName) ) {
				res = false; // can not pull Inapp
			} else {
				purchaseInappName = blockInappName;
			}
		}
		return res;
	}
	
	/**
	 * The returned value reflects only the in-app name step. The price is copied only when this
	 * node's price is empty and the parent's is not.
	 */
	public boolean pullParentPurchaseInfo(NodeAbstraction parent) {
		boolean res = updatePurchaseInappName(parent);
		if ( TextUtils.isEmpty(purchasePrice) ) {
			String price = parent.purchasePrice;
			if ( ! TextUtils.isEmpty(price) ) {
				purchasePrice = price;
			}
		}
		// always set purchaseStatus from parent node
		purchaseStatus = parent.purchaseStatus;
		return res;
	}

	public boolean isBuyed() {
		return purchaseStatus == 1; // in subscription period or one-time purchase
	}

	public boolean isBuyedSubscr() {
		// Needs status 1 and an end time still in the future, so a node built with timeEndMc 0 is
		// never a live subscription.
		return isBuyed() && (timeEndMc > System.currentTimeMillis());
	}

	public boolean isContainPurchaseKey() {
		return ! TextUtils.isEmpty(purchaseDwnldKey);
	}
	
	/**
	 * With logging true, each line goes to the verbose log and the method returns null; otherwise
	 * the whole tree comes back as one string.
	 */
	public String printTree(boolean logging) {
		if (!logging) {
			return print("", true);
		} else {
			printToLog("", true);
			return null;
		}
	}
	
	/**
	 * For a root with two children the output is "└── root [1]", then "    ├── a [2]" and "    └──
	 * b [3]". The tail flag picks the corner connector and decides whether deeper lines continue
	 * with a vertical bar or with blank space.
	 */
	protected String print(String prefix, boolean isTail) {
		StringBuilder ret = new StringBuilder();
		ret.append(prefix + (isTail ? "└── " : "├── ") + printNode() + "\n");
		if(children != null) {
			// Loops only to size minus one so the last child can be printed separately as the
			// tail; with no children, both this loop and the following check are skipped.
			for(int i = 0; i < children.size() - 1; i++) {
				ret.append(children.get(i).print(prefix + (isTail ? "    " : "│   "), false));
			}
			if(children.size() >= 1) {
				ret.append(children.get(children.size() - 1).print(prefix + (isTail ?"    " : "│   "), true));
			}
		}
		return ret.toString();
	}
	
	/**
	 * Mirrors print line for line, but sends each row to Log.v with an empty tag instead of
	 * collecting the rows.
	 */
	protected void printToLog(String prefix, boolean isTail) {
		Log.v("", prefix + (isTail ? "└── " : "├── ") + printNode() + "\n");
		if(children != null) {
			for(int i = 0; i < children.size() - 1; i++) {
				children.get(i).printToLog(prefix + (isTail ? "    " : "│   "), false);
			}
			if(children.size() >= 1) {
				children.get(children.size() - 1).printToLog(prefix + (isTail ?"    " : "│   "), true);
			}
		}
	}
	
	abstract String printNode();
	
	/**
	 * Builds a node from parsed server data. Price, in-app name and download key start null and
	 * can be filled later through pullParentPurchaseInfo or setPurchaseDwnldKey.
	 */
	protected NodeAbstraction(int id, TreeNode parent, String title, String type, String description, long timeEndMc, JsonElement resources, 
			ItemPaymentInfo paymentInfo, ItemAttributes attributes) {
		this(
			id,
			(parent != null ? parent.getId() : -1), // ignore id for top level nodes
			title,
			type,
			description,
			timeEndMc,
			resJsonToObject(resources),
			paymentInfo,
			attributes,
			0, null, 0, // by default, not purchased by one-time purchase or subscription
			null, null
		);
	}
	
	protected NodeAbstraction(
		int id, int parent_id, String title, String type, String description, long timeEndMc, Resources resources, ItemPaymentInfo paymentInfo, ItemAttributes attributes,
		int purchaseStatus, String purchasePrice, float purchasePriceFloat,
		String purchaseInappName, String purchaseDwnldKey) {
		this.id = id;
		this.parentId = parent_id;
		this.title = title;
		this.type = type;
		this.description = description;
		this.resources = resources;
		this.attributes = attributes;
		this.purchaseStatus = purchaseStatus;
		this.purchasePrice = purchasePrice;
		this.purchasePriceFloat = purchasePriceFloat;
		this.children = null; // create as empty list on first get call
		this.timeEndMc = timeEndMc;
		this.purchaseInappName = purchaseInappName;
		this.purchaseDwnldKey = purchaseDwnldKey;
	}

	private static JsonElement resStrToJson(String str) {
		Gson gson = new Gson();
		return gson.fromJson(str, JsonElement.class);
	}
	
	private static Resources resJsonToObject(JsonElement json) {
	    return null;
	}
	
	@Override
	public String toString() {
		return "NodeAbstraction [id=" + id + ", parentId=" + parentId
				+ ", children=" + children + ", title=" + title + ", description="
				+ description + ", resources=" + resources + ", attributes="
				+ attributes + ", purchaseStatus=" + purchaseStatus
				+ ", purchasePrice=" + purchasePrice + ", purchaseInappName="
				+ purchaseInappName + ", purchaseDwnldKey=" + purchaseDwnldKey
				+ "], hash = "
				+ super.toString();
	}
	
	@Override
    public int compareTo(NodeAbstraction another) {
		// Nodes with different parents order by parent id, so parent 3 sorts before parent 5 (3 -
		// 5 = -2). Siblings order by attributes.sort, so both nodes then need non-null attributes.
		return (parentId == another.parentId) ? 
				this.attributes.sort - another.attributes.sort : 
					this.parentId - another.parentId;
	}
	
	/**
	 * Holds one shared instance, created on the first getInstance call and reused on every later
	 * call.
	 */
	static class NodeUtils {

		protected static NodeUtils instance;

		static NodeUtils getInstance() {
			if (instance == null) {
				instance = new NodeUtils();
			}
			return instance;
		}
		
		protected String getSeasonName(NodeAbstraction node) {
			return node.getTitle();
		}

	}

}
