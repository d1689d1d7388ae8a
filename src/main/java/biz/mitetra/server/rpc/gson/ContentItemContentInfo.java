/*
 * Pairs two VideoContentEntry values, movie and trailer; either stays null when the JSON omits it.
 */
package biz.mitetra.server.rpc.gson;

public class ContentItemContentInfo{
	public VideoContentEntry movie;
	public VideoContentEntry trailer;
	
	
	@Override
    public String toString() {
		return "ContentItemContentInfo [movie=" + movie + ", trailer=" + trailer + "]";
	}

}
