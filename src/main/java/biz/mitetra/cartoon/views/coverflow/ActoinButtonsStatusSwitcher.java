/*
 * Decides which action controls a cover-flow item shows (buy, stream online, watch, or download
 * progress) and applies the choice by changing view visibility. switchFrontControlByStatus turns
 * purchase and download status into a ButtonsVisibilityEnum state and passes it to
 * switchFrontControlByState, which hides and shows the views. The current state is not stored
 * here: the caller must keep the returned value and pass it in on the next call, or the
 * unchanged-state shortcut cannot work. A null view in any position is skipped.
 */
package biz.mitetra.cartoon.views.coverflow;

import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import biz.mitetra.cartoon.content.ContentBlock;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.utils.Logger;
import biz.mitetra.server.general.DownloadAdapter;

public class ActoinButtonsStatusSwitcher {
	
	private static final String TAG = "ActoinButtonsStatusSwitcher";

    /**
     * NONE hides the whole bottom bar; each other value shows the bar with exactly one control
     * group.
     */
    public enum ButtonsVisibilityEnum {
    	NONE,
    	ONLINEPLATE,
    	WATCHBTN,
    	PROGRESS,
    	PURCHASE
    }    
	
	public static ButtonsVisibilityEnum switchFrontControlByStatus(ButtonsVisibilityEnum mButtonsVisibility, View mBottomButtonsBar, View mButtonsOnlineBar,
			View mWatchBtn, View mStreamOnlineBtn, ProgressBar mProgressBar, Button mBuyBtn, NodeAbstraction mSelectedNode, ContentBlock contentBlock, 
			Handler itemVisibilityhandler, NodeAbstraction monthlyNode, NodeAbstraction rootNode) {
		// A status of 1 counts as purchased. A root node or a bought subscription with status 1
		// overrides the node's own status, so a node at 0 under a root at 1 is treated as 1.
		int purchaseStatus = mSelectedNode.getPurchaseStatus();
		
		int rootNodeStatus = rootNode != null ? rootNode.getPurchaseStatus() : 0;
		if (rootNodeStatus == 1) { // root node purchased
 		   purchaseStatus = rootNodeStatus;
		}
		// The monthly node counts only when isBuyedSubscr() is true; otherwise its status is
		// ignored.
		int subscrPurchaseStatus = (monthlyNode != null && monthlyNode.isBuyedSubscr()) ? monthlyNode.getPurchaseStatus() : 0;
		if (subscrPurchaseStatus == 1) { // subscription purchased
		   purchaseStatus = subscrPurchaseStatus;
		}
		
		switch (purchaseStatus) {
		// Status 0 and status 99 both lead to the buy control. Any status other than 0, 1 or 99
		// falls through to NONE.
		case 0:
		case 99:
			String price = mSelectedNode.getPurchasePrice();
			if (TextUtils.isEmpty(price)) {
			}
			if (mBuyBtn != null) {
				mBuyBtn.setText("\u0421\u043c\u043e\u0442\u0440\u0435\u0442\u044c");
			}
			return switchFrontControlByState(mButtonsVisibility, 
					ButtonsVisibilityEnum.PURCHASE, 
					mBottomButtonsBar, mButtonsOnlineBar, mWatchBtn, mStreamOnlineBtn, mProgressBar, mBuyBtn);
		case 1:
			// The download status is read from the content block's selected movie when a block is
			// given, otherwise from the selected node.
			NodeAbstraction movie = null;
			if (contentBlock != null) {
				movie = contentBlock.getSelectedMovie();
			}
			else {
				movie = mSelectedNode;
			}
			if (movie instanceof TreeContentNode) {
				int downloadStatus = ((TreeContentNode) movie).getDownloadStatus();
				// Download status 0 shows the online streaming plate, 1 shows the watch button and
				// 99 shows progress. Any other value logs a warning and returns NONE without
				// touching the views.
				switch (downloadStatus) {
				case 0:
					return switchFrontControlByState(mButtonsVisibility, 
							ButtonsVisibilityEnum.ONLINEPLATE, 
							mBottomButtonsBar, mButtonsOnlineBar, mWatchBtn, mStreamOnlineBtn, mProgressBar, mBuyBtn);
				case 1:
					return switchFrontControlByState(mButtonsVisibility, 
							ButtonsVisibilityEnum.WATCHBTN, 
							mBottomButtonsBar, mButtonsOnlineBar, mWatchBtn, mStreamOnlineBtn, mProgressBar, mBuyBtn);
				case 99:
					// download in progress: bind the progress bar to the running task
					int nodeId = movie.getId();
					// Binding happens before the views switch, so the progress bar is already tied
					// to the running task when it becomes visible.
					DownloadAdapter.getInstance().updateDownloadingTask(nodeId, mProgressBar, itemVisibilityhandler, (TreeContentNode) movie);
					return switchFrontControlByState(mButtonsVisibility, 
							ButtonsVisibilityEnum.PROGRESS, 
							mBottomButtonsBar, mButtonsOnlineBar, mWatchBtn, mStreamOnlineBtn, mProgressBar, mBuyBtn);
				default:
					Logger.w(TAG, "Node has incorrect download status: " + downloadStatus);
					return ButtonsVisibilityEnum.NONE;
				}
			}
			else {
				Logger.w(TAG, "Node cannot be cast to TreeContentNode, node = " + movie.toString() + "\ncontentBlock = " + contentBlock);
				return ButtonsVisibilityEnum.NONE;
			}
			
		default:
			break;
		}
		return ButtonsVisibilityEnum.NONE;
	}
	
