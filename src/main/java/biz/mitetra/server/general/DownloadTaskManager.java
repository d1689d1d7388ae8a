/*
 * Wraps one movie download for a content id, keeping its URL, output file, node, progress bar and
 * visibility handler. execute() starts a ServerAdapter.MovieDownloadingAsyncTask whose messages
 * arrive on a Handler and become progress or finish callbacks. A finish sets the node's status,
 * notifies the handler and removes the task from DownloadAdapter's running map, which starts
 * pending downloads. The bar, handler and node can be swapped while the task runs, and the last
 * percent is replayed onto a newly attached bar.
 */
package biz.mitetra.server.general;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import biz.mitetra.cartoon.MyCoreApplication;
import biz.mitetra.cartoon.R;
import biz.mitetra.cartoon.content.TreeContentNode;
import biz.mitetra.cartoon.db.DBAdapter;

import java.io.File;

public class DownloadTaskManager {

	/**
	 * These codes are negative so the handler in execute() can tell them apart from progress
	 * values, which arrive in the same msg.what.
	 */
	public static final int RESULT_OK =  -10;
	public static final int RESULT_FAILED = -11;
	public static final int RESULT_FAILED_NOT_ENOUGHT_SPACE = -12;
	
	private final String 		TAG = "DownloadTask";

	/**
	 * Fixed from the node at construction; setNode() does not change it, so queue removal and
	 * handler messages keep the original id.
	 */
	private int 				id;
	private String 				mUrl;
	private File 				mOutputFile;
	private ProgressBar 		mProgressView;
	private TreeContentNode 	mNode;
	private ServerAdapter.MovieDownloadingAsyncTask asyncTask;
	
	private boolean 			deleteFile;

	private Handler 			mItemVisibilityStateHandler;
	private int 				mLastProgress = 0;	
	private ProgressBar 		mLastProgressView;
	
	public DownloadTaskManager(String url, 
			File outputFile, ProgressBar progressView, TreeContentNode node,
			Handler buttonsVisibilityStateHandler, boolean _deleteFile) {
		super();
		mUrl = url;
		mOutputFile = outputFile;
		mProgressView = progressView;
		id = node.getId();
		mNode = node;
		deleteFile = _deleteFile;
		mItemVisibilityStateHandler = buttonsVisibilityStateHandler;
		
		asyncTask = null;
	}
	
	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must be called on a
	 * thread that has one, and every callback below then runs on that thread.
	 */
	public DownloadTaskManager execute() {		
		
		asyncTask = new ServerAdapter.MovieDownloadingAsyncTask(
			this,
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case RESULT_FAILED: {
							onDownloadingFinished(false);
							break;
						}
						case RESULT_OK: {
							onDownloadingFinished(true);
							break;
						}
						default: {
							onDownloadingProgress(msg.what);
							break;
						}
					}
					super.handleMessage(msg);
				}
			}
		);
		
        asyncTask.execute((Void) null); 
        
        // 99 marks a download in progress
        if (mNode != null)
        	mNode.setDownloadStatus(99);
        return this;
	}
	
	/**
	 * Persists status 99 to the database as well as to the node; a failed write is only logged.
	 */
	public DownloadTaskManager markAsStarted() {
		/* mark as put to queue */
		int id = mNode.getId();
		int dwnldStatus = 99;

		if (!DBAdapter.getInstance().
				setMovieDownloadStatus(id, dwnldStatus)) {
			Log.w(MyCoreApplication.getAppTag(), "DB error, failed to set download status for content " + id);
		}
		mNode.setDownloadStatus(dwnldStatus);
		
        // Each handler receives the content id as msg.what; the general handler is skipped when it
        // is the same object, so nothing is notified twice.
        if (mItemVisibilityStateHandler != null) {
        	mItemVisibilityStateHandler.sendEmptyMessage(mNode.getId());
        }
        if (mGUIGeneralHandler != null && mGUIGeneralHandler != mItemVisibilityStateHandler) {
        	mGUIGeneralHandler.sendEmptyMessage(mNode.getId());
        }
        return this;
	}
	
	/**
	 * The error toast needs an attached progress bar for its Context, so a failure with no bar
	 * shows no toast.
	 */
	public void onDownloadingFinished(boolean result) {
		if (!result && mProgressView != null)
			Toast.makeText(mProgressView.getContext(), R.string.download_error, Toast.LENGTH_SHORT).show();
		
		int movieDownloadStatus = 0;
		
		/* to debug download statuses */ 
		if (DBAdapter.getInstance().isOpen()) {
			movieDownloadStatus = DBAdapter.getInstance().
					getMovieDownloadStatus(id);
			if (movieDownloadStatus == 99)
				Log.e(TAG, "downloadFile error: download finished but status is INPROSRESS");
			
			Log.i(TAG, "onDownloadingFinished, status = " 
					+ movieDownloadStatus + ", movie = " 
					+ DBAdapter.getInstance().getNodeById(id));
		}
		
		// 1 marks a finished download and 0 a failed one.
		if (mNode != null)
			mNode.setDownloadStatus(
					result? 1 : 0
			);
		
		if (mItemVisibilityStateHandler != null)
			mItemVisibilityStateHandler.sendEmptyMessage(id);
		
		// Removal also lets DownloadAdapter start the next pending download.
		if (!DownloadAdapter.getInstance().removeDownloadingTask(id))
			Log.w(TAG, "DownloadTask finished, but can't be removed from queue");
		else
			Log.v(TAG, "DownloadTask finished and was removed from queue");
	}
	
	/**
	 * The percent is kept even with no bar attached, so setProgressView() can replay it.
	 */
	public void onDownloadingProgress(int percent) {
		if (mProgressView != null)
			mProgressView.setProgress(percent);
		Log.v(TAG, "onDownloadingProgress(" 
				+ id + "): " + percent + ", progress view = " + mProgressView);
		mLastProgress = percent;
	}

	public String getUrl() {
		return mUrl;
	}

	public File getOutputFile() {
		return mOutputFile;
	}

	public int getId() {
		return id;
	}

	public TreeContentNode getContentNode() {
		return mNode;
	}
	
	public boolean toDeleteFile() {
		return deleteFile;
	}
	
	/**
	 * Prefers the item handler and falls back to the static general one.
	 */
	Handler getVisibilityHandler() {
		return mItemVisibilityStateHandler != null ? 
				mItemVisibilityStateHandler : mGUIGeneralHandler;
	}

	public void setProgressView(ProgressBar progressView) {
		mProgressView = progressView;
		if (mProgressView != null)
			mProgressView.setProgress(mLastProgress);
	}

	public void setItemVisibilityStateHandler(Handler mButtonsVisibilityStateHandler) {
		this.mItemVisibilityStateHandler = mButtonsVisibilityStateHandler;
	}

	public void setNode(TreeContentNode mNode) {
		this.mNode = mNode;
	}
	
	/**
	 * Static and shared by all tasks; markAsStarted() also notifies it.
	 */
	private static Handler mGUIGeneralHandler;
	public static void updateGUIHandler(Handler newHandler) {
		mGUIGeneralHandler = newHandler;
	}
}
