/*
 * Batches several RPCMethod requests into one JSON array body and routes each entry of the
 * server's reply to the method with the matching id. The caller builds it, sends fetchPOSTData,
 * passes the reply to parseRCPResponse and may then call recycle; the id map built in the
 * constructor is the only link between a reply and its method.
 */
package biz.mitetra.server.rpc;

import android.text.TextUtils;
import android.util.Log;

import biz.mitetra.cartoon.MyCoreApplication;
import biz.mitetra.server.rpc.gson.RPCRespond;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>
 * <ul>
 * This class is notable for the following reasons:<br>
 * <br>
 * <li>It helps to compose final request string to the server from RCPMethod objects array</li>
 * <li>It parses common fields of JSON document and delegates every method parsing to RPCMethod objects</li> 
 * </ul>
 *<br>
 * Generally, the flow of one instance of this class:<br>
 * <br>
 * <li>Object is created;</li>
 * <li>Fetching final request data by fetchPOSTData method;</li>
 * <li>Parsing response by parseRCPResponse method;</li>
 * <li>After using this class, method recycle may be called.</li>
 * <br>
 * <br>
 * If caller's methods do not contain a DB operations or another time consuming behavior than caller can use this class in main thread!<br>
 * In other case, it is recommended to use a this class from a background thread.
 */
public class RPCRequestManager {
	
	private final static String TAG = "RPCRequestManager";
	
	private JSONArray requestBundle = new JSONArray();
	private Map<Integer, RPCMethod> methodsMap = new HashMap<Integer, RPCMethod>();
	
	/**
	 * Constructor for RPCRequestManager
	 * @param methods	methods that must be sent to the server	 
	 */
	public RPCRequestManager(Collection<RPCMethod> methods){		
		for(RPCMethod method:methods){
			// On a duplicate id the later method replaces the earlier one in the map while only
			// the earlier request stays in the bundle, so the reply for that id goes to the later
			// method.
			if(methodsMap.put(method.getID(), method)!=null){
				Log.w(TAG, "Method to be added has not a unique id");
			}
			else{
				requestBundle.put(method.getJSONRequest());
			}
		}
	}
	
	/**
	 * @return POST data for sending to server  
	 */
	public String fetchPOSTData(){
		return requestBundle.toString();
	}
	
	/**
	 * Parsing the response from the server
	 * @param response server response
	 */
	public void parseRCPResponse(String response) {

		// The response must not be null, since its length is read outside the try block.
		Log.v(TAG, "Response size: "+response.length());
		long time = System.currentTimeMillis();
			
		Gson gson = new Gson();		
		
		try{
			JsonElement rawData = gson.fromJson(response, JsonElement.class);
			if (rawData.isJsonArray()) {	
				List<RPCRespond> serverData = 
						gson.fromJson(
								response, 
								new TypeToken<List<RPCRespond>>() {}.getType()
							);
				
				parseMethods(serverData);
			} 
			else 
			if (rawData.isJsonObject()) {
				RPCRespond	method = gson.fromJson(response, 
							new TypeToken<RPCRespond>() {
							}.getType());
				// A single object without a result is passed on only when parseError finds no
				// top-level error object; parseMethods then logs it as a null response and skips
				// it.
				if(method.result != null || !parseError(response)){ // it happens when error is not defined
					parseMethods(
							Collections.singletonList(method)
						);
				}
		
			} 
			else {
				Log.w(MyCoreApplication.getAppTag(), 
						"Error in json parsing: unknown format: "+ response);
			}
		}
		catch(Exception ex){
			// Malformed JSON is only logged; the caller gets no signal.
			Log.w(TAG, "response parsing exception, json: " + response, ex);
		}

		Log.v(TAG, "JSON parsed in "+(System.currentTimeMillis()-time)+" ms");
	}
	
	private void parseMethods(List<RPCRespond> methodResponses){
		for(RPCRespond rpcMethodRespose: methodResponses){
			try{
				// An error is only logged; a reply carrying both error and result still gets
				// parsed.
				if(rpcMethodRespose.error!=null){
					Log.w(MyCoreApplication.getAppTag(), 
							"RPC error: "+rpcMethodRespose.error);
				}
				
				if (rpcMethodRespose.result == null) {
					Log.w(TAG, "method response is null");
					continue;
				}
				
				// An id with no registered method makes get return null and throws here; the
				// per-item catch lets the remaining replies continue.
				methodsMap.get(rpcMethodRespose.id).parseResponse(
						rpcMethodRespose.result.toString());
			} catch(Exception ex){				
				Log.v(TAG, "ParseMethods Exception! method response = "+rpcMethodRespose);
				Log.w(TAG, "ParseMethods Exception!:",ex);
			}
		}
	}
	
	public void recycle(){
		for(RPCMethod method: methodsMap.values()){
			method.recycle();
		}
		methodsMap.clear();
		// After recycle the manager cannot be reused, because fetchPOSTData would hit the nulled
		// bundle.
		requestBundle = null;
		try {
			this.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

    public static boolean parseError(String jsonStr, int minLengthToIgnoreError) {
    	// An empty or null string counts as an error.
    	if (TextUtils.isEmpty(jsonStr)) {
    		Log.w(MyCoreApplication.getAppTag(), "parseError() found an empty string");
    		return true;
    	} 
    	else 
    	if (jsonStr.length() < minLengthToIgnoreError) {
    		// Only strings shorter than the limit are inspected; with a limit of 200, a
    		// 50-character string holding an error object returns true, one without returns false,
    		// and a 300-character string returns false unparsed.
    		try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                JSONObject jOE = jsonObj.getJSONObject("error");
                String message = jOE.getString("message");
                String code = jOE.getString("code");
                Log.e(MyCoreApplication.getAppTag(), "json error, server says : " + message + "(" + code + ")");
            } catch (JSONException e) {
                Log.i(TAG, "WARN: too small json size, but no error: " + jsonStr);
                return false;
            }
            return true;
    	}
    	else{
    		return false;
    	}
    }
    
    /**
     * Check json final representation for error field<br>
     * (In JSONRPC protocol it is a top level field)
     * 
     * @param jsonStr
     *            Json final representation
     * @return 
     *            True if it seems to be an error message with detailed error
     *            description, False otherwise
     */
    public static boolean parseError(String jsonStr) {
    	// With Integer.MAX_VALUE as the limit, every non-empty string is inspected.
    	return parseError(jsonStr, Integer.MAX_VALUE);
    }

}
