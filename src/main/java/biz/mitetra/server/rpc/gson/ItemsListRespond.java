/*
 * Holds an items list reply: tree and content items, ids of deleted items, the last item version
 * and options.
 */
package biz.mitetra.server.rpc.gson;

import java.util.List;

public class ItemsListRespond{
	 public int lastItemVersion;
	 /**
	  * Ids listed as deleted; this is null, not an empty list, when the JSON has no deleted key.
	  */
	 public List<Integer> deleted;
	 public List<TreeItem> tree;
	 public List<ContentItem> content;
	 public ItemsListOptions options;
	 
	/**
	 * Reads options.disablePayments, or null where the parsed JSON has no options.
	 */
	@Override
    public String toString() {
		return "ItemsListRespond [tree=" + tree + ", content=" + content
				+ ", deleted=" + deleted + ", lastItemVersion=" + lastItemVersion + ", disablePayments=" + (options == null ? null : options.disablePayments) + "]";
	}
}
