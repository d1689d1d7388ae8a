/*
 * Keeps a content catalogue in one SQLite database: a tree of group nodes and playable items in
 * CONTENT, per-item resource and screenshot versions in RESOURCES and SCREENS, plus sent SMS
 * records and advertised apps, and rebuilds node objects from those rows. A shared instance owns
 * one helper and one writable handle, and open must succeed before nearly every other method,
 * because most of them use that handle without checking it. Server data enters through
 * insertContent, which upserts nodes and items, deletes listed ids, recomputes group purchase
 * status, then compares resource versions to flag files for update and finally saves
 * lastItemVersion. Reads select CONTENT rows by parent_id with one fixed column order and turn
 * each row into a TreeNode when contentVersion is negative, or a TreeContentNode otherwise.
 * Purchase keys and statuses are pushed down to children when they are set, and are found by
 * walking parent_id chains upward when they are read.
 */
package biz.mitetra.cartoon.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import biz.mitetra.cartoon.MyCoreApplication;
import biz.mitetra.cartoon.R;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.content.Resources;
import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.content.TreeNode;
import biz.mitetra.cartoon.utils.CommonUtils;
import biz.mitetra.cartoon.utils.Constants;
import biz.mitetra.cartoon.utils.Logger;
import biz.mitetra.server.rpc.gson.AdsApp;
import biz.mitetra.server.rpc.gson.ContentItem;
import biz.mitetra.server.rpc.gson.ContentItemContentInfo;
import biz.mitetra.server.rpc.gson.ItemAbstraction;
import biz.mitetra.server.rpc.gson.ItemsListRespond;
import biz.mitetra.server.rpc.gson.Payment;
import biz.mitetra.server.rpc.gson.TreeItem;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class impliments the interface for working with SQLite database, which
 * stores content items and other data. Application data is separated on the
 * following tables: CONTENT, RESOURCES, SCREENS, SMS, ADSAPPS.
 * <p/>
 * The access to the shared instance is gained via {@link #getInstance()}
 * static method.
 */
public class DBAdapter {

    /**
     * Instance of {@link DBAdapter} class, this is the live single pattern
     * object.
     */
    private static DBAdapter instance = null;

    /**
     * Read once, when the class is initialised, from the application class; used as the log tag
     * for the bulk insert paths.
     */
    private static String APP_TAG = MyCoreApplication.getAppTag();

    /** TAG constant. */
    private static final String TAG = "DBAdapter";

    /**
     * Handed to the helper; when the stored file carries an older version, the helper's onUpgrade
     * drops and recreates every table, so raising this number discards all stored rows, including
     * purchase statuses and keys.
     */
    private final int DATABASE_VERSION = 4;

    /**
     * Built lazily by open and kept across close and reopen, so the asset copy in its constructor
     * is attempted at most once per adapter instance.
     */
    private DatabaseHelper mDbHelper;

    /**
     * The single handle used by every query and update; it is null until open first succeeds and
     * is replaced each time open has to reacquire it.
     */
    private SQLiteDatabase mDB;

    /** List of error items ids from an insertion batch */
    private List<Integer> mErrorIds;

    /**
     * Does no work; no database is attached until open is called.
     */
    public DBAdapter() {

    }

    /**
     * Creates the shared instance on the first call and returns the same object afterwards; the
     * instance starts with no open database.
     */
    public static DBAdapter getInstance() {
        if (instance == null) {
            instance = new DBAdapter();
        }

        return instance;
    }

    /**
     * Returns true at once when a helper and an open handle already exist. Otherwise it builds the
     * helper once, closes a stale handle, and asks the helper for a writable database, which runs
     * onCreate or onUpgrade as needed. Any exception is swallowed and yields false; in that case
     * mDB may still point at the closed handle.
     */
    public boolean open(Context context) {
        boolean success = false;

        if (mDbHelper != null && mDB != null && mDB.isOpen()) {
            success = true;
            return success;
        }

        try {
            if (mDbHelper == null) {
                mDbHelper = new DatabaseHelper(context, Tables.databaseName,
                        null, DATABASE_VERSION);
            }
            // Reached only when the fast path failed, so a non-null mDB here is a handle that is
            // no longer open; closing it before reacquiring releases its resources.
            if (mDB != null) {
                mDB.close();
            }

            // getWritableDatabase creates the file and schema on first use, or upgrades it when
            // DATABASE_VERSION is higher than the stored one.
            mDB = mDbHelper.getWritableDatabase();
            success = true;
        } catch (Exception e) {
        }

        return success;
    }

    /**
     * Uses the same three conditions as the fast path in open, so a true result means queries can
     * run on mDB.
     */
    public boolean isOpen() {
        boolean isOpen = false;
        if (mDbHelper != null && mDB != null && mDB.isOpen()) {
            isOpen = true;
        }

        return isOpen;
    }

    /**
     * Waits while the handle reports a pending transaction, polling every 200 ms, and only then
     * closes it. Interruption and any other exception are logged and swallowed, so callers get no
     * signal that the close did not happen.
     */
    public void close() {
        try {
            if (mDB != null && mDB.isOpen()) {
                while (mDB.inTransaction()) {
                    Thread.sleep(200);
                    Log.w("DB",
                            "close() cannot be processed, sleep for 200ms..");
                }
                mDB.close();
            }
        } catch (Exception e) {
            Log.e(MyCoreApplication.getAppTag(), "Error closing DB.");
            e.getMessage();
        }
    }

    /**
     * Runs when the collector reclaims the instance; it closes the handle and drops both
     * references before the superclass finalizer.
     */
    @Override
    public void finalize() {
        close();
        mDbHelper = null;
        mDB = null;
        try {
            super.finalize();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reinitialise database with tables creation.
     * 
     * @param context
     *            the application context
     */
    public void wipeDB(Context context) {
        // open may reuse an existing handle; the drops and onCreate below run on whatever mDB it
        // leaves, so open must have succeeded or execSQL fails.
        open(context);
        mDB.execSQL("DROP TABLE IF EXISTS CONTENT");
        mDB.execSQL("DROP TABLE IF EXISTS RESOURCES");
        mDB.execSQL("DROP TABLE IF EXISTS SCREENS");
        mDB.execSQL("DROP TABLE IF EXISTS SMS");
        mDB.execSQL("DROP TABLE IF EXISTS ADSAPPS");

        // Recreates the five empty tables with the helper's schema on the current handle; because
        // close follows, callers must call open again before any further use.
        mDbHelper.onCreate(mDB);

        close();
        Log.w("DB", "DB was wiped!");
    }

    /**
     * Applies one server response in two transactions. The first upserts tree nodes and content
     * items, deletes listed ids and recomputes group purchase status; the second stores resource
     * and screenshot versions. Returns -200 when the handle is read-only, already locked by this
     * thread, or closes mid-pass; -100 when a list had failures and not one success; 1 otherwise.
     * Returning -100 inside a transaction skips setTransactionSuccessful, so that pass is rolled
     * back, while a committed first pass stays.
     */
    public int insertContent(ItemsListRespond json) {
        // isDbLockedByCurrentThread is true, for example, while this thread is inside another
        // transaction; the import is refused rather than nested in it.
        if (mDB.isReadOnly() || mDB.isDbLockedByCurrentThread()) {
            Log.w(APP_TAG, "DB.insertContent failed: DB is locked");
            return -200;
        }

        long startTime = System.currentTimeMillis();

        try {
            mDB.beginTransaction();
            int nodesInserted = 0;
            // A failed node is only counted as missing while the handle stays open; if the handle
            // was closed meanwhile the loop stops and -200 is returned. Example: a tree of 5 with
            // 2 failures logs a warning and continues, while 0 of 5 returns -100. An empty tree
            // gives 0 of 0 and continues.
            for (TreeItem node : json.tree) {
                if (insertOrUpdateNode(node)) {
                    ++nodesInserted;
                } else if (!isOpen()) {
                    if (mDB != null && mDB.isOpen()) {
                        mDB.endTransaction();
                    }
                    return -200;
                }
            }

            // A partial failure is tolerated; the pass is rejected only when nothing from a
            // non-empty list was stored.
            if (nodesInserted != json.tree.size()) {
                Log.w(APP_TAG, "DB.insertContent processed " + nodesInserted
                        + " nodes, tree has " + json.tree.size());
                if (nodesInserted < 1) {
                    return -100;
                }
            } else {
                Log.v(APP_TAG, "DB.insertContent processed " + nodesInserted
                        + " nodes");
            }

            int moviesInserted = 0;
            // Created only for the content-item pass, so prepareNodeValues records ids whose paid
            // price info threw a NullPointerException while items are stored, and not while tree
            // nodes are.
            mErrorIds = new ArrayList<Integer>();
            // Same rule as the tree loop: failures are counted, and a closed handle aborts the
            // whole import with -200.
            for (ContentItem movie : json.content) {
                if (insertOrUpdateNode(movie)) {
                    ++moviesInserted;
                } else if (!isOpen()) {
                    if (mDB != null && mDB.isOpen()) {
                        mDB.endTransaction();
                    }
                    return -200;
                }
            }
            if (mErrorIds.size() > 0) {
                Log.v("DB WARNING",
                        "WARNING! insertContent() failed to insert billing info for following items: "
                                + mErrorIds.toString());
            }
            // The list is reset to null after logging, which stops later prepareNodeValues calls
            // outside this pass from collecting ids.
            mErrorIds.clear();
            mErrorIds = null;
            if (moviesInserted != json.content.size()) {
                Log.w(APP_TAG, "DB.insertContent processed " + moviesInserted
                        + " movies, tree has " + json.content.size());
                if (moviesInserted < 1) {
                    return -100;
                }
            } else {
                Log.v(APP_TAG, "DB.insertContent processed " + moviesInserted
                        + " movies");
            }

            // Runs after the upserts, so an id that appears both in content and in deleted ends up
            // removed. Only CONTENT rows are deleted here; resource and screenshot rows of those
            // ids stay.
            int removedNodes = removeContentList(json.deleted);
            if (removedNodes != json.deleted.size()) {
                Log.w(APP_TAG, "DB.insertContent deleteed " + removedNodes
                        + " nodes, list has " + json.deleted.size()
                        + ", list = " + json.deleted);
            } else {
                Log.v(APP_TAG, "DB.insertContent deleteed " + removedNodes
                        + " nodes");
            }

            Log.v("DB",
                    "insertContent, bulk insert (nodes,movies,removed items) done in "
                            + (System.currentTimeMillis() - startTime)
                            + " ms");

            // Recomputes purchase status from parent id 0 downward only after inserts and
            // deletions, so the group flags reflect the final set of rows; the nested transactions
            // it opens join this one.
            checkPurchasedStatusForGroups(0);

            // Only reached when no early return fired; every return above lets the finally block
            // end the transaction unmarked, rolling back all CONTENT changes of this pass.
            mDB.setTransactionSuccessful();
        } finally {
            // A handle that was closed or dropped meanwhile has no transaction left to end.
            if (mDB != null && mDB.isOpen() && mDB.inTransaction()) {
                mDB.endTransaction();
            }
        }
        // The second pass commits separately; a failure here cannot undo the CONTENT rows already
        // committed above.
        try {
            mDB.beginTransaction();

            int nodesResourceInserted = 0;
            for (TreeItem node : json.tree) {
                // Returns false when the resources JSON cannot be parsed or any single key fails
                // to store; unlike the first pass, a closed handle does not abort this loop.
                if (insertOrUpdateresources(node.id, node.resources)) {
                    ++nodesResourceInserted;
                }
            }
            if (nodesResourceInserted != json.tree.size()) {
                Log.w(APP_TAG, "DB.insertOrUpdateresources processed "
                        + nodesResourceInserted
                        + " nodes, tree has " + json.tree.size());
                if (nodesResourceInserted < 1) {
                    // Rolls back the resource pass and skips saving lastItemVersion, so the stored
                    // version stays at its previous value.
                    return -100;
                }
            } else {
                Log.v(APP_TAG, "DB.insertOrUpdateresources processed "
                        + nodesResourceInserted + " nodes");
            }

            int moviesResourceInserted = 0;
            for (ContentItem movie : json.content) {
                if (insertOrUpdateresources(movie.id, movie.resources)) {
                    ++moviesResourceInserted;
                }
            }
            if (moviesResourceInserted != json.content.size()) {
                Log.w(APP_TAG, "DB.insertOrUpdateresources processed "
                        + moviesResourceInserted
                        + " movies, tree has " + json.content.size());
                if (moviesResourceInserted < 1) {
                    return -100;
                }
            } else {
                Log.v(APP_TAG, "DB.insertOrUpdateresources processed "
                        + moviesResourceInserted + " movies");
            }

            Log.v("DB",
                    "insertContent, bulk insert (nodes,movies,removed items) done in "
                            + (System.currentTimeMillis() - startTime)
                            + " ms");

            mDB.setTransactionSuccessful();
        } finally {
            // Ends the transaction without the open-state check used in the first pass.
            mDB.endTransaction();
        }

        // Saved only after both passes got past their early returns; every failure path above
        // returns before this line.
        if (!PreferencesSingleton.getInstance().edit()
                .putInt("lastItemVersion", json.lastItemVersion).commit()) {
            Log.w(APP_TAG,
                    "DB.insertContent failed to save lastItemVersion to preferenses");
        }

        return 1;
    }

    /**
     * The method is checking purchase status of given group node. It checks all
     * child nodes and if all of them are in status complete, the current node
     * is marked as complete. The process is recursive, including all children
     * and thier children.
     * 
     * @param id
     *            node id
     * 
     * @return true if node is bought
     */
    private boolean checkPurchasedStatusForGroups(int id) {
        // Post-order walk over the children of id: a child counts as complete when its stored
        // status is 1, or when its own subtree turns out complete. Only when every child counts
        // does setPurchaseNodeStatus mark id and its direct children with status 1; a node without
        // children is never marked. Example: group 10 with item A at status 1 and group B whose
        // two items are both 1: B is marked first, so 10 counts 2 of 2 and is marked.
        List<NodeAbstraction> elements = getNodeListWithParent(id);
        int completeCount = 0;

        for (NodeAbstraction node : elements) {
            if (node.getPurchaseStatus() == 1) {
                ++completeCount;
            } else if (checkPurchasedStatusForGroups(node.getId())) {
                ++completeCount;
            }
        }

        if (elements.size() > 0 && elements.size() == completeCount) {
            return setPurchaseNodeStatus(id, 1);
        }
        return false;
    }

    public List<NodeAbstraction> getRootNodes() {
        return getNodeListWithParent(Constants.Content.ROOT_NODE_ID);
    }

    /**
     * Loads the whole tree into memory starting from a synthetic root; every node costs one
     * CONTENT query plus two resource queries.
     */
    public NodeAbstraction buildTree() {

        NodeAbstraction root = TreeNode.emptyRootNode(Constants.Content.ROOT_NODE_ID);
        buildTree2(root);
        return root;
    }

    /**
     * Depth first: each child's own subtree is filled before the sorted child list is attached to
     * its parent.
     */
    private void buildTree2(NodeAbstraction data) {
        List<NodeAbstraction> children = getNodeListWithParent(data.getId());

        for (NodeAbstraction child : children) {
            buildTree2(child);
        }

        data.setChildren(children);
    }

    /**
     * The only list query here that checks the handle first; with no open handle it logs and
     * returns null. With no rows it returns an immutable empty list, otherwise a sorted list with
     * resources loaded for each row.
     */
    public List<NodeAbstraction> getNodeListWithParent(int parentId) {
        List<NodeAbstraction> fetchedList = null;
        if (mDB != null && mDB.isOpen()) {
            Cursor mCursor = mDB.query("CONTENT",
                    prepareContentColumnNames(), "parent_id=?",
                    new String[] {
                            Integer.toString(parentId)
                    }, null, null, null);

            // The count test comes first, so moveToFirst is only reached when at least one row
            // exists.
            if ((mCursor == null) || (mCursor.getCount() < 1)
                    || !mCursor.moveToFirst()) {
                fetchedList = Collections.emptyList();
            } else {
                fetchedList = new ArrayList<NodeAbstraction>();

                do {
                    final int id = mCursor
                            .getInt(mCursor
                                    .getColumnIndexOrThrow("_id"));
                    final Resources itemResources = getResourcesWithNodeId(id);
                    NodeAbstraction currentNode = parseCursorNode(mCursor,
                            itemResources);

                    fetchedList.add(currentNode);

                } while (mCursor.moveToNext());
            }
            mCursor.close();
            // Sorting uses the order defined by NodeAbstraction; on the empty list it does
            // nothing.
            Collections.sort(fetchedList);
        } else {
            Logger.e(
                    "DBAdapter",
                    "getNodeListWithParent " + parentId + " mDB: " + mDB);
        }

        return fetchedList;
    }

    /**
     * Returns only playable items under the parent: rows with a negative contentVersion, which
     * marks group nodes, are skipped. All kept rows are parsed as content nodes with their
     * resources and sorted.
     */
    public List<TreeContentNode> getMoviesListWithParent(int parentId) {

        Cursor mCursor = mDB.query("CONTENT",
                prepareContentColumnNames(), "parent_id=?",
                new String[] {
                        Integer.toString(parentId)
                }, null, null, null);

        List<TreeContentNode> fetchedList;

        if ((mCursor == null) || (mCursor.getCount() < 1)
                || !mCursor.moveToFirst()) {
            fetchedList = Collections.emptyList();
        } else {
            fetchedList = new ArrayList<TreeContentNode>();

            do {
                final int id = mCursor
                        .getInt(mCursor
                                .getColumnIndexOrThrow("_id"));
                final Resources itemResources = getResourcesWithNodeId(id);
                int ctv = mCursor.getInt(mCursor
                        .getColumnIndexOrThrow("contentVersion"));
                if (ctv >= 0) {
                    TreeContentNode currentNode = parseCursorContentNode(
                            mCursor, itemResources);
                    fetchedList.add(currentNode);
                }
            } while (mCursor.moveToNext());
        }

        mCursor.close();
        Collections.sort(fetchedList);

        return fetchedList;
    }

    /**
     * Returns the children of parentId that have at least one purchased child of their own; that
     * filter is dropped when a monthly subscription is active or rootNode is bought. Example: a
     * season with blocks X, holding 2 purchased items, and Y, holding none, yields only X. A child
     * with no children at all is dropped too.
     */
    public List<NodeAbstraction> getNodeListWithParentWithPurchasedItems(
            int parentId, NodeAbstraction rootNode) {

        Cursor mCursor = mDB.query("CONTENT",
                prepareContentColumnNames(), "parent_id=?",
                new String[] {
                        Integer.toString(parentId)
                }, null, null, null);

        List<NodeAbstraction> fetchedList;

        if (mCursor != null) {
            if ((mCursor.getCount() < 1) || !mCursor.moveToFirst()) {
                fetchedList = Collections.emptyList();
            } else {
                fetchedList = new ArrayList<NodeAbstraction>();

                do {
                    final int id = mCursor
                            .getInt(mCursor
                                    .getColumnIndexOrThrow("_id"));
                    final Resources itemResources = getResourcesWithNodeId(id);
                    NodeAbstraction currentNode = parseCursorNode(mCursor,
                            itemResources);

                    fetchedList.add(currentNode);

                } while (mCursor.moveToNext());
            }
            mCursor.close();
        } else {
            fetchedList = Collections.emptyList();
        }
        List<NodeAbstraction> removedList = new ArrayList<NodeAbstraction>();
        for (NodeAbstraction node : fetchedList) {
            if (getPurchasedNodesWithParendId(node.getId(), false,
                    rootNode).size() < 1) {
                removedList.add(node);
            }
        }

        // The size test keeps removeAll away from the immutable empty list, which would throw on
        // modification.
        if (removedList.size() > 0 && fetchedList.size() > 0) {
            fetchedList.removeAll(removedList);
        }
        Collections.sort(fetchedList);

        return fetchedList;
    }

    /**
     * Delegates with no root node, so in all-episodes mode the purchase filter applies unless a
     * monthly subscription is active.
     */
    public List<? extends NodeAbstraction> getMoviesListWithParentStartingWithId(
            int parentId, int id, int movieId, boolean isAllEpisodesMode) {

        return getNodeListWithParentStartingWithId(parentId, id,
                isAllEpisodesMode, null);
    }

    /**
     * In all-episodes mode the purchased items from this episode onward in the season, then in the
     * following seasons, are returned, which may be null. Otherwise the rows under parentId are
     * scanned in cursor order and the row whose _id equals id and every row after it are kept.
     * Example: cursor order 7, 3, 9 with id 3 gives 3 and 9, sorted afterwards. An id that never
     * matches gives an empty list.
     */
    public List<? extends NodeAbstraction> getNodeListWithParentStartingWithId(
            int parentId, int id, boolean isAllEpisodesMode,
            NodeAbstraction rootNode) {
        List<? extends NodeAbstraction> fetchedList;

        if (isAllEpisodesMode) {
            fetchedList = getPurchasedItemsStartingWithSeasonStartingWithEpisode(
                    parentId, id, rootNode);
        } else {
            Cursor mCursor = mDB.query("CONTENT",
                    prepareContentColumnNames(), "parent_id=?",
                    new String[] {
                            Integer.toString(parentId)
                    }, null, null, null);

            if ((mCursor == null) || (mCursor.getCount() < 1)
                    || !mCursor.moveToFirst()) {
                fetchedList = Collections.emptyList();
            } else {

                List<NodeAbstraction> startingList = new ArrayList<NodeAbstraction>();
                Resources itemResources = null;

                boolean doAdd = false;
                do {
                    // Column 0 is _id in the order fixed by prepareContentColumnNames.
                    int currentId = mCursor.getInt(0);
                    if (currentId == id) {
                        doAdd = true;
                    }

                    if (doAdd) {
                        NodeAbstraction currentNode = parseCursorNode(mCursor,
                                itemResources);

                        startingList.add(currentNode);
                    }
                } while (mCursor.moveToNext());
                fetchedList = startingList;
            }

            Log.d("DB",
                    "getNodeListWithParentFromNodeId, p = " + parentId
                            + ", id = " + id + ", cursor has "
                            + mCursor.getCount() + ", selected nodes count "
                            + fetchedList.size());

            mCursor.close();
            // The cut is taken in cursor order and the result is then sorted, so the returned
            // order can differ from the order used for the cut.
            Collections.sort(fetchedList);
        }

        return fetchedList;
    }

    /**
     * Get the items of the first and the last blocks in the season.
     * 
     * @param idSeason
     *            the season id
     * @return the items of both blocks, or null if the season has less than
     *         two blocks
     */
    public List<NodeAbstraction> getFirstAndLastBlocksInSeason(int idSeason) {
        // Lists the season's children ordered by attr_sort and takes the first and last as blocks.
        // Returns the first block's items followed by the last block's items, each ordered by
        // attr_sort and without resources. With fewer than two blocks it returns null; with
        // exactly two, both are used.
        List<Integer> sortedIdsOfBlocks = new ArrayList<Integer>();
        Cursor sortedSeasonCursor = mDB.query("CONTENT",
                prepareContentColumnNames(), "parent_id=?",
                new String[] {
                    Integer.toString(idSeason)
                },
                null, null, "attr_sort");
        int id = -1;
        // moveToNext from the initial position before the first row visits every row, so no
        // moveToFirst is needed.
        while (sortedSeasonCursor != null && sortedSeasonCursor.moveToNext()) {
            id = sortedSeasonCursor.getInt(0);
            sortedIdsOfBlocks.add(id);
        }

        if (sortedSeasonCursor != null) {
            sortedSeasonCursor.close();
        }

        if (sortedIdsOfBlocks.size() < 2) {
            return null;
        }

        int last = sortedIdsOfBlocks.size() - 1;
        int firstIdSeason = sortedIdsOfBlocks.get(0);
        int lastIdSeason = sortedIdsOfBlocks.get(last);

        List<NodeAbstraction> finalList = new ArrayList<NodeAbstraction>();

        // items of the first block
        Cursor firstSeason = mDB.query("CONTENT",
                prepareContentColumnNames(), "parent_id = " + firstIdSeason,
                null, null, null, "attr_sort");
        while (firstSeason != null && firstSeason.moveToNext()) {
            final Resources itemResource = null;
            NodeAbstraction currentNode = parseCursorNode(firstSeason,
                    itemResource);
            finalList.add(currentNode);
        }

        if (firstSeason != null) {
            firstSeason.close();
        }

        // items of the last block
        Cursor lastSeason = mDB.query("CONTENT",
                prepareContentColumnNames(), "parent_id = " + lastIdSeason,
                null, null, null, "attr_sort");
        while (lastSeason != null && lastSeason.moveToNext()) {
            final Resources itemResource = null;
            NodeAbstraction currentNode = parseCursorNode(lastSeason,
                    itemResource);
            finalList.add(currentNode);
        }
        if (lastSeason != null) {
            lastSeason.close();
        }

        return finalList;
    }

    /**
     * The method returns list of purchased episodes starting from the current
     * episode of the current season, followed by the purchased items of the
     * next seasons.
     * 
     * @param seasonId
     *            the current season id
     * @param id
     *            the current episode id
     * @param rootNode
     *            the root node, all items are taken when it is bought
     * @return the purchased items, or null if nothing was found
     */
    private List<? extends NodeAbstraction> getPurchasedItemsStartingWithSeasonStartingWithEpisode(
            int seasonId, int id, NodeAbstraction rootNode) {

        // Finds the season's parent, then walks the season's siblings in cursor order from the
        // season itself onward. The starting season contributes purchased items from episode id
        // onward; each later season contributes its purchased children, or all children when a
        // subscription or bought root lifts the filter. Returns null when the season row or its
        // siblings cannot be found.
        Log.d("DB",
                "getPurchasedItemsStartingWithSeasonStartingWithEpisode, seasonId = "
                        + seasonId
                        + ", id = " + id);

        List<NodeAbstraction> purchasedItems;

        int seasonParent = -1;
        Cursor temp = mDB.query("CONTENT",
                new String[] {
                    "parent_id"
                }, "_id=?",
                new String[] {
                    Integer.toString(seasonId)
                }, null, null, null);
        // A missing season row makes moveToFirst false and getInt throw; the exception is caught
        // and seasonParent stays -1, which leads to the null result below.
        try {
            temp.moveToFirst();
            seasonParent = temp.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Top-level seasons have parent 0, which passes this test.
        if (seasonParent < 0) {
            if (temp != null)
                temp.close();

            Log.w("DB",
                    "getPurchasedItemsStartingWithSeasonStartingWithEpisode, seasonParent < 0");

            purchasedItems = null;
            return purchasedItems;
        }
        temp.close();

        Cursor mCursor = mDB.query("CONTENT",
                new String[] {
                    "_id"
                }, "parent_id=?",
                new String[] {
                    Integer.toString(seasonParent)
                }, null, null, null);

        List<Integer> seasonsStartingWithCurrent;
        if ((mCursor == null) || (mCursor.getCount() < 1)
                || !mCursor.moveToFirst()) {
            seasonsStartingWithCurrent = Collections.emptyList();
        } else {
            seasonsStartingWithCurrent = new ArrayList<Integer>();

            // Same starting-from cut as in the sibling list queries: siblings before the season in
            // cursor order are skipped.
            boolean doAdd = false;
            do {
                int currentId = mCursor.getInt(0);
                if (currentId == seasonId) {
                    doAdd = true;
                }

                if (doAdd) {
                    seasonsStartingWithCurrent.add(currentId);
                }
            } while (mCursor.moveToNext());
        }

        Log.d("DB",
                "getPurchasedItemsStartingWithSeasonStartingWithEpisode, seasonId = "
                        + seasonId
                        + ", id = " + id
                        + ", cursor has " + mCursor.getCount()
                        + ", seasonsStartingWithCurrent size "
                        + seasonsStartingWithCurrent.size());

        mCursor.close();

        if (seasonsStartingWithCurrent == null
                || seasonsStartingWithCurrent.size() < 1) {
            purchasedItems = null;
            return purchasedItems;
        }

        purchasedItems = new ArrayList<NodeAbstraction>();

        // The episode cut-off is only searched among purchased rows of the first season, so if
        // episode id itself is not purchased the first season contributes nothing.
        boolean first = true;
        for (Integer currSeason : seasonsStartingWithCurrent) {
            if (first) {
                purchasedItems.addAll(getPurchasedMoviesWithParendIdStartingWithNode(
                        currSeason, id));
                first = false;
            } else {
                purchasedItems.addAll(getPurchasedNodesWithParendId(currSeason,
                        false,
                        rootNode));
            }
        }

        Log.d("DB",
                "getPurchasedItemsStartingWithSeasonStartingWithEpisode, all purchased movies "
                        + purchasedItems.size());

        // The final sort merges the seasons into NodeAbstraction order, independent of the cursor
        // order used to pick them.
        Collections.sort(purchasedItems);

        return purchasedItems;
    }

    /**
     * A bought node that holds a purchase key is returned as is; otherwise the nearest bought node
     * on its parent chain is looked up.
     */
    public TreeContentNode getPurchaseDwnlNodeBy(TreeContentNode node) {
        if (node == null) {
            return null;
        }

        if (node.isBuyed() && node.isContainPurchaseKey()) {
            return node;
        } else {
            return getPurchaseParentTreeContentNode(node.getId());
        }
    }

    /**
     * The first pass reads the node's own row, then moves up one parent per pass until a row is
     * bought or a row with parent 0 is reached; that last row is returned, bought or not. Rows are
     * parsed as content nodes without resources. Example: item 40 unbought, parent 12 unbought,
     * parent 3 bought gives node 3.
     */
    private TreeContentNode getPurchaseParentTreeContentNode(int id) {
        int parentId = 0;
        TreeContentNode node = null;
        do {
            Cursor temp = mDB.query("CONTENT",
                    prepareContentColumnNames(), "_id = " + id,
                    null, null, null, null);
            if (temp != null && temp.moveToFirst()) {
                parentId = temp.getInt(1);
                id = parentId;
                node = parseCursorContentNode(temp, null);
            }
            if (temp != null) {
                temp.close();
            }
        } while (parentId != 0 && (node == null || !node.isBuyed()));
        return node;
    }

    /**
     * Tries keys in a fixed order: the node's own download key, then the monthly subscription
     * row's key, then the first non-empty purchase_key found walking up from the node's own row.
     * Null input gives null.
     */
    public String getPurchaseDwnlKeyBy(TreeContentNode node) {
        String key = null;
        if (node != null) {
            key = node.getPurchaseDwnldKey();
            if (TextUtils.isEmpty(key)) {
                NodeAbstraction n = getMonthlySubsc();
                key = n == null ? null : n.getPurchaseDwnldKey();
            }
            if (TextUtils.isEmpty(key)) {
                key = getPurchaseParentNode(node.getId());
            }
        }
        return key;
    }

    /**
     * Starts at the row of id itself and climbs parent_id links, stopping at the first non-empty
     * purchase_key or after a row whose parent is 0; the key of the last row read is returned.
     */
    private String getPurchaseParentNode(int id) {
        String key = null;
        int parentId = 0;
        do {
            Cursor temp = mDB.query("CONTENT",
                    new String[] {
                            "parent_id",
                            "purchase_key"
                    }, "_id = " + id, null, null, null,
                    null);
            if (temp != null && temp.moveToFirst()) {
                parentId = temp.getInt(0);
                key = temp.getString(1);
                id = parentId;
            }
            if (temp != null) {
                temp.close();
            }
        } while (parentId != 0 && TextUtils.isEmpty(key));
        return key;
    }

    /**
     * Climbs parent_id links until a row with parent 0 and returns that top-level node, without
     * resources. Example: 40, then 12, then 3 with parent 0 gives node 3. If the first row is
     * missing, movieId stays 0 and node 0 is looked up.
     */
    public NodeAbstraction getRootNodeBy(int id) {
        int parentId = 0;
        int movieId = 0;
        do {
            Cursor temp = mDB.query("CONTENT",
                    new String[] {
                            "_id",
                            "parent_id"
                    }, "_id = " + id, null, null, null,
                    null);
            if (temp != null && temp.moveToFirst()) {
                movieId = temp.getInt(0);
                parentId = temp.getInt(1);
                id = parentId;
            }
            if (temp != null) {
                temp.close();
            }
        } while (parentId != 0);
        return getNodeById(movieId);
    }

    /**
     * Returns content items matching the search pattern.
     * 
     * @param rawPattern
     *            the search pattern
     * @param mapIdToParentTitle
     *            filled with parent titles for items with short titles
     * @return the matched content items
     */
    public List<TreeContentNode> getMoviesListBySearchPattern(String rawPattern,
            Map<Integer, String> mapIdToParentTitle) {
        // The reads run inside one transaction. The lowered pattern is compared with fixed
        // strings: an exact match on one of five prefixes empties it, which matches every playable
        // row. A pattern starting with the longest prefix plus a space has its rest parsed as a
        // number. Example: the prefix followed by "5" gives series 5 and an exact title match on
        // "5"; the rest "05" also parses to 5 but only matches a stored title "05".
        mDB.beginTransaction();

        String pattern = rawPattern.toLowerCase();
        int series = 0;
        String genreSeriesNum = null;
        if (pattern.equals("\u0441\u0435\u0440\u0438\u044f ")
                || pattern.equals("\u0441\u0435\u0440\u0438\u044f")
                || pattern.equals("\u0441\u0435\u0440\u0438")
                || pattern.equals("\u0441\u0435\u0440")
                || pattern.equals("\u0441\u0435")) {
            pattern = "";
        } else {
            if (pattern.startsWith("\u0441\u0435\u0440\u0438\u044f ")) {
                genreSeriesNum = pattern
                        .substring("\u0441\u0435\u0440\u0438\u044f ".length());
                try {
                    series = Integer.parseInt(genreSeriesNum);
                } catch (Exception e) {
                }
            }
        }
        if (series < 0 && pattern.length() <= 3) {
            genreSeriesNum = pattern;
            try {
                series = Integer.parseInt(genreSeriesNum);
            } catch (Exception e) {
            }
        }

        Cursor mCursor;
        // A positive number searches titles exactly with the unparsed remainder; everything else
        // does a substring search.
        if (series > 0) {
            mCursor = mDB
                    .query("CONTENT",
                            prepareContentColumnNames(),
                            "contentVersion > -1 AND title=?", new String[] {
                                genreSeriesNum
                            }, null, null, null);
        } else {
            // description_lowcase holds the lowered description, a tab and the lowered title, so
            // the substring can match either field; contentVersion > -1 excludes group nodes.
            mCursor = mDB
                    .query("CONTENT",
                            prepareContentColumnNames(),
                            "contentVersion > -1 AND description_lowcase LIKE ?", new String[] {
                                "%" + pattern + "%"
                            }, null, null, null);
        }

        List<TreeContentNode> fetchedList;

        if ((mCursor == null) || (mCursor.getCount() < 1)
                || !mCursor.moveToFirst()) {
            fetchedList = Collections.emptyList();
            if (mCursor != null) {
                mCursor.close();
            }
        } else {
            fetchedList = new ArrayList<TreeContentNode>();
            // The caller's map is cleared only when there are results; an empty result leaves it
            // as it was.
            mapIdToParentTitle.clear();

            do {
                final int id = mCursor
                        .getInt(mCursor
                                .getColumnIndexOrThrow("_id"));
                final Resources itemResources = getResourcesWithNodeId(id);
                TreeContentNode currentNode = parseCursorContentNode(mCursor,
                        itemResources);
                // Items without an in-app product are added only with a valid parent block
                if (TextUtils.isEmpty(currentNode.getPurchaseInappName())) {
                    // The parent row is parsed as a TreeNode, which loads the parent block's items
                    // when its title holds one of the fixed block substrings.
                    int parentId = mCursor
                            .getInt(mCursor
                                    .getColumnIndexOrThrow("parent_id"));
                    Cursor parentNodeCursor = mDB
                            .query("CONTENT",
                                    prepareContentColumnNames(),
                                    "_id=?",
                                    new String[] {
                                        Integer.toString(parentId)
                                    },
                                    null,
                                    null,
                                    null);

                    if (parentNodeCursor != null
                            && parentNodeCursor.getCount() == 1
                            && parentNodeCursor.moveToFirst()) {
                        parentNodeCursor
                                .getString(parentNodeCursor
                                        .getColumnIndex("title"));
                        TreeNode parent = parseCursorTreeNode(parentNodeCursor,
                                null);
                        // Skip items whose parent block is broken
                        if (parent.getContentBlock() == null) {
                            parentNodeCursor.close();
                            // continue in a do-while jumps to the loop condition, so moveToNext
                            // still advances past the skipped row; the parent cursor was closed
                            // just before.
                            continue;
                        }
                        currentNode.setParentBlockNode(parent);
                        // Titles shorter than 4 characters get the parent's title stored under the
                        // item id. Example: title "12" has length 2, so the parent title is
                        // recorded.
                        if (currentNode.getTitle().length() < 4) {
                            mapIdToParentTitle.put(id, parent.getTitle());
                        }
                        parentNodeCursor.close();
                    } else {
                        if (parentNodeCursor != null) {
                            parentNodeCursor.close();
                        }
                        Log.w("DB",
                                "getMoviesBySearchPattern() failed to found parent for item "
                                        + id + ", parentId = " + parentId
                                        + ". Pass");
                        // An item without an in-app product whose parent row is missing is left
                        // out of the result.
                        continue;
                    }
                }

                fetchedList.add(currentNode);

            } while (mCursor.moveToNext());
            mCursor.close();
        }
        mDB.setTransactionSuccessful();
        mDB.endTransaction();
        Collections.sort(fetchedList);

        return fetchedList;
    }

    /**
     * Counts rows whose download_status is 1; any exception, including a closed handle, gives -1.
     */
    public int getDownloadedMoviesCount() {
        int count = -1;
        try {
            Cursor mCursor = mDB.query("CONTENT",
                    new String[] {},
                    "download_status=?",
                    new String[] {
                        Integer.toString(1)
                    },
                    null,
                    null,
                    null);
            count = mCursor.getCount();
            mCursor.close();
        } catch (Exception ignored) {}
        return count;
    }

    /**
     * Returns downloaded content items.
     * 
     * @param mapIdToParentTitle
     *            filled with parent titles of the items
     * @return the downloaded content items
     */
    public List<TreeContentNode> getDownloadedMoviesList(
            Map<Integer, String> mapIdToParentTitle) {

        // Returns items flagged as downloaded, each with its parent title stored in the caller's
        // map under the item id. Items whose parent row is missing are logged and skipped; the map
        // is cleared only when at least one row matched.
        Cursor mCursor = mDB.query("CONTENT",
                prepareContentColumnNames(),
                "download_status=?",
                new String[] {
                    Integer.toString(1)
                },
                null,
                null,
                null);

        List<TreeContentNode> fetchedList;

        if ((mCursor == null) || (mCursor.getCount() < 1)
                || !mCursor.moveToFirst()) {
            fetchedList = Collections.emptyList();
            if (mCursor != null) {
                mCursor.close();
            }
        } else {
            fetchedList = new ArrayList<TreeContentNode>();
            mapIdToParentTitle.clear();

            do {
                // Column 0 is _id in the order fixed by prepareContentColumnNames.
                int id = mCursor.getInt(0);
                int parentId = mCursor
                        .getInt(mCursor
                                .getColumnIndexOrThrow("parent_id"));
                Cursor cursor = mDB.query("CONTENT",
                        new String[] {
                            "title"
                        },
                        "_id=?",
                        new String[] {
                            Integer.toString(parentId)
                        },
                        null,
                        null,
                        null);

                if (cursor != null && cursor.getCount() == 1
                        && cursor.moveToFirst()) {
                    String title = cursor.getString(0);
                    mapIdToParentTitle.put(id, title);
                    cursor.close();

                    final Resources itemResources = getResourcesWithNodeId(id);

                    TreeContentNode currentNode = parseCursorContentNode(mCursor,
                            itemResources);

                    fetchedList.add(currentNode);
                } else {
                    if (cursor != null) {
                        cursor.close();
                    }
                    Log.w("DB",
                            "getDownloadedMovies() failed to found parent for item "
                                    + id + ", parentId = " + parentId + ". Pass");
                    // continue goes to the do-while condition, so the outer cursor still advances.
                    continue;
                }

            } while (mCursor.moveToNext());
            mCursor.close();
        }
        Collections.sort(fetchedList);

        return fetchedList;
    }

    /**
     * Returns purchased content items.
     * 
     * @return the purchased content items
     */
    public List<NodeAbstraction> getPurchasedMovies() {

        // Returns purchased rows with contentVersion greater than 0, parsed as content nodes with
        // resources. Group rows, negative, and rows with contentVersion 0 are both left out,
        // unlike getMoviesListWithParent, which keeps 0.
        Cursor mCursor = mDB.query("CONTENT",
                prepareContentColumnNames(),
                "purchase_status=?",
                new String[] {
                    Integer.toString(1)
                },
                null,
                null,
                null);

        List<NodeAbstraction> fetchedList;

        if ((mCursor == null) || (mCursor.getCount() < 1)
                || !mCursor.moveToFirst()) {
            fetchedList = Collections.emptyList();
            if (mCursor != null) {
                mCursor.close();
            }
        } else {
            fetchedList = new ArrayList<NodeAbstraction>();

            do {
                int cv = mCursor
                        .getInt(mCursor
                                .getColumnIndexOrThrow("contentVersion"));

                if (cv > 0) {
                    int id = mCursor
                            .getInt(mCursor
                                    .getColumnIndexOrThrow("_id"));
                    final Resources itemResources = getResourcesWithNodeId(id);
                    TreeContentNode currentNode = parseCursorContentNode(mCursor,
                            itemResources);
                    fetchedList.add(currentNode);
                }

            } while (mCursor.moveToNext());
            mCursor.close();
        }
        Collections.sort(fetchedList);

        return fetchedList;
    }

    /**
     * Returns children of id with status 1, or all children when the monthly subscription row
     * reports a bought subscription or rootNode is bought. Example: with an active subscription
     * every child is returned whatever its purchase_status. Resources are loaded only when
     * needResources is true; otherwise nodes carry null resources.
     */
    public List<NodeAbstraction> getPurchasedNodesWithParendId(int id,
            boolean needResources, NodeAbstraction rootNode) {

        boolean skipPurshaseStatus = false;
        NodeAbstraction monthSubsc = getMonthlySubsc();

        if (monthSubsc != null && monthSubsc.isBuyedSubscr()) {
            skipPurshaseStatus = true;
        }
        if (!skipPurshaseStatus && rootNode != null
                && rootNode.isBuyed()) {
            skipPurshaseStatus = true;
        }

        String selection = skipPurshaseStatus ?
                "parent_id=?" :
                        "purchase_status=? AND parent_id=?";
        String[] selectionArgs = skipPurshaseStatus ?
                new String[] {
                    Integer.toString(id)
                } :
                        new String[] {
                                Integer.toString(1),
                                Integer.toString(id)
                        };

        Cursor mCursor = mDB.query("CONTENT",
                prepareContentColumnNames(),
                selection,
                selectionArgs,
                null,
                null,
                null);

        List<NodeAbstraction> fetchedList;

        if (mCursor != null) {
            if ((mCursor.getCount() < 1) || !mCursor.moveToFirst()) {
                fetchedList = Collections.emptyList();
            } else {
                fetchedList = new ArrayList<NodeAbstraction>();

                Resources itemResources = null;

                if (needResources) {
                    do {
                        int idNode = mCursor
                                .getInt(mCursor
                                        .getColumnIndexOrThrow("_id"));
                        itemResources = getResourcesWithNodeId(idNode);
                        NodeAbstraction currentNode = parseCursorNode(mCursor,
                                itemResources);

                        fetchedList.add(currentNode);
                    } while (mCursor.moveToNext());
                } else {
                    do {
                        NodeAbstraction currentNode = parseCursorNode(mCursor,
                                itemResources);
                        fetchedList.add(currentNode);
                    } while (mCursor.moveToNext());
                }
            }
            mCursor.close();
        } else {
            fetchedList = Collections.emptyList();
        }

        Collections.sort(fetchedList);

        return fetchedList;
    }

    /**
     * Scans purchased children of parentId in cursor order and keeps the row whose _id equals id
     * and every later one; all rows are parsed as content nodes with null resources. No
     * subscription or root check is made here.
     */
    private List<? extends NodeAbstraction> getPurchasedMoviesWithParendIdStartingWithNode(
            int parentId, int id) {

        Cursor mCursor = mDB.query("CONTENT",
                prepareContentColumnNames(),
                "purchase_status=? AND parent_id=?",
                new String[] {
                        Integer.toString(1),
                        Integer.toString(parentId)
                },
                null, null, null);

        List<TreeContentNode> fetchedList;

        if (mCursor != null) {
            if ((mCursor.getCount() < 1) || !mCursor.moveToFirst()) {
                fetchedList = Collections.emptyList();
            } else {
                fetchedList = new ArrayList<TreeContentNode>();

                Resources itemResources = null;

                boolean doAdd = false;
                do {
                    int currentId = mCursor.getInt(0);
                    if (currentId == id) {
                        doAdd = true;
                    }

                    if (doAdd) {
                        TreeContentNode currentNode = parseCursorContentNode(mCursor,
                                itemResources);

                        fetchedList.add(currentNode);
                    }

                } while (mCursor.moveToNext());
            }
            mCursor.close();
        } else {
            fetchedList = Collections.emptyList();
        }

        Collections.sort(fetchedList);

        return fetchedList;
    }

    /**
     * Calculate total, new and last new episode id for each given series root
     * (including sub-seasons for each season).
     */
    public Integer[][] getSeriesMoviesAndNewCount(int... ids) {
        Integer[][] newAndTotalEpisodes = null;
        if ((ids == null) || (ids.length < 1)) {
            return newAndTotalEpisodes;
        }

        newAndTotalEpisodes = new Integer[ids.length][3];
        mDB.beginTransaction();
        newAndTotalEpisodes[0] = getNewAndTotalEpisodes(ids[0]);
        newAndTotalEpisodes[1] = getNewAndTotalEpisodes(ids[1]);
        newAndTotalEpisodes[2] = getNewAndTotalEpisodes(ids[2]);
        mDB.setTransactionSuccessful();
        mDB.endTransaction();

        return newAndTotalEpisodes;
    }

    /**
     * Delegates to the recursive title scan, so the result is the highest numeric title rather
     * than a row count.
     */
    public int getLastEpisodeNumAsEpisodesCount(int id) {
        return getMaxEpisodeNum(id);
    }

    /**
     * Get the highest episode number under a node (recursively).
     */
    private int getMaxEpisodeNum(int id) {
        // Recursive: rows with a negative contentVersion are groups and are scanned in turn; every
        // other row's title is parsed as an integer, with non-numeric titles counting as 0.
        // Example: items "1", "2" and a non-numeric title, plus a sub-block holding "7", give 7.
        // No children give 0.
        Cursor mCursor = mDB.query("CONTENT",
                new String[] {
                        "_id",
                        "contentVersion",
                        "title"
                },
                "parent_id=?", new String[] {
                    Integer.toString(id)
                }, null, null, null);
        int maxRes = 0;
        if ((mCursor != null) && (mCursor.getCount() >= 1)
                && mCursor.moveToFirst()) {
            do {
                int cv = mCursor.getInt(1);
                if (cv < 0) {
                    int maxSub = getMaxEpisodeNum(mCursor.getInt(0));
                    maxRes = Math.max(maxSub, maxRes);
                } else {
                    int res = 0;
                    try {
                        res = Integer.parseInt(mCursor.getString(2));
                    } catch (Exception ignored) {}
                    if (maxRes < res) {
                        maxRes = res;
                    }
                }
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return maxRes;
    }

    /**
     * Get all episodes count, new episodes count and the last new episode id
     * for a season.
     */
    private Integer[] getNewAndTotalEpisodes(int id) {
        // Returns count, new count and last new id for the subtree under id: groups are recursed
        // and their counts summed, items count one each and add to the new count when attr_isnew
        // is positive. lastNewId takes the latest positive id met in cursor order, from direct
        // items or sub-groups alike, and stays -1 when none is new. Example: new item 5, old item
        // 6, then block B with new 9 and old 10 gives 4, 2 and 9.
        Integer[] newAndTotalEpisodes;
        if (mDB != null && mDB.isOpen()) {
            Cursor mCursor = mDB
                    .query("CONTENT",
                            new String[] {
                                    "_id",
                                    "contentVersion",
                                    "attr_isnew"
                            },
                            "parent_id=?",
                            new String[] {
                                Integer.toString(id)
                            },
                            null,
                            null,
                            null);
            int count = 0, newEp = 0;
            int lastNewId = -1;
            if ((mCursor != null) && (mCursor.getCount() >= 1)
                    && mCursor.moveToFirst()) {
                do {
                    int cv = mCursor.getInt(1);
                    if (cv < 0) {

                        Integer[] countAndNew = getNewAndTotalEpisodes(mCursor
                                .getInt(0));
                        if (countAndNew != null) {
                            count += countAndNew[0];
                            newEp += countAndNew[1];

                            if (countAndNew[2] > 0) {
                                lastNewId = countAndNew[2];
                            }
                        }
                    } else {
                        ++count;
                        int isNew = mCursor.getInt(2);
                        if (isNew > 0) {
                            ++newEp;
                            lastNewId = mCursor.getInt(0);
                        }
                    }
                } while (mCursor.moveToNext());
            }
            mCursor.close();

            newAndTotalEpisodes = new Integer[] {
                    count, newEp, lastNewId
            };
        } else {
            Logger.e("DBAdapter", "getNewAndTotalEpisodes, rootNodeId: " + id
                    + " mDB: " + mDB);
            // A closed handle yields an empty array instead of three values.
            newAndTotalEpisodes = new Integer[] {};
        }
        return newAndTotalEpisodes;
    }

    /**
     * Marks all new episodes as old
     */
    public void markAllNewEpisodesAsOld(int id) {
        // The outer transaction commits only when the whole walk reports success. A failing
        // sub-group, run through this same method, ends its nested transaction unmarked, and
        // Android then rolls back the enclosing transaction as well, even though the outer success
        // flag does not see that failure.
        mDB.beginTransaction();

        if (markAllNewEpisodesAsOld2(id)) {
            mDB.setTransactionSuccessful();
            Log.v("DB", "markAllNewEpisodesAsOld() processed with id = " + id);
        } else {
            Log.w("DB", "markAllNewEpisodesAsOld() failed with id = " + id);
        }
        mDB.endTransaction();
    }

    private boolean markAllNewEpisodesAsOld2(int id) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("attr_isnew", 0);

        // The node's own row must update exactly one row; a missing id makes the walk report
        // failure even if its children were reset.
        boolean success = mDB.update("CONTENT",
                insertValues,
                "_id=?", new String[] {
                    Integer.toString(id)
                }) == 1 ?
                        true : false;

        Cursor mCursor = mDB.query("CONTENT",
                new String[] {
                        "_id",
                        "contentVersion",
                        "attr_isnew"
                }, "parent_id=?",
                new String[] {
                    Integer.toString(id)
                }, null, null, null);
        if ((mCursor != null) && (mCursor.getCount() >= 1)
                && mCursor.moveToFirst()) {
            do {
                int rowId = mCursor.getInt(0);
                int isNew = mCursor.getInt(2);
                // Only rows still flagged new are updated, but every group child is recursed into
                // whatever its own flag.
                if (isNew > 0) {
                    if (mDB.update("CONTENT", insertValues,
                            "_id=?", new String[] {
                                Integer.toString(rowId)
                            }) != 1) {
                        success = false;
                    }
                }
                int cv = mCursor.getInt(1);
                if (cv < 0) {
                    markAllNewEpisodesAsOld(rowId);
                }
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        if (!success) {
            Log.w("DB", "markAllNewEpisodesAsOld() failed with id = " + id);
        }
        return success;
    }

    /**
     * Resets every downloaded flag in CONTENT and returns how many rows changed.
     */
    public int removeDownloadedMovies() {
        ContentValues val = new ContentValues();
        val.put("download_status", 0);

        return mDB.update("CONTENT",
                val,
                "download_status=1",
                null);
    }

    /**
     * Resets one row's flag; returns 0 when the id does not exist.
     */
    public int removeDownloadedMovie(int id) {
        ContentValues val = new ContentValues();
        val.put("download_status", 0);
        return mDB.update("CONTENT",
                val,
                "_id=" + id,
                null);
    }

    /**
     * Removes the given items from the CONTENT table.
     * 
     * @param deleted
     *            ids of the items to remove
     * @return removed rows count
     */
    private int removeContentList(List<Integer> deleted) {
        // Builds an IN list from the ids and deletes the matching CONTENT rows in one statement.
        // Example: ids 4 and 7 give "(4,7)" after the trailing comma is dropped. Null or empty
        // input returns 0 without touching the database; child rows of removed ids stay.
        int removed = 0;
        if ((deleted == null) || (deleted.size() < 1)) {
            return removed;
        }

        StringBuilder idsStringList = new StringBuilder("(");
        for (Integer id : deleted) {
            idsStringList.append(id.intValue());
            idsStringList.append(',');
        }
        idsStringList.deleteCharAt(idsStringList.length() - 1);
        idsStringList.append(')');

        Log.w("removeContentList",
                "removeContentList delete query = _id IN " + idsStringList.toString());
        removed = mDB.delete("CONTENT",
                "_id IN " + idsStringList.toString(),
                null);

        return removed;
    }

    /**
     * Converts the Gson element to org.json through its string form and stores each key
     * separately, so one failing key does not stop the rest. Each value must be a JSON array of
     * pairs or an Integer-typed number, matching the two branches of insertOrUpdateResource.
     */
    private boolean insertOrUpdateresources(int id, JsonElement resources) {
        boolean success = true;

        try {
            JSONObject json = new JSONObject(resources.toString());
            for (Iterator<String> iter = json.keys(); iter.hasNext();) {
                String key = iter.next();
                Object value = json.get(key);

                if (!insertOrUpdateResource(id, key, value)) {
                    success = false;
                }
            }

        } catch (JSONException e) {
            success = false;
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Builds a text dump of both resource tables. RESOURCES columns print by schema position as
     * id, name, version and update flag; SCREENS prints id, name joined directly with image id,
     * version and update flag.
     */
    public String getAllResources() {
        StringBuilder sb = new StringBuilder("Resources:\n");

        Cursor c = mDB.query("RESOURCES", null, null, null,
                null, null, null);
        if (c.moveToFirst()) {
            do {
                sb.append(c.getInt(0) + ", ")
                        .append(c.getString(1) + ",\t")
                        .append(c.getInt(2) + ", ")
                        .append(c.getInt(3) + "\n");
            } while (c.moveToNext());
        }
        c.close();

        sb.append("\nScreens:\n");
        c = mDB.query("SCREENS", null, null, null, null,
                null, null);
        if (c.moveToFirst()) {
            do {
                sb.append(c.getInt(0) + ", ")
                        .append(c.getString(1) + c.getInt(2) + ",\t")
                        .append(c.getInt(3) + ", ")
                        .append(c.getInt(4) + "\n");
            } while (c.moveToNext());
        }
        c.close();

        return sb.toString();
    }

    /**
     * Collects screenshot rows from SCREENS, with their image ids, and plain resource rows from
     * RESOURCES for one node; to_update is stored as 1 for true. No rows give an empty Resources
     * object.
     */
    private Resources getResourcesWithNodeId(int id) {
        Resources result = new Resources();

        Cursor c = mDB.query("SCREENS",
                new String[] {
                        "name",
                        "to_update",
                        "image_id"
                }, "_id=?",
                new String[] {
                    Integer.toString(id)
                }, null, null, null);

        if ((c.moveToFirst()) && (c.getCount() > 0)) {
            do {
                result.addScreenshot(c.getString(0), c.getInt(1) == 1, c.getInt(2), id);
            } while (c.moveToNext());
        }
        c.close();

        c = mDB.query("RESOURCES",
                new String[] {
                        "name",
                        "to_update"
                },
                "_id=?",
                new String[] {
                    Integer.toString(id)
                },
                null,
                null,
                null);

        if ((c.moveToFirst()) && (c.getCount() > 0)) {
            do {
                result.addResourceItem(c.getString(0), c.getInt(1) == 1, id);
            } while (c.moveToNext());
        }
        c.close();

        return result;
    }

    /**
     * Returns names of this node's resources flagged for update. synchronized locks this instance
     * only among the three synchronized readers; other methods do not take that lock.
     */
    public synchronized List<String> getResourcesToUpdateByNodeId(int id) {
        Cursor c = mDB.query("RESOURCES",
                new String[] {
                    "name"
                },
                "_id=? AND to_update=?",
                new String[] {
                        Integer.toString(id), "1"
                },
                null, null, null);

        List<String> names = new ArrayList<String>();

        if ((c.moveToFirst()) && (c.getCount() > 0)) {
            do {
                names.add(c.getString(0));
            } while (c.moveToNext());
        }
        c.close();

        return names;
    }

    /**
     * Each entry is the screenshot name followed directly by its image id. Example: name "cover"
     * with image id 3 gives "cover3".
     */
    public synchronized List<String> getScreenshotsToUpdateByNodeId(int id) {
        Cursor c = mDB.query("SCREENS", new String[] {
                "name",
                "image_id"
        }, "_id=? AND to_update=?", new String[] {
                Integer.toString(id), "1"
        }, null, null, null);

        List<String> names = new ArrayList<String>();

        if ((c.moveToFirst()) && (c.getCount() > 0)) {
            do {
                names.add(c.getString(0) + c.getInt(1));
            } while (c.moveToNext());
        }
        c.close();

        return names;
    }

    /**
     * Same name and image id join as above, for every screenshot of the node whatever its update
     * flag.
     */
    public synchronized List<String> getScreenshotsListByNodeId(int id) {
        Cursor c = mDB.query("SCREENS",
                new String[] {
                        "name",
                        "image_id"
                }, "_id=?",
                new String[] {
                    Integer.toString(id)
                }, null, null, null);

        List<String> names = new ArrayList<String>();

        if ((c.moveToFirst()) && (c.getCount() > 0)) {
            do {
                names.add(c.getString(0) + c.getInt(1));
            } while (c.moveToNext());
        }

        c.close();
        return names;
    }

    /**
     * Lines are ordered by birth_time ascending, each giving the message and its age in whole
     * seconds against the current clock. Example: a row stored 90,500 ms ago prints "sent 90s
     * ago.". No rows give an immutable empty list.
     */
    public List<String> getAllStoredSms() {
        Cursor c = mDB.query("SMS",
                new String[] {
                        "message",
                        "birth_time"
                }, null, null, null, null, "birth_time");

        List<String> sms;
        if ((c.moveToFirst()) && (c.getCount() >= 1)) {
            sms = new ArrayList<String>();
            long now = System.currentTimeMillis();
            do {
                long since = now - c.getLong(1);
                sms.add(c.getString(0) + " sent " + (since / 1000) + "s ago.");
            } while (c.moveToNext());
        } else {
            sms = Collections.emptyList();
        }

        c.close();
        return sms;
    }

    /**
     * The cursor is returned open; the caller owns it and must close it.
     */
    public Cursor getAllSmsCursor() {
        return mDB.query("SMS",
                new String[] {
                        "content_id",
                        "number",
                        "message",
                        "birth_time"
                }, null, null, null, null, "birth_time");
    }

    /**
     * Insert or update AdsApps tables
     * 
     * @param newApps
     *            the apps to store
     * @param toWipeFirst
     *            whether the table is cleared before the insertion
     * @return int inserted apps count
     */
    public int insertOrUpdateAdsApps(List<AdsApp> newApps, boolean toWipeFirst) {

        // The table is wiped only when the new list is non-empty, so an empty list keeps the old
        // apps. ADSAPPS has no key, so replace behaves as a plain insert and calls without wiping
        // add rows next to the existing ones.
        if (toWipeFirst && newApps != null && newApps.size() > 0) {
            mDB.delete("ADSAPPS", null, null);
        }
        int count = 0;
        for (AdsApp app : newApps) {
            if (insertOrUpdateAdsApp(app)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Columns are looked up by name, so the projection order above does not matter here.
     */
    public List<AdsApp> getAllAdsApps() {
        List<AdsApp> adsAppList = new ArrayList<AdsApp>();
        Cursor c = mDB.query("ADSAPPS",
                new String[] {
                        "title",
                        "description",
                        "url",
                        "imageUrl"
                }, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                String title = c.getString(c
                        .getColumnIndex("title"));
                String description = c
                        .getString(c
                                .getColumnIndex("description"));
                String url = c.getString(c
                        .getColumnIndex("url"));
                String imageUrl = c
                        .getString(c
                                .getColumnIndex("imageUrl"));

                AdsApp app = new AdsApp(title, description, url, imageUrl);

                adsAppList.add(app);
            } while (c.moveToNext());
        }

        c.close();
        return adsAppList;
    }

    /**
     * True when no child of the season has a status other than 1, which also holds for a season
     * with no children. Example: children with statuses 1, 1, 0 give false. A null cursor gives
     * false.
     */
    public boolean isBuyAllSeriesInSeasonId(int seasonId) {
        boolean result = true;
        String selection = "parent_id = " + seasonId
                 + " AND purchase_status != 1";
        Cursor cursor = mDB.query("CONTENT",
                new String[] {
                    "purchase_status"
                }, selection, null, null, null, null);
        if (cursor == null || cursor.getCount() > 0) {
            result = false;
        }

        if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Returns the first row whose attr_type and subscription_type hold the two fixed values,
     * parsed without resources, or null when mDB is null or no row matches.
     */
    public NodeAbstraction getMonthlySubsc() {
        NodeAbstraction node = null;
        if (mDB != null) {
            Cursor mCursor = mDB
                    .query("CONTENT",
                            prepareContentColumnNames(),
                            "attr_type=? AND subscription_type=? ",
                            new String[] {
                                    "subscription",
                                    "monthly"
                            },
                            null, null, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                node = parseCursorNode(mCursor, null);
            }
            if (mCursor != null) {
                mCursor.close();
            }
        }

        return node;
    }

    /**
     * Writes the subscription status and its end time to one row and returns the number of rows
     * changed, which is 0 for an unknown id.
     */
    public int updateSubscription(int idNode, int subscrStatus, long timeEndMc) {
        ContentValues contentValues = prepareSubscriptionMovieValues(
                subscrStatus,
                timeEndMc);

        int count = mDB
                .update("CONTENT", contentValues,
                        "_id=" + idNode, null);
        return count;
    }

    /**
     * Returns null unless exactly one row matches; resources are not loaded.
     */
    public NodeAbstraction getNodeById(int id) {
        Cursor mCursor = mDB.query("CONTENT",
                prepareContentColumnNames(), "_id=?",
                new String[] {
                        Integer.toString(id)
                }, null, null, null);

        NodeAbstraction currentNode = null;

        if (mCursor != null) {
            if ((mCursor.getCount() == 1) && mCursor.moveToFirst()) {
                final Resources itemResources = null;
                currentNode = parseCursorNode(mCursor, itemResources);
            }
            mCursor.close();
        }

        return currentNode;
    }

    /**
     * Returns -1 when the row is missing.
     */
    public int getMovieDownloadStatus(int id) {
        Cursor mCursor = mDB.query("CONTENT",
                new String[] {
                    "download_status"
                }, "_id=?",
                new String[] {
                    Integer.toString(id)
                },
                null,
                null,
                null);

        int res = -1;

        if (mCursor != null) {
            if ((mCursor.getCount() == 1) && mCursor.moveToFirst()) {
                res = mCursor.getInt(0);
            }
            mCursor.close();
        }

        return res;
    }

    /**
     * Returns true only when exactly one row changed. A disk I/O error is caught and shown as a
     * toast; Toast.makeText needs a thread with a Looper, so callers on other threads would get an
     * exception from that call instead.
     */
    public boolean setMovieDownloadStatus(int id, int status) {
        boolean result = false;

        if (!mDB.isOpen()) {
            Log.w("DB", "setMovieDownloadStatus failed since DB is closed");
            return result;
        }

        ContentValues insertValues = new ContentValues();
        insertValues.put("download_status", status);

        try {
            result = mDB.update("CONTENT", insertValues,
                    "_id=?", new String[] {
                        Integer.toString(id)
                    }) == 1 ?
                            true : false;
        } catch (SQLiteDiskIOException sqlDiscIo) {
            Toast.makeText(MyCoreApplication.getContext(), R.string.e_not_enough_space, Toast.LENGTH_LONG).show();
        }

        return result;
    }

    /**
     * Returns -1 when the row is missing.
     */
    public int getMoviePurchaseStatus(int id) {
        Cursor mCursor = mDB.query("CONTENT",
                new String[] {
                    "purchase_status"
                }, "_id=?",
                new String[] {
                    Integer.toString(id)
                },
                null,
                null,
                null);

        int res = -1;

        if ((mCursor != null) && (mCursor.getCount() == 1)
                && mCursor.moveToFirst()) {
            res = mCursor.getInt(0);
        }
        mCursor.close();

        return res;
    }

    /**
     * Returns null when the row is missing or its key is null.
     */
    public String getPurchaseKey(int id) {
        Cursor mCursor = mDB.query("CONTENT", new String[] {
            "purchase_key"
        }, "_id = " + id,
        null,
        null,
        null,
        null);

        String res = null;

        if ((mCursor != null) && (mCursor.getCount() == 1) && mCursor.moveToFirst()) {
            res = mCursor.getString(0);
        }
        mCursor.close();

        return res;
    }

    /**
     * Sets status on the direct children of id inside a transaction, then on id itself;
     * grandchildren are not touched here. Returns false when any single update did not change
     * exactly one row, for example when id has no row of its own.
     */
    private boolean setPurchaseNodeStatus(int id, int status) {
        boolean success = true;

        Cursor temp;

        temp = mDB.query("CONTENT", new String[] {
            "_id"
        }, "parent_id = " + id,
        null,
        null,
        null,
        null);
        int childId;

        if ((temp != null) && (temp.getCount() > 0) && temp.moveToFirst()) {
            mDB.beginTransaction();
            do {
                childId = temp.getInt(0);
                boolean res = setSingleMoviePurchaseStatus(childId, status);

                if (!res) {
                    success = false;
                }

            } while (temp.moveToNext());
            mDB.setTransactionSuccessful();
            mDB.endTransaction();
            temp.close();
        }
        if (temp != null) {
            temp.close();
        }

        if (!setSingleMoviePurchaseStatus(id, status)) {
            success = false;
        }

        return success;
    }

    private boolean setSingleMoviePurchaseStatus(int id, int status) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("purchase_status", status);

        return mDB.update("CONTENT", insertValues,
                "_id=?", new String[] {
                    Integer.toString(id)
                }) == 1 ?
                        true : false;
    }

    /**
     * Returns how many payments had their key stored on their product row.
     */
    public int setPurchasedItemKeys(List<Payment> purchases) {
        Log.i("DB", "setPurchasedItemKeys, purchase = " + purchases);

        int success = 0;

        for (int index = 0; index < purchases.size(); index++) {
            Payment p = purchases.get(index);

            if (setPurchasedItemKey(p.internalProductId, p.key)) {
                ++success;
            }
        }

        return success;
    }

    /**
     * Recurses down first, so every descendant of popularId gets the key, and status 1 for a
     * non-empty key or 0 for an empty one, each level in its own nested transaction. The node's
     * own row is then updated. If every row under the node's parent has status 1 afterwards, read
     * after the update so the node counts with its new status, the node's own status is set to 1.
     */
    public boolean setPurchasedItemKey(int popularId, String popularKey) {
        Cursor temp;
        temp = mDB.query("CONTENT", new String[] { "_id" },
                "parent_id = " + popularId,
                null,
                null,
                null,
                null);
        int childId;

        if ((temp != null) && (temp.getCount() > 0) && temp.moveToFirst()) {
            mDB.beginTransaction();
            do {
                childId = temp.getInt(0);
                boolean res = setPurchasedItemKey(childId, popularKey);

                if (!res) {
                }

            } while (temp.moveToNext());
            mDB.setTransactionSuccessful();
            mDB.endTransaction();
            temp.close();
        }
        if (temp != null) {
            temp.close();
        }

        boolean success = updatePurchasedMovieData(popularId, popularKey);
        if (success) {
            NodeAbstraction currNode = getNodeById(popularId);
            List<NodeAbstraction> siblings = getNodeListWithParent(currNode
                    .getParentId());

            if (siblings != null && siblings.size() > 0) {
                boolean allComplete = true;
                for (NodeAbstraction node : siblings) {
                    if (node.getPurchaseStatus() != 1) {
                        allComplete = false;
                        break;
                    }
                }

                if (allComplete) {
                    setSingleMoviePurchaseStatus(popularId, 1);
                }
            }
        }

        return success;
    }

    /**
     * True only when exactly one row changed; an SQLException is logged and reported as false.
     */
    private boolean updatePurchasedMovieData(int popularId, String popularKey) {
        boolean success = true;

        ContentValues updateVal = preparePurchasedMovieValues(popularKey);

        try {
            if (mDB.update("CONTENT", updateVal,
                    "_id=" + popularId, null) == 1) {
                Log.v("DB", "updatePurchasedMovieData succed, key was set for node " + popularId);

            } else {
                Log.w("DB", "updatePurchasedMovieData faileed, node " + popularId);
                success = false;
            }
        } catch (SQLException sqle) {
            Log.w("DB", sqle);
            success = false;
        }

        return success;
    }

    /**
     * Inserts node as a record into CONTENT table.
     * 
     * @param node
     *            the tree node
     * @return true on success
     */
    private boolean insertOrUpdateNode(TreeItem node) {
        boolean success = true;

        try {
            ContentValues inititalValues = prepareNodeValues(node);
            if ((mDB.update("CONTENT", inititalValues,
                    "_id=" + Integer.toString(node.id),
                    null) != 1)
                    && (mDB.insertOrThrow("CONTENT",
                            null, inititalValues) <= -1)) {
                success = false;
            }
        } catch (Exception e) {
            Log.v(APP_TAG, "DB.insertNode failed, node: "
                    + prepareNodeValues(node).toString());
            Log.w(APP_TAG,
                    "DB.insertNode failed, exception:",
                    e);
            success = false;
        }

        return success;
    }

    /**
     * Inserts movie as a record into CONTENT table.
     * 
     * @param node
     *            the content item
     * @return true on success
     */
    private boolean insertOrUpdateNode(ContentItem node) {

        // Same upsert as for tree nodes; an item without content is logged but still stored, only
        // without the movie columns.
        boolean success = true;

        try {
            if (node.content == null) {
                Log.v("DB WARNING", "WARNING! Tree node (" + node.id
                        + ") content field is empty!");
            }

            ContentValues inititalValues = prepareMovieValues(node);
            if (mDB.update("CONTENT", inititalValues,
                    "_id=" + Integer.toString(node.id),
                    null) != 1) {
                if (mDB.insertOrThrow("CONTENT", null,
                        inititalValues) <= -1) {
                    success = false;
                }
            }
        } catch (Exception e) {
            Log.w(APP_TAG, "DB.insertMovie failed: ", e);
            success = false;
        }

        return success;
    }

    /**
     * Inserts resource item into RESOURCES table, or a screenshots array into
     * SCREENS table.
     * 
     * @param id
     *            node id
     * @param name
     *            resource name
     * @param o
     *            version as integer, or array of [image id, version] pairs
     */
    private boolean insertOrUpdateResource(int id, String name, Object o)
            throws JSONException {
        // An array value holds [image id, version] pairs. Example: [[101,3],[102,5]] gives image
        // ids 101 and 102 with versions 3 and 5; update flags are computed, other screenshots of
        // that name are deleted, and each pair is replaced in SCREENS. Success needs every pair
        // stored. An empty array returns false without touching SCREENS, so its stored screenshots
        // stay.
        boolean success = false;

        if (o instanceof JSONArray) {
            JSONArray screens = new JSONArray(o.toString());
            int size = screens.length();
            if (size < 1) {
                Log.w("DB",
                        "insertOrUpdateResource error: array of versions is empty, aborting..");
                success = false; // error
            } else {
                int[] imagesId = new int[size];
                int[] versions = new int[size];
                for (int indx = 0; indx < size; ++indx) {
                    imagesId[indx] = screens.getJSONArray(indx).getInt(0);
                    versions[indx] = screens.getJSONArray(indx).getInt(1);
                }
                boolean[] updates = checkScreenshotNeedsUpdate(id, name, versions, imagesId);
                ContentValues[] insertValuesArray = prepareresourcesValues(
                        id, name, updates, versions, imagesId);
                int successCount = 0;
                for (ContentValues forInsert : insertValuesArray) {
                    if (mDB.replaceOrThrow("SCREENS", null,
                            forInsert) > -1) {
                        ++successCount;
                    }
                }
                success = successCount == size ? true : false;
                if (!success) {
                    Log.w("DB",
                            "insertOrUpdateResource failed to insert all resource array items "
                                    + successCount + "(" + size + "), array = "
                                    + o.toString());
                }
            }
        } else { // its integer
            // A plain number is compared with the stored version first, so the flag written below
            // reflects the difference.
            boolean toUpdate = checkResourceNeedsUpdate(id, name, ((Integer) o).intValue());
            success = insertOrUpdateResource(id, name, toUpdate, ((Integer) o).intValue());
        }

        return success;
    }

    /**
     * RESOURCES is keyed on id and name, so replace overwrites the previous version and flag of
     * the same resource.
     */
    public boolean insertOrUpdateResource(int id, String name, boolean toUpdate, int version) {
        boolean success = true;

        ContentValues insertValues = prepareresourcesValues(id, name, toUpdate,
                version);

        if (mDB.replaceOrThrow("RESOURCES", null,
                insertValues) <= -1) {
            success = false;
        }

        return success;
    }

    /**
     * Inserts resource screenshot item as a record into SCREENS table.
     */
    public boolean insertOrUpdateSreenshot(int id, String name, int imageId,
            boolean toUpdate, int version) {
        // SCREENS is keyed on id, name and image id, so replace overwrites one screenshot entry.
        boolean success = true;

        ContentValues insertValues = prepareresourcesValues(id, name, imageId,
                toUpdate, version);

        if (mDB.replaceOrThrow("SCREENS", null,
                insertValues) <= -1) {
            success = false;
        }

        return success;
    }

    /**
     * The method checks list of screenshots from json server request (as
     * versions array) by its update status (if its new or no) from DB.
     * Screenshots of the resource missing in the request are deleted.
     */
    private boolean[] checkScreenshotNeedsUpdate(int id, String name, int[] versions,
            int[] imagesId) {
        // Works out one update flag per image from its stored row, then deletes this resource's
        // screenshots whose image id is missing from the request. Example: stored images 101, 102
        // and 103 with a request for 101 and 102 delete 103. Flags are computed before the delete.
        // An empty array returns all-false flags and deletes nothing.
        int size = versions.length;
        boolean[] updates = new boolean[size];

        if (size < 1) {
            // updates array is initially false
            return updates;
        }

        StringBuilder imageIdGroup = new StringBuilder("(");
        int version;
        String imageIdStr;
        for (int i = 0; i < size; ++i) {
            version = versions[i];
            imageIdStr = Integer.toString(imagesId[i]);

            imageIdGroup.append(imageIdStr + ",");
            // compare with what stored
            Cursor c = mDB.query(
                    "SCREENS",
                    new String[] {
                            "version",
                            "to_update"
                    },
                    "_id=? AND name=? AND image_id=?",
                    new String[] { Integer.toString(id), name, imageIdStr },
                    null,
                    null,
                    null);
            updates[i] = checkResourceCursorUpdate(c, version);
        }

        // Drops the trailing comma so the list reads like "(101,102)".
        imageIdGroup.delete(imageIdGroup.length() - 1, imageIdGroup.length());
        imageIdGroup.append(")");
        int deletedCount = mDB.delete("SCREENS",
                "_id=? AND name=? AND image_id NOT IN "
                        + imageIdGroup.toString(),
                new String[] { Integer.toString(id), name });
        if (deletedCount > 0) {
            Log.i("DB", "chechResourceNeedsUpdate, " + deletedCount
                    + " items were deleted during the resources/screenshots update");
        }

        return updates;
    }

    /**
     * Checks that GSON version of a resurce differ from what currently stored
     * in SQLite DB.
     */
    private boolean checkResourceNeedsUpdate(int id, String name, int version) {
        // Compares one stored resource row with the server version through the shared cursor
        // check.
        Cursor c = mDB.query("RESOURCES",
                new String[] {
                        "version",
                        "to_update"
                },
                "_id=? AND name=?",
                new String[] { Integer.toString(id), name },
                null,
                null,
                null);

        return checkResourceCursorUpdate(c, version);
    }

    /**
     * The method extracts information from a cursor at it was gained by
     * checking the resource update status (e.g. for a version different from
     * the stored one the method returns true). The cursor is closed.
     */
    private boolean checkResourceCursorUpdate(Cursor c, int version) {
        // No stored row gives true; one row gives true when it is already flagged or its version
        // differs; more rows also give true, with a warning. Example: stored version 3, flag 0,
        // server 3 gives false; server 4 gives true; a stored flag of 1 gives true for any
        // version. The cursor is closed here, so callers must not use it afterwards.
        boolean update = true;
        int lines = c.getCount();

        if (lines == 1) {
            if (c.moveToFirst()) {
                // in case the resource was already requested to update,
                // or existing version another then server version
                if (c.getInt(1) == 1 || c.getInt(0) != version) {
                    update = true;
                } else {
                    update = false;
                }
            } else {
                Log.w("DB", "chechResourceNeedsUpdate error, cursor is empty");
            }
        } else if (lines > 1) {
            Log.w("DB", "chechResourceNeedsUpdate query resulted too many lines: " + lines);
        }

        c.close();

        return update;
    }

    /**
     * First purges rows older than one hour measured from the current clock, not from the given
     * time. Example: at 10,000,000 ms rows before 6,400,000 ms are deleted. The new row is then
     * inserted; failure surfaces as SQLException.
     */
    public void insertSentSMS(String number, String message, int itemId, long time)
            throws SQLException {

        int deletingLimitForSms = 3600000; // 1 hour in ms
        int deleted = mDB.delete("SMS", "birth_time<?",
                new String[] { Long.toString(System.currentTimeMillis() - deletingLimitForSms) });
        Log.v("DB", deleted + " sms items deleted (timeout waiting). insertSentSMS()");

        ContentValues insertValues = prepareSmsValues(number, message, itemId, time);

        if (mDB.insertOrThrow("SMS", null, insertValues) < 0) {
            throw new SQLException("Failed to insert sms " + number + " : " + message);
        }
    }

    /**
     * Insert or update AdsApps table
     * 
     * @param app
     *            the app to store
     * @return true if insertion was successful
     */
    private boolean insertOrUpdateAdsApp(AdsApp app) {
        // Any exception is logged and reported as false, so one bad app does not stop the batch.
        boolean result = false;
        try {
            ContentValues inititalValues = prepareAdsAppValues(app);

            if (mDB.replaceOrThrow("ADSAPPS",
                    null, inititalValues) > -1) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(APP_TAG, "DB.insertOrUpdateAdsApp failed: " + e.getMessage());
        }

        return result;
    }

    /**
     * Prepares node content values for insertion.
     */
    private ContentValues prepareNodeValues(ItemAbstraction node) {
        // Shared by tree nodes and content items. description_lowcase holds the lowered
        // description, a tab and the lowered title; example: "Big Cat" and "Ep 1" give "big
        // cat\tep 1". Description, title, payment info and attributes must be non-null. Free nodes
        // get key "free" and status 1 on every sync; paid nodes never write either, so stored
        // purchases survive updates.
        ContentValues insertValues = new ContentValues();

        insertValues.put("_id", node.id);
        insertValues.put("parent_id", node.parent);
        insertValues.put("attr_type", node.type);
        insertValues.put("title", node.title);
        insertValues.put("description", node.description);
        insertValues.put(
        // the obligatory desription goes first followed by the low-case title
                "description_lowcase",
                node.description.toLowerCase() + "\t" + node.title.toLowerCase());
        insertValues.put("isfree", node.paymentInfo.free);

        // attributes
        insertValues.put("attr_theme", node.attributes.theme);
        insertValues.put("attr_isnew", node.attributes.new2);

        insertValues.put("attr_rating",
                node.attributes.rating);

        insertValues.put("attr_sort", node.attributes.sort);

        insertValues.put("subscription_type", node.attributes.subscription_type);

        if (!node.paymentInfo.free) {
            try {
                insertValues.put("purchase_inappname", node.paymentInfo.googleplay.id);

                // A single space is the default suffix; for a currency equal to "rub" ignoring
                // case a fixed string follows it. Example: price 99 in another currency stores "99
                // ".
                String currencyString = " ";
                if (node.paymentInfo.googleplay.currency.toLowerCase().equals("rub")) {
                    currencyString = currencyString + "\u0440\u0443\u0431";
                }

                insertValues.put("purchase_price", node.paymentInfo.googleplay.price
                         + currencyString);

                insertValues.put("purchase_price_raw", node.paymentInfo.googleplay.price);

            } catch (NullPointerException npe) {
                if (mErrorIds != null) {
                    mErrorIds.add(node.id);
                }
            }
        } else {
            insertValues.put("purchase_key", "free");
            insertValues.put("purchase_status", 1);
            Log.d("prepareNodeValues", node.id + " node is free. complete status was set");
        }

        return insertValues;
    }

    /**
     * Prepares movie content values for insertion.
     */
    private ContentValues prepareMovieValues(ContentItem movie) {
        // Without content the movie and trailer columns are left out: on update they keep their
        // stored values, on insert they take their column defaults, -1 for trailer_version.
        ContentValues insertValues = prepareNodeValues(movie);
        insertValues.put("contentVersion", movie.contentVersion);

        ContentItemContentInfo content = movie.content;
        if (content != null) {
            insertValues.put("movie_duration", content.movie.duration);

            // movie content
            insertValues.put("movie_version", content.movie.version);
            insertValues.put("movie_hls", content.movie.protocols.hls);
            insertValues.put("movie_http_size", content.movie.protocols.getHTTPSize());

            // trailer content
            if (content.trailer != null) {
                insertValues.put("trailer_version", content.trailer.version);
            }
        }

        return insertValues;
    }

    /**
     * Prepares purchased movie values for update.
     * 
     * @param key
     *            the purchase key, the item is purchased if it is not empty
     */
    private ContentValues preparePurchasedMovieValues(String key) {
        // Status follows the key: an empty or null key stores status 0, any other key status 1.
        ContentValues insertValues = new ContentValues();

        insertValues.put("purchase_key", key);
        insertValues.put("purchase_status", TextUtils.isEmpty(key) ? 0 : 1);

        return insertValues;
    }

    /**
     * Prepares subscription values for update.
     */
    private ContentValues prepareSubscriptionMovieValues(int subscrStatus,
            long timeEndMc) {
        // Writes both subscription fields; used for a single-row update by id.
        ContentValues contentValues = new ContentValues();

        contentValues.put("purchase_status", subscrStatus);
        contentValues.put("timeEndMc", timeEndMc);

        return contentValues;
    }

    /**
     * Prepares resource item content values for insertion.
     */
    private ContentValues prepareresourcesValues(int id, String name, boolean toUpdate,
            int version) {
        // The Boolean flag is stored as 1 or 0, matching the readers that test getInt == 1.
        ContentValues insertValues = new ContentValues();
        insertValues.put("_id", id);
        insertValues.put("name", name);
        insertValues.put("version", version);
        insertValues.put("to_update", toUpdate);

        return insertValues;
    }

    private ContentValues prepareresourcesValues(int id,
            String name,
            int imageId,
            boolean toUpdate,
            int version) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("_id", id);
        insertValues.put("name", name);
        insertValues.put("image_id", imageId);
        insertValues.put("version", version);
        insertValues.put("to_update", toUpdate);
        return insertValues;
    }

    /**
     * The three arrays must have equal length; one row of values is built per image id.
     */
    private ContentValues[] prepareresourcesValues(int id,
            String name,
            boolean[] toUpdate,
            int[] version,
            int[] imagesId) {
        ContentValues[] insertValuesArray = new ContentValues[version.length];
        for (int pos = 0; pos < imagesId.length; ++pos) {
            ContentValues insertValues = new ContentValues();
            insertValues.put("_id", id);
            insertValues.put("name", name);
            insertValues.put("image_id", imagesId[pos]);
            insertValues.put("version", version[pos]);
            insertValues.put("to_update", toUpdate[pos]);

            insertValuesArray[pos] = insertValues;
        }

        return insertValuesArray;
    }

    /**
     * Prepares sent sms values for insertion.
     */
    private ContentValues prepareSmsValues(String number, String message, int itemId, long time) {
        // birth_time is the caller's time and is what the one-hour purge and the ordering by age
        // use.
        ContentValues insertValues = new ContentValues();
        insertValues.put("number", number);
        insertValues.put("message", message);
        insertValues.put("content_id", itemId);
        insertValues.put("birth_time", time);

        return insertValues;
    }

    /**
     * Prepares AdsApp content values for insertion.
     * 
     * @param app
     *            the app to store
     * @return the values
     */
    private ContentValues prepareAdsAppValues(AdsApp app) {
        // Columns match the ADSAPPS schema, all declared not null.
        ContentValues insertValues = new ContentValues();
        insertValues.put("title", app.getTitle());
        insertValues.put(
                "description",
                app.getDescription());
        insertValues.put("url", app.getUrl());
        insertValues.put("imageUrl", app.getImageUrl());

        return insertValues;
    }

    /**
     * Cached content column names.
     */
    private String[] contentColumns = null;

    /**
     * The array is sized once from the number of public fields Tables.ContentTable reports, which
     * must cover the 24 names written here, and is refilled and shared on each call. This order is
     * the contract for the positional reads in both cursor parsers: _id is 0, purchase_key 15,
     * contentVersion 16, download_status 22; reordering breaks them.
     */
    private String[] prepareContentColumnNames() {
        if (contentColumns == null) {
            contentColumns = new String[Tables.ContentTable.class
                    .getFields().length];
        }

        int index = -1;
        contentColumns[++index] = "_id";
        contentColumns[++index] = "parent_id";
        contentColumns[++index] = "title";
        contentColumns[++index] = "attr_type";
        contentColumns[++index] = "description";
        contentColumns[++index] = "timeEndMc";
        contentColumns[++index] = "attr_theme";
        contentColumns[++index] = "attr_isnew";
        contentColumns[++index] = "attr_rating";
        contentColumns[++index] = "attr_sort";
        contentColumns[++index] = "subscription_type";
        contentColumns[++index] = "purchase_status";
        contentColumns[++index] = "purchase_price";
        contentColumns[++index] = "purchase_price_raw";
        contentColumns[++index] = "purchase_inappname";
        contentColumns[++index] = "purchase_key";
        contentColumns[++index] = "contentVersion";
        contentColumns[++index] = "movie_duration";
        contentColumns[++index] = "movie_version";
        contentColumns[++index] = "movie_hls";
        contentColumns[++index] = "movie_http_size";
        contentColumns[++index] = "trailer_version";
        contentColumns[++index] = "download_status";
        contentColumns[++index] = "node_type";

        return contentColumns;
    }

    /**
     * Reads the first 16 columns by position, so the cursor must come from a query using
     * prepareContentColumnNames. When the title contains either of two fixed substrings, the
     * node's playable children are loaded as its block data; otherwise that data is null.
     */
    private TreeNode parseCursorTreeNode(Cursor mCursor, Resources itemResources) {
        int i = -1;
        final int id;
        final int parentId;
        final String title;
        final String type;
        final String description;
        final long timeEndMc;
        final String theme;
        final int isNew;
        final int rating;
        final int sort;
        final String subscrType;
        final int purchaseStatus;
        final String purchasePrice;
        final float purchasePriceRaw;
        final String purchaseItemId;
        final String purchaseKey;

        String titleWithBlockData = mCursor
                .getString(mCursor.
                        getColumnIndexOrThrow("title"));

        boolean isBlockNode = titleWithBlockData.contains("\u0411\u043b\u043e\u043a") ||
                titleWithBlockData.contains("\u0431\u043b\u043e\u043a");
        List<TreeContentNode> parentBlockData = null;
        if (isBlockNode) {
            parentBlockData = getMoviesListWithParent(mCursor
                    .getInt(mCursor
                            .getColumnIndexOrThrow("_id")));
        }

        id = mCursor.getInt(++i);
        parentId = mCursor.getInt(++i);
        title = mCursor.getString(++i);

        type = mCursor.getString(++i);
        description = mCursor.getString(++i);
        timeEndMc = mCursor.getLong(++i);
        theme = mCursor.getString(++i);
        isNew = mCursor.getInt(++i);
        rating = mCursor.getInt(++i);
        sort = mCursor.getInt(++i);
        subscrType = mCursor.getString(++i);
        purchaseStatus = mCursor.getInt(++i);
        purchasePrice = mCursor.getString(++i);
        purchasePriceRaw = mCursor.getFloat(++i);
        purchaseItemId = mCursor.getString(++i);
        purchaseKey = mCursor.getString(++i);

        return new TreeNode(id, parentId, title, type, description,
                timeEndMc, itemResources, theme, isNew,
                rating, sort, subscrType, purchaseStatus,
                purchasePrice, purchasePriceRaw, purchaseItemId,
                purchaseKey, parentBlockData);
    }

    /**
     * Parse cursor info for content node.
     * 
     * @param mCursor
     *            cursor positioned on a CONTENT row
     * @param itemResources
     *            resources of the item, may be null
     * @return the parsed node
     */
    private TreeContentNode parseCursorContentNode(Cursor mCursor, Resources itemResources) {
        // Reads columns 0 to 22 by position in the prepareContentColumnNames order; node_type at
        // 23 is not read. movie_hls is stored as an integer and counts as true only for 1.
        int i = -1;

        final int id;
        final int parentId;
        final String title;
        final String type;
        final String description;
        final long timeEndMc;
        final String theme;
        final int isNew;
        final int rating;
        final int sort;
        final String subscrType;
        final int purchaseStatus;
        final String purchasePrice;
        final float purchasePriceRaw;
        final String purchaseItemId;
        final String purchaseKey;

        id = mCursor.getInt(++i);
        parentId = mCursor.getInt(++i);
        title = mCursor.getString(++i);
        type = mCursor.getString(++i);
        description = mCursor.getString(++i);
        timeEndMc = mCursor.getLong(++i);
        theme = mCursor.getString(++i);
        isNew = mCursor.getInt(++i);
        rating = mCursor.getInt(++i);
        sort = mCursor.getInt(++i);
        subscrType = mCursor.getString(++i);
        purchaseStatus = mCursor.getInt(++i);
        purchasePrice = mCursor.getString(++i);
        purchasePriceRaw = mCursor.getFloat(++i);
        purchaseItemId = mCursor.getString(++i);
        purchaseKey = mCursor.getString(++i);

        final int contentVersion;
        final int movieDuration;
        final int movieVersion;
        final boolean movieHls;
        final int movieHttpSize;
        final int trailerVersion;
        final int downloadStatus;

        contentVersion = mCursor.getInt(++i);
        movieDuration = mCursor.getInt(++i);
        movieVersion = mCursor.getInt(++i);
        movieHls = mCursor.getInt(++i) == 1;
        movieHttpSize = mCursor.getInt(++i);
        trailerVersion = mCursor.getInt(++i);
        downloadStatus = mCursor.getInt(++i);

        return new TreeContentNode(id, parentId, title, type, description,
                timeEndMc, itemResources, theme, isNew, rating, sort,
                subscrType, purchaseStatus, purchasePrice, purchasePriceRaw, purchaseItemId,
                purchaseKey, contentVersion, movieDuration, movieVersion, movieHls,
                movieHttpSize,
                trailerVersion, downloadStatus);
    }

    /**
     * Outer interface for parsing cursor info.
     * 
     * @param mCursor
     *            cursor positioned on a CONTENT row
     * @param itemResources
     *            resources of the item, may be null
     * @return a tree node for groups, a content node otherwise
     */
    private NodeAbstraction parseCursorNode(final Cursor mCursor, final Resources itemResources) {
        // contentVersion decides the type: negative, such as the default -1 of tree nodes, gives a
        // TreeNode; 0 or more gives a TreeContentNode.
        NodeAbstraction currentNode;

        int contVer = mCursor.getInt(mCursor
                .getColumnIndexOrThrow("contentVersion"));

        if (contVer < 0) {
            currentNode = parseCursorTreeNode(mCursor, itemResources);
        } else {
            currentNode = parseCursorContentNode(mCursor, itemResources);
        }

        return currentNode;
    }

    /**
     * Class responsible for database structure construction on first connection.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        private Context mContext;

        /**
         * The asset copy runs before the helper first opens the file, so a copied file with a
         * matching version skips onCreate. If no asset can be copied, the first open creates an
         * empty schema through onCreate.
         */
        public DatabaseHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.mContext = context;
            if (copyFromAssets()) {
                Log.i("DB", "db file was successfully copied from assets");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // contentVersion defaults to -1, the marker that parseCursorNode reads as a group
            // node; description_lowcase uses nocase collation for the search query.
            db.execSQL("create table CONTENT ("
                    + "_id integer primary key not null, "
                    + "parent_id integer not null, "
                    + "attr_type text, "
                    + "title text not null, "
                    + "description text not null, "
                    + "description_lowcase text not null collate nocase, "
                    + "isfree boolean not null, "
                    + "attr_theme text, "
                    + "attr_isnew boolean not null, "
                    + "attr_rating integer not null, "
                    + "attr_sort integer not null, "
                    + "contentVersion integer not null default -1, "
                    // content
                    + "movie_duration integer, "
                    + "movie_version integer, "
                    + "movie_http_size integer, "
                    + "movie_hls boolean, "
                    + "subscription_type text, "
                    + "timeEndMc integer, "
                    // trailer
                    + "trailer_version integer default -1, "
                    // purchase
                    + "purchase_status purchase_status not null default 0, "
                    + "download_status download_status not null default 0, "
                    + "purchase_inappname text, "
                    + "purchase_price text, "
                    + "purchase_price_raw real, "
                    + "purchase_key text, "
                    + "node_type integer not null default 0 "
                    + ");");

            // The composite key on id and name gives replaceOrThrow its overwrite behaviour.
            db.execSQL("create table RESOURCES ("
                    + "_id integer not null, "
                    + "name text not null, "
                    + "version integer not null default 0, "
                    + "to_update boolean not null, "
                    + "primary key (_id, name)" + ");");

            // Keyed on id, name and image id, so one resource name can hold several screenshots.
            db.execSQL("create table SCREENS ("
                    + "_id integer not null, "
                    + "name text not null, "
                    + "image_id integer not null, "
                    + "version integer not null default 0, "
                    + "to_update boolean not null, "
                    + "primary key (_id, name, image_id)" + ");");

            db.execSQL("create table SMS ("
                    + "_id integer primary key autoincrement, "
                    + "number text not null, "
                    + "message text not null, "
                    + "content_id integer not null, "
                    + "birth_time integer not null" + ");");

            // No key is declared, so replace never finds a conflict and behaves as a plain insert.
            db.execSQL("create table ADSAPPS ("
                    + "url text not null, "
                    + "imageUrl text not null, "
                    + "title text not null, "
                    + "description text not null" + ");");

        }

        /**
         * Any version change drops every table, including purchase keys, statuses and stored SMS,
         * and recreates an empty schema.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("DatabaseHelper", "onUpgrade, oldVersion=" + oldVersion
                    + ", newVersion=" + newVersion);
            db.execSQL(DROP_TABLE + "CONTENT");
            db.execSQL(DROP_TABLE + "RESOURCES");
            db.execSQL(DROP_TABLE + "SCREENS");
            db.execSQL(DROP_TABLE + "SMS");
            db.execSQL(DROP_TABLE + "ADSAPPS");
            onCreate(db);
        }

        /**
         * An instance field set during construction, so it already holds its value whenever
         * onUpgrade runs.
         */
        final String DROP_TABLE = "DROP TABLE IF EXISTS ";

        /**
         * Copies the packaged database from assets into the app's databases directory only when no
         * file exists yet; a missing asset or write failure is printed and reported as false.
         */
        private boolean copyFromAssets() {
            boolean result = false;
            String dest = mContext.getApplicationInfo().dataDir + "/databases/"
                    + Tables.databaseName;
            File dbFile = new File(dest);
            if (!dbFile.exists()) {
                try {
                    InputStream input = mContext.getAssets().open(
                            Tables.databaseName);
                    CommonUtils.writeInputStream(input, dbFile);
                    input.close();
                    result = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
    }
}
