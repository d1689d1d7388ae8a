/*
 * Supplies the neomult layout, view and string IDs that BlockActivity asks for by numeric key,
 * plus the measured close-button bitmap. Any key not listed returns 0.
 */
package biz.mitetra.cartoon;

import android.graphics.BitmapFactory;

public class NeomultBlockActivity extends BlockActivity {
	
	static final private String TAG = "NeomultBlockActivity";	

	@Override
	protected int getResourceId (int resourceName) {
		int id = 0;
		switch (resourceName) {
		case 1:
			id = biz.mitetra.neomult.R.layout.block_popup;
			break;
		case 2:
			id = biz.mitetra.neomult.R.id.closeButtonId;
			break;
		case 3:
			id = biz.mitetra.neomult.R.id.titleTextViewId;
			break;
		case 4:
			id = biz.mitetra.neomult.R.id.subscriptionTitleId;
			break;
		case 5:
			id = biz.mitetra.neomult.R.id.subscriptionButtonId;
			break;
		case 6:
			id = biz.mitetra.neomult.R.id.serieTitleId;
			break;
		case 7:
			id = biz.mitetra.neomult.R.id.serieButtonId;
			break;
		case 8:
			id = biz.mitetra.neomult.R.id.allTitleId;
			break;
		case 9:
			id = biz.mitetra.neomult.R.id.allButtonId;
			break;
		case 10:
			id = biz.mitetra.neomult.R.id.friendTitleId;
			break;
		case 11:
			id = biz.mitetra.neomult.R.id.centerContainerId;
			break;
		}
		return id;
	}
	
	@Override
	protected int getSourceForSpannable (int resourceName) {
		int id = 0;
		switch (resourceName) {
		case 100:
			id = biz.mitetra.neomult.R.string.description_subscription;
			break;
		case 101:
			id = biz.mitetra.neomult.R.string.description_subscription_part_one;
			break;
		case 102:
			id = biz.mitetra.neomult.R.string.description_subscription_part_two;
			break;
		case 103:
			id = biz.mitetra.neomult.R.string.block_serie_buy;
			break;	
		case 104:
			id = biz.mitetra.neomult.R.string.block_serie_buy_part_one;
			break;
		case 105:
			id = biz.mitetra.neomult.R.string.block_season_buy;
			break;	
		case 106:
			id = biz.mitetra.neomult.R.string.block_season_buy_part_one;
			break;
		}
		
		return id;
	}
	
	// method for set close button bitmap dimension for width and height
	@Override
	protected BitmapFactory.Options dimensions() {
		
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		dimensions.inJustDecodeBounds = false;
		BitmapFactory.decodeResource(getResources(), biz.mitetra.neomult.R.drawable.nav_butt_cross, dimensions);
		return dimensions;
	}
}
