/*
 * Builds a small tree in the database from JSON responses to check purchase lookups for an episode
 * added after its season was bought. item builds a paid tree node with a price and a sort key,
 * episode adds movie content, and insert wraps both lists into a response with the given
 * lastItemVersion. The test inserts root 1, season 2 and episode 3, stores a key on season 2, and
 * then inserts episode 4 under it in a later version.
 */
package biz.mitetra.cartoon.db;

import static org.junit.Assert.assertEquals;

import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.server.rpc.gson.ItemsListRespond;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The key and bought-node lookups walk up from an episode to its first bought ancestor. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseWalkTest {

	private static String item(int id, int parent, String extra) {
		// The sku is "sku" plus the id and the sort value equals the id, so node 3 gets "sku3" and
		// sort 3.
		return "{\"id\":" + id + ",\"parent\":" + parent + ",\"title\":\"t" + id + "\",\"description\":\"d\","
				+ "\"resources\":{},\"paymentInfo\":{\"free\":false,\"googleplay\":{\"id\":\"sku" + id
				+ "\",\"price\":\"10\",\"currency\":\"RUB\"}},\"attributes\":{\"new\":0,\"rating\":0,\"sort\":" + id + "}" + extra + "}";
	}

	private static String episode(int id, int parent) {
		return item(id, parent, ",\"contentVersion\":1,\"content\":{\"movie\":{\"duration\":60,\"version\":1,"
				+ "\"protocols\":{\"http\":{\"size\":100},\"hls\":false}}}");
	}

	private static void insert(int version, String tree, String content) {
		DBAdapter.getInstance().insertContent(new Gson().fromJson("{\"lastItemVersion\":" + version
				+ ",\"deleted\":[],\"options\":{\"disablePayments\":0},\"tree\":[" + tree + "],\"content\":["
				+ content + "]}", ItemsListRespond.class));
	}

	@Test
	public void episodeAddedToBoughtSeasonFindsTheSeasonKeyAndNode() {
		DBAdapter db = DBAdapter.getInstance();
		insert(1, item(1, 0, "") + "," + item(2, 1, ""), episode(3, 2));
		db.setPurchasedItemKey(2, "seasonKey");
		// This second response has an empty tree, so season 2 is not resent and keeps the key
		// stored for it.
		insert(2, "", episode(4, 2));

		TreeContentNode newEpisode = (TreeContentNode) db.getNodeById(4);
		// The new episode itself stays unbought with status 0. Only the lookups walk up to node 2
		// and return its key and node.
		assertEquals(0, newEpisode.getPurchaseStatus());
		assertEquals("seasonKey", db.getPurchaseDwnlKeyBy(newEpisode));
		assertEquals(2, db.getPurchaseDwnlNodeBy(newEpisode).getId());
	}
}
