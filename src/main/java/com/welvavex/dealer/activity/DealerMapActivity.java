/*
 * Main dealer locator screen, holding a map fragment and a list fragment that are both looked up
 * by tag so a recreated activity reuses them. It subscribes to DealerManager for data updates and,
 * through the base class, to the update broadcast while resumed; onCreate starts a fetch only on a
 * fresh start. Results from the details screen and the exit dialog come back through
 * onActivityResult, which steers map following, list selection and app shutdown. A keyguard lock
 * and the keep-screen-on flag are taken at creation, and the keyguard is re-enabled in onDestroy.
 */
package com.welvavex.dealer.activity;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvavex.dealer.DealerCallback;
import com.welvavex.dealer.DealerUpdateListener;
import com.welvavex.dealer.R;
import com.welvavex.dealer.fragment.DealerDetailsFragment;
import com.welvavex.dealer.fragment.DealerListFragment;
import com.welvavex.dealer.fragment.DealerMapFragment;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.position.PositionFix;
import com.welvavex.mobile.position.PositionProvider;

import org.osmdroid.util.GeoPoint;

public class DealerMapActivity extends DealerBaseActivity implements DealerCallback, DealerUpdateListener {
	
	public static final String ZOOM_LEVEL_KEY = "delaer_ZOOM_LEVEL";
	private static final String MAP_FRAGMENT_TAG = "map_fragment";
	private static final String LIST_FRAGMENT_TAG = "list_fragment";
	/**
	 * Request code for the details screen; its result clears the pending map center and the list
	 * selection.
	 */
	public static final int REQUEST_DEALER_DETAILS = 12;

	public static final String CENTER_X_KEY = "dealer_M_CENTER_X";
	public static final String CENTER_Y_KEY = "dealer_M_CENTER_Y";
	/**
	 * Fallback map center, used when the intent has no coordinates or no recent position fix
	 * exists.
	 */
	public static final double DEFAULT_LONGITUDE = -84.912827;
	public static final double DEFAULT_LATITUDE = 41.5338;

	private static final String LOG_TAG = DealerMapActivity.class.getSimpleName();
	
	private transient KeyguardManager.KeyguardLock keyguardLock = null;
	protected transient boolean fromMainPage = false;
	/**
	 * Set by subclasses through setLocationServiceStarted; onDestroy stops the position providers
	 * only when it is true.
	 */
	private boolean locationServiceStarted = false;
	
	private transient DealerListFragment listFragment = null;
	private transient DealerMapFragment mapFragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Log.i(LOG_TAG, "DealerMapActivity oncreate()");
		super.onCreate(savedInstanceState);
		// Set before the base onResume runs, so the update receiver gets registered.
		setUpdatesRegistered(true);
		showGpsDialog();
		setContentView(R.layout.activity_dealer_page);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		Intent intent = getIntent();
		if(null != intent) {
	        Bundle extras= intent.getExtras();
	        if(null != extras) {
	        	// The menu selection is passed to the map fragment as its display mode; it is 0
	        	// when the extra is absent.
	        	displayMode = extras.getInt("Menu_Selection");
	        }
		}
		
		fromMainPage = getIntent().getBooleanExtra("from_main_page", false);
		double centerLatInE6 = getIntent().getDoubleExtra("lat", DealerMapActivity.DEFAULT_LATITUDE);
		double centerLonInE6 = getIntent().getDoubleExtra("long", DealerMapActivity.DEFAULT_LONGITUDE);
		
		// The analytics event differs depending on whether the screen was opened from the main
		// page.
		if(fromMainPage) {
			trackEventRes(R.string.ResellerCategory_Menu, R.string.CommonAction_UI, R.string.Event_Menu_LocateReseller_Login);
		}
		else {
			trackEventRes(R.string.ResellerCategory_Menu, R.string.CommonAction_UI, R.string.Event_Menu_LocateReseller);
		}
		
		final FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(MAP_FRAGMENT_TAG);
		// Adding only when the tag lookup fails keeps a recreated activity from stacking a second
		// map fragment over the restored one.
		if ( f == null) {
			mapFragment = DealerMapFragment.newInstance(displayMode, centerLatInE6, centerLonInE6);
			FragmentTransaction ft1 = fm.beginTransaction();
			ft1.add(R.id.dealermapframe, mapFragment, MAP_FRAGMENT_TAG);
			ft1.commit();
		} else {
			mapFragment = (DealerMapFragment) f;
		}

		// The list is centered on the most recent position fix, not on the intent coordinates
		// given to the map; the E6 latitude goes first, then the longitude.
		GeoPoint defalut_geoPonit = hasScreenName();
		int dmap_center_x = defalut_geoPonit.getLongitudeE6();
		int dmap_center_y = defalut_geoPonit.getLatitudeE6();
		
		f = fm.findFragmentByTag(LIST_FRAGMENT_TAG);
		if ( f == null) {
			listFragment = DealerListFragment.newInstance(dmap_center_y, dmap_center_x);
			getSupportFragmentManager()
			.beginTransaction()
			.add(R.id.dealerListframe, listFragment, LIST_FRAGMENT_TAG)
			.commit();
		} else {
			listFragment = (DealerListFragment) f;
		}
		
		// taking care of configuration change (rotation)
		if(freshStart) {
			dealerManager.startFetch(getApplicationContext());
		}
		
