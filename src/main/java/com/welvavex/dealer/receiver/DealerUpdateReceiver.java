package com.welvavex.dealer.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvavex.dealer.DealerCallback;

/**
 * Registered by a resumed DealerBaseActivity for DealerUpdateService's broadcast; tells the screen
 * to refresh its dealer listings.
 */
public class DealerUpdateReceiver extends BroadcastReceiver {
	private final Activity activity;

	public DealerUpdateReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity instanceof DealerCallback) {
			((DealerCallback) activity).onUpdate();
		}
	}
}
