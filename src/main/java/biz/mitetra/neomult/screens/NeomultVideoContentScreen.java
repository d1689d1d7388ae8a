/*
 * Adapts VideoContentScreen to this application. It maps numeric selectors to resource ids,
 * resolves the two cover flow views, and translates clicked view ids back to selectors. It builds
 * the NeomultCoverFlowAdapter and NeomultActionButtonsListener used by the carousel, and names the
 * subscription, search and game activity classes. The adapter receives the node looked up through
 * seasonsRootNodeId, so that field must hold a valid id before getCoverFlowAdapter is called.
 * Selectors 1, 2 and 7 appear both in getResourceId and in btnClickSelector, and the two switches
 * must keep the same numbers for them.
 */
package biz.mitetra.neomult.screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import biz.mitetra.cartoon.NeomultSearchActivity;
import biz.mitetra.cartoon.NeomultSubscrActivity;
import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.views.coverflow.ActionButtonsListener;
import biz.mitetra.cartoon.views.coverflow.CoverFlowAdapter;
import biz.mitetra.cartoon.views.coverflow.CoverFlowView;
import biz.mitetra.cartoon.views.coverflow.SelectedNodeKeeper;
import biz.mitetra.cartoon.views.coverflow.VideoContentScreen;
import biz.mitetra.neomult.R;
import biz.mitetra.neomult.game.GameActivity;
import biz.mitetra.neomult.screens.coverflow.NeomultActionButtonsListener;
import biz.mitetra.neomult.screens.coverflow.NeomultCoverFlowAdapter;

import java.util.List;

/**
 * Video content screen of the neomult application.
 */

public class NeomultVideoContentScreen extends VideoContentScreen {

    /**
     * Log tag used only by the warning that getResourceId writes for an unknown selector.
     */
    private final String TAG = "NeomulVideoContentScreen";

    public NeomultVideoContentScreen(Activity activity, int windowTheme, Bundle bundle, int layout)
    {

        super(activity, windowTheme, bundle, layout);

    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Maps a resource selector used by the base screen to the application resource id.
     * @param id resource selector
     * @return resource id, or 0 if the selector is unknown
     */
    protected int getResourceId(int id)
    {
        // Stays 0 for any selector not listed; the default branch also logs the selector.
        int return_value=0;

        switch(id)
        {
            case 10: return_value= R.id.coverFlow ;break;
            case 11: return_value= R.id.coverFlow2;break;
            // Selector 12 yields an integer-resource id rather than a view id.
            case 12: return_value = R.integer.ws_carousel_spacing2;break;
            case 18: return_value = R.id.coverFlow_flipper;break;
            case 4: return_value = R.id.coverflow_btnsbar;break;
            case 3: return_value= R.id.btnsbar_progress;break;
            case 13: return_value= R.id.btnsbar_watch;break;
            case 14: return_value= R.id.btnsbar_buy;break;
            case 16: return_value= R.id.btnsbar_download;break;
            case 7: return_value = R.id.coverflow_toggle;break;
            case 2: return_value = R.id.coverflow_prev_season_btn; break;
            case 1: return_value = R.id.coverflow_next_season_btn; break;
            case 8: return_value = R.id.top_panel_title; break;
            // Selector 9 deliberately yields -1, which a caller can tell apart from the 0 returned
            // for unknown selectors.
            case 9: return_value = -1; break;
            case 20: return_value =R.id.ws_buyseason_panel; break;
            case 26 : return_value = R.id.frameTwoButtons;break;
            case 27 : return_value = R.id.top_panel_sevendays_btn;break;
            case 6 : return_value = R.id.top_panel_buyseason_btn;break;
            case 28 : return_value = R.id.top_panel_buyallseries_btn;break;
            case 29 : return_value = R.id.playGameButtonId;break;
            case 19 : return_value = R.id.top_panel_search_btn;break;
            // Selectors 17, 30 and 31 yield string resources, and 24 and 25 yield drawables. The
            // ids returned by this method are therefore of mixed kinds, and each caller must know
            // which kind it asked for.
            case 17 : return_value = R.string.ws_season_n;break;
            case 24 : return_value = R.drawable.btn_bar_back_;break;
            case 25 : return_value = R.drawable.nav_butt_my_;break;
            case 30 : return_value = R.string.collection_title;break;
            case 31 : return_value = R.string.back_title;break;
            default: Log.w(TAG, "getResourceId failed to found " + id); break;
        }

        return return_value;
    }

    @Override
    protected Class getSubscrActivity() {
        return NeomultSubscrActivity.class;
    }

    /**
     * init custom cover flow adapter
     * @param context
     * @param nodeList
     * @param state
     * @return custom cover flow adapter instance
     */
    protected CoverFlowAdapter getCoverFlowAdapter(Context context, List<? extends NodeAbstraction> nodeList, int state)
    {
        // The node found for seasonsRootNodeId becomes the adapter's fourth constructor argument,
        // next to the node list and the state value.
        return new NeomultCoverFlowAdapter(context,nodeList,state,getNodeById(seasonsRootNodeId));
    }

    /**
     * returns the cover flow view for a resource selector
     * @param id
     * @return cover flow view
     */
    protected CoverFlowView getCoverFlowView(int id)
    {
        // Selectors other than 10 and 11 return null, so callers must check the result before
        // using it.
        CoverFlowView view = null;

        switch(id)
        {
            // Uses the same ids that getResourceId gives for selectors 10 and 11, but performs the
            // lookup here and casts the result.
            case 10: view= (CoverFlowView)findViewById(R.id.coverFlow);break;
            case 11: view= (CoverFlowView)findViewById(R.id.coverFlow2);break;
        }

        return view;
    }

    /**
     * returns custom cover flow buttons listener
     * @param keeper
     * @param context
     * @param pb
     * @param handler
     * @param subscrAbstraction
     * @return neomult cover flow buttons listener
     */
    protected ActionButtonsListener getActionButtonsListener(SelectedNodeKeeper keeper, Context context,
                                                                              ProgressBar pb, Handler handler,
                                                                              NodeAbstraction subscrAbstraction)
    {
        // Uses the SelectedNodeKeeper constructor, so the listener works on whatever node the
        // keeper holds rather than on one fixed node.
        return new NeomultActionButtonsListener(keeper, context, pb,
                handler, subscrAbstraction);
    }

    /**
     * returns the action selector for a clicked view id
     * @param id
     * @return special button action selector
     */
    protected int btnClickSelector(int id)
    {
        // Reverses getResourceId for selectors 1, 2 and 7. Any other clicked id gives 0.
        int selector=0;

        switch(id)
        {
            case R.id.coverflow_prev_season_btn: return selector = 2;
            case R.id.coverflow_next_season_btn: return selector = 1;
            case R.id.coverflow_toggle: return selector = 7;
        }
        return selector;
    }

    protected Class getSearchScreenClass(){
        return NeomultSearchActivity.class;
    }

    protected Class getGameActivityClass() {
        return GameActivity.class;
    }



    protected Typeface getFont()
    {
        // Same shared font source as the info screen and the cover flow adapter.
        return ContentStorageAdapter.getInstance().getFontBarbos();
    }
}
