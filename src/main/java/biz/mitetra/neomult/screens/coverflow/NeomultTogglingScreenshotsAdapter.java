/*
 * Screenshot adapter for the toggling item that maps view ids to click codes.
 */
package biz.mitetra.neomult.screens.coverflow;

import biz.mitetra.cartoon.views.coverflow.item.TogglingScreenshotsAdapter;
import biz.mitetra.neomult.R;

import java.util.List;

public class NeomultTogglingScreenshotsAdapter extends TogglingScreenshotsAdapter {

	public NeomultTogglingScreenshotsAdapter(List<String> nodeScreenshots,
			int currentDefaultPreview, int initPosition) {
		super(nodeScreenshots, currentDefaultPreview, initPosition);
	}

	/**
	 * The flipper gives 0, and buttons 1 to 3 give their own number, matching the ids bound in
	 * NeomultCoverFlowTogglingItem; any other id gives -10.
	 */
	@Override
	protected int flipperClickSelector(int viewId) {
        switch (viewId) {
	        case R.id.cover_imageflipper: return 0;
	        case R.id.cover_button1: return 1;
	        case R.id.cover_button2: return 2;
	        case R.id.cover_button3: return 3;
	        default:{
	            return -10;
	        }
        }
     }
}
