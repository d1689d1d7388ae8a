/*
 * Handles the payment-verification response: accepts either one Payment object or an array of
 * them, records purchased keys through DBAdapter, marks the database initialized in preferences,
 * then splits the payments into two caller-supplied id lists. Any exception is caught and logged,
 * so the caller gets no failure signal and the lists keep whatever state they had when it
 * occurred.
 */
package biz.mitetra.server.rpc;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.server.rpc.gson.Payment;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * This class use this params of constructor:
 * @param _params: method params 
 *  
 * @param _id: method id
 * @param callBackObject: something to bring back response  
 */
public class PaymentVerifyMethod extends RPCMethod {
	
	private List<Integer> purchasedIds;
	private List<Integer> cancelledIds;

	/**
	 * 
	 * @param _params: method params 
	 *  
	 * @param _id: method id
	 * @param callBackObject: array containing:
	 * 	- List<Integer> - ids of purchased items as a result fo paymentVerify
	 *  - List<Integer> - ids of cancelled purhases
	 */
	public PaymentVerifyMethod(Map<String, String> _params, int _id,
			Object... callBackObject) {
		super(_params, _id);
		name = "paymentVerify";

		purchasedIds = (List<Integer>)callBackObject[0];
		cancelledIds = (List<Integer>)callBackObject[1];
	}

	@Override
	void parseResponse(String response) throws JSONException {
		Log.v(
				PaymentVerifyMethod.class.getSimpleName(), 
				"PaymentVerifyMethod server response =\n"+response+
				", request = "+getJSONRequest());
		Gson gson = new Gson();
		try{
			Type type = new TypeToken<JsonElement>() {}.getType();
	        JsonElement jResp = gson.fromJson(response, type);
	        
	        List<Payment> purchases = new ArrayList<Payment>();
	        
	        // A response that is neither object nor array leaves purchases empty; the database
	        // call and the preference write still run.
	        if(jResp.isJsonObject()){
	        	type = new TypeToken<Payment>() {}.getType();
		        Payment p = gson.fromJson(response, type);
		        
		        purchases.add(p);
	        }
	        else 
	        if(jResp.isJsonArray()){
		        Type listType = new TypeToken<List<Payment>>() {}.getType();
		        List<Payment> payments = gson.fromJson(response, listType);
		        
		        purchases.addAll(payments);
	        }
	        
	        if(DBAdapter.getInstance().setPurchasedItemKeys(purchases) != purchases.size()){
	        	Log.w(
	        			PaymentVerifyMethod.class.getSimpleName(), 
	        			"PaymentVerifyMethod failed to insert all purchased item"
	        		);
			}
	        
			SharedPreferences prefs = PreferencesSingleton.getInstance();
			SharedPreferences.Editor edit = prefs.edit();
			// Set on every parse that reaches this point, however many keys the database accepted.
			edit.putBoolean("db_initialized", true);
			edit.commit();
	        
			
			// The caller's lists are cleared before refilling, so they describe this response
			// only.
			purchasedIds.clear();
			cancelledIds.clear();
			for(Payment p: purchases){
				// A key that is empty, null or the literal string null marks a cancellation; for
				// example keys abc and null on ids 5 and 7 give purchased [5] and cancelled [7].
				if(TextUtils.isEmpty(p.key) || "null".equals(p.key)){
					cancelledIds.add(p.internalProductId);
				}
				else{
					purchasedIds.add(p.internalProductId);
				}
			}
			
		} catch (Exception e){
			Log.w("PaymentVerifyMethod", "resp = " + response, e);
		}
	}
	
	void recycle() {
		super.recycle();
	}	
	
}