		checkGpsPrompt();
	}
	
	private void checkGpsPrompt() {
		setToolbarTitle(getString(R.string.Dealer_Map));
	}
	
	/**
	 * call this method after calling setContentView
	 */
    private void setToolbarTitle(final String title) {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.Dealer_Map);
    }

	/**
	 * Returns a point for the current provider's recent fix, or the default coordinates when there
	 * is none.
	 */
	public static GeoPoint hasScreenName() {
	    GeoPoint defaultGeoPoint = new GeoPoint(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
		PositionFix positionFix = PositionProvider.getCurrentProvider().getRecentFix();
		if(positionFix != null){
			return new GeoPoint(positionFix.getLatitude(), positionFix.getLongitude());
		}else{
			return defaultGeoPoint;
	    }
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		boolean isFavorite;
		switch (requestCode) {
	        // Result code 2 dials a fixed support number, and the application's preference name
	        // selects which of the two numbers is used.
	        case 102:
	        	if (resultCode == 2) {
		        	String defaultNumber = "+1(555)010-0100";
		        	if(((OutdoorsApplication)getApplicationContext()).getPreferenceName().equals("IQIrrigate")){
		        		defaultNumber = "+1(555)010-0200";
		        	}
			      	DealerDetailsFragment.dialPhone(defaultNumber, DealerMapActivity.this);
	        	}
	            break;
	        case REQUEST_DEALER_DETAILS:
	        	if (mapFragment != null) {
	            	mapFragment.clearCenterPending();
	            }

	            // A missing result intent is treated as not favorite.
	            if (data != null) {
	                isFavorite = data.getBooleanExtra("isDealerFavorite", false);
	            } else {
	            	isFavorite = false;
	            }
	            
	            if (listFragment != null) {
		            listFragment.clearSelection(isFavorite);
		        }
	            // Turns map following back on after the details screen closes.
	            setFavoritesOnly(true);
	            break;
	        // Result of the exit dialog shown from onKeyDown; result code 2 shuts the dealer
	        // feature down through unregisterSource.
	        case 29:
	            if(resultCode == 2){
                    unregisterSource(LOG_TAG);
				}
	            break;
	        default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public DealerMapFragment readDebuggableFlag(){
		return mapFragment;
	}
	
	public void centerMap(double lat, double lon) {
		if(mapFragment != null) {
			mapFragment.setCenter(lat, lon);
		}
	}
	
	@Override
	protected void onResume() {
	    // Added before super.onResume, so the listener is in place by the time the base class
	    // registers the broadcast receiver; it is removed in onDestroy.
	    dealerManager.addUpdateListener(this);
	    super.onResume();
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// The keyguard is re-enabled after super.onDestroy, and only if showGpsDialog managed to
		// create the lock.
		releaseKeyguardLock();
		dealerManager.removeUpdateListener(this);
		if(locationServiceStarted) {
			PositionProvider pp = PositionProvider.getCurrentProvider();
			pp.onStop();
			PositionProvider.stopAll();
		}
		Log.i(LOG_TAG, "DealerMapActivity onDestroy()");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the screen was not opened from the main page, every key is reported as consumed and
		// super never sees it. In that case Back with repeat count 0 shows the exit dialog only
		// when the list fragment exists and dealerCache.isFavoritesEmpty() is false.
		boolean consumed = true;
		if (fromMainPage) {
			consumed = super.onKeyDown(keyCode, event);
		} else {
			if (( listFragment!= null) && (!dealerCache.isFavoritesEmpty())) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
		            int messageId = R.string.Exit_Message;
		            showAlertDialogRes( 29, R.string.Exit_Title, messageId, R.string.Yes, R.string.No);
		        }
			} 
		}
        return consumed;
	}
	
	/**
	 * creates a keyguard lock and keeps the screen on
	 */
	private void showGpsDialog() {
		// An UnsupportedOperationException from the keyguard service is logged, and both the lock
		// and the keep-screen-on flag are then skipped.
		try {
			keyguardLock = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).newKeyguardLock("keyguard");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (UnsupportedOperationException uoe) {
			Log.e(LOG_TAG, uoe.getMessage(), uoe);
		}
	}
	
	private void releaseKeyguardLock() {
		try {
			if ( keyguardLock != null ) {
				keyguardLock.reenableKeyguard();
			}
		} catch (UnsupportedOperationException uoe) {
			Log.e(LOG_TAG, uoe.getMessage(), uoe);
		}
	}

	@Override
	protected int getRootViewId() {
		return R.id.rootview;
	}

	/**
	 * set following to keep center on user location or not
	 * @param isFollow true for mapFragment to follow user position
	 */
	public void setFavoritesOnly(boolean isFollow) {
		if(mapFragment!=null){
			mapFragment.setFollowMe(isFollow, false);
		}
	}
	
	/**
	 * refresh list UI
	 */
	@Override
	public void onUpdate() {
		// Following is switched off before the list reloads its dealers and reruns its search
		// handling.
		setFavoritesOnly(false);
		if(listFragment != null) {
			listFragment.loadDealers();
			listFragment.onSearchInputChanged();
		}
	}

	protected void setLocationServiceStarted(boolean flag) {
		this.locationServiceStarted = flag;
	}

	@Override
	public void onDealerDataUpdated() {
		// Listener callback registered with DealerManager in onResume; it forwards server changes
		// to the list only once the list fragment exists.
		if (listFragment != null) {
			listFragment.onServerDataChanged();
		}
	}
}
