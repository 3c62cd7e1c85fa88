/*
 * Keeps one shared dealer store up to date and answers dealer queries against it. Construction
 * registers a NetworkMonitor and, while the updated preference is false, schedules a daily alarm.
 * startFetch runs a DealerFetchThread. That thread first downloads version info into versionInfo;
 * when the server version beats the stored one or no favorites exist, fetchData downloads the
 * dealer list, replaces the cached data and marks the store updated. Queries run on their own
 * threads: each DealerInfo becomes a NearbyDealer carrying its distance from a point or from the
 * map center, and the sorted list goes to a DealerListener. The updated flag and version live in
 * default SharedPreferences and gate fetching.
 */
package com.welvavex.dealer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.welvavex.dealer.activity.DealerMapActivity;
import com.welvavex.dealer.model.DealerInfo;
import com.welvavex.dealer.receiver.DealerAlarmReceiver;
import com.welvavex.dealer.store.DealerDataCache;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.util.BoundingBox;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.osmdroid.util.GeoPoint;

public final class DealerManager {
	
	/**
	 * Receives query results from the background threads DealerManager starts, not on the UI
	 * thread; onSearchResults serves the search methods, onBoxResults the nearest-dealer and
	 * bounding-box loads.
	 */
	public interface DealerListener {
		public void onSearchResults(List<NearbyDealer> results);
		public void onBoxResults(List<NearbyDealer> results);
	}

	private static final String FETCH_THREAD_NAME = "dealer fetcher thread";
	
	/**
	 * Equals 86,400,000 ms and is used as the repeat interval of the update alarm.
	 */
	private static final int ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;
	public final static int NEAREST_LIMIT = 50; //Number of nearest dealers returned.
	
	public static final String DEALER_FETCHER_LABEL = "Dealer fetcher";
	/**
	 * Must be the same when scheduling and cancelling, because AlarmManager matches the
	 * PendingIntent by request code as well as by intent.
	 */
	public static final int ALARM_REQUEST_CODE = 1234;
	private static final String DEALER_API_URL = "http://dealerapi.example/api/Dealers/?products=Agriculture&geocode=%s,%s,%s,%s";	
	/**
	 * Default-preferences key for the flag saying the store holds a complete download; false or
	 * absent means fetching is still needed.
	 */
	private static final String PREF_IS_UPDATED = "isupdated";
	/**
	 * Key for the server version last stored; an absent value reads as 0.
	 */
	private static final String PREF_DEALER_VERSION = "dealerVersion";
	/**
	 * Key for the time of the last flag or version write, in epoch milliseconds.
	 */
	private static final String PREF_LAST_TIME = "lasttime";
	
	private static final String DEALER_LIST_URL = "http://dealers.example/dealers/dealerlist.json";
	private static final String RESELLER_URL = "http://dealers.example/dealers/reseller.json";

	/**
	 * Version-info document; its CDN_URL prefix is swapped for the PREF_CDN_URL setting before
	 * download.
	 */
	private static final String AG_RESELLERS_URL = "https://cdn.example/v1/mobile/dealers/data/agresellers.json";
	private static final String CDN_URL = "https://cdn.example";
	/** Setting (default preferences): scheme://host[:port] that stands for CDN_URL, which is the default. */
	public static final String PREF_CDN_URL = "cdn_url";
	
	// Parsing mode flag
	private static final int PARSE_TYPE_DEFAULT = 0;
	/**
	 * Passed to JsonDownloader.parseDealers, whose type-1 branch is the only one that builds a
	 * DealerList.
	 */
	private static final int PARSE_TYPE_DEALER = 1;
	
	// Parsing mode flag
	private static final int PARSE_MODE_ARRAY = 1;
	
	// Defaults
	private static final float MIN_LATITUDE = -90.0f;
	private static final float MAX_LATITUDE = 90.0f;
	private static final float MAX_LONGITUDE = 180.0f;
	private static final float MIN_LONGITUDE = -180.0f;
	
	private static final String FAVORITE_THREAD_NAME = "updateDealerFavorite thread";

	/**
	 * Singleton reference; dispose sets it back to null so the next getInstance builds a new
	 * manager.
	 */
	private static DealerManager instance = null;
	private transient NetworkMonitor networkMonitor = null;

