/*
 * Parses an items-download response, appending the returned URL to a caller-supplied StringBuffer
 * and reporting errors through a caller-supplied ErrorResponse.
 */
package biz.mitetra.server.rpc;

import android.util.Log;

import biz.mitetra.server.rpc.gson.ErrorResponse;
import biz.mitetra.server.rpc.gson.ItemsDownloadRespond;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import org.json.JSONException;

public class ItemsDownloadMethod extends RPCMethod {
	
	private StringBuffer contentURL;
	private ErrorResponse error;

	/**
	 * 
	 * @param _params: method params
	 * @param _id: method id
	 * @param callBackObject: something to bring back response  
	 */
	public ItemsDownloadMethod(Map<String, String> _params, int _id,
			Object... callBackObject) {
		super(_params, _id);
		
		name = "itemsDownload";
		
		assert callBackObject[0] != null;
		// The buffer is appended to, not replaced, so pass an empty one to get just this URL; slot
		// 1 must hold an ErrorResponse.
		contentURL = (StringBuffer) callBackObject[0];
		error = (ErrorResponse) callBackObject[1];
	}

	@Override
	void parseResponse(String response) throws JSONException {
		Gson gson = new Gson();
		Type type = new TypeToken<ItemsDownloadRespond>() {}.getType();
		ItemsDownloadRespond mItemsDownloadRespond = gson.fromJson(response,
				type);
		Log.v("ItemsDownloadRespond", "parsed: "+mItemsDownloadRespond);
		// Runs before the error check, so even an error response appends its url, and a null url
		// appends the text null.
		contentURL.append(mItemsDownloadRespond.url);
		if (mItemsDownloadRespond.error!=null){
			error.code = mItemsDownloadRespond.error.code;
			error.message = mItemsDownloadRespond.error.message;
		}
		else{
			error.responseDump = response;
		}
	}

	@Override
	void recycle(){
		super.recycle();
	}
}
