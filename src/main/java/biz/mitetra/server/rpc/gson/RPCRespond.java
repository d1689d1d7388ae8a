/*
 * Generic JSON-RPC reply envelope whose result and error stay raw JsonElements.
 */
package biz.mitetra.server.rpc.gson;

import com.google.gson.JsonElement;

public class RPCRespond  {
	public JsonElement result;
	public JsonElement error;
	private String jsonrpc;
	/**
	 * Starts at -1, so a reply without an id key keeps -1 rather than 0.
	 */
	public int id = -1;
	@Override
	public String toString() {
		// Error is left out of the printed form.
		return "RPCRespond [id="+ id + ", jsonrpc=" + jsonrpc + ", result=" + result + "]";
	}
}