	private static final String TAG = DealerManager.class.getSimpleName();
	/**
	 * Created on the first addListener; until then it is null, which notifyBoxResults treats as
	 * having no listeners.
	 */
	private Vector<DealerListener> listeners = null;
	private Vector<DealerUpdateListener> updateListeners = null;
	private Context appContext = null;
	private DealerDataCache database = null;
	/**
	 * Reseller type to look up in the version JSON; it comes from the application's preference
	 * name, else DealerVersionParser.APP_NAME.
	 */
	private String productKey = null;
	/**
	 * Handler() binds to the Looper of the thread that builds the manager, so fetchData can raise
	 * the loading toast from its worker thread by sending a message here.
	 */
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(appContext,
					appContext.getString(R.string.Loading_Dealer_Data),
					Toast.LENGTH_SHORT).show();
		}
	};
	/**
	 * Set by isDealerVersionUpdated and read by fetchData, so the version check must run before
	 * fetching; null means there was no download or no matching reseller entry.
	 */
	private DealerVersion versionInfo = null;

	/**
	 * Box for the next delayed fetchRunnable; it is read only when the runnable fires, so the last
	 * scheduleFetch call wins.
	 */
	private transient BoundingBox searchBox;
	private final Handler handler = new Handler();
	/**
	 * Posted on handler; it moves the database query to a new thread so the looper thread is not
	 * blocked.
	 */
	private final Runnable fetchRunnable = new Runnable() {
		@Override
		public void run() {
			final Runnable fetchTask = new Runnable() {
				@Override
				public void run() {
					notifyBoxResults(searchBox);
				}
			};
			Thread fetchData = new Thread(fetchTask, DEALER_FETCHER_LABEL);
			fetchData.start();
		}
	};
	
	/**
	 * Order matters here: productKey is needed before any download, and the monitor and cache are
	 * set up before the version check. A stored version below 1, such as the default 0 on first
	 * run, clears the updated flag so the alarm is scheduled below.
	 */
	private DealerManager(final Context appContext) {
		this.appContext = appContext;
		// Refuses a second construction while a singleton exists; getInstance only calls this when
		// instance is null.
		if (instance != null) {
			throw new IllegalAccessError("use getInstance for obtain object");
		}
		// Requires the application object to be an OutdoorsApplication, since it is cast to one.
		this.productKey  = ((OutdoorsApplication)appContext.getApplicationContext()).getPreferenceName();
		if(productKey == null)
		{
			this.productKey = DealerVersionParser.APP_NAME;
		}
		networkMonitor = new NetworkMonitor(appContext, this);
		networkMonitor.registerReceiver();
		database = DealerDataCache.getInstance(appContext);
		if(getDbVersion() < 1)
		{
			setDbUpdated(false);
		}
		else
		{
			Log.i(TAG,"Dealer db version is :"+getDbVersion());
		}
		final boolean dbUpdated = isDbUpdated(appContext);
		if(!dbUpdated)
		{
			scheduleUpdateAlarm();
		}
	}
	/**
	 * registerReceiver itself does nothing once the store is marked updated.
	 */
	public void registerNetworkMonitor()
	{
		networkMonitor.registerReceiver();
	}
	//add dealer listener
	public boolean addListener(final DealerListener listener)
	{
		// Returns true only when the listener was newly added; null and duplicates return false.
		boolean result = false;
		if(listener != null) {
			if(listeners == null)
			{
				listeners = new Vector<DealerListener>(1);
			}
			if(!listeners.contains(listener)) {
				result = listeners.add(listener);
			}
		}
		return result;
	}
	
	/**
	 * Same rules as addListener, applied to data-updated callbacks.
	 */
	public boolean addUpdateListener(final DealerUpdateListener listener) {
		boolean result = false;
		if(listener != null) {
			if(updateListeners == null) {
				updateListeners = new Vector<DealerUpdateListener>(1);
			}
			if(!updateListeners.contains(listener)) {
				result = updateListeners.add(listener);
			}
		}
		return result;		
	}
	//Singleton object
	public synchronized static DealerManager getInstance(final Context appContext) {
		// Synchronized on the class, so concurrent first calls still produce one manager; later
		// calls ignore their context argument.
		if(instance == null) {
			instance = new DealerManager(appContext);
		}
		return instance;
	}

	/**
	 * Toggles the favorite on a worker thread; the activity call runs on the UI thread. If a thread
	 * named FAVORITE_THREAD_NAME is reported running, this request is dropped, not queued.
	 */
	public void updateFavorite(final long id, final Activity activity) {
		// Toggles the favorite in the database off the calling thread; only a DealerMapActivity
		// then gets its favorites-only filter switched off.
		final Thread favoriteUpd0ater = new Thread() {
			@Override
			public void run() {
				database.toggleFavorite(id);
				if(activity instanceof DealerMapActivity)
				{
					activity.runOnUiThread(new Runnable() {
						public void run() {
							((DealerMapActivity)activity).setFavoritesOnly(false);
						}
					});
				}
			}
		};
		
		if(DateFormatter.isThreadRunning(FAVORITE_THREAD_NAME))
		{
			Log.i(TAG,FAVORITE_THREAD_NAME+" alread running");
		} else {
			// Named before start so the running-thread check in a later call can find this thread.
			favoriteUpd0ater.setName(FAVORITE_THREAD_NAME);
			favoriteUpd0ater.start();			
		}		
	}


	/**
	 * Returns without work when the store is already marked updated or a thread named
	 * FETCH_THREAD_NAME is running; otherwise the download happens on a DealerFetchThread.
	 */
	public void startFetch(final Context appContext) {
		Log.i(TAG,"Fetching all dealer data");
		final boolean dbUpdated = isDbUpdated(appContext);
		if (!dbUpdated) {
			if (!DateFormatter.isThreadRunning(FETCH_THREAD_NAME)) {
				final Thread fetchThread = new DealerFetchThread(appContext);
				fetchThread.start();
			} else {
				Log.i(TAG,"Dealer thread already runing");
			}
		} else {
			Log.i(TAG,"Dealer database already updated:"+dbUpdated);
		}
	}
	
	/**
	 * Runs the version check and, when needed, the download off the calling thread; its name is
	 * what startFetch checks for.
	 */
	private class DealerFetchThread extends Thread {
		
		private final Context context;
		
		public DealerFetchThread(final Context context) {
			super(FETCH_THREAD_NAME);
			this.context = context;
		}

		@Override
		public void run() {
			// Reassigns the shared database field, using this thread's context.
			database = DealerDataCache.getInstance(context);
			Log.i(TAG, "Dealer data fetching thread");
			boolean emptyStatus = false;
			try {
				emptyStatus = database.isFavoritesEmpty();
				// isDealerVersionUpdated is evaluated first, so versionInfo is set before
				// fetchData reads it. For example, stored 3 and server 4 fetches, while stored 4
				// and server 4 with favorites present does not.
				if (isDealerVersionUpdated() || emptyStatus) {
					fetchData(context);
				} else {
					Log.i(TAG, "Dealer Data not fetched");
					Log.i(TAG, "Dealer Network Monitor unregisterBroadcastReceiver");
					// With nothing to download, connectivity changes no longer need to trigger
					// startFetch.
					networkMonitor.unregisterReceiver();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}		
	}
	/*
	 * this will return true if version updated 
	 */
	private boolean isDealerVersionUpdated() throws IOException, JSONException {
		boolean newVersionAvailable = false;
		final JsonDownloader downloader = new JsonDownloader(this.appContext, this.productKey);
		versionInfo = downloader.fetchVersionInfo(AG_RESELLERS_URL.replace(CDN_URL,
				PreferenceManager.getDefaultSharedPreferences(appContext).getString(PREF_CDN_URL, CDN_URL)));
		if (versionInfo != null) {
			Log.i(TAG,"Dealer New Server Version:" + versionInfo.getVersion());
			final int oldVersion = getDbVersion();
			// Only a strictly greater server version counts as new; a version missing from the
			// JSON parses as -1.
			if (oldVersion < versionInfo.getVersion()) {
				newVersionAvailable = true;
			}
		}
		Log.i(TAG,"Dealer isDealerVersionUpdated :"+newVersionAvailable);
		return newVersionAvailable;
	}

	/**
	 * Synchronized on the manager so two fetches cannot replace the dealer data at once; the
	 * updated flag is rechecked because another fetch may have finished in between.
	 */
	private synchronized void fetchData(final Context context) throws JSONException, IOException {
		
		Object remoteResults = null;
		final boolean dbUpdated =  isDbUpdated(context);
		if(dbUpdated)
		{
			Log.i(TAG, "fetchData fn Dealer database already updated...");
		}
		else
		{
			String.format(DEALER_API_URL, MAX_LATITUDE, MAX_LONGITUDE,
				MIN_LATITUDE, MIN_LONGITUDE);		
	
			final JsonDownloader downloader = new JsonDownloader(context,this.productKey);
			if (DateFormatter.isNetworkAvailable(context)) {
				// The toast is posted to toastHandler's thread, because this method runs on a
				// worker thread.
				toastHandler.sendEmptyMessage(0);
			}		
			if (versionInfo == null) {
				Log.e(TAG, "dealerUrlDetails is null");
			} else {
				Log.i(TAG, "Dealer fetching started");
				// Downloads the dealer array named by the version entry's full path.
				remoteResults = downloader.parseDealers(versionInfo.getFullPath(), PARSE_TYPE_DEALER);
				if (remoteResults instanceof DealerList) {
					final List<DealerInfo> dealerList = ((DealerList) remoteResults).getDealers();
					// Ids run 0, 1, 2 and so on in download order, so three dealers get ids 0 to
					// 2; getDealerById rejects negative ids.
					long idCount = -1;
					for (DealerInfo dealerInfo : dealerList) {
						dealerInfo.setId(Long.valueOf(++idCount));
					}
					// Clears the old dealer data first and keeps the favorites it returns, which
					// syncFavorites receives together with the new list.
					final List<DealerInfo> favorites = database.deleteAllDealerData();
					if (dealerList != null) {
						Log.i(TAG,"Downloaded Dealer Size:" + dealerList.size());
					}
					Log.i(TAG,"Insertion started");
					database.syncFavorites(dealerList, favorites);					
					Log.i(TAG,"Insertion completed");
					// Listeners hear of the new data before the updated flag and version are
					// written.
					notifyUpdateListeners();
					setDbUpdated(true);
					// Storing the version makes the next isDealerVersionUpdated return false until
					// the server version rises.
					setDbVersion(versionInfo.getVersion());
				} else {
					Log.i(TAG, "dealer data not received..");
				}
			}
		}
	}
	
	/**
	 * Distances are measured from the map center returned by DealerMapActivity.hasScreenName. E6
	 * coordinates are divided by 1E6, so 45123456 becomes 45.123456 degrees.
	 */
	public void loadNearestDealers(final BoundingBox box, final DealerListener listener) {		
		final Thread nearestDealerDataThread = new Thread() {
		@Override
			public void run() {
				final List<DealerInfo> dbDealer = database.getAllDealers();
				Log.i(TAG, "getNearestFiftyDealerData fetched from hole db = " + dbDealer.size());
				if (dbDealer != null) {
					List<NearbyDealer> results = null;
					//get center point of screen					
					final GeoPoint startPoint = DealerMapActivity.hasScreenName();
					final int lon = startPoint.getLongitudeE6();
					final int lat = startPoint.getLatitudeE6();
					//find distance from center point of screen to each dealer point and save to distance dealer
					final Location curLoc = new Location("current");
					curLoc.setLatitude(lat / 1E6);
					curLoc.setLongitude(lon / 1E6);
					results = buildDistanceList(curLoc, dbDealer);
					//sort by distance
					Collections.sort(results, new DealerComparator());
					// Trim data
					Log.i(TAG, "normal fetched for result= " + results.size());				
					if(results.size()>0)
					{
						// Keeps the first NEAREST_LIMIT entries after sorting: 73 results become
						// the 50 nearest, and 12 stay 12; an empty list sends no callback.
						results = results.subList(0, (results.size() > NEAREST_LIMIT ? NEAREST_LIMIT : results.size()));
						if (listener != null) {
							Log.i(TAG, "getNearestFiftyDealerData fetched for result= " + results.size());
							listener.onBoxResults(results);
						}
					}
				}
			}
		};
		nearestDealerDataThread.setName("getNearestDealerData");
		nearestDealerDataThread.start();
	}
	
	/**
	 * Debounces map moves. removeCallbacks drops any pending run, so calls closer together than
	 * delayMillis trigger one query, using the box from the latest call.
	 */
	public void scheduleFetch(Activity activity,final BoundingBox box, final int delayMillis) {
		searchBox = box;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Schedule fetching
				handler.removeCallbacks(fetchRunnable);
				handler.postDelayed(fetchRunnable, delayMillis);
			}
		});
	}	
	
	/**
	 * Returns null when either argument is null; otherwise it returns one NearbyDealer per dealer,
	 * in input order and unsorted.
	 */
	private List<NearbyDealer> buildDistanceList(final Location startPoint, final List<DealerInfo> dealerList) {
		List<NearbyDealer> results = null;
		if (dealerList != null && startPoint != null) {
			results = new ArrayList<NearbyDealer>();
			for (DealerInfo dealerInfo : dealerList) {
				final NearbyDealer distanceDealer = toDistanceDealer(dealerInfo, startPoint);
				results.add(distanceDealer); 
			}
		}
		return results;
	}
	
	//notify update listeners
	private void notifyUpdateListeners() {
		if (updateListeners != null) {
			// Iterates over a copy so a listener can remove itself during its callback without
			// disturbing the loop.
			for (DealerUpdateListener listener : new ArrayList<DealerUpdateListener>(updateListeners)) {
				if (listener != null) {
					listener.onDealerDataUpdated();
				}
			}
		}
	}

	/**
	 * The query and distance list are built even when listener is null; a null loc yields null
	 * results, which are passed to onSearchResults unsorted.
	 */
	public void searchByName(final String name, final Location loc,final boolean favoritesOnly,final DealerListener listener) {
		final Thread searchThread = new Thread() {
			@Override
			public void run() {
				final List<DealerInfo> dealers = database.searchDealers(name,favoritesOnly);
				final List<NearbyDealer> results = buildDistanceList(loc, dealers);
				if (listener != null) {
					if ( results != null) {
						Collections.sort(results, new DealerComparator());
					}
					listener.onSearchResults(results);
				}
			}
		};
		searchThread.setName("dealer search by name thread");
		searchThread.start();
	}	

	/**
	 * Returns only favorites, nearest first, computed synchronously on the calling thread.
	 */
	public List<NearbyDealer> getNearbyDealers(final Location loc) {
		return sortedByDistance(loc, database.getFavorites());
	}

	/** Ranks the dealers by distance from loc; a null loc gives null. */
	private List<NearbyDealer> sortedByDistance(final Location loc, final List<DealerInfo> dealers) {
		List<NearbyDealer> nearbyDealers = buildDistanceList(loc, dealers);
		if (nearbyDealers != null) {
			Collections.sort(nearbyDealers, new DealerComparator());
		}
		return nearbyDealers;
	}
	
	/**
	 * With a null listener the thread does nothing; favoritesOnly picks between the favorites and
	 * all dealers.
	 */
	public void searchNearbyAsync(final Location loc,final boolean favoritesOnly, final DealerListener listener) {
		final Thread searchThread = new Thread() {
			@Override
			public void run() {
				if (listener != null) {
					List<NearbyDealer> results = null;
					if (favoritesOnly) {
						results = getNearbyDealers(loc);
					} else {
						results = sortedByDistance(loc, database.getAllDealers());
					}
					listener.onSearchResults(results);
				}
			}
		};
		searchThread.setName("dealer search by name thread");
		searchThread.start();
	}
	
	/**
	 * Runs on the thread started by fetchRunnable; every registered listener gets the same sorted
	 * list of dealers inside box, measured from the map center.
	 */
	private void notifyBoxResults(final BoundingBox box) {
		Log.i(TAG,"Dealer box = " + box);		
		List<NearbyDealer> results = null;
		List<DealerInfo> dbDealer = null;
		dbDealer = database.getDealersInBounds(box);
		Log.i(TAG,"Dealer fetched = " + dbDealer.size());
		if (listeners != null && dbDealer != null) {
			//get center point of screen
			final GeoPoint startPoint = DealerMapActivity.hasScreenName();
			final int lon = startPoint.getLongitudeE6();
			final int lat = startPoint.getLatitudeE6();
			//find distance from center point of screen to each dealer point and save to distance dealer
			final Location curLoc = new Location("current");
			curLoc.setLatitude(lat / 1E6);
			curLoc.setLongitude(lon / 1E6);
			results = buildDistanceList(curLoc, dbDealer);
			//sort by distance
			Collections.sort(results, new DealerComparator());
			//send data to dealer map activity
			for (DealerListener listener : new ArrayList<DealerListener>(listeners)) {
				if (listener != null) {
					listener.onBoxResults(results);
				}
			}
		}
	}
	
	/**
	 * The distance is Location.distanceTo, in meters, between centerLocation and the dealer's
	 * coordinates.
	 */
	private NearbyDealer toDistanceDealer(final DealerInfo dealer, final Location centerLocation) {
		final Location dealerLoc = new Location("dealer");
		dealerLoc.setLatitude(dealer.getLatitude());
		dealerLoc.setLongitude(dealer.getLongitude());
		final NearbyDealer distanceDealer = new NearbyDealer(dealer);
		distanceDealer.setDistance(centerLocation.distanceTo(dealerLoc));
		return distanceDealer;
	}
		
	/**
	 * Keeps the dealers whose position falls in box. Degrees are scaled to E6 and truncated, so
	 * longitude -93.5 becomes -93500000, and they are passed longitude first; the result is
	 * sorted.
	 */
	private ArrayList<NearbyDealer> filterByBox(final BoundingBox box, List<DealerInfo> dealers,	final Location centerLocation) {
		ArrayList<NearbyDealer> filtered = new ArrayList<NearbyDealer>(dealers.size());
		for(DealerInfo dealer : dealers) {
			if(box.contains((int)(dealer.getLongitude()*1E6), (int)(dealer.getLatitude()*1E6))) {
				filtered.add(toDistanceDealer(dealer, centerLocation));
			}
		}
		Collections.sort(filtered, new DealerComparator());
		return filtered;
	}
	
	/**
	 * Returns false for a null listener, for no list yet, or for a listener that was not
	 * registered.
	 */
	public boolean removeListener(final DealerListener listener) {
		boolean retflag = false;
		if(listener != null && listeners != null) {			
			retflag = listeners.remove(listener);
		}
		return retflag;
	}
	
	public boolean removeUpdateListener(final DealerUpdateListener listener) {
		boolean retVal = false;
		if(listener != null && updateListeners != null) {
			retVal = updateListeners.remove(listener);
		}
		return retVal;
	}
	
	/**
	 * Hashes the concatenation of name, latitude and longitude; for example, Acme at 1.5, 2.0
	 * gives the hash of Acme1.52.0. Equal fields give equal values, but different dealers can
	 * collide.
	 */
	public int dealerHash(DealerInfo dealer) {
		final String toHash = dealer.getName()+String.valueOf(dealer.getLatitude())+String.valueOf(dealer.getLongitude());
		return new String(toHash).hashCode();
	}

	/**
	 * Undoes construction: cancels the alarm, stops watching connectivity, empties the cache and
	 * clears the flag, then drops the singleton so getInstance builds a fresh one.
	 */
	public void dispose() {
		cancelUpdateAlarm();
		networkMonitor.unregisterReceiver(); // avoid leak
		database.clearCachedDealers();
		setDbUpdated(false);
		instance = null;
		listeners = null;
	}
	
	/**
	 * Clearing the flag lets startFetch and fetchData proceed again instead of returning early.
	 */
	public void resetDatabase() {
		if(database != null) {
			database.deleteAllDealerData();
			database.clearCachedDealers();
		}
		setDbUpdated(false);
	}	
	
	//get dealer by id 
	public DealerInfo getDealerById(long id)
	{
		DealerInfo current = null;
		// Negative ids return null without a database call; fetched dealers are numbered from 0.
		if(id<0){
			current = null;
		}else{
		new DealerInfo();
		Log.i(TAG, "Dealer get by ID");			
		current = database.getDealer(id);// get by id
		}
		return current;
	}

	public List<NearbyDealer> searchDealers(final String searchTerm){
		List<NearbyDealer> sortedResult = null;		
		// A null term returns null; otherwise the matches are limited to a box around the map
		// center and sorted.
		if(searchTerm== null)
		{
			sortedResult = null;	
		}
		else
		{
			sortedResult = new ArrayList<NearbyDealer>();
			final List<DealerInfo> result = database.searchDealers(searchTerm,false);
			sortedResult = sortByDistanceFromMap(result);
		}
		return sortedResult;
	}
	
	/**
	 * Also stamps PREF_LAST_TIME. apply writes asynchronously, so the value is visible in memory
	 * at once but may reach disk later.
	 */
	public void setDbUpdated(final boolean status)
	{
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
		final SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(PREF_IS_UPDATED, status);
		final Date today = new Date();
		editor.putLong(PREF_LAST_TIME, today.getTime());
		Log.i(TAG, "Dealer DB updated :"+status+" with time:"+today);
		editor.apply();
	}	
	/**
	 * Defaults to false, so a fresh install counts as not updated.
	 */
	public boolean isDbUpdated(final Context context)
	{
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean(PREF_IS_UPDATED, false);
	}
	/**
	 * commit writes synchronously on the calling thread, which is the fetch thread when called
	 * from fetchData.
	 */
	public void setDbVersion(final int version)
	{
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext);
		final SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(PREF_DEALER_VERSION, version);
		final Date today = new Date();
		editor.putLong(PREF_LAST_TIME, today.getTime());
		Log.i(TAG, "Dealer DB updated Version :"+version+" with time:"+today);
		editor.commit();
	}		
	/**
	 * Defaults to 0 when nothing is stored, which the constructor treats as a store that needs
	 * updating.
	 */
	private int getDbVersion()
	{
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(appContext); 
		final int version = sharedPref.getInt(PREF_DEALER_VERSION, 0);
		Log.i(TAG,"Dealer Current DB version = "+version);
		return version;
	}
	/**
	 * The center comes from DealerMapActivity.hasScreenName in E6 units. The box is built around
	 * it with BoundingBox.fromCenter and a fixed size argument, and filterByBox then drops dealers
	 * outside it and sorts the rest.
	 */
	public List<NearbyDealer> sortByDistanceFromMap(final List<DealerInfo> searchResults)
	{
		// Filter by map bounding box		
		GeoPoint startPoint = DealerMapActivity.hasScreenName();
		final int lon = startPoint.getLongitudeE6();
		final int lat = startPoint.getLatitudeE6();		
		final Location curLoc = new Location("current");
		curLoc.setLatitude(lat/1E6);
		curLoc.setLongitude(lon/1E6);
		final BoundingBox box = BoundingBox.fromCenter(lat, lon, 321868);
		final ArrayList<NearbyDealer> filteredDealers= filterByBox(box, searchResults, curLoc);	
		return filteredDealers;
	}
	
	/**
	 * The first broadcast fires now, and RTC_WAKEUP wakes the device for each one.
	 */
	private void scheduleUpdateAlarm()
	{
		Log.i(TAG, "DealerDownloadService started");
		// we use system service alarm
		// every 24 hours(ONE_DAY_MILLIS) we call DealerAlarmReceiver using alarm manager
		// and alarm manager call onReceive.

		Intent dealerIntent = new Intent(appContext, DealerAlarmReceiver.class);
		dealerIntent.setAction("com.welvavex.agmantra.dealerupdate");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext,ALARM_REQUEST_CODE, dealerIntent, PendingIntent.FLAG_IMMUTABLE);

		AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

		// Every 24 hours we call DealerAlarmReceiver using alarm manager
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(), ONE_DAY_MILLIS, pendingIntent);
	}
	/**
	 * Rebuilds the same intent, action and request code as scheduleUpdateAlarm so AlarmManager
	 * matches the alarm and cancels it; sender.cancel also invalidates the PendingIntent itself.
	 */
	private void cancelUpdateAlarm() {
		// Get the AlarmManager service
		AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
		Intent dealerIntent = new Intent(appContext, DealerAlarmReceiver.class);
		dealerIntent.setAction("com.welvavex.agmantra.dealerupdate");
		PendingIntent sender = PendingIntent.getBroadcast(appContext,ALARM_REQUEST_CODE, dealerIntent, PendingIntent.FLAG_IMMUTABLE);
		am.cancel(sender);
		sender.cancel();
		Log.i(TAG, "DealerDownloadService canceled");
	}
}
