/*
 * Supplies this app's settings to the shared base class: service ids and keys, how the video panel
 * behaves, and a mapping from catalog parent ids to three cartoon ids.
 */
package biz.mitetra.cartoon.utils;

public class NeomultConstants extends AppSpecificConstants {

	static public String HOCKEY_APP_ID = "YOUR_HOCKEY_APP_ID";
	static public String HOCKEY_APP_SECRET = "YOUR_HOCKEY_APP_SECRET";
	static public String HEYZAP_PUBLISHER_ID = "YOUR_HEYZAP_PUBLISHER_ID";
	static public String APPSMINISTRY_APP_ID = "YOUR_APPSMINISTRY_APP_ID";
	static public String APPSMINISTRY_API_KEY = "YOUR_APPSMINISTRY_API_KEY";
	private String inappPublicKey = "YOUR_INAPP_PUBLIC_KEY";
	
	/**
	 * The ids run from 1 to 3, and getCartoonIdBy returns 0 for any other parent.
	 */
	public static interface CartoonId {
		public static final int BARBOS = 2;
		public static final int LUNTIC = 1;
		public static final int BOGATYR = 3;
	}

	@Override
	public String getInappKey() {
		return inappPublicKey;
	}
	
	@Override
	public int getVideoPanelShowTime() {
		// The panel time is given in milliseconds, 55000.
		return 55 * 1000; // 55 seconds
	}
	
	@Override
	public boolean useCustomVideoPanel() {
		return true;
	}
	
	
	@Override
	public boolean isNeomultBarbos(int parentId) {
		return parentId == 315;
	}
	
	@Override
	public boolean isNeomultLuntik(int parentId) {
		return parentId == 387;
	}
	
	@Override
	public boolean isNeomultBogatyri(int parentId) {
		return parentId == 318;
	}
	
	/**
	 * Each parent id matches at most one check, so the order does not change the result: 318 gives
	 * BOGATYR (3), 387 gives LUNTIC (1), and an unknown id gives 0.
	 */
	@Override
	public int getCartoonIdBy(int parentId) {
		if (isNeomultBarbos(parentId))
			return CartoonId.BARBOS;
		if (isNeomultBogatyri(parentId))
			return CartoonId.BOGATYR;
		if (isNeomultLuntik(parentId))
			return CartoonId.LUNTIC;
		return 0;
	}
}
