/*
 * Declares the fields that TreeItem and ContentItem share. Resources stays a raw JsonElement, so
 * any JSON shape is accepted there.
 */
package biz.mitetra.server.rpc.gson;

import com.google.gson.JsonElement;

public abstract class ItemAbstraction {
	 public int id;
	 public int parent;
	 public String title;
	 public String description;
	 /**
	  * Neither subclass toString prints type.
	  */
	 public String type;
	 public JsonElement resources;
	 public ItemPaymentInfo paymentInfo;
	 public ItemAttributes attributes;
}
