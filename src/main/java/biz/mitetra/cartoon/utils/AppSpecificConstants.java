/*
 * Holds app-specific settings behind a replaceable singleton. init installs an instance, possibly
 * a subclass that overrides these defaults, and getInstanse returns it, or null before init is
 * called.
 */
package biz.mitetra.cartoon.utils;

import biz.mitetra.cartoon.MyCoreApplication;

/** Custom app specific constants */

public class AppSpecificConstants {
	private static AppSpecificConstants instanse;

	public static AppSpecificConstants getInstanse() {
		return instanse;
	}

	public static void init(AppSpecificConstants asc) {
		instanse = asc;
	}

	public String getInappKey() {
        return "";
    };

	public int getVideoPanelShowTime() {
        return 85000;
    }

	public boolean useCustomVideoPanel() {
        return true;
    };

	public boolean isNeomultBarbos(int parent_id) {
        return false;
    };

	public boolean isNeomultLuntik(int parent_id) {
        return false;
    };

	public boolean isNeomultBogatyri(int parent_id) {
        return false;
    };

	public int getCartoonIdBy(int parent_id) {
        return 0;
    };

	/** 
	 * Custom implementation of x-sign hash, using secret key
     */
	public String getXSign(String unsignedData) {
        // Appends the CONTENT_SECRET_KEY app constant directly after the data with no separator,
        // then returns the MD5 of the joined string.
        return MD5.md5(unsignedData + MyCoreApplication.getAppConstantByName(Constants.AppConstNames.CONTENT_SECRET_KEY));
    }
}
