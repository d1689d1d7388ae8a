/*
 * Builds the carousel covers for a list of nodes. A TreeNode carrying a ContentBlock gets a
 * toggling item; every other node gets a flipping item. Each cover is filled with a title, action
 * buttons and screenshots. A static Handler registered with DownloadTaskManager calls
 * notifyDataSetChanged for every message. Because that field is static, each new adapter
 * overwrites it, and covers built afterwards by any instance receive the newest handler. Views are
 * recycled through a ViewHolder stored under R.id.cover_root. Screenshot adapters are cached per
 * item position in mFlippersList, so rebuilding a cover at the same position reuses its adapter.
 */
package biz.mitetra.neomult.screens.coverflow;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import biz.mitetra.cartoon.content.ContentBlock;
import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.content.TreeNode;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.views.coverflow.ActionButtonsListener;
import biz.mitetra.cartoon.views.coverflow.ActoinButtonsStatusSwitcher;
import biz.mitetra.cartoon.views.coverflow.CoverFlowAdapter;
import biz.mitetra.cartoon.views.coverflow.item.CoverFlowFlippingItem;
import biz.mitetra.cartoon.views.coverflow.item.CoverFlowItem;
import biz.mitetra.cartoon.views.coverflow.item.CoverFlowTogglingItem;
import biz.mitetra.cartoon.views.coverflow.item.FlipperScreenshotsAdapter;
import biz.mitetra.cartoon.views.coverflow.item.TogglingScreenshotsAdapter;
import biz.mitetra.neomult.R;
import biz.mitetra.server.general.DownloadTaskManager;

import java.util.List;

/**
 * Android based CoverFlow image adapter
 */
public class NeomultCoverFlowAdapter extends CoverFlowAdapter {
    /**
     * Kept only so setOnItemButtonsClickListener can forward the listener to the base class.
     */
    private ActionButtonsListener mButtonsClickListener;
    /**
     * Drawable ids handed to every new NeomultFlipperScreenshotsAdapter.
     */
    private int indicator = R.drawable.inactiv_screen;
    private int indicator_selected = R.drawable.activ_screen;
    private static Handler mAdapterButtonsVisibilityStateHandler;

    public NeomultCoverFlowAdapter(Context c, List<? extends NodeAbstraction> list, int resourcesId, NodeAbstraction rn){
        super(c, list, resourcesId, rn);

        // The no-argument Handler binds to the Looper of the thread running the constructor, so
        // notifyDataSetChanged runs on that thread.
        mAdapterButtonsVisibilityStateHandler = new Handler() {

            public void handleMessage(Message msg) {

                NeomultCoverFlowAdapter.this.notifyDataSetChanged();

                super.handleMessage(msg);
            }
        };
        // Registers the handler just created with the download manager; every adapter construction
        // repeats this with its own handler.
        DownloadTaskManager.updateGUIHandler(mAdapterButtonsVisibilityStateHandler);
    }


    /**
     * Fills inherited fields read elsewhere: the default preview drawable, the maximum cover text
     * length (from an integer resource) and the episode title string.
     */
    protected void assignResources(Context mActivity)
    {
        mCurrentDefaultPreview = R.drawable.default_preview;
        COVER_TEXT_MAX_LENGTH  = mActivity.getResources().getInteger(R.integer.cover_text_max_lenght);
        mEpisodeTitleText = mActivity.getString(R.string.ws_episode_n);
    }

