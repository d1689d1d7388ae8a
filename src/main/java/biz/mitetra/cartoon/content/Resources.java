/*
 * Keeps an ordered list of named resource entries for a node and answers lookups over it. Lookups
 * return names with the image id appended when that id is positive. Entries are only ever added,
 * and each query method builds a fresh list of names.
 */
package biz.mitetra.cartoon.content;

import java.util.ArrayList;
import java.util.List;

/**
 * Resources of the message - images, movies, whatever else. 
 * 
 */
public class Resources {

	private List<Resource> list; 
	
	public Resources() {
		this.list = new ArrayList<Resource>();
	}

	public boolean addScreenshot(String name, boolean needUpdate, int id, int parentId) {
		return this.list.add(new Resource(name, needUpdate, id, parentId));
	}
	
	public boolean addResourceItem(String name, boolean needUpdate, int parentId) {
		return this.list.add(new Resource(name, needUpdate, Resource.DEFAULT_UNSET_ID, parentId)); // id not exist in this object - default value is 0
	}

	public List<String> listAllResources() {
		List<String> ret = new ArrayList<String>();
		for (Resource r : list) {
			ret.add(r.getNameWithId());
		}
		return ret;
	}
	
	public List<String> listScreenshots() {
		List<String> ret = new ArrayList<String>();
		for (Resource r : list) {
			// Matches the exact name "screen", so an entry named "screen" with id 2 is listed as
			// "screen2".
			if ("screen".equals(r.name)) {
				ret.add(r.getNameWithId());
			}
		}
		return ret;
	}
	
	public String getSearchResource() {
		for (Resource r : list) {
			// Returns the first entry named "search", or null when there is none.
			if ("search".equals(r.name)) {
				return r.getNameWithId();
			}
		}
		return null;
	}
	
	/**
	 * Lists only entries that were added with needUpdate true.
	 */
	public List<String> listResourcesToUpdate() {
		List<String> ret = new ArrayList<String>();
		for (Resource r : list) {
			if (r.needUpdate) {
				ret.add(r.getNameWithId());
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return "Resources [list=" + listAllResources() + "]";
	}



	private class Resource {
		
		private String name;
		private boolean needUpdate;
		
		private int imageId = DEFAULT_UNSET_ID;
		private int parentId = DEFAULT_UNSET_ID;
		
		static final int DEFAULT_UNSET_ID = 0;

		private Resource(String name, boolean needUpdate, int imageId, int parentId) {
			this.name = name;
			this.needUpdate = needUpdate;
			this.imageId = imageId;
			this.parentId = parentId;
		}
		
		public String getNameWithId() {
			// Example: name "screen" with id 3 gives "screen3"; with the default id 0 it gives
			// just "screen".
			return name + ((imageId > 0) ? Integer.toString(imageId) : "");
		}
		
	}
	
}
