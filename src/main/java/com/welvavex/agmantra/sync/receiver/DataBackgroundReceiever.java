package com.welvavex.agmantra.sync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welvavex.agmantra.ScoutBaseActivity;

/**
 * On receiving notification from back ground service notify registered interested
 * data update listeners
 */
public class DataBackgroundReceiever extends BroadcastReceiver {
	private static final String TAG = DataBackgroundReceiever.class.getSimpleName();

	public static final String ACTION = DataBackgroundReceiever.class.getCanonicalName();

	public static final String EXTRA_SUCCESS_STATUS = "success_status";

	public static final int STATUS_OK = 1;

	/**
	 * Must implement DataUpdateListener, because onReceive casts it on every matching broadcast.
	 */
	private transient ScoutBaseActivity activity = null;

	public DataBackgroundReceiever(ScoutBaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Receive notification from back ground service to notify all data listeners
	 * 
	 * @param context
	 *            Context of UI requesting
	 * @param intent
	 *            Intent action set by the requester
	 * 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION)) {
				Bundle bundle = intent.getExtras();
				// Tells the listener which background sync finished. CffSyncTask sends 1002.
				int serviceType = bundle.getInt("service_type");
				Log.i(TAG, "onReceive to background data update:" + bundle);
				// STATUS_OK (1) means success. Any other value counts as failure, including the 0
				// that getInt returns when the extra is absent.
				int successStatus = bundle.getInt(EXTRA_SUCCESS_STATUS);
				((DataUpdateListener) activity).onDataUpdated(successStatus, serviceType);
			}
		}
	}

}
