package biz.mitetra.cartoon;

/**
 * Called after a requested image has been loaded and set. The apps gallery uses it to redraw its
 * rows.
 */
public interface DownloadImageListener {
	
	public void success();
}
