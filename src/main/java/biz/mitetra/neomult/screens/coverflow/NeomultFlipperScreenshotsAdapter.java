/*
 * Screenshot adapter for the flipping item: it maps that layout's view ids to click codes and
 * builds page indicators from indicator_item.
 */
package biz.mitetra.neomult.screens.coverflow;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import biz.mitetra.cartoon.views.coverflow.item.FlipperScreenshotsAdapter;
import biz.mitetra.neomult.R;

import java.util.List;

public class NeomultFlipperScreenshotsAdapter extends FlipperScreenshotsAdapter {

	protected NeomultFlipperScreenshotsAdapter(List<String> nodeScreenshots,
			int id, int _indicator, int _indicator_selected,
			int currentDefaultPreview) {
		super(nodeScreenshots, id, _indicator, _indicator_selected, currentDefaultPreview);
	}

	/**
	 * Returns 0 for the flipper, 1 for next, -1 for previous and -10 for any other id; for
	 * example, a tap on cover_next_screenshot gives 1.
	 */
	@Override
	protected int flipperClickSelector(int viewId) {
        switch (viewId) {
        case R.id.cover_imageflipper: return 0;
        case R.id.cover_next_screenshot: return 1;
        case R.id.cover_prev_screenshot: return -1;
        default:{
            return -10;
        }
    }
 }

	/**
	 * Inflated with no parent, so the caller must attach it; the layout's root must be an
	 * ImageView or the cast throws.
	 */
	@Override
	protected ImageView inflateIndicatorView(Context context) {
        return (ImageView) LayoutInflater.from(context).inflate(R.layout.indicator_item, null);
	}
}
