package com.welvavex.dealer.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.welvavex.dealer.DealerManager;
import com.welvavex.mobile.android.util.DateFormatter;

/**
 * An intentService similar to a background service that handles update of dealer data. 
 */
public class DealerUpdateService extends IntentService {

	/** The Constant ACTION_DEALER_UPDATE. */
	public static final String ACTION_DEALER_UPDATE = "com.welvavex.agmantra.dealerupdate";

	/** The Constant TAG. */
	private static final String TAG = DealerUpdateService.class.getSimpleName();

	 /**
 	 * 	Names the internal worker thread after this class. 
 	 */
 	public DealerUpdateService() {
		// IntentService names its worker thread with this; intents are handled one at a time on
		// that thread.
		super(TAG);
	}


	/**
	 * {@inheritDoc} The Intent supplied is the request to update dealers data.
	 *
	 * @param intent the intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "onHandleIntent");
		DealerManager manager=DealerManager.getInstance(getApplicationContext());
		if(DateFormatter.isUpdateDue(this)){
			Log.i(TAG, "start -dealer data fetch");
			// The flag is cleared before fetching, and the broadcast is only sent when an update
			// was due.
			manager.setDbUpdated(false);
			manager.startFetch(getApplicationContext());
			Intent localIntent = new Intent(ACTION_DEALER_UPDATE);
			// Every category on a broadcast must match, so receivers' filters must also list
			// CATEGORY_DEFAULT.
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(localIntent);
		}
	}
}
