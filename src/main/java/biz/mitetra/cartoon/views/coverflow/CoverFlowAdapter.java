/*
 * Keeps the node list behind a cover-flow gallery and maps gallery positions onto it. When the
 * list is longer than a threshold, the reported count becomes Integer.MAX_VALUE, positions wrap
 * with modulo in getItemId and getItem, and getOrigin gives a central start position.
 * navigateToNewDataSet replaces the list and pushes the parent id; navigateBack pops it, reloads
 * that level from the database and returns where the previous parent sits. Every list change goes
 * through notifyDataSetChanged, which clears the cached resource lists and recomputes the count.
 * Subclasses supply the views and load their resources in assignResources.
 */
package biz.mitetra.cartoon.views.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import biz.mitetra.cartoon.MyCoreApplication;
import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.content.TreeNode;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.utils.Constants;
import biz.mitetra.cartoon.views.coverflow.item.NodeScreenshotsAdapter;
import biz.mitetra.server.general.DownloadAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.WeakHashMap;

public abstract class CoverFlowAdapter extends BaseAdapter {
    
    protected final String TAG = "CoverFlowAdapter";
    
    protected LayoutInflater mInflator;
    
    protected NodeAbstraction rootNode;
    private DBAdapter mDB;
    ContentStorageAdapter mContentStorageAdapter;
    
    // cache for movie covers bitmaps
    protected WeakHashMap<String, Bitmap> coversCache = new WeakHashMap<String, Bitmap>();
    
    /**
     * Keyed by int; emptied on every notifyDataSetChanged, so entries never outlive a data change.
     */
    private SparseArray<List<String>> mCachedResList = new SparseArray<List<String>>();
    
    protected SparseArray<NodeScreenshotsAdapter> mFlippersList = new SparseArray<NodeScreenshotsAdapter>();
    
    /**
     * Parent ids pushed by navigateToNewDataSet and popped by navigateBack; its size is the number
     * of levels drilled down.
     */
    private Stack<Integer> mNavigateStack = new Stack<Integer>();
    
    // views cache, holding adapter views to perform re-binding
    protected WeakHashMap<Integer, View> adapterViewsMap = new WeakHashMap<Integer, View>();
    
    protected List<NodeAbstraction> mNodeItems;
    
    protected ActionButtonsListener contentClickListener;
    
    protected String mEpisodeTitleText;
    
    protected int mCurrentDefaultPreview;
    
    /**
     * Either the real list size or Integer.MAX_VALUE; set only by updateNodesSize and returned by
     * getCount.
     */
    private int mNodesSize;

	/**
	 * setMoviesList sets it to 5; it is not read in this class.
	 */
	protected int contentChanged = 0; // var for setting animation. 
	
	protected Typeface mFont;
    
    /**
     * Stays zero unless a subclass sets it; with zero, wrapUpLongTitle finds no space before index
     * 1 and returns titles unchanged.
     */
    protected int COVER_TEXT_MAX_LENGTH; // max symbols count in one line in cover text 
    
    protected Typeface getFont(){
    	return ContentStorageAdapter.getInstance().getFontAppetite();
    }
    
    public CoverFlowAdapter(Context c, List<? extends NodeAbstraction> newMoviesList,
            int useWinx, NodeAbstraction rootNode) {
        mDB = DBAdapter.getInstance();
        mDB.open(c);
        mContentStorageAdapter = ContentStorageAdapter.getInstance();
        
        // Copies the caller's list, so the clear in setMoviesList and navigateBack never touches
        // it.
        mNodeItems = new ArrayList<NodeAbstraction>(newMoviesList);
        this.rootNode = rootNode;
        updateNodesSize();
        
        resetDownloadingStatuses();
        
        mInflator = LayoutInflater.from(c);
        assignResources(c);
        
        if (getCountReal() < 1) {
            Log.e(MyCoreApplication.getAppTag(), "CoverFlowAdapter init failed, fetched 0 nodes");            
        } else {
            Log.v(TAG, "init.  size = " + mNodeItems.size() + ", useWinx = " + useWinx
            		+ ", mNodesSize = " + mNodesSize);
        }
        
        mFont = getFont();
    }
    
    protected abstract void assignResources(Context c);
    