    public static ButtonsVisibilityEnum switchFrontControlByState(ButtonsVisibilityEnum mButtonsVisibility, ButtonsVisibilityEnum newState, View mBottomButtonsBar, View mButtonsOnlineBar,
			View mWatchBtn, View mStreamOnlineBtn, ProgressBar mProgressBar, View mBuyBtn) {

    	// Asking for the current state returns at once and changes no views.
    	if(newState == mButtonsVisibility) {
				return mButtonsVisibility;
 		}
    	
    	// Stops any running animation on the bar before its visibility changes.
    	if (mBottomButtonsBar != null) mBottomButtonsBar.clearAnimation();    	
    	
		ButtonsVisibilityEnum previousBtnsState = mButtonsVisibility;
		
		View[] invisibleViews;
		View[] visibleViews;

        // The hide and show lists never share a view. The bottom bar is shown in every state
        // except NONE, which only hides the bar.
        switch (newState) {
		case NONE:
			invisibleViews = new View[] { mBottomButtonsBar };
			visibleViews = new View[] {};
			break;
		case PURCHASE:
			invisibleViews = new View[] { mWatchBtn, mButtonsOnlineBar, mStreamOnlineBtn, mProgressBar };
			visibleViews = new View[] { mBottomButtonsBar, mBuyBtn };
			break;
		case PROGRESS:
			invisibleViews = new View[] { mWatchBtn, mButtonsOnlineBar, mBuyBtn, mStreamOnlineBtn };
			visibleViews = new View[] { mBottomButtonsBar, mProgressBar};
			break;
		case ONLINEPLATE:
			invisibleViews = new View[] { mWatchBtn, mProgressBar, mBuyBtn };
			visibleViews = new View[] { mBottomButtonsBar, mButtonsOnlineBar, mStreamOnlineBtn };
			break;
		case WATCHBTN:
			invisibleViews = new View[] { mButtonsOnlineBar, mProgressBar, mBuyBtn, mStreamOnlineBtn };
			visibleViews = new View[] { mBottomButtonsBar, mWatchBtn };
			break;
         default:
        	 return previousBtnsState;
		}
        
		// Views are hidden first and then shown.
		for (View v : invisibleViews) {
			if (v != null) {
				v.setVisibility(View.GONE);
			}
		}
		for (View v : visibleViews) {
			if (v != null) {
				 v.setVisibility(View.VISIBLE);
			}
		}
		

       // This only sets the local parameter; the caller sees the new state only through the return
       // value.
       mButtonsVisibility = newState;
              
       return mButtonsVisibility;
   }
}
