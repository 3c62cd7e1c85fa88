package com.welvavex.dealer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvavex.dealer.service.DealerUpdateService;

/**
 * Target of DealerManager's daily alarm: hands the update over to DealerUpdateService.
 */
public class DealerAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, DealerUpdateService.class));
	}
}
