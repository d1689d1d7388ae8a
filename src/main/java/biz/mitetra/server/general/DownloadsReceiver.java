/*
 * Reacts to a DownloadManager broadcast by looking up the download named in EXTRA_DOWNLOAD_ID and
 * logging how it ended. Every path only logs and returns, closing the cursor once it is opened.
 */
package biz.mitetra.server.general;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * Silences lint warnings about calls to APIs newer than the minimum SDK level.
 */
@SuppressLint("NewApi") 
public class DownloadsReceiver extends BroadcastReceiver {
	private static final String TAG = "DownloadsReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DownloadManager dm = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);

		// A missing extra defaults to 0, which is treated as no id.
		long downloadId = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		
		if (downloadId == 0) {
			Log.e(TAG, "onReceive fails. downloadId=0 !!");
			return;
		}
		
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);

		Cursor cur = dm.query(query);
		if (!cur.moveToFirst()) {
			cur.close();
			Log.e(TAG, "onReceive fails. ACTION_DOWNLOAD_COMPLETE. Cursor is empty!");
			return;
		}
		
		int COLUMN_STATUS = cur.getColumnIndex(DownloadManager.COLUMN_STATUS);
		String LOCAL_FILENAME = 
				cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		
		
		// Success needs both the successful status and a non-empty local URI.
		if (DownloadManager.STATUS_SUCCESSFUL == cur.getInt(COLUMN_STATUS)
				&& !TextUtils.isEmpty(LOCAL_FILENAME)) {
			
			Log.v(TAG, "ACTION_DOWNLOAD_COMPLETE successful, downloadId=" 
					+ downloadId + ", uriString=" + LOCAL_FILENAME);
			cur.close();
			return;
			
		} else {
			
			// Any other status is not logged as a failure when a file already exists at the local
			// URI's path.
			if (!TextUtils.isEmpty(LOCAL_FILENAME)) {
				File downloadedFile = new File(Uri.parse(LOCAL_FILENAME).getPath());
				if (downloadedFile.exists()) {
					Log.i(TAG, "onReceive (not successful, download didn't need), " 
							+ downloadedFile.toString() + " file exist, trying to launch");
					cur.close();
					return;
				}
			}
			
			// The failure reason column is read and logged only here.
			int COLUMN_REASON = cur.getColumnIndex(DownloadManager.COLUMN_REASON);
			Log.w(TAG, "onReceive fails. Status(DM) = " + cur.getInt(COLUMN_STATUS)
			    + ", reason = " + cur.getInt(COLUMN_REASON)
				+ ", FILE_URI = " + LOCAL_FILENAME);
			cur.close();
		}
	}	
}
