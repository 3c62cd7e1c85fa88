/*
 * Watches connectivity changes for DealerManager while the dealer store is not yet marked updated.
 * registerReceiver only listens in that state. Each change that brings a connected network calls
 * startFetch, and once the store is updated the receiver unregisters itself. The registered flag
 * stops unregisterReceiver from acting when nothing is registered.
 */
package com.welvavex.dealer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkMonitor 
{
	private boolean registered = false;
	private transient DealerManager manager = null;
		
	public NetworkMonitor(final Context context,final DealerManager manager) 
	{
		// The context is required because registering and unregistering go through it.
		if(context == null)
		{
			throw new IllegalArgumentException("AppContext should not be null");
		}
        this.appContext = context;
        this.manager = manager;
	}
	
	public void unregisterReceiver()
	{
		if(this.registered)
		{
			try
			{
				this.appContext.unregisterReceiver(connectivityReceiver);
				this.registered = false;
			}
			catch(IllegalArgumentException iae)
			{
				iae.printStackTrace();
			}
		}
	}
	
	public void registerReceiver()
	{
		// Register connectivity monitor.
		if(!manager.isDbUpdated(appContext))
		{
			appContext.registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			this.registered = true;
		}
	}
		
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra may be absent, so a null network info is treated as not connected.
            final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            final boolean dbUpdated = manager.isDbUpdated(context);
            if(!dbUpdated)
            {
				if(networkInfo!=null && networkInfo.isConnected()) 
				{
					manager.startFetch(context);
				}
            }
            else
            {
            	unregisterReceiver();
            }
        }
	};
	private Context appContext;
}
