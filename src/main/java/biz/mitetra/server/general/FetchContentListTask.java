/*
 * Runs as one shared background task that asks the server adapter to refresh the content list and
 * subscription statuses, then opens the database and counts the root nodes. That count decides the
 * outcome in onPostExecute: a positive count records the server list as loaded in preferences,
 * restores purchases and sets status to complete, while anything else sets status to error. A
 * registered runnable runs after the status is set. init must be called before getInstance returns
 * a task.
 */
package biz.mitetra.server.general;

import android.util.Log;

import biz.mitetra.cartoon.MyCoreApplication;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.cartoon.purchases.PurchasesManager;
import biz.mitetra.cartoon.utils.Constants;

import java.util.List;

public class FetchContentListTask extends ServerAsyncTask<Void, Integer> {


	private static FetchContentListTask instance = null;

	/**
	 * Volatile, so a listener set from another thread is seen when onPostExecute reads it.
	 */
	private volatile Runnable callBack;

	private int  status = Constants.Status.none;

	/**
	 * Negative sentinel that lets onPostExecute tell a database open failure apart from an empty
	 * list.
	 */
	private static final int DB_ERROR = -4;
	
	private int messageNetworkError = 0;
	

	
	/**
	 * Replaces the shared instance with a fresh one, so a listener registered on the old instance
	 * stays with it.
	 */
	public static void init(final int messageNetworkError) {
		instance = new FetchContentListTask();
		instance.status = Constants.Status.none;
		instance.messageNetworkError = messageNetworkError;
	}
	
	public static FetchContentListTask getInstance() {
		return instance;
	}

	public int getStatus() {
		return status;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		status = Constants.Status.inprocess; //in progress
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		Log.i("FetchContentListTask", "doInBackground launched");
		status = Constants.Status.inprocess; //in progress
		//fetch content and subscription statuses
		ServerAdapter.getInstance().getContentList();
		ServerAdapter.getInstance().checkSubscriptions();
		
		final int numberInActiveItems;
			if(!DBAdapter.getInstance().open(MyCoreApplication.getContext())) {
				//db error
				numberInActiveItems = DB_ERROR;
			} else {
				final List<NodeAbstraction> rootChildren = DBAdapter.getInstance().getRootNodes();
				numberInActiveItems = rootChildren.size();
			}
		
		return Integer.valueOf(numberInActiveItems);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(final Integer result) {
					
		// Only a positive root count counts as success; zero and DB_ERROR both set status to
		// error.
		if(result != null && result.intValue() > 0) {
			//content loaded
		
			PreferencesSingleton.getInstance().edit().putBoolean("serverListLoaded", true).commit();
		 	PurchasesManager.getInstance().restorePurchases();
			status = Constants.Status.complete; //it's OK
		
		}	else {
				if(DB_ERROR == result.intValue()) {
					Log.i("FetchContentListTask", "FetchContentListTask falied to insert data due to db lock/close error");
				}

				status = Constants.Status.error;
			}

		// Runs after status is updated, so the callback can read getStatus().
		if(this.callBack != null) {
			this.callBack.run();
		}

		super.onPostExecute(result);
	}


	public void registerCompleteListener(final Runnable callback) {
		this.callBack = callback;
	}


}
