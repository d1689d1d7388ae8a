/*
 * Fetches the ad app list, refills a caller-supplied list in place so the caller sees the result,
 * and stores the apps in the database, logging when fewer rows were written than received.
 */
package biz.mitetra.server.rpc;

import android.util.Log;

import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.server.rpc.gson.AdsApp;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class AppsListMethod extends RPCMethod {

	private List<AdsApp> mAppsList;
	
	class AppsListObject {
		public List<AdsApp> ads;
	}
	
	public AppsListMethod(Map<String, String> _params, int _id,
			Object[] callBackObjects) {
		
		super(_params, _id);
		name = "adsList";
		
		// Without a usable callback list the method keeps a private one, so results reach only the
		// database.
		if(callBackObjects == null || callBackObjects[0] == null){
			mAppsList = 
					new ArrayList<AdsApp>();
		}
		else{
			mAppsList = (List<AdsApp>) callBackObjects[0]; //this list must become clear 
		}
	}

	@Override
	void parseResponse(String response) throws JSONException {
		Gson gson = new Gson();
		Type type = new TypeToken<AppsListObject>() {}.getType();
			
		AppsListObject appsListObject = gson.fromJson(response, type);
		
		// Clearing first keeps the list equal to this response alone rather than accumulating
		// earlier calls.
		mAppsList.clear();
		
		mAppsList.addAll(
				appsListObject.ads
			);
		
		if(mAppsList.size()<1){
			Log.w(name, "parseResponse() recieved 0 ads apps");
		}
		else{
			int count = DBAdapter.getInstance().insertOrUpdateAdsApps(mAppsList, true);
			if(count != mAppsList.size()){
				Log.w(
						name, 
						"insertOrUpdateAdsApps inserted "+
								count+
								" of "+
								mAppsList.size()+
								" ads apps"
					);
			}
			else{
				Log.v(name, "insertOrUpdateAdsApps inserted "+count+" ads apps");
			}
		}
		
	}
	
	void recycle(){
		// After recycle parseResponse can no longer be used, since the list is gone.
		mAppsList = null;
		super.recycle();
	}

}