    @Deprecated
    private void resetDownloadingStatuses() {
        List<Integer> itemsInProgress = new ArrayList<Integer>();
        // 1st level
        int size = mNodeItems.size();
        for (int i = 0; i < size; i++) {
            if (mNodeItems.get(i) instanceof TreeContentNode) {
                TreeContentNode node = (TreeContentNode) mNodeItems.get(i);
                // 99 - downloading in progress, 0 - not downloaded
                if (node.getDownloadStatus() == 99 
                        && !DownloadAdapter.getInstance().ressetDownloadingTask(node.getId())) {
                	
                    node.setDownloadStatus(0);
                    mDB.setMovieDownloadStatus(node.getId(), 0);
                    itemsInProgress.add(node.getId());
                }
            } else if (mNodeItems.get(i) instanceof TreeNode) {
                TreeNode node = (TreeNode) mNodeItems.get(i);
                if (node.getContentBlock() != null) {
                    // 2nd level
                    for (TreeContentNode movie : node.getContentBlock().getMovies()) {
                        if (movie.getDownloadStatus() == 99
                                && !DownloadAdapter.getInstance().ressetDownloadingTask(movie.getId())) {
                        	
                            movie.setDownloadStatus(0);
                            mDB.setMovieDownloadStatus(movie.getId(), 0);
                            itemsInProgress.add(movie.getId());
                        }
                    }
                }
            }
            
        }
        if (itemsInProgress.size() > 0) {
            Log.w(TAG, itemsInProgress.size() + " items were in downloading status: " + itemsInProgress);
        }
    }
    
    @Override
    public int getCount() {
        return mNodesSize;
    }

    public int getOrigin() {
        // we need to start at a zero position relative to the list.
        return getCount() == Integer.MAX_VALUE && mNodeItems.size() > 0 
        		? (Integer.MAX_VALUE / 2) - (Integer.MAX_VALUE / 2) % mNodeItems.size() : 0;
    }

    /**
     * 
     * @param id
     * @return relative position in list (not including hidden children) of the element with
     *  the required id
     */
    public int getPositionById(int id) {
        // Returns the index of the node with this id, or of the TreeNode whose content block lists
        // it; in that case it also selects the child inside the block. An id that is not found
        // gives 0, the same as a match at index 0.
        int res = 0;
        outer:
        for (NodeAbstraction node : mNodeItems) {
    		if (node.getId() == id) {
                res += mNodeItems.indexOf(node);
                break;
            }
    		if (node instanceof TreeNode) {
                TreeNode next = (TreeNode) node;
                // the required id may represent a hidden child element
                if (next.getContentBlock() == null) {
                    continue;
                }
                for (Integer movieId : next.getContentBlock().getMoviesId()) {
                    if (movieId == id) {
                    	// set corresponding selected position inside content block (for correct
                    	// content display)
                    	next.getContentBlock().setSelectedPosInBlockWithNodeId(id);
                        res += mNodeItems.indexOf(node);
                        break outer;
                    }
                }
            } 
        }
        return res;
    }

    /**
     * @param nodeId
     * @return node or null, if such node doesn't found
     */
    public NodeAbstraction getNodeById(int nodeId) {
        // For an id that belongs to a child in a content block, returns the parent TreeNode, not
        // the child. Unlike getPositionById, it does not change the block's selection.
        NodeAbstraction node = null;
        outer:
        for (NodeAbstraction next : mNodeItems) {
            if (next.getId() == nodeId) {
                node = next;
                break;
            }
            if (next instanceof TreeNode) {
                TreeNode tNode = (TreeNode) next;
                // the required id may represent a hidden child element
                if (tNode.getContentBlock() == null) {
                    continue;
                }
                for (TreeContentNode child : tNode.getContentBlock().getMovies()) {
                    if (child.getId() == nodeId) {
                        node = tNode;
                        break outer;
                    }
                }
            } 
        }
        return node;
    }

	public int getCountReal() {
		return mNodeItems.size();
	}
    
	@Override
	public NodeAbstraction getItem(int position) {

		// Goes through getItemId, so wrapped positions work. On an empty list, get(0) throws
		// IndexOutOfBoundsException.
		return mNodeItems.get((int) getItemId(position));
	}

	@Override
	public long getItemId(int position) {
		// Folds wrapped positions back into the real list: position 23 with 10 nodes gives 3.
		int count = getCountReal();
		if (count == 0)
			return 0;
		else
			return position % count;
	}
    
    public NodeAbstraction getNodeByView(View senderView) {
    	// The tag must be an Integer index into mNodeItems, a real index and not a wrapped
    	// position. A view without a tag gives null.
    	Object temp = senderView.getTag();
        if (temp == null){
        	return null;
        }
    	int picId = (Integer) temp;
        return mNodeItems.get(picId);
    }

    /**
     * sets new data set for gallery navigate/drill down to next level and adds previous head
     * ID to stack for next navigateBack() navigation
     * @param newNodes
     * @param parentId
     */
    public void navigateToNewDataSet(List<NodeAbstraction> newNodes, int parentId) {
        // The parent id is pushed only after the new list is in place; navigateBack later reloads
        // the level under it.
        setMoviesList(newNodes);
        mNavigateStack.push(parentId);
    }
    
    /**
     * Refills the same list instance in place; notifyDataSetChanged then recomputes the count from
     * the new size.
     */
    public void setMoviesList(List<? extends NodeAbstraction> newNodes) {
        mNodeItems.clear();
        mNodeItems.addAll(newNodes);
        notifyDataSetChanged();
        // for setting gallery animation
        contentChanged = 5;
    }

