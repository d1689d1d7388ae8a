/*
 * Runs one background computation on a new thread and delivers its result to the thread that
 * called execute, optionally showing a non-cancelable progress dialog in the meantime. The order
 * is fixed: onPreExecute runs on the caller, then doInBackground runs on the worker, then
 * onPostExecute is posted back through the handler created in execute.
 */
package biz.mitetra.server.general;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import biz.mitetra.cartoon.R;

public abstract class ServerAsyncTask<Parameters, Result> {

	private Thread mThread;
	private Handler mHandler;
	private boolean didExecute = false;

	protected abstract Result doInBackground(Parameters... p);

	protected ProgressDialog pd;
	
	public ServerAsyncTask<Parameters, Result> addProgressView(Context context) {
		if (context!=null) {
			pd = new ProgressDialog(context);			
			pd.setCancelable(false);
			pd.setMessage(context.getString(R.string.server_pending));
		}
		return this;
	}	
	
	public final ServerAsyncTask<Parameters, Result> showProgressDialog() {
		if (pd!=null && !pd.isShowing()) {
			try { pd.show(); } catch (Exception e) {}
		}
		return this;
	}	

	/**
	 * Must be called from a thread with a Looper, because the no-argument Handler binds to the
	 * calling thread; onPreExecute runs there before the worker starts.
	 */
	public final void execute(final Parameters... params) {
		if(didExecute){
			throw new IllegalArgumentException("ServerBackgroundTask has been executed earlier");
		}
		else{
			mThread = new Thread() {

				@Override
				public void run() {
					updateUI(doInBackground(params));
					super.run();
				}
			};
			mHandler = new Handler();

			onPreExecute();
			mThread.start();			
		}
	}

	protected void onPreExecute() {
		showProgressDialog();
	}

	protected void onPostExecute(Result result) {
		if (pd!=null) {
			try { pd.dismiss(); } catch (Throwable t) { System.err.println("ServerAsyncTask"+t); }			
		}
	}

	private void updateUI(final Result result) {
		// An interrupted worker skips onPostExecute, so the dialog is not dismissed.
		if (mThread.isInterrupted()) {
			System.err.println("ServerBackgroundTask thread was been interrupted");
		}
		else {
			mHandler.post(new Runnable() {
				public void run() {
					onPostExecute(result);
				}
			});
		}
	}
	
	/**
	 * Works only after execute, which creates mHandler.
	 */
	public void runOnGuiThread(Runnable r, long delayMillis) {
		mHandler.postDelayed(r, delayMillis);		
	}
}
