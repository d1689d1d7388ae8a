/*
 * Runs movie and image downloads. Movie downloads are DownloadTaskManager objects keyed by content
 * id in a running map capped at Constants.SIMULTANEOUS_DOWNLOADS. Requests over the cap wait in a
 * pending map. When a task finishes, its onDownloadingFinished() calls removeDownloadingTask(),
 * which starts waiting tasks. updateDownloadingTask() lets a screen re-attach its progress bar,
 * handler and node to a task already queued. Image downloads run in an AsyncTask that resolves a
 * URL, saves the file, decodes it into the caller's cache and sets the ImageView, while
 * blockedDownloadingImages keeps the same image from being fetched twice at once.
 */
package biz.mitetra.server.general;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import biz.mitetra.cartoon.DownloadImageListener;
import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.utils.BitmapLoader;
import biz.mitetra.cartoon.utils.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class DownloadAdapter {
	
	private static final String TAG = "DownloadAdapter";
	private static DownloadAdapter instance;
	
	/**
	 * Holds tasks whose AsyncTask has been started; its size is what both downloadMovie() and
	 * removeDownloadingTask() compare with the cap.
	 */
	private static SparseArray<DownloadTaskManager> mDownloadingQueue = new SparseArray<DownloadTaskManager>();
	/**
	 * Holds tasks accepted while the running map was full; they are marked as started but only
	 * executed once removeDownloadingTask() frees a slot.
	 */
	private static SparseArray<DownloadTaskManager> mDownloadPendingQueue = new SparseArray<DownloadTaskManager>();
	
	public static boolean toBlockDownload = false;
	
	public static DownloadAdapter getInstance() {
	    if (instance == null) {
	        instance = new DownloadAdapter();
	    }
	    return instance;
	}
	
	/**
	 * Returns true only when a download starts at once. A postponed request and a duplicate both
	 * return false and differ only in the toast, whose text comes from the messagePostponed or
	 * messageAlreadyDwnld resource id. progressView must be non-null on every toast path, since
	 * its Context is used.
	 */
	public boolean downloadMovie(
			final String url,
			final TreeContentNode node, 
			final ProgressBar progressView,
			final Handler mButtonsVisibilityStateHandler, 
			boolean deleteFile,
			int messagePostponed, int messageAlreadyDwnld) {
	    
		final int contentId = node.getId();
    	Log.d(TAG, "downloadMovie() "	+ contentId
    			+ ", downlQuery size = " + mDownloadingQueue.size());
    	
    	final File outputFile = ContentStorageAdapter.getInstance().getMovieFile(contentId);
		
		// At the cap, an id that is neither running nor pending is queued; any other id is refused
		// as already downloading.
		if (mDownloadingQueue.size() >= Constants.SIMULTANEOUS_DOWNLOADS) {
			
			if (mDownloadingQueue.get(contentId) == null  
					&& mDownloadPendingQueue.get(contentId) == null) {
				
				// markAsStarted() records the in-progress status and notifies the handlers now, so
				// the item looks queued, but execute() waits until a slot opens.
				mDownloadPendingQueue.put(
						contentId, new DownloadTaskManager(
								url, outputFile, progressView, node,
								mButtonsVisibilityStateHandler,
								deleteFile
						).markAsStarted());
				Toast.makeText(progressView.getContext(), 
						messagePostponed, Toast.LENGTH_LONG).show();
				
				return false;
				
			} else {
				
				Toast.makeText(progressView.getContext(), 
						messageAlreadyDwnld, Toast.LENGTH_SHORT).show();
				
				Log.w(TAG, "downloadMovie failed to add downloadTask to pending queue: already existing id: " + contentId);
				return false;
			}
		}
		
		if (mDownloadingQueue.get(contentId) == null) {
			
			mDownloadingQueue.put(
					contentId, new DownloadTaskManager(
							url, outputFile, progressView, node,
							mButtonsVisibilityStateHandler, 
							deleteFile
					).execute()
			);
			
			return true;
			
		} else {
			
			Toast.makeText(progressView.getContext(), 
					messageAlreadyDwnld, Toast.LENGTH_SHORT).show();
			
			Log.w(TAG, "downloadMovie failed to queue downloadTask with already existing id: " + contentId);
			return false;
		}
	}
	
	/**
	 * First detaches every running task's progress bar, then rebinds the task for id, searching
	 * the running map and then the pending one; returns false if neither holds it. Afterwards at
	 * most one running task still drives a progress bar.
	 */
	public boolean updateDownloadingTask( 
			int id,
			ProgressBar progressView,
			Handler newHandler,
			TreeContentNode newNode) {
		
		for (int i=0; i<mDownloadingQueue.size(); i++)
			mDownloadingQueue.get(mDownloadingQueue.keyAt(i)).setProgressView(null);
		
		DownloadTaskManager task = mDownloadingQueue.get(id);
		if (task != null) {
			Log.d(TAG, "updateDownloadingTask " + id + ", progress view = " + progressView);
			task.setProgressView(progressView);
			task.setItemVisibilityStateHandler(newHandler);
			task.setNode(newNode);
			return true;
		} else {
			task =  mDownloadPendingQueue.get(id);
			if (task != null) {
				task.setProgressView(progressView);
				task.setItemVisibilityStateHandler(newHandler);
				task.setNode(newNode);
				return true;
			} else {
				Log.w(TAG, "updateDownloadingTask failed to find task for id: " + id
						+ ", downloadQueue size = "	+ mDownloadingQueue.size());
				return false;
			}
		}
	}
	
	public boolean ressetDownloadingTask(int id) {
		return updateDownloadingTask(id, null, null, null);
	}
	
	/**
	 * Removes id from the running map (returning false if it was absent), then fills free slots
	 * from the pending map, all while holding the running map's lock.
	 */
	boolean removeDownloadingTask(int id) {
		synchronized (mDownloadingQueue) {
			boolean result = true;
			if (mDownloadingQueue.indexOfKey(id) < 0) {
				Log.w(TAG, "removeDownloadingTask failed, task not found, id = " + id);
				result = false;
			}
			
			mDownloadingQueue.delete(id);
			
			// Each outer pass starts one task. The inner loop takes keyAt(0), the smallest pending
			// id because SparseArray keeps keys sorted, drops null entries, executes the first
			// real task and breaks. With a cap of 2, one task running and pending ids 9 and 5, id
			// 5 starts, the running size reaches 2 and id 9 keeps waiting.
			while (mDownloadingQueue.size() < Constants.SIMULTANEOUS_DOWNLOADS
					&& mDownloadPendingQueue.size() > 0)
				while (mDownloadPendingQueue.size() > 0) {
					int contentId = mDownloadPendingQueue.keyAt(0);
					DownloadTaskManager task = mDownloadPendingQueue.get(contentId);
					if (task != null) {
						task.execute();
						mDownloadingQueue.put(contentId, task);
						mDownloadPendingQueue.delete(contentId);
						break;
					} else {
						mDownloadPendingQueue.delete(contentId);
					}
				}
			
			Log.i(TAG, "removeDownloadingTask updating queues: mDownloadingQueue size = " 
					+ mDownloadingQueue.size() + ", pendingQueue size = " + mDownloadPendingQueue.size());
			return result;
		}
	}
	
	public boolean isTaskDownloading(int id) {
		return mDownloadingQueue.indexOfKey(id) > -1;
	}
	
	/**
	 * One-shot listener slot: the next startAsyncImageDownload() call takes it and resets it to
	 * null.
	 */
	private DownloadImageListener downloadImageListener = null;
    public void startAsyncImageDownloadByUrl(String fileName, String url, ImageView iv, 
    		WeakHashMap<String, Bitmap> imagesCache, File sdImageFile, DownloadImageListener downloadImageListener) {
    	this.downloadImageListener = downloadImageListener;
    	startAsyncImageDownloadByUrl(fileName, url, iv, imagesCache, sdImageFile);
    }
    
    private List<String> blockedDownloadingImages = new ArrayList<String>();
    public void startAsyncImageDownloadByUrl(String fileName, String url, ImageView iv, 
    		WeakHashMap<String, Bitmap> imagesCache, File sdImageFile) {
    	String[] dwnldTaskParams = new String[]{ url };
    	
    	startAsyncImageDownload(fileName, iv, imagesCache, sdImageFile, dwnldTaskParams, "", null, null);
    }
    
    public void startAsyncImageDownloadByContentId(int contentId, String name, ImageView iv, 
    		WeakHashMap<String, Bitmap> imagesCache, File sdImageFile, String screenNameSuffix) {
        
    	// The two parameters make the task build the URL from Constants.URL.IMAGES. Name and id
    	// form the block key, and with screenNameSuffix the cache key: name icon, id 42 and suffix
    	// _s give block key icon42 and cache key icon42_s.
    	String contentIdStr = Integer.toString(contentId);
    	String localImageId = name + contentIdStr;
    	String[] dwnldTaskParams = new String[] { name, contentIdStr };
    	
    	startAsyncImageDownload(localImageId, iv, imagesCache, sdImageFile, dwnldTaskParams, screenNameSuffix, null, null);
    }
    
    private void startAsyncImageDownload(final String localImageId, final ImageView iv, 
    		final WeakHashMap<String, Bitmap> imagesCache, final File sdImageFile, 
    		String[] dwnldTaskParams,
    		final String screenNameSuffix,
    		final Animation fadeIn, final Animation fadeOut) {
    	// The listener set for this download only: later downloads without one don't report to it.
    	final DownloadImageListener downloadImageListener = this.downloadImageListener;
    	// Cleared before any early return, so a listener given to a skipped request is dropped,
    	// not carried over to a later one.
    	this.downloadImageListener = null;
    	
		Log.v(TAG, "Downloading attempt " + localImageId);

    	if (blockedDownloadingImages.contains(localImageId)) {
			Log.i(TAG, "Aborting dwnld icon, blockedDownloadingIcons contains: " + localImageId);
        	return;
        }
    	
    	// Because the check is size greater than 10, the eleventh download still starts, so at
    	// most 11 run at once through this method.
    	if (blockedDownloadingImages.size() > 10) {
			Log.i(TAG, "Aborting dwnld icon 2, blockedDownloadingIcons reached limit");
        	return;
        }
	    
    	if (toBlockDownload) {
			Log.i(TAG, "Aborting dwnld icon, downloading blocked; id = " + localImageId);
        	return;
    	}

		new AsyncTask<String, Void, Bitmap>() {
			
			@Override
			protected Bitmap doInBackground(String... params) {
				String imageUrl = null;
				try {
					// One parameter is used as the full URL; two are formatted into
					// Constants.URL.IMAGES; any other count leaves imageUrl null.
					switch (params.length) {
						case 1: imageUrl = params[0].toString(); break;
						case 2: imageUrl = String.format(
								Constants.URL.IMAGES,
								params[0].toString(),
								params[1].toString());
								break;
						default: {
							Log.w(TAG, "startAsyncImageDownload(), task recieved incorrect numbers of params: " 
									+ params.length);
							break;
						}
					}
				} catch (NullPointerException e) {
					Log.w(TAG, "startAsyncImageDownload(), task recieved incorrect(null) param(s): " 
							+ params);
					imageUrl = null;
				}
				
				Bitmap bitmap;
				if (TextUtils.isEmpty(imageUrl)) {
					bitmap = null;
				} else if (ServerAdapter.getInstance().downloadFile(imageUrl, sdImageFile)) {
					bitmap = BitmapLoader.getInstanse().process(sdImageFile);
					imagesCache.put(localImageId + screenNameSuffix, bitmap);
				} else {
					bitmap = null;
				}
				return bitmap;
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				// onPostExecute runs on the main thread, so the ImageView is only touched here; on
				// a null result the view keeps its current image.
				if (result != null) {
					// The listener that was set when this download started.
					if (downloadImageListener != null) {
						downloadImageListener.success();
					}
					DownloadAdapter.this.setImage(iv, result, fadeIn, fadeOut);
				} else {
					Log.w(TAG, "Downloading image failed, null bitmap returned (" + localImageId + ")");
				}
				
				// The block is removed on success and failure alike, so a failed image can be
				// requested again.
				blockedDownloadingImages.remove(localImageId);
				super.onPostExecute(result);
			}
		}.execute(
				dwnldTaskParams
		);
		
		blockedDownloadingImages.add(localImageId);

	}
    
    private boolean downloadAndSaveImage(int contentId, String name, File sdImageFile) {
		boolean result = false;
		if (!ServerAdapter.getInstance().downloadFile(
				String.format(Constants.URL.IMAGES, name, contentId),
				sdImageFile)) {
			Log.w(TAG, "downloadImage() failed to get server response");
		} else {
			result = true;
		}
		return result;
    }
    
    /**
     * Without both animations the bitmap is set at once. Otherwise fadeOut plays, the bitmap is
     * swapped when it ends and fadeIn follows. The listener set here replaces any earlier one on
     * fadeOut.
     */
    private void setImage(final ImageView iv, final Bitmap image, 
    		final Animation fadeIn, final Animation fadeOut) {
    	if (fadeIn == null || fadeOut == null)
    		iv.setImageBitmap(image);
    	else {
	    	fadeOut.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					// no code here
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					// no code here
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					iv.setImageBitmap(image);
					iv.startAnimation(fadeIn);
				}
			});
	    	
	    	iv.startAnimation(fadeOut);
    	}
	}
}
