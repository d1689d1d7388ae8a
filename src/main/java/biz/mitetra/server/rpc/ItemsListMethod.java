/*
 * Parses the full item catalogue response, saves its disablePayments option to preferences and
 * hands the whole parsed structure to DBAdapter.insertContent. Timing starts before parsing, so
 * both logged durations include the JSON parse.
 */
package biz.mitetra.server.rpc;

import android.util.Log;

import biz.mitetra.cartoon.MyCoreApplication;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.server.rpc.gson.ItemsListRespond;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;

public class ItemsListMethod extends RPCMethod {
	
	protected final String TAG = "ItemsListMethod";

	/**
	 * 
	 * @param _params: method params
	 * @param _id: method id
	 * @param callBackObject: something to bring back response  
	 */
	public ItemsListMethod(Map<String, String> _params, int _id,
			Object... callBackObject) {
		super(_params, _id);
	
		// These checks run only when assertions are enabled, and the callback objects are not
		// kept.
		assert callBackObject.length == 2;
		assert callBackObject[0] != null;
		assert callBackObject[1] != null;
		
		
		name = "itemsList";
	}

	@Override
	void parseResponse(String response) throws JSONException {
		long time = System.currentTimeMillis();
        Gson gson = new Gson();
		ItemsListRespond mItemsListRespond = gson.fromJson(response,
				ItemsListRespond.class);		
		// Tree, content and deleted must all be present in the response, since their sizes are
		// read here.
		Log.v(TAG, "Tree size = "+mItemsListRespond.tree.size()+
				", content size = "+mItemsListRespond.content.size()+
				", deleted size = "+mItemsListRespond.deleted.size()+
				"; "+name+" parsed in "+(System.currentTimeMillis()-time)+"ms");
		
		//save disablePayments value
		boolean success = PreferencesSingleton.getInstance().edit()
				.putInt("disablePayments", mItemsListRespond.options.disablePayments).commit();
		// commit writes synchronously and reports failure, which is only logged; parsing
		// continues.
		if (!success) {
			Log.w(MyCoreApplication.getAppTag(), "DB.insertContent failed to save disablePayments to preferenses");
		}		
		
		//DB
		DBAdapter db = DBAdapter.getInstance(); 
		
   	 	// If the database cannot be opened the method returns early, but disablePayments has
   	 	// already been committed.
   	 	if (!db.open(MyCoreApplication.getContext())) {
   	 		Log.w(MyCoreApplication.getAppTag(), TAG+" cannot gain access to DB, aborting..");
   	 		return;
   	 	}
   	 	
		int resCode = db.insertContent(mItemsListRespond);
		
		Log.v(TAG, "DB was filled in "+(System.currentTimeMillis()-time)+"ms, Result code: "+resCode);
		
	}
	
	@Override
	void recycle(){
		System.gc();
		super.recycle();
	}

}
