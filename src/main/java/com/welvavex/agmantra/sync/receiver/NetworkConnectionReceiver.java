package com.welvavex.agmantra.sync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.welvavex.agmantra.encode.thread.EncoderThread;
import com.welvavex.agmantra.sync.service.SyncScheduler;
import com.welvavex.agmantra.upload.UploadThread;

/**
*
* @brief Class for monitoring the network connectivity.
*
*         This broadcast receiver is used to receive the network connectivity change intent broadcasted by android
*         when the network connectivity status changes. This class checks for the type of event as declared by the intent
*         and depending upon the type of event further actions are taken.
*
*/
public class NetworkConnectionReceiver extends BroadcastReceiver {

	/**	Stores the name of the class */
	private static final String TAG = NetworkConnectionReceiver.class.getSimpleName();

	/**
	 * Last connectivity state reported by the system broadcast.
	 */
	private transient boolean connected = false;

	/**
	 * Guards register and unregister so each call takes effect once per cycle.
	 */
	private boolean registered = false;

	private transient SyncScheduler syncManager = null;

	private transient EncoderThread networkManager = null;

	private transient UploadThread dataManager = null;

	public NetworkConnectionReceiver(SyncScheduler syncManager, Context context) {
		this.syncManager = syncManager;
		this.networkManager = EncoderThread.getInstance(context);
		this.dataManager = UploadThread.getInstance(context);
	}

	/**
	 * This method performs the necessary changes to the application state according to data network events
	 *
	 * @param context the context in which we are operating
	 * @param intent the intent which has the message from the android
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Check for the network connectivity status change intent from the intent fired by Android.
			if (action != null && intent != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// check whether this is a connectivity loss or connectivity restoration by using the noConnectivity
				// extra field.
				Bundle bundle = intent.getExtras();
				// The extra is true only when connectivity was lost. Because it defaults to false,
				// any other connectivity change counts as connected.
				boolean disconected = bundle.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
				if (disconected) {
					connected = false;
					Log.e(TAG, " net connection got disconneted ");
				} else {
					Log.i(TAG, " net connection established");
					connected = true;
					// On reconnection the scheduler services, the encoder thread and the upload
					// thread are all restarted so pending work can resume.
					syncManager.startAllServices();
					networkManager.start();
					dataManager.start();
				}
			}
		}
	}

	private IntentFilter buildIntentFilter() {
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		return intentFilter;
	}

	public void unregister(Context context) {
		if (registered) {
			try {
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered. It is caught, and the flag is cleared either way.
				context.unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			registered = false;
		}
	}

	public void register(Context context) {
		if (!registered) {
			// Only connectivity change broadcasts are delivered to this receiver.
			context.registerReceiver(this, buildIntentFilter());
			registered = true;
		}
	}
}
