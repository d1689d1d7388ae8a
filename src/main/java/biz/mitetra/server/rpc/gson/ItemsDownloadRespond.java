/*
 * Holds a download reply: a url, its md5 string and an error object. Any absent key stays null.
 */
package biz.mitetra.server.rpc.gson;

public class ItemsDownloadRespond{
	 public String url;
	 public String md5;
	 public ErrorResponse error;
	 
	@Override
    public String toString() {
		return "ItemsDownloadRespond [url=" + url + ", md5=" + md5 + ", error=" + error + "]";
	}
}
