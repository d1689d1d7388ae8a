/*
 * Holds one promoted app's title, description, link and image URL. The getters turn a null field
 * into an empty string, and the image file name is derived from the image URL.
 */
package biz.mitetra.server.rpc.gson;

/**
 * A promoted app from the server's adsList; the field names are the JSON keys and the ADSAPPS
 * columns.
 */
public class AdsApp {
	public String title;
	public String description;
	public String url;
	public String imageUrl;

	public AdsApp() {
	}

	public AdsApp(String title, String description, String url, String imageUrl) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title == null ? "" : title;
	}

	public String getDescription() {
		return description == null ? "" : description;
	}

	public String getUrl() {
		return url == null ? "" : url;
	}

	public String getImageUrl() {
		return imageUrl == null ? "" : imageUrl;
	}

	/** The last segment of the image URL's path: the image's file name on disk and its cache key. */
	public String getImageFileName() {
		String path = getImageUrl();
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String toString() {
		return "AdsApp [title=" + title + ", url=" + url + ", imageUrl=" + imageUrl + "]";
	}
}
