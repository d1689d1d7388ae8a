/*
 * Opens each purchase popup with the extras the app gives it, clicks its buy button, and reads the
 * billing log to see which product was requested for which node. Billing here reports every
 * purchase as not bought. Each node must therefore keep purchase status 0, each popup must stay
 * open, and the finish callback registered on the purchases manager must never receive a message.
 * A second test checks the season popup's label when its node holds blocks instead of episodes.
 */
package biz.mitetra.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.purchases.PurchasesManager;
import biz.mitetra.neomult.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The block, season and subscription popups ask billing for their node, which the stand-in leaves unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchasePopupsTest {

	@Test
	public void buyButtonsStartPurchasesThatStayUnpaid() throws Exception {
		StubContent.sync();
		List<Integer> finished = new ArrayList<Integer>();
		// The handler records each message's what code. An empty list after all three clicks shows
		// that no purchase was reported as finished.
		PurchasesManager.getInstance().setPurchaseFinishCallback(new Handler(Looper.getMainLooper(), m -> finished.add(m.what)));
		// the extras of ActionButtonsListener.startPopup: "Блок 2" of a cartoon of blocks; "Блок 2" of season 1
		buy(NeomultBlockActivity.class, new Intent().putExtra("rootId", 315).putExtra("serieId", 3152), R.id.serieButtonId,
				3152, "block_3152");
		buy(NeomultSeasonActivity.class, new Intent().putExtra("rootId", 387).putExtra("serieId", 38702).putExtra("seasonId", 3871),
				R.id.seasonButtonId, 3871, "season_3871");
		// VideoContentScreen.startSubscrActivity gives none
		buy(NeomultSubscrActivity.class, new Intent(), R.id.subscr_button_id, 100, "subscription_monthly");
		assertTrue(finished.isEmpty());
	}

	@Test
	public void seasonPopupOfANodeWithoutABlockOfEpisodesOffersTheRangeZero() throws Exception {
		StubContent.sync();
		// the season itself holds blocks, not episodes
		Activity popup = Robolectric.buildActivity(NeomultSeasonActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				NeomultSeasonActivity.class).putExtra("rootId", 387).putExtra("serieId", 3871).putExtra("seasonId", 3871)).setup().get();
		// The label shows the range 0, because the node holds no episodes directly, followed by
		// the season's price of 149 from the catalogue.
		assertEquals("Серии 0\nкупить за 149 руб", ((TextView) popup.findViewById(R.id.serieTitleId)).getText().toString());
	}

	/** What the billing stand-in logged since the last ShadowLog.clear(). */
	static String billingLog() {
		// Messages are kept in logging order and joined by List.toString. The exact match in buy
		// therefore pins both the wording and the number of billing messages.
		List<String> billing = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleBilling")) {
			billing.add(item.msg);
		}
		return billing.toString();
	}

	private static void buy(Class<? extends Activity> popupClass, Intent intent, int button, int nodeId, String sku) {
		Activity popup = Robolectric.buildActivity(popupClass, intent.setClass(RuntimeEnvironment.getApplication(), popupClass))
				.setup().get();
		// Clearing after setup drops anything logged while the popup was created, so only the
		// click's messages are compared.
		ShadowLog.clear();
		popup.findViewById(button).performClick();
		// Anything the click posted to the main looper runs before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The node id is sent as the payload. For the block, the expected entry is
		// "[startPurchaseInapp block_3152 payload 3152: not bought, onPurchase false null]".
		assertEquals("[startPurchaseInapp " + sku + " payload " + nodeId + ": not bought, onPurchase false null]", billingLog());
		assertEquals(0, DBAdapter.getInstance().getNodeById(nodeId).getPurchaseStatus());
		assertFalse(popup.isFinishing());
	}
}
