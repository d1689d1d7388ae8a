/*
 * Base for one JSON-RPC 2.0 call: it holds the request id and parameters, while subclasses set
 * name and implement parseResponse for the result payload.
 */
package biz.mitetra.server.rpc;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic class for JSON-RPC API. It contain abstract parseResponce method.<br>
 * After json parsing, contents will be added to DB, or displayed! <br>
 * 
 */

public abstract class RPCMethod {
	protected final String TAG = "RCPMethod";

	private final String KEY_METHOD = "method";
	private final String KEY_VERSION = "jsonrpc";
	private final String VERSION = "2.0";
	
	private final int id;
	private final JSONObject params;
	
	protected String name;
	
	protected final String KEY_ID = "id";
	protected final String KEY_TIMESTAMP = "timestamp";
	private final String KEY_PARAMS = "params";
	
	public int getID(){
		return id;
	}
	
	public RPCMethod(Map<String, String> _params, int _id) {
		// Adds test=0 to the caller's map before copying it, so the map must be mutable and the
		// caller sees the added entry.
		_params.put("test",Integer.toString(0));
		params = new JSONObject(_params);
		id = _id;
	}
	
	abstract void parseResponse(String response) throws JSONException;
	
	public JSONObject getJSONRequest(){
		// Reads name at call time, so it reflects whatever the subclass constructor assigned.
		Map<String, Object> res = new TreeMap<String, Object>();
		res.put(KEY_VERSION, VERSION);
		res.put(KEY_METHOD, name);
		res.put(KEY_PARAMS, params);
		res.put(KEY_ID, id);
		
		return new JSONObject(res);
	}
	
	void recycle(){
		try {
			this.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
