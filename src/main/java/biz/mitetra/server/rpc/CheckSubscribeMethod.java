/*
 * Turns a subscription-check response into a stored bought flag and end time for one item. The
 * callback list and map link each response to the item id that was sent, and force writes the
 * result through DBAdapter.updateSubscription; testsPurchase feeds a locally built active
 * subscription through the same path.
 */
package biz.mitetra.server.rpc;

import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.server.rpc.gson.CheckSubscriptionItem;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class CheckSubscribeMethod extends RPCMethod {
	
	private List<String> verifyKeys;
	private Map<String, Integer> verifyMap;
	
	private static final String TAG = "CheckSubscribeMethod";

	/**
	 * 
	 * @param _params
	 * @param _id
	 * @param callBackObject array containing:
	 * List<String> - "signedData param for method" values
	 * Map<String, Integer> - where:
	 * - key is "signedData param for method"- it is for searching items, that where sent for checking on server 
	 * - value is id of items that where sent for checking on server
	 */
	public CheckSubscribeMethod(Map<String, String> _params, int _id,
			Object... callBackObject) {
		super(_params, _id);
		
		name = "checkAndroindSubscribe";
		
		// Both callback objects are required; with fewer than two, reading slot 1 throws
		// ArrayIndexOutOfBoundsException.
		verifyKeys = (List<String>) callBackObject[0];
		verifyMap = (Map<String, Integer>) callBackObject[1];
	}

	@Override
	void parseResponse(String response) throws JSONException {
		Gson gson = new Gson();
		CheckSubscriptionItem checkSubscriptionResult = gson.fromJson(response, CheckSubscriptionItem.class);
		List<CheckSubscriptionItem> checkSubscriptions = new ArrayList<CheckSubscriptionItem>();
		checkSubscriptions.add(checkSubscriptionResult);
		force(checkSubscriptions);		
	}
	
	public void testsPurchase(){
		Gson gson = new Gson();
		CheckSubscriptionItem checkSubscriptionResult = gson.fromJson(getTestSubscription(), CheckSubscriptionItem.class);
		List<CheckSubscriptionItem> checkSubscriptions = new ArrayList<CheckSubscriptionItem>();
		checkSubscriptions.add(checkSubscriptionResult);
		force(checkSubscriptions);				
	}
	
	private void force(List<CheckSubscriptionItem> checkSubscriptions) {
		// Response i pairs with verifyKeys entry i, whose value in verifyMap gives the item id; a
		// missing key or map entry leaves id at -1, which is still passed to the database.
		for (int index=0; index<checkSubscriptions.size(); index++) {
			CheckSubscriptionItem subscription = checkSubscriptions.get(index);
			String verifyKey = null;
			if (verifyKeys!=null && verifyKeys.size()>index)
				verifyKey = verifyKeys.get(index);
			int id = -1;
			if (verifyMap!=null && verifyMap.containsKey(verifyKey))
				id = verifyMap.get(verifyKey);
			long timeEndMc = subscription.time_end_mc;
			// An item counts as bought only when active and its end time is still ahead; an active
			// subscription that ended an hour ago gives flag 0.
			boolean bought = subscription.active && timeEndMc>System.currentTimeMillis();
			int boughtFlag = bought ? 1 : 0;	
			DBAdapter.getInstance().updateSubscription(id, boughtFlag, timeEndMc);
		}		
	}
	
	private String getTestSubscription() {
		return "{\"active\":\"true\",\"time_start_mc\":\""+getStartMc()+"\", \"time_end_mc\":\""+getEndMc()+"\"}";
		
	}		
	
	private long getStartMc() {
		return System.currentTimeMillis();
	}	
	
	private long getEndMc() {
		// Seven days in milliseconds: 1000*60*60*24*7 = 604,800,000, which still fits in an int.
		return getStartMc()+1000*60*60*24*7; 
	}	

}
