/*
 * Runs the app's own sync, download-URL, purchase and payment-gate code against a local content
 * server that is started once per class. Each test syncs first and then reads the database,
 * preferences or server answers that follow from it. deliverPurchase completes a store purchase
 * through the billing assistant held by PurchasesManager, and CarouselTest reuses it.
 */
package biz.mitetra.cartoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

import biz.mitetra.billing.googleinapp.GoogleBillingAssistant;
import biz.mitetra.billing.googleinapp.util.Purchase;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.content.TreeNode;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.cartoon.purchases.PurchasesManager;
import biz.mitetra.cartoon.utils.Constants;
import biz.mitetra.server.general.ServerAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app against the content-server stand-in, through its own sync, purchase and download paths. */
@RunWith(RobolectricTestRunner.class)
public class ContentSyncTest {
	@BeforeClass
	public static void startServer() throws Exception {
		StubContent.startServer();
	}

	@Test
	public void contentSyncFillsTheDbFromTheServer() throws Exception {
		StubContent.sync();
		DBAdapter db = DBAdapter.getInstance();
		assertEquals(Arrays.asList(387, 315, 318, 100), ids(db.getRootNodes()));
		List<NodeAbstraction> seasons = db.getNodeListWithParent(387);
		assertEquals(Arrays.asList(3871, 3872), ids(seasons));
		// Seasons carry no content block; only their children, the blocks, list movie ids.
		assertNull(((TreeNode) seasons.get(0)).getContentBlock());
		assertEquals(Arrays.asList(38701, 38702), ids(db.getNodeListWithParent(3871)));
		assertEquals(Arrays.asList(38721, 38722), ((TreeNode) db.getNodeListWithParent(3872).get(0)).getContentBlock().getMoviesId());
		TreeNode block = (TreeNode) db.getNodeListWithParent(315).get(1);
		assertEquals(Arrays.asList(31521, 31522), block.getContentBlock().getMoviesId());
		assertEquals(100, db.getMonthlySubsc().getId());
		assertEquals(3, db.getAllAdsApps().size());
		// The default passed here is 1, so reading back 0 shows the sync wrote the server's value.
		assertEquals(0, PreferencesSingleton.getInstance().getInt("disablePayments", 1));
		File cover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "search.jpg");
		assertTrue(ServerAdapter.getInstance().downloadFile(String.format(Constants.URL.IMAGES, "search", 387), cover));
	}

	@Test
	public void paidEpisodeIsRefusedWithoutKeyAndFreeOneIsGiven() throws Exception {
		StubContent.sync();
		try {
			downloadUrl(38713);
			fail("paid episode without a key");
		} catch (NoSuchElementException e) {
			// The refusal surfaces as a NoSuchElementException whose message is 15005.
			assertEquals("15005", e.getMessage());
		}
		assertTrue(downloadUrl(31511).startsWith("http://127.0.0.1:"));
	}

	@Test
	public void verifiedBlockPurchaseGivesItsEpisodesTheirUrl() throws Exception {
		StubContent.sync();
		int[] bought = {0};
		// The callback stores the message's what and reports it handled when it is positive. The
		// test then waits until the node id 3181 arrives.
		PurchasesManager.getInstance().setPurchaseFinishCallback(new Handler(Looper.getMainLooper(), m -> (bought[0] = m.what) > 0));
		deliverPurchase("block_3181", 3181);
		StubContent.waitFor(() -> bought[0] == 3181);
		assertTrue(downloadUrl(31812).endsWith("/media/movie/31812.mp4"));
	}

	@Test
	public void paymentsDisabledByTheServerKeepPurchasesRefused() throws Exception {
		StubContent.server.catalogue.getAsJsonObject("options").addProperty("disablePayments", 1);
		try {
			StubContent.sync();
		} finally {
			// The option is restored in finally because the server and its catalogue are shared by
			// every test in the class.
			StubContent.server.catalogue.getAsJsonObject("options").addProperty("disablePayments", 0);
		}
		// the value the download, streaming and watch gates of ActionButtonsListener read
		assertEquals(1, PreferencesSingleton.getInstance().getInt("disablePayments", 0));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// startPurchase returns false while the synced preference disables payments.
		assertFalse(PurchasesManager.getInstance().startPurchase(new Button(activity), new Handler(Looper.getMainLooper()),
				DBAdapter.getInstance().getNodeById(3182), activity));
	}

	/** The store completes a purchase, through the billing stand-in's test hook. */
	static void deliverPurchase(String sku, int nodeId) throws ReflectiveOperationException {
		// purchaseAssistant is private, so reflection reads it from the PurchasesManager
		// singleton.
		Field assistant = PurchasesManager.class.getDeclaredField("purchaseAssistant");
		assistant.setAccessible(true);
		((GoogleBillingAssistant) assistant.get(PurchasesManager.getInstance())).deliverPurchase(new Purchase(
				"{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + nodeId + "\"}", "signature"));
	}

	/** The key and call of ActionButtonsListener's download task. */
	private static String downloadUrl(int id) {
		TreeContentNode node = (TreeContentNode) DBAdapter.getInstance().getNodeById(id);
		// Passes the purchase key the database holds for the node, which a free or unbought
		// episode may lack, along with the movie's version.
		return ServerAdapter.getInstance().getContentDownloadUrl(id, DBAdapter.getInstance().getPurchaseDwnlKeyBy(node),
				node.getContent().movie.version);
	}

	private static List<Integer> ids(List<? extends NodeAbstraction> nodes) {
		List<Integer> ids = new ArrayList<Integer>();
		for (NodeAbstraction n : nodes) {
			ids.add(n.getId());
		}
		return ids;
	}
}
