/*
 * Checks the application object that Robolectric builds from the manifest. It verifies the
 * object's type and app tag, that the database is open, that the serverListLoaded preference is
 * stored as false, and that a Google billing assistant is installed in the purchases manager.
 */
package biz.mitetra.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.cartoon.purchases.PurchasesManager;
import biz.mitetra.cartoon.purchases.inapp.CartoonsGoolleBillingAssistant;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NeomultApplicationTest {

	@Test
	public void applicationStartsWithDbPreferencesAndGoogleBilling() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof NeomultApplication);
		assertEquals("neomult", MyCoreApplication.getAppTag());
		assertTrue(DBAdapter.getInstance().isOpen());
		// The default is true, so this fails when the key is absent; it passes only if false was
		// stored.
		assertFalse(PreferencesSingleton.getInstance().getBoolean("serverListLoaded", true));
		// The assistant is read through the private purchaseAssistant field. Renaming that field
		// makes getDeclaredField throw NoSuchFieldException.
		Field assistant = PurchasesManager.class.getDeclaredField("purchaseAssistant");
		assistant.setAccessible(true);
		assertTrue(assistant.get(PurchasesManager.getInstance()) instanceof CartoonsGoolleBillingAssistant);
	}
}