    public void updateMovieIfExists(TreeContentNode movie) {
        // Each match is cast to TreeContentNode, so a matching node of another type throws
        // ClassCastException. Observers are notified once per match.
        for (NodeAbstraction node : mNodeItems) {
            if (node.getId() == movie.getId()) {
                Log.d("CoverFlowAdapter", "updateMovieIfExists, updating movie " + movie.getId());
                TreeContentNode next = (TreeContentNode) node;
                next.setDownloadStatus(movie.getDownloadStatus());
                notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public void notifyDataSetChanged() {
        // The base class notifies observers; then the cache is dropped and the count updated, so
        // getCount follows the new list.
        super.notifyDataSetChanged();
        mCachedResList.clear();
        updateNodesSize();
        Log.v(TAG, "notifyDataSetChanged(), mNodesSize = " + mNodesSize);
    }
    
    private void updateNodesSize() {
        // Above the threshold, the count is Integer.MAX_VALUE, which gives endless scrolling
        // through modulo positions.
        mNodesSize = mNodeItems.size() > Constants.CAROUSEL_INFINITY_SCROLL_THRESHOLD ? Integer.MAX_VALUE : mNodeItems.size();
    }
    
    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);
    
    public void setOnItemButtonsClickListener(ActionButtonsListener listener) {
    }
    
    /**
     * Breaks at the last space at or before the limit and recurses on the rest. With limit 10,
     * "Tom and Jerry show" breaks at the space at index 7 into "Tom and" and "Jerry show"; the
     * second part is 10 long, so it stays whole. A long title with no space, or only a leading
     * one, stays on one line.
     */
    public String wrapUpLongTitle(String longTitle) {
        String wrappedTitle = longTitle;
        String recursiveWrapped = "";
        if (wrappedTitle.length() > COVER_TEXT_MAX_LENGTH) {
            int wrapPosition = wrappedTitle.lastIndexOf(' ', COVER_TEXT_MAX_LENGTH);
            if (wrapPosition > 0) {
                recursiveWrapped = wrapUpLongTitle(wrappedTitle.substring(wrapPosition + 1));
                wrappedTitle = wrappedTitle.substring(
                        0, wrapPosition) + "\n" + recursiveWrapped;
            }
        }
        return wrappedTitle;
    }
    
    protected String splitUpLongTitle(String longTitle) {
    	// Drops the colon and the character after it. "Cats: Fun" has the colon at 4, and 6 < 9,
    	// so it becomes "Cats\nFun". A colon at index 0, or one too near the end, leaves the title
    	// unchanged.
    	int splitPosition = longTitle.indexOf(':');
    	if (splitPosition > 0 && splitPosition + 2 < longTitle.length()) {
    		return longTitle.substring(0, splitPosition) 
    				+ "\n" + longTitle.substring(splitPosition + 2);
    	} else {
    		return longTitle;
    	}
    }
    
    /**
     * navigate back/up to the previous level
     * @return -1 if there is no previous node to go
     */
    public int navigateBack(final Context context) {
        // Returns -1 when the stack is empty, when the database fails to open, or when the level
        // is empty; in the last two cases the id has already been popped. Otherwise returns the
        // index of the previous parent in the reloaded list, or 0 if it is absent.
        int headPosition = -1;
        if (mNavigateStack != null && mNavigateStack.size() >= 1) {
            List<NodeAbstraction> nodes = null;
            int nodesParentId = mNavigateStack.pop();
            // Read before the list is replaced, because afterwards it would name the new level. It
            // needs a non-empty current list.
            int previousParentId = mNodeItems.get(0).getParentId();
            DBAdapter db = DBAdapter.getInstance();
            if (db.open(context)) {
                // get movies list
                nodes = db.getNodeListWithParent(nodesParentId);
            }
            if (nodes == null || nodes.size() <= 0) {
                return -1;
            } else {
                mNodeItems.clear();
                mNodeItems.addAll(nodes);
                notifyDataSetChanged();
                headPosition = 0;
                
                for (int i = 0; i < nodes.size(); i++) {
                	NodeAbstraction node = nodes.get(i);
                    if (node.getId() == previousParentId) {
                        headPosition = i;
                        break;
                    }
                }
            }
        }
        return headPosition;
    }
    
    @Override
    public void finalize() throws Throwable {
        // Empties every collection this adapter holds, then notifies observers of the change and
        // of invalidation.
        coversCache.clear();
        if (mNodeItems != null) {
            mNodeItems.clear();
        }
        mCachedResList.clear();
        mNavigateStack.clear();
        mFlippersList.clear();
        adapterViewsMap.clear();
        
        notifyDataSetChanged();
        notifyDataSetInvalidated();
        
        Log.v(TAG, "finalized");
        super.finalize();
    }
}