    protected Typeface getFont()
    {
        return ContentStorageAdapter.getInstance().getFontBarbos();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View resultView = null;

        // no real content: show a single placeholder item
        if (getCountReal() < 1)
        {
            // The placeholder gets no ViewHolder tag. If it is later recycled, reusedHolder is
            // null and a full cover is built in its place.
            View newView = new NeomultCoverFlowFlippingItem(mInflator.getContext(), mInflator);
            TextView tv = (TextView) newView.findViewById(R.id.cover_text);
            tv.setText("No content");
            resultView = newView;
        }
        else
        {
            NodeAbstraction node = getItem(position);
            int id = node.getId();
            ContentBlock cb =null;
            // blockMode holds only for a TreeNode whose ContentBlock is set. Such a node gets a
            // toggling cover, and its screenshots and description come from the block.
            boolean blockMode = node instanceof TreeNode && ((TreeNode)node).getContentBlock() != null;

            if (blockMode)
                cb=((TreeNode)node).getContentBlock();

            // cb is assigned twice, so this unchanged copy is what the anonymous Handler below can
            // capture.
            ContentBlock nodeContentBlock = cb;


            // The item id doubles as the key in mFlippersList and as the view's plain tag.
            int itemPos = (int) getItemId(position);

            // A recycled view without a holder (the placeholder), or without the buttons that this
            // node's cover binds (a plain TreeNode cover), can't be reused either.
            ViewHolder reusedHolder = convertView == null ? null : (ViewHolder) convertView.getTag(R.id.cover_root);
            // For example, a recycled plain TreeNode cover has a holder whose mAllButtonsBar is
            // null. A block node therefore forces a rebuild, while another plain TreeNode can
            // reuse that view.
            boolean newMode = reusedHolder == null
                    || (reusedHolder.mAllButtonsBar == null && (!(node instanceof TreeNode) || blockMode));
            ViewHolder coverHolder;

            // A new view is built when there is no reusable convertView or while contentChanged is
            // positive. Because of the short-circuit, the counter is decremented only when a
            // reusable convertView is given. For example, a value of 3 rebuilds the next 3 such views.
            if (newMode
                    || (contentChanged-- > 0)
                    ) {
                Log.w("CoverFlowAdapter",
                        "getView pos=" + position + ", creating new View for node  " + id + " "
                                +node.getDescription());
                
                // The toggling item needs the font and the block's episode numbers at
                // construction. The flipping item needs only the inflater.
                if (blockMode) {
                    resultView = new NeomultCoverFlowTogglingItem(mInflator.getContext(),
                            mInflator, mFont, nodeContentBlock.getEpisodesNumbers());
                } else {
                    resultView = new NeomultCoverFlowFlippingItem(mInflator.getContext(), mInflator);
                }

                ((CoverFlowItem)resultView).setIndex(itemPos);
                // A fresh holder for every built view; it is attached to the view a few lines
                // below.
                coverHolder = new ViewHolder();
                coverHolder.titleText = (TextView) resultView.findViewById(R.id.cover_text);
                coverHolder.titleText.setTypeface(mFont);

                // Button and image views are looked up only for non-TreeNode and block covers.
                // Plain TreeNode covers keep these holder fields null, which is exactly what the
                // newMode test detects through mAllButtonsBar.
                if (!(node instanceof TreeNode) || blockMode) {
                    coverHolder.mAllButtonsBar
                            = resultView.findViewById(R.id.coverflow_btnsbar);
                    coverHolder.mProgressBar
                            = (ProgressBar) resultView.findViewById(R.id.btnsbar_progress);
                    coverHolder.mWatchBtn  = (Button) resultView.findViewById(R.id.btnsbar_watch);
                    coverHolder.mBuyBtn    = (Button) resultView.findViewById(R.id.btnsbar_buy);
                    coverHolder.mDownloadBtn   = (ImageButton) resultView.findViewById(R.id.btnsbar_download);
                    coverHolder.mStreamOnlineBtn   = (Button) resultView.findViewById(R.id.btnsbar_watch_online);
                    coverHolder.coverImageView = (ImageView) resultView.findViewById(R.id.cover_image);
                    coverHolder.coverImageView2 = (ImageView) resultView.findViewById(R.id.cover_image2);

                    coverHolder.mWatchBtn.setTypeface(mFont);
                    coverHolder.mBuyBtn.setTypeface(mFont);
                    coverHolder.mStreamOnlineBtn.setTypeface(mFont);
                }
                // The reuse branch reads the holder back from this keyed tag. The unkeyed tag set
                // next holds the item position instead.
                resultView.setTag(R.id.cover_root, coverHolder);
                resultView.setTag(Integer.valueOf(itemPos));

                List<String> screenshotList;
                if (blockMode) {
                    // cb is non-null here because blockMode was true.
                    screenshotList = cb.listScreenshots();
                } else {
                    screenshotList = node.getResources().listScreenshots();
                }

                // Retrieve description; in block mode it comes from the selected movie
                String descriptionRaw = node.getDescription();
                if (blockMode) {
                    descriptionRaw = nodeContentBlock.getSelectedMovie().getDescription();
                }

                // Long titles are wrapped to fit the cover layout
                String mDescr = wrapUpLongTitle(descriptionRaw);

                coverHolder.titleText.setText(mDescr);

                // Same condition as the lookup above, so every button field used in this block is
                // non-null.
                if (!(node instanceof TreeNode) || blockMode) {
                    coverHolder.mAllButtonsBar.setVisibility(View.VISIBLE);
                    // The monthly subscription node is fetched from the database singleton on
                    // every build and every reuse.
                    NodeAbstraction subscrMonthly = DBAdapter.getInstance().getMonthlySubsc();
                    // Each built cover gets its own listener bound to this node. The reuse branch
                    // retargets it through updateCurrentNode instead of creating another.
                    ActionButtonsListener contentClickListener = new NeomultActionButtonsListener(
                            node,
                            resultView.getContext(),
                            coverHolder.mProgressBar,
                            mAdapterButtonsVisibilityStateHandler,
                            this, subscrMonthly);

                    coverHolder.mWatchBtn.setOnClickListener(contentClickListener);
                    coverHolder.mWatchBtn.setOnLongClickListener(contentClickListener);
                    coverHolder.mBuyBtn.setOnClickListener(contentClickListener);
                    coverHolder.mDownloadBtn.setOnClickListener(contentClickListener);
                    coverHolder.mStreamOnlineBtn.setOnClickListener(contentClickListener);
                    // Stored in the holder so the reuse branch can retarget the listener to a
                    // different node.
                    coverHolder.onClick = contentClickListener;
                    // Sets the initial button states from the node, its block, the subscription
                    // and rootNode. The same call is repeated on reuse and on each toggle message.
                    ActoinButtonsStatusSwitcher.switchFrontControlByStatus(ActoinButtonsStatusSwitcher.ButtonsVisibilityEnum.NONE,
                            coverHolder.mAllButtonsBar,
                            coverHolder.mDownloadBtn,
                            coverHolder.mWatchBtn, coverHolder.mStreamOnlineBtn,
                            coverHolder.mProgressBar,
                            coverHolder.mBuyBtn,
                            node,
                            nodeContentBlock,
                            mAdapterButtonsVisibilityStateHandler,
                            subscrMonthly,
                            rootNode);

                    // Screenshot adapters are set up only when there is at least one screenshot;
                    // otherwise only a warning is logged.
                    if (screenshotList != null && screenshotList.size() > 0) {

                        if (blockMode) {
                            CoverFlowTogglingItem mCoverFlowItem = (CoverFlowTogglingItem) resultView;

                            // A cached adapter for this position is reused. A new one starts at
                            // the block's selected position plus one, so a selected position of 1
                            // is passed as 2.
                            TogglingScreenshotsAdapter tssa = (NeomultTogglingScreenshotsAdapter) mFlippersList.get(itemPos);
                            if (tssa == null) {
                                tssa = new NeomultTogglingScreenshotsAdapter(screenshotList, mCurrentDefaultPreview, nodeContentBlock.getSelectedPosInBlock() + 1);
                                mFlippersList.put(itemPos, tssa);
                            }
                            mCoverFlowItem.updateTextVisibilities(screenshotList);
                            // Final copy so the anonymous Handler can reach this cover's views
                            // after getView returns.
                            final ViewHolder mViewHolder = coverHolder;
                            // Each message recomputes this cover's button states from the node and
                            // block captured here.
                            Handler toggledMoviesButtonHandler =  new Handler() {

                                @Override
                                public void handleMessage(Message msg) {


                                    ActoinButtonsStatusSwitcher.switchFrontControlByStatus(
                                            ActoinButtonsStatusSwitcher.ButtonsVisibilityEnum.NONE,
                                            mViewHolder.mAllButtonsBar,
                                            mViewHolder.mDownloadBtn,
                                            mViewHolder.mWatchBtn, mViewHolder.mStreamOnlineBtn,
                                            mViewHolder.mProgressBar,
                                            mViewHolder.mBuyBtn,
                                            node,
                                            nodeContentBlock,
                                            mAdapterButtonsVisibilityStateHandler,
                                            subscrMonthly,
                                            rootNode);

                                    super.handleMessage(msg);
                                }
                            };
                            // The adapter receives both image views, the flipper, the three toggle
                            // buttons, the title view, this adapter and the handler above.
                            tssa.registerButtonsListener(coverHolder.coverImageView, coverHolder.coverImageView2,
                                    mCoverFlowItem.getFlipper(),
                                    mCoverFlowItem.getmButton1(), mCoverFlowItem.getmButton2(), mCoverFlowItem.getmButton3(),
                                    position, coversCache, nodeContentBlock, coverHolder.titleText, this,toggledMoviesButtonHandler);
                            // Loads the selected movie's screenshot, keyed in coversCache by that
                            // movie's id as a string.
                            tssa.loadScreenshot(
                                    coverHolder.coverImageView,
                                    coversCache, nodeContentBlock.getSelectedMovieId(),
                                    nodeContentBlock.getSelectedPosInBlock(), Integer.toString(nodeContentBlock.getSelectedMovieId()));
                        } else {
                            CoverFlowFlippingItem mCoverFlowItem = (CoverFlowFlippingItem) resultView;
                            // Cached under the same position key as the toggling adapters, and
                            // created only when absent.
                            FlipperScreenshotsAdapter fsa = (NeomultFlipperScreenshotsAdapter) mFlippersList.get(itemPos);
                            if (fsa == null) {
                                fsa = new NeomultFlipperScreenshotsAdapter(screenshotList, id, indicator,indicator_selected, mCurrentDefaultPreview);
                                mFlippersList.put(itemPos, fsa);
                            }
                            // The paginator is rebound on every build because the item view is new
                            // each time.
                            fsa.initPaginator(mCoverFlowItem.getPaginator());
                            fsa.registerButtonsListener(coverHolder.coverImageView, coverHolder.coverImageView2,
                                    mCoverFlowItem.getFlipper(),
                                    mCoverFlowItem.getNextBtn(), mCoverFlowItem.getPrevBtn(),
                                    position, mCoverFlowItem.getPaginator(), coversCache);
                            // The first screenshot is cached under the node id rather than a movie
                            // id.
                            fsa.loadFirstScreenshot(
                                    coverHolder.coverImageView,
                                    coversCache, id, Integer.toString(id));
                        }
                    } else {
                        Log.w("CoverFlowAdapter",
                                "getView received node with 0 screenshots, nodeid = " + id);
                    }
                }
            } else {
                // The holder is non-null here because a null holder would have set newMode.
                coverHolder = (ViewHolder) convertView.getTag(R.id.cover_root);
                resultView = convertView;

                Log.v("CoverFlowAdapter", "getView pos=" + position
                        + ", reusing view for node "
                        + id + ": "
                        + node);

               // Only logs the selected movie for nodes with purchase status 1; nothing else
               // depends on this branch.
               if (node.getPurchaseStatus() == 1) {
                    Log.v("CoverFlowAdapter", "PurchaseStatus=1, selected movie: " +
                            (nodeContentBlock == null ? "null" : nodeContentBlock.getSelectedMovie()));
                }

                NodeAbstraction subscrMonthly = DBAdapter.getInstance().getMonthlySubsc();
                ActoinButtonsStatusSwitcher.switchFrontControlByStatus(ActoinButtonsStatusSwitcher.ButtonsVisibilityEnum.NONE,
                        coverHolder.mAllButtonsBar,
                        coverHolder.mDownloadBtn,
                        coverHolder.mWatchBtn, coverHolder.mStreamOnlineBtn,
                        coverHolder.mProgressBar,
                        coverHolder.mBuyBtn,
                        node,
                        nodeContentBlock,
                        mAdapterButtonsVisibilityStateHandler,
                        subscrMonthly,
                        rootNode);
                // Plain TreeNode covers never get a listener, so onClick is null for them.
                if (coverHolder.onClick != null) {
                    coverHolder.onClick.updateCurrentNode(node);
                }
            }
        }


        return resultView;
    }



    /**
     * @param buttonsClickListener the mButtonsClickListener to set
     */
    public void setOnItemButtonsClickListener(ActionButtonsListener buttonsClickListener) {
        // Stored locally as well as passed to the base class.
        mButtonsClickListener = buttonsClickListener;
        super.setOnItemButtonsClickListener(mButtonsClickListener);
    }

    /**
     * Holder for views that are necessary for current {@code resultView}
     */
    class ViewHolder {      
        /**
         * The cover's action listener, assigned when the cover is built and retargeted when it is
         * reused.
         */
        ActionButtonsListener   onClick;  
        /**
         * This and the other button and image fields stay null on plain TreeNode covers. getView
         * tests this field to decide whether the view can be reused.
         */
        View                    mAllButtonsBar;
        ProgressBar             mProgressBar;
        Button                  mWatchBtn;
        Button                  mBuyBtn;
        Button                  mStreamOnlineBtn;
        ImageButton             mDownloadBtn;
        ImageView               coverImageView;
        ImageView               coverImageView2;
        TextView                titleText;

    }
}
