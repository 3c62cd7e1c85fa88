/*
 * Shared base for the dealer screens. It turns location on before the base activity starts and
 * binds the dealer cache and manager singletons from the application context. When a subclass opts
 * in through setUpdatesRegistered, it also registers a DealerUpdateReceiver for the dealer update
 * broadcast while the screen is resumed.
 */
package com.welvavex.dealer.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.welvavex.dealer.DealerManager;
import com.welvavex.dealer.receiver.DealerUpdateReceiver;
import com.welvavex.dealer.store.DealerDataCache;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;

public class DealerBaseActivity extends WelvavexBaseActivity {
	
	/**
	 * Created on the first resume that needs it and reused afterwards, so the same instance is
	 * registered and unregistered.
	 */
	private transient DealerUpdateReceiver updateReceiver = null;
	/**
	 * Both onResume and onPause read this flag. It must be set before the first onResume and then
	 * left unchanged, so that every registration has a matching unregistration.
	 */
	private boolean updatesRegistered = false;
	
	public DealerManager dealerManager = null;
	public DealerDataCache dealerCache = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before calling super so the flag is already in place while the base onCreate runs.
		setLocationEnabled(true); // bring GPS on for Dealer
		super.onCreate(savedInstanceState);
		dealerCache = DealerDataCache.getInstance(getApplicationContext());
		dealerManager = DealerManager.getInstance(getApplicationContext());
	}

	public void setUpdatesRegistered(boolean updatesRegistered) {
		this.updatesRegistered = updatesRegistered;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (updatesRegistered) {
			if (updateReceiver == null) {
				updateReceiver = new DealerUpdateReceiver(this);
			}
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.welvavex.agmantra.dealerupdate");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    registerReceiver(updateReceiver, intentFilter);
		}	
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (updatesRegistered) {
			unregisterReceiver(updateReceiver);
		}	
		
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Disposes the manager if onCreate has set it, closes the app through the application object,
     * then marks the exit as proper and asks for the GPS prompt.
     */
    public void unregisterSource(String logTag) {
    	if (dealerManager!= null) {
    		dealerManager.dispose();
    	}
		WelvavexBaseApplication app = (WelvavexBaseApplication) getApplication();
		app.closeApp(this);
    	setExitProperly(true);
    	setPromptGps(true);
    }

    @Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
    
}
