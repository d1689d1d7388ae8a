/*
 * Plugs this application's resources and activity classes into ActionButtonsListener: the dialog
 * text resource, the video player, the subscription screen, the block popup and the season popup.
 * It decides which button was pressed from the clicked view's tag rather than its id. All three
 * constructors only forward to the matching base constructors. One tracks a SelectedNodeKeeper;
 * the other two take a fixed current node, and the last of these also takes the cover flow
 * adapter.
 */
package biz.mitetra.neomult.screens.coverflow;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import biz.mitetra.cartoon.NeomultBlockActivity;
import biz.mitetra.cartoon.NeomultSeasonActivity;
import biz.mitetra.cartoon.NeomultSubscrActivity;
import biz.mitetra.cartoon.NeomultVideoPlayer;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.utils.Logger;
import biz.mitetra.cartoon.views.coverflow.ActionButtonsListener;
import biz.mitetra.cartoon.views.coverflow.CoverFlowAdapter;
import biz.mitetra.cartoon.views.coverflow.SelectedNodeKeeper;
import biz.mitetra.neomult.R;

public class NeomultActionButtonsListener extends ActionButtonsListener {

    public NeomultActionButtonsListener(SelectedNodeKeeper selectedNodeKeeper, Context mActivity, ProgressBar mProgressBar, Handler mButtonsVisibilityStateHandler, NodeAbstraction subscrMonthly) {
        super(selectedNodeKeeper, mActivity, mProgressBar, mButtonsVisibilityStateHandler, subscrMonthly);
    }

    public NeomultActionButtonsListener(NodeAbstraction currentNode, Context mActivity, ProgressBar mProgressBar, Handler mButtonsVisibilityStateHandler, NodeAbstraction subscrMonthly) {
        super(currentNode, mActivity, mProgressBar, mButtonsVisibilityStateHandler, subscrMonthly);
    }

    /**
     * This is the constructor NeomultCoverFlowAdapter uses, passing itself as the adapter.
     */
    public NeomultActionButtonsListener(NodeAbstraction currentNode, Context mActivity, ProgressBar mProgressBar, Handler mButtonsVisibilityStateHandler, CoverFlowAdapter adapter, NodeAbstraction subscrMonthly) {
        super(currentNode, mActivity, mProgressBar, mButtonsVisibilityStateHandler, adapter, subscrMonthly);
    }

    protected void setUpResources()
    {
        // Assigns the inherited ws_dialog_text field so the base class uses this application's
        // string.
        ws_dialog_text  = R.string.ws_dialog_text;
    }


    @Override
    protected int btnClickSelector(View view) {
        Logger.v("NeomultActionButtonsListeners", "btnClickSelector view tag = " + view.getTag());
        // Every clickable view wired to this listener needs a tag whose text is a decimal integer.
        // A tag of "3" yields selector 3. A missing tag throws NullPointerException, and
        // non-numeric text throws NumberFormatException.
        return Integer.parseInt(view.getTag().toString());
    }

    protected Class getVideoActivityClass(){
        return NeomultVideoPlayer.class;
    }

    protected Class getSubscrActivity() {
        return NeomultSubscrActivity.class;
    }

    protected Class getBlockPopupClass() { return NeomultBlockActivity.class; }

    protected Class getSeasonPopupClass() { return NeomultSeasonActivity.class; }
}
