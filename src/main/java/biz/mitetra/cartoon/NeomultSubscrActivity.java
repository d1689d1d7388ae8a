/*
 * Maps small codes to resources of the subscription popup for the base SubscrActivity: 1 is the
 * layout, 2 to 5 are view IDs, and 6 and 7 are price strings.
 */
package biz.mitetra.cartoon;

public class NeomultSubscrActivity extends SubscrActivity {

	@Override
	protected int getResourceId(int resourceName) {
		// Codes outside 1 to 7 return 0.
		int resId = 0;
		switch (resourceName) {
		case 1:
			resId = biz.mitetra.neomult.R.layout.subscr_popup;
			break;
		case 2:
			resId = biz.mitetra.neomult.R.id.common_subscr_title_id;
			break;
		case 3:
			resId = biz.mitetra.neomult.R.id.subscr_button_id;
			break;
		case 4:
			resId = biz.mitetra.neomult.R.id.fullPriceTitleId;
			break;
		case 5:
			resId = biz.mitetra.neomult.R.id.closebuttonId;
			break;
		case 6:
			resId = biz.mitetra.neomult.R.string.subscr_one_day_price;
			break;
		case 7:
			resId = biz.mitetra.neomult.R.string.subscr_one_month_price;
			break;
		}
		return resId;
	}
}
