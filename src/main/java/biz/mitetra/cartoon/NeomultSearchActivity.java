/*
 * Supplies this app's resources to the shared search screen. It gives an integer key table for
 * layouts, views and one string, builds an action-button listener for each result, and returns the
 * font used on the screen. SearchActivity asks for these by key and gets 0 for keys this app does
 * not map.
 */
package biz.mitetra.cartoon;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.widget.ProgressBar;

import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.views.coverflow.ActionButtonsListener;
import biz.mitetra.neomult.R;
import biz.mitetra.neomult.screens.coverflow.NeomultActionButtonsListener;

/**
 * The search screen of this app: SearchActivity's keys mapped onto search_screen and search_item.
 */
public class NeomultSearchActivity extends SearchActivity {

	/**
	 * Keys 1 to 17 but 12 (an online bar that is only logged); that key, the unused 18 and 19 and any
	 * other return 0.
	 */
	@Override
	protected int getResourceId(int id) {
		switch (id) {
		// Key 6 is a string resource, not a view id.
		case 1: return R.layout.search_screen;
		case 2: return R.id.search_list;
		case 3: return R.id.search_plate_no_results;
		case 4: return R.id.search_input_field;
		case 5: return R.id.search_btn_clear;
		case 6: return R.string.search_item_text;
		case 7: return R.layout.search_item;
		case 8: return R.id.searchitem_text;
		case 9: return R.id.searchitem_title;
		case 10: return R.id.searchitem_image;
		case 11: return R.id.searchitem_btnsbar;
		case 13: return R.id.btnsbar_progress;
		case 14: return R.id.btnsbar_watch;
		case 15: return R.id.btnsbar_buy;
		case 16: return R.id.btnsbar_watch_online;
		case 17: return R.id.btnsbar_download;
		default: return 0;
		}
	}

	@Override
	protected ActionButtonsListener getActionButtonsListener(NodeAbstraction node, Context context,
			ProgressBar progressBar, Handler notifier, NodeAbstraction subscription) {
		// Builds a new listener on every call, bound to the given node, progress bar, notifier and
		// subscription node.
		return new NeomultActionButtonsListener(node, context, progressBar, notifier, subscription);
	}

	@Override
	protected Typeface getFont() {
		// Returns the same font that the rest of the app gets from ContentStorageAdapter.
		return ContentStorageAdapter.getInstance().getFontBarbos();
	}
}
