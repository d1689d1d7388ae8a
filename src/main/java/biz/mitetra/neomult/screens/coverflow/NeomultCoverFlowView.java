/*
 * Cover-flow view that reads its carousel offset multiplier, circle radius and curve from the
 * ws_carousel_*2 integer resources, then calls CoverFlowView.loadDimensions().
 */
package biz.mitetra.neomult.screens.coverflow;

import android.content.Context;
import android.util.AttributeSet;

import biz.mitetra.cartoon.views.coverflow.CoverFlowView;
import biz.mitetra.neomult.R;

public class NeomultCoverFlowView extends CoverFlowView {

    public NeomultCoverFlowView(Context context) {
        super(context);
    }

    public NeomultCoverFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NeomultCoverFlowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The three fields are assigned before super.loadDimensions() runs, so the base implementation
     * already sees the resource values during that call.
     */
    @Override
	protected void loadDimensions() {
    	offsetMultiplier = getResources().getInteger(R.integer.ws_carousel_multiplier2);
        circleRadius = getResources().getInteger(R.integer.ws_carousel_circle2);
        circleCurve = getResources().getInteger(R.integer.ws_carousel_curve2);

        super.loadDimensions();
    }
}
