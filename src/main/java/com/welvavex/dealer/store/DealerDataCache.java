package com.welvavex.dealer.store;

import de.greenrobot.dao.query.QueryBuilder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.welvavex.dealer.dao.DealerDao;
import com.welvavex.dealer.dao.DealerSchema;
import com.welvavex.dealer.dao.DealerSession;
import com.welvavex.dealer.model.DealerInfo;
import com.welvavex.mobile.android.util.BoundingBox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that holds the database helper, the DAO session and an in-memory list of
 * all dealers used for bounds lookups.
 */
public final class DealerDataCache {
    private static final String LOG_TAG = "DealerContentProvider";
    private static DealerDataCache instance = null;
	private Context context = null;
	private transient DealerDatabaseHelper dbHelper = null;
	private transient DealerQueries queries = null;
	private DealerDao dealerDao = null; 

	private transient List<DealerInfo> cachedDealers = null;

    /**
     * Registered only when the database lives on external storage, so the database is reopened
     * when media comes back.
     */
    private BroadcastReceiver mountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				Log.i(LOG_TAG, "mMountReceiver onReceive called!");
				openDatabase();
			}
		}
	};
	
	private BroadcastReceiver unmountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
				Log.i(LOG_TAG, "unMountReceiver onReceive called!");
				// Only the helper is closed. dealerDao and cachedDealers keep their references
				// until the next mount reopens the database.
				if (DealerDatabaseHelper.useExternalStorage) {
					closeDbHelper();
				}
			}
		}
	};
	
	private transient DealerSchema daoMaster;
	private transient DealerSession daoSession;
	private transient SQLiteDatabase db;
    
    /**
     * If external storage is used but not mounted, openDatabase is skipped, and queries and
     * dealerDao stay null until the mount receiver fires.
     */
    private DealerDataCache(Context context) {
        this.context = context;
        if (DealerDatabaseHelper.useExternalStorage) {
			IntentFilter mountIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			mountIntentFilter.addDataScheme("file");
			context.registerReceiver(mountReceiver, mountIntentFilter);
			
			IntentFilter unmountIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
			unmountIntentFilter.addDataScheme("file");
			context.registerReceiver(unmountReceiver, unmountIntentFilter);
					
			if (!"mounted".equals(Environment.getExternalStorageState())) {
				Log.i(LOG_TAG, "initAll NOT DONE!");
				return;
			}
		} 
        openDatabase();
    }
    
    private void closeDbHelper() {
		if (dbHelper != null) {
			dbHelper.close();
			Log.i(LOG_TAG, "devOpenHelper dbClosed!");
		}
	}
    
	/**
	 * Leaves cachedDealers null, so the next getDealersInBounds reloads it from the table.
	 */
	public void clearCachedDealers() {
		if (cachedDealers != null) {
			cachedDealers.clear();
			cachedDealers = null;
		}	
	}
	
	/**
	 * Each object here is made from the one before it, so the order is fixed. Every call,
	 * including from the mount receiver, replaces the whole chain.
	 */
	private void openDatabase() {
        dbHelper = new DealerDatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        daoMaster = new DealerSchema(db);
        daoSession = daoMaster.newDefaultSession();
        queries = new DealerQueries();
        dealerDao = daoSession.getDealerDao();
    }
	
	/*
	 * synchronized to prevent race conditions when multiple
	 * threads use the instance concurrently
	 */
	public static synchronized DealerDataCache getInstance(Context context) {
		// The context from the first call is kept for the life of the process and later ones are
		// ignored, so callers pass the application context.
		if (instance == null) {
			instance = new DealerDataCache(context);
		}
		return instance;
	}

	
	private void reloadDealers() {
		QueryBuilder<DealerInfo> q = queries.buildDealerQuery(dealerDao);
		// The cache is replaced only when dealerDao is non-null; otherwise the old list stays.
		if (q != null) {
			clearCachedDealers();
			cachedDealers = q.list();
		}
	}
	
	public List<DealerInfo> getDealersInBounds(BoundingBox bounds) {
		// Null bounds give null, not an empty list.
		if (bounds == null) {
			return null;
		}
		
		// An empty list counts as missing, so an empty table is queried again on every call.
		if(cachedDealers==null || cachedDealers.size()==0){
			reloadDealers();
		}
		
		List<DealerInfo> result = new ArrayList<DealerInfo>();
		if (cachedDealers != null && cachedDealers.size() > 0) {
			Log.i(LOG_TAG, "Getting dealers size:" + cachedDealers.size());
			int latInE6;
			int lonInE6;
			for (DealerInfo dealerInfo : cachedDealers) {
				if (dealerInfo != null) {
					// Degrees are scaled to integer millionths for contains, e.g. 41.5338 becomes
					// 41533800.
					latInE6 = (int) (dealerInfo.getLongitude() * 1E6);
					lonInE6 = (int) (dealerInfo.getLatitude() * 1E6);
					// look in bound
					if (bounds.contains(latInE6, lonInE6)) {
						result.add(dealerInfo);
					}
				}
			}
		}
		Log.i(LOG_TAG, "returned dealers " + result.size() + " for  bounding box=" + bounds);
		return result;
	}
	
	public List<DealerInfo> searchDealers(String keyword, boolean onlyUseFavorite) {
		List<DealerInfo> result = new ArrayList<DealerInfo>();
		result = queries.searchDealers(dealerDao, keyword, onlyUseFavorite);
		return result;
	}
	
	public DealerInfo getDealer(long dealerId) {
		DealerInfo dealer = new DealerInfo();
		dealer = queries.findDealerById(dealerDao, dealerId);
		return dealer;
	}
	/**
	 * 
	 * @param serverData dealers received from the server
	 * @param localData all local dealers, used to keep the user's favorite flags
	 */
	public void syncFavorites(List<DealerInfo> serverData, List<DealerInfo> localData){
		if(serverData!=null){
			// When the table is empty, the server list is inserted as is, with whatever favorite
			// flags it carries.
			if(dealerDao.count()==0){
				// if the table is empty, insert ALL
				dealerDao.insertInTx(serverData);
			}else{
				// match server data to all local data
				for(DealerInfo dealer1 : serverData){
					// A matched server dealer takes the local favorite flag, and its old row is
					// deleted before the reinsert. The caller's localData is changed. Removing the
					// match and breaking at once keeps the inner loop from iterating the list
					// after it has changed. localData must not be null when the table has rows.
					for(DealerInfo dealer2 : localData){
						// if found 
						if(dealer2.equals(dealer1)){
							// copy isFavorite flag
							dealer1.setFavorite(dealer2.getFavorite());
							// remove from the local list for further checking
							localData.remove(dealer2);
							// delete from table
							dealerDao.deleteByKey(dealer2.getId());
							break;
						}
					}
				}
				// delete the remaining local dealers from the dealer table
				Log.i(LOG_TAG, "Favorite non match :" + localData.size());
				// Local dealers the server did not send are deleted, favorites included.
				for(DealerInfo dealer3 : localData){
					dealerDao.deleteByKey(dealer3.getId());
				}
				// add new records
				dealerDao.insertInTx(serverData);
			}
			// Refreshes the cache so bounds lookups see the rewritten rows.
			reloadDealers();
		}
	}
	/**
	 * clear Dealer table, but not favorites
	 * @return the remaining favorite dealers
	 */
	public List<DealerInfo> deleteAllDealerData(){
		// Stays null when dealerDao is null.
		List<DealerInfo> list = null;
		if(dealerDao!=null){
			// 1. delete all non-favorites
			Log.i("log", "deleting all dealer data");
			QueryBuilder<DealerInfo> qb = dealerDao.queryBuilder();
			qb.where(DealerDao.Properties.isFavorite.eq(false));
			List<DealerInfo> diff = qb.list();
			dealerDao.deleteInTx(diff);
			Log.i(LOG_TAG, "Non favorite resellers:" + diff.size());
			// 2. get back favorites
			list = dealerDao.loadAll();
			Log.i(LOG_TAG, "Favorite resellers:" + list.size());
		}
		return list;
	}

	/**
	 * delete file at path 
	 * @param path path of the file to delete
	 * @return true if file found and successfully deleted, or false otherwise
	 */
	public boolean deleteFileAt(String path) {
		boolean result = false;
		File file = new File(path);
		if (file != null && file.exists()) {
			result = file.delete();
		}
		return result;
	}
	
	public List<DealerInfo> getFavorites(){
		return queries.listFavorites(dealerDao);
	}
	
	/**
	 * toggle favorite for the item
	 * @param itemId id of the dealer
	 * @return true if the item has been added for favorite, false if removed from favorites
	 */
	public boolean toggleFavorite(long itemId) {
		return queries.toggleFavorite(itemId, dealerDao);
	}
	/**
	 * get all dealers available in local DB
	 * @return array of dealer  objects
	 */
	public List<DealerInfo> getAllDealers() {
		return queries.listAllDealers(dealerDao);
	}
	/** clear the cached dealers */
	public void invalidateCache() {
		clearCachedDealers();
	}
	
	public boolean isFavoritesEmpty() {
		// This is the same test syncFavorites uses for its empty-table branch. It does not filter
		// on the favorite flag.
		if (dealerDao.count() == 0) {
			return true;
		} else {
			return false;
		}
	}
}
