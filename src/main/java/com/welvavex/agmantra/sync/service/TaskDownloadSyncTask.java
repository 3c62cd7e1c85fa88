/*
 * Downloads field features from the last 30 days on a named background thread. run is gated only
 * by the hourly canServiceRun check; there is no local-change bypass. It validates the session,
 * downloads only while "fieldFeatures" is pending, and clears the flag on success.
 * finishTaskDownload then records the run, re-arms the alarm and broadcasts the status.
 */
package com.welvavex.agmantra.sync.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welvavex.agmantra.DatePickerActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.feature.json.FeatureQuery;
import com.welvavex.agmantra.feature.json.FieldFeatureSyncManager;
import com.welvavex.agmantra.sync.SyncManager;
import com.welvavex.agmantra.sync.receiver.DataBackgroundReceiever;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;

/**
 * Download the recent tasks (field features) from server
 */
public class TaskDownloadSyncTask implements Runnable {
	private static final String TAG = TaskDownloadSyncTask.class.getSimpleName();
	private transient AgDatabase stateStore = null;
    private transient Session apiClient = null;
    private transient SyncManager syncManager = null;
    private transient Context context = null;
    private final transient String sessionKey;
    /**
     * Also used by SyncScheduler.clearSyncQueue to find and interrupt this thread.
     */
    public static final String THREAD_NAME = "TaskDownload sync thread";

	public TaskDownloadSyncTask (final Context appContext, final String sessionKey) {
		stateStore = AgDatabase.getInstance(appContext);
		apiClient = Session.getInstance(appContext);
		syncManager = SyncManager.getInstance(appContext);
		context = appContext;
		this.sessionKey = sessionKey;
    }
	/**
	 * A second call while the thread runs only logs an error.
	 */
	public void start() {
		if(DateFormatter.isThreadRunning(THREAD_NAME)){
			Log.e(TAG,"startTaskDownloadSync thread already runing");
		}else{
			final Thread thread = new Thread(this,THREAD_NAME);
			thread.start();
		}
	}

	private boolean hasPendingSync(final String cls) {
		return stateStore.isSyncPending(sessionKey, cls);
	}

	private void markSynced(final String cls) {
		stateStore.markSynced(cls, sessionKey);
	}

	@Override
	public void run() {
		SyncScheduler scheduler = SyncScheduler.getInstance(context);
		
		if(!scheduler.canServiceRun(SyncScheduler.SERVICE_TASK_DOWNLOAD)){
			Log.i(TAG, "TaskDownloadSync thread not need to run");
			return;
		}
		// The validation result is not used; an IOException is printed and the run continues.
		try{
			apiClient.validateSession(sessionKey);
		}catch (final IOException e) {
			e.printStackTrace();
		}
		// Stays true when nothing is pending, so such a run broadcasts 1.
		boolean success = true;
		if(hasPendingSync("fieldFeatures")){
			success = fetchRecentTasks(sessionKey);
			if(success){
				markSynced("fieldFeatures");
			}
		}
		// Runs even on failure, so a failed download is next tried after the hour passes.
		finishTaskDownload(context,false,success);
	}
	
	/**
	 * Static so callers with only a Context can end a download; isRunImm true arms the alarm at
	 * the current time, so it fires again at once.
	 */
	public static void finishTaskDownload(Context context,boolean isRunImm,boolean success){
		SyncScheduler.getInstance(context).markRunAndSchedule(SyncScheduler.SERVICE_TASK_DOWNLOAD, isRunImm);
		sendStatusBroadcast(context, success? 1: 0);
	}
	
	/**
	 * Same broadcast as the crop-season task, but tagged SERVICE_TASK_DOWNLOAD.
	 */
	private static void sendStatusBroadcast(final Context context, final int isSuccess){
		final Intent intent = new Intent(DataBackgroundReceiever.ACTION);
		intent.putExtra("success_status", isSuccess);
		intent.putExtra(SyncScheduler.EXTRA_SERVICE_TYPE, SyncScheduler.SERVICE_TASK_DOWNLOAD);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Each checked exception is logged and gives false, which keeps "fieldFeatures" pending for
	 * the next run.
	 */
	private boolean fetchRecentTasks(final String session) {
	    	 boolean isRest = false;
		    try {
		    		// end is the end of today; start is the beginning of the day 30 days earlier.
		    		// Run on day 31 of the year: start is day 1 at the start of day, end is day 31
		    		// at the end of day.
		    		Calendar calendar = Calendar.getInstance();
		    		DatePickerActivity.setEndOfDay(calendar);
		        final Date end = calendar.getTime();
		        calendar.add(Calendar.DAY_OF_YEAR, -30);
		        DatePickerActivity.setStartOfDay(calendar);
		        final Date start = calendar.getTime();
			   	FeatureQuery query = new FeatureQuery(null, null, start, end, 0, 50, null, null);
				// Returns the manager's result as is; false leaves the pending flag set.
				isRest = new FieldFeatureSyncManager(context).syncFieldFeatures(apiClient, session, query);
		    } catch  (UnknownHostException e) {
				Log.e(TAG, "Exception ",e);
				return false;
			} catch  (IOException e) {
				Log.e(TAG, "Exception ",e);
				return false;
			} catch  (InterruptedException e) {
				Log.e(TAG, "Exception ",e);
				return false;
			} catch (final ExecutionException e) {
				Log.e(TAG, "Exception ",e);
				return false;
			}
		    
		    return isRest;
	}
	
}
