/*
 * Supplies the season popup's resources to the base SeasonActivity through three overridden hooks.
 * getResourceId turns codes 1 to 13 into layout and view IDs, getSourceForSpannable turns codes
 * 100 to 108 into string IDs, and dimensions reports the size of the close-cross drawable. The two
 * code ranges do not overlap, and any code outside them yields 0.
 */
package biz.mitetra.cartoon;

import android.graphics.BitmapFactory;

public class NeomultSeasonActivity extends SeasonActivity {

	@Override
	protected int getResourceId(int resourceName) {
		// Stays 0 for any code with no case, e.g. 14. Code 1 is the layout and codes 2 to 13 are
		// view IDs inside it.
		int resId = 0;
		switch (resourceName) {
		case 1:
			resId = biz.mitetra.neomult.R.layout.season_popup;
			break;
		case 2:
			resId = biz.mitetra.neomult.R.id.closeButtonId;
			break;
		case 3:
			resId = biz.mitetra.neomult.R.id.titleTextViewId;
			break;
		case 4:
			resId = biz.mitetra.neomult.R.id.subscriptionTitleId;
			break;
		case 5:
			resId = biz.mitetra.neomult.R.id.subscriptionButtonId;
			break;
		case 6:
			resId = biz.mitetra.neomult.R.id.serieTitleId;
			break;
		case 7:
			resId = biz.mitetra.neomult.R.id.serieButtonId;
			break;
		case 8:
			resId = biz.mitetra.neomult.R.id.allTitleId;
			break;
		case 9:
			resId = biz.mitetra.neomult.R.id.allButtonId;
			break;
		case 10:
			resId = biz.mitetra.neomult.R.id.seasonTitleId;
			break;
		case 11:
			resId = biz.mitetra.neomult.R.id.seasonButtonId;
			break;
		case 12:
			resId = biz.mitetra.neomult.R.id.friendTitleId;
			break;
		case 13:
			resId = biz.mitetra.neomult.R.id.centerContainerId;
			break;
		}
		return resId;
	}

	@Override
	protected int getSourceForSpannable(int resourceName) {
		// Stays 0 for codes outside 100 to 108. For example, 104 gives the first part of the
		// series-buy text, which has no matching second-part code.
		int stringId = 0;
		switch (resourceName) {
		case 100:
			stringId = biz.mitetra.neomult.R.string.description_subscription;
			break;
		case 101:
			stringId = biz.mitetra.neomult.R.string.description_subscription_part_one;
			break;
		case 102:
			stringId = biz.mitetra.neomult.R.string.description_subscription_part_two;
			break;
		case 103:
			stringId = biz.mitetra.neomult.R.string.season_serie_buy;
			break;
		case 104:
			stringId = biz.mitetra.neomult.R.string.season_serie_buy_part_one;
			break;
		case 105:
			stringId = biz.mitetra.neomult.R.string.season_season_buy;
			break;
		case 106:
			stringId = biz.mitetra.neomult.R.string.season_season_buy_part_one;
			break;
		case 107:
			stringId = biz.mitetra.neomult.R.string.season_season_season_buy;
			break;
		case 108:
			stringId = biz.mitetra.neomult.R.string.season_season_season_buy_part_one;
			break;
		}
		return stringId;
	}
	
	
	@Override
	protected BitmapFactory.Options dimensions() {
		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		// With inJustDecodeBounds false the whole bitmap is decoded, but the returned bitmap is
		// dropped. Only the outWidth and outHeight written into the Options are kept.
		dimensions.inJustDecodeBounds = false;
		BitmapFactory.decodeResource(getResources(), biz.mitetra.neomult.R.drawable.nav_butt_cross,
			 dimensions);
		return dimensions;
	}
}
