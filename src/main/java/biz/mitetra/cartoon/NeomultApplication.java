/*
 * Fills the shared constants map with this app's keys, tag, title and icon, and overrides the
 * static service ID and tag. It then initialises the node utilities and the app-specific
 * constants.
 */
package biz.mitetra.cartoon;

import biz.mitetra.cartoon.content.NeomultNodeUtils;
import biz.mitetra.cartoon.utils.AppSpecificConstants;
import biz.mitetra.cartoon.utils.NeomultConstants;

public class NeomultApplication extends MyCoreApplication{

	@Override
	protected void initAppConstants(){
		
		constants.put("GCM_ID", "YOUR_GCM_SENDER_ID");
		constants.put("FLUFFY_ID", "YOUR_FLURRY_API_KEY");
		constants.put("ANALYTICS_ID", "YOUR_ANALYTICS_ID");

		SERVICE_ID = 121;
		APP_TAG = "neomult";
		
		constants.put("APP_TAG", "neomult");
		// APP_TITLE is read from a string resource, and MainCoreActivity formats it into the rate
		// dialog text.
		constants.put("APP_TITLE", getString(biz.mitetra.neomult.R.string.app_name_ru));
		constants.put("CONTENT_SECRET_KEY", "YOUR_CONTENT_SECRET_KEY");
		// Stored as the decimal string of the drawable ID, so readers must parse it back to an
		// int.
		constants.put("ICON_RES", Integer.toString(biz.mitetra.neomult.R.drawable.icon));
		
		constants.put("STREAM_ONLINE_KEY", "YOUR_STREAM_ONLINE_KEY");
		
		// Ads keys
		constants.put("ADCOLONY_APP_ID", "YOUR_ADCOLONY_APP_ID");
		constants.put("ADCOLONY_ZONE_ID", "YOUR_ADCOLONY_ZONE_ID");
		constants.put("ADMOB_INTERESTITIAL_UNIT_ID", "YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
		
		NeomultNodeUtils.init();
		
		AppSpecificConstants.init(new NeomultConstants());
		
	}

}
