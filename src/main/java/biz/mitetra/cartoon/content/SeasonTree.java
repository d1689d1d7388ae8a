/*
 * Flattens a season's node list into a play order of episodes and walks that order with a
 * forward-only cursor. A block node contributes its content block's movies after pulling the
 * block's info down to them. Episode nodes are added as they are, and other node types are
 * skipped. The position starts at the requested episode or at index 0 and advances only through
 * moveToNext, while size is fixed once the list is built.
 */
package biz.mitetra.cartoon.content;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SeasonTree {
	
	private final String TAG = "SeasonTree";

	private List<TreeContentNode> plainList = new ArrayList<TreeContentNode>();
	private List<? extends NodeAbstraction> rawList;
	private int position = -1;
	private int size = -1;
	private int seasonId;
	
	/**
	 * Only stores the raw list, so position and size stay -1 and plainList stays empty;
	 * noMoreEpisodes then reports true.
	 */
	public SeasonTree(List<NodeAbstraction> list) {
		this.rawList = list;
	}
	
	public SeasonTree(List<? extends NodeAbstraction> list, int firstNodeId, int seasonId) {
		this.rawList = list;
		
		for (NodeAbstraction n : list) {
			if (n instanceof TreeNode) {
				TreeNode block = (TreeNode) n;
				block.getContentBlock().pullInfoFromParent(block); // pull info from block to all nested episodes
				plainList.addAll(block.getContentBlock().getMovies());
			} else if (n instanceof TreeContentNode) {
				plainList.add((TreeContentNode) n);
			}
		}
		size = plainList.size();
		
		if (firstNodeId > 0) {
			resetPosition(firstNodeId);
		} else {
			position = 0; // first in list, without menu request
		}
		
		this.seasonId = seasonId;

		Log.d(TAG, "init, size = " + size + ", list = " + plainList);
	}

	/**
	 * Works on the raw list, not the flattened one. End titles "1" and "5" give "1-5", a single
	 * node gives its own title, and an empty or null list gives null.
	 */
	public String getRangeEpisodes() {
		String ret = null;
		
		if (rawList!=null && rawList.size()>0) {
			if (rawList.size()==1) {
				NodeAbstraction firstNode = rawList.get(0);
				ret = (firstNode == null ? null : firstNode.title);
			} else {
				int lastIndex = rawList.size()-1;
				NodeAbstraction firstNode = rawList.get(0);
				NodeAbstraction lastNode = rawList.get(lastIndex);
				ret = (firstNode == null ? null : firstNode.title) + "-" + (lastNode == null ? null : lastNode.title);
			}
		}
		
		return ret;
	}
	
	public TreeContentNode getNextMovie() {
		// Returns null at the last episode instead of reading past the end.
		return (noMoreEpisodes()) ? null : plainList.get(position + 1);
	}
	
	public TreeContentNode getCurrentMovie() {
		return plainList.get(position);
	}
	
	public boolean moveToNext() {
		if (noMoreEpisodes()) {
			return false; // illegal state, or no episodes
		} else {
			position++;
			return true;
		}
	}
	
	/**
	 * Falls back to position 0 when no flattened episode has the given id.
	 */
	private void resetPosition(int firstNodeId) {
		this.position = 0;
		int index = 0;
		while (index < plainList.size()) {
			TreeContentNode n = plainList.get(index);
			if (n.getId() == firstNodeId) {
				this.position = index;
				break;
			}
			index++;
		}
	}

	public int getSeasonId() {
		return seasonId;
	}

	public boolean noMoreEpisodes() {
		// Example: with size 3 and position 2, 3 >= 3, so the current episode is the last one.
		return (position + 1 >= size);
	}

	public int size() {
		return size;
	}
	
	/**
	 * Episodes taken from a block are not in the raw list themselves, so the method returns the
	 * raw node whose id matches the episode's parent id. contains relies on equals, which
	 * NodeAbstraction does not override, so it checks identity.
	 */
	public NodeAbstraction getPurchasableNode(TreeContentNode episodeNode) {
		if ( ! rawList.contains(episodeNode) ) {
			for (NodeAbstraction node : rawList) { // find parent or null
				if ( node.getId() == episodeNode.getParentId() ) {
					return node;
				}
			}
			return null;
		} else { // already in base list
			return episodeNode;
		}
	}

}
