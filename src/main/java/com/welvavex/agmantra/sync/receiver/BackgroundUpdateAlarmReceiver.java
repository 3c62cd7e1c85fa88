/*
 * Forwards an alarm broadcast carrying ACTION to SyncBackgroundService, passing the alarm's extras
 * along unchanged so the service can pick which sync to run.
 */
package com.welvavex.agmantra.sync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welvavex.agmantra.sync.service.SyncBackgroundService;

/**
 * Receiver to receive alarm notification and start the sync background service
 */
public class BackgroundUpdateAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = BackgroundUpdateAlarmReceiver.class.getSimpleName();

	public static final String ACTION = BackgroundUpdateAlarmReceiver.class.getCanonicalName();

	/**
	 * Receive alarm and start service
	 *
	 * @param context
	 * @param intent
	 *
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both the action and the extras are required: getExtras() is used without a null check,
		// so a matching intent must carry a bundle.
		if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION)) {
			Bundle bundle = intent.getExtras();
			int serviceType = bundle.getInt("service_type");
			Log.i(TAG, "onReceive on BackgroundUpdateAlarmReceiver:" + serviceType);
			intent = new Intent(context, SyncBackgroundService.class);
			intent.setAction(SyncBackgroundService.ACTION);
			// Copying the whole bundle keeps "service_type", which SyncBackgroundService switches
			// on.
			intent.putExtras(bundle);
			context.startService(intent);
		}
	}
}
