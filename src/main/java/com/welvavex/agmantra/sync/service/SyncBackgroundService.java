package com.welvavex.agmantra.sync.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.sync.receiver.DataBackgroundReceiever;
import com.welvavex.mobile.android.util.DateFormatter;

/**
 * This class is responsible for receiving alarms and perform background update
 * to the local database. The updates include data required for the application
 * start up so that user does not ideally required to wait for loading data to
 * populate UI. On successful update the data update listeners are notified
 * using broad cast action intent
 */
public class SyncBackgroundService extends IntentService {

	private static final String TAG = SyncBackgroundService.class.getSimpleName();

	public static final String ACTION = SyncBackgroundService.class.getCanonicalName();

	private Session session = null;

	private SyncScheduler syncState = null;

	public SyncBackgroundService() {
		super(TAG);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Both fields are set before super.onStart, which queues the intent for onHandleIntent on
		// the worker thread. Setting them later would let onHandleIntent read a null session.
		this.session = Session.getInstance(getApplicationContext());
		this.syncState = SyncScheduler.getInstance(this.getApplicationContext());
		super.onStart(intent, startId);
		Log.i(TAG, "SyncBackgroundService update service started...");
	}

	/**
	 * This method has been implemented to honor API contract.
	 * 
	 * @param intent
	 * @return IBinder Binder instance by default null is returned
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			// Demo and logged-out sessions never sync, so the intent is dropped.
			if (session.isDemo()) {
				Log.i(TAG, "SyncBackgroundService for demo");
				return;
			} else if (session.isLoggedOut()) {
				Log.i(TAG, "User has logged out");
				return;
			}
			// Without network the request is only logged and is not retried here.
			if (!DateFormatter.isNetworkAvailable(this.getApplicationContext())) {
				Log.i(TAG, "SyncBackgroundService invoke when no network");
			} else {
				String organizationId = session.getOrgId();
				// Every sync task is keyed by the organization id, so none can start without one.
				if (organizationId == null) {
					Log.i(TAG, "Organization null for current user");
					return;
				}

				int serviceType = bundle.getInt("service_type");

				Log.i(TAG, "SyncBackgroundService onHandleIntent:" + serviceType + "," + bundle);

				// 1001 is crop season, 1002 is CFF and 1003 is task download. Unknown types are
				// ignored. CffSyncTask runs on its own thread, so this returns before that sync
				// completes.
				switch (serviceType) {
				case 1001:
					new CropSeasonSyncTask(getApplicationContext(), organizationId).start();
					break;
				case 1002:
					new CffSyncTask(this.getApplicationContext(), organizationId).start();
					break;
				case 1003:
					new TaskDownloadSyncTask(getApplicationContext(), organizationId).start();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Invoke all notification listeners
	 * 
	 */
	public static void sendResultBroadcast(Context context, boolean statusOk) {
		// Uses the DataBackgroundReceiever action and default category. No service_type extra is
		// added.
		Intent intent = new Intent(DataBackgroundReceiever.ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(DataBackgroundReceiever.EXTRA_SUCCESS_STATUS, statusOk ? DataBackgroundReceiever.STATUS_OK : 0);
		context.sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "SyncBackgroundService finished ");
	}
}
