/*
 * Parses the ad-services response into an AdsItem and reports it through a caller-supplied
 * ErrorResponse used as an out-parameter. On a server error only code and message are copied;
 * otherwise the raw response and the parsed item are stored, so the caller tells the cases apart
 * by which fields were filled.
 */
package biz.mitetra.server.rpc;

import biz.mitetra.cartoon.utils.Logger;
import biz.mitetra.server.rpc.gson.AdsItem;
import biz.mitetra.server.rpc.gson.ErrorResponse;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;

public class AdsListMethods extends RPCMethod {
	
	ErrorResponse error;

	/**
	 * 
	 * @param _params: method params
	 * @param _id: method id
	 * @param callBackObject: something to bring back response  
	 */
	public AdsListMethods(Map<String, String> _params, int _id,
			Object... callBackObject) {
		super(_params, _id);
		
		name = "getAdServicesDistribution";
		
		assert callBackObject[0] != null;
		// The first callback object must be an ErrorResponse, or this cast throws
		// ClassCastException.
		error = (ErrorResponse) callBackObject[0];
	}

	@Override
	void parseResponse(String response) throws JSONException {
        Gson gson = new Gson();
        Type type = new TypeToken<AdsItem>() {}.getType();
        AdsItem item = gson.fromJson(response, type);
			
        Logger.v("AdsListMethods", "parsed: "+item);
        
        if (item.getError()!=null){
        	error.code = item.getError().code;
        	error.message = item.getError().message;
        }
        else{
        	error.responseDump = response;
        	error.adsItem = item;
        }
	}

}
