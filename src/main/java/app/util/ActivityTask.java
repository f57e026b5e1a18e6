/*
 * Runs a three-step job: onStart is handed to the activity's UI thread, then runInBackground runs
 * on whichever thread called execute, then onFinish is handed to the UI thread.
 */
package app.util;

import android.app.Activity;

public abstract class ActivityTask  {
	/**
	 * Used only to reach the UI thread through runOnUiThread.
	 */
	Activity activity;
	
	public ActivityTask(Activity activity) {
		this.activity = activity;
	}
	
	public void execute() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onStart();
			}
		});
		
		runInBackground();
		
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				onFinish();
			}
		});
	}
	
	protected void onStart() {
		
	}
	
	protected abstract void runInBackground();

	protected abstract void onFinish();
}
