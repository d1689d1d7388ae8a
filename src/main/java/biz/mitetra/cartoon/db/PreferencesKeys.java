/*
 * Key names for the app's SharedPreferences; PurchasesManager reads disablePayments and stores or
 * clears the last purchase data and signature under these keys.
 */
package biz.mitetra.cartoon.db;

/**
 * see {@link SharedPreferences} for preferences implementation
 * 
 * 
 */
public interface PreferencesKeys {

	public static final String inapp_DB_INITIALIZED = "db_initialized";

	public static final String lastItemVersion = "lastItemVersion";

	public static final String launchesCount = "launchesCount";

	public static final String serverContentUpdated = "serverContentUpdated";

	/**
	 * The stored key string differs from the field name, so renaming the field is harmless but
	 * changing the string orphans saved values.
	 */
	public static final String serverMoviesListLoaded = "serverListLoaded";

	public static final String assetsDidCopy = "assetsDidCopy";

	public static final String lastPurchaseSignature = "lastPurchaseSignature";

	public static final String lastPurchaseData = "lastPurchaseData";

	/**
	 * Read as an int with default 1, so payments stay disabled unless a stored value is 0.
	 */
	public static final String disablePayments = "disablePayments";

}
