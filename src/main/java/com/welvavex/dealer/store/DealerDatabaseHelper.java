package com.welvavex.dealer.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.welvavex.dealer.dao.DealerDao;
import com.welvavex.dealer.dao.DealerSchema;

import java.io.File;

/**
 * Opens the dealer store by plain name in the app's database directory or, when useExternalStorage
 * is set before construction, by absolute path in the external cache directory.
 */
public class DealerDatabaseHelper extends DealerSchema.UpgradingOpenHelper {
	// BUMP DB VERSION WITHOUT FAIL when changing schema for future versions!
	public static final int DATABASE_VERSION = 2;
	public static final String DATABASE_NAME = "dealerDataStore.db";
	public static final String TABLE_NAME = "Dealer";
	public static boolean useExternalStorage = false;
	public static String externalDatabasePath = null;
	private final String databaseFile;
	
	/**
	 * useExternalStorage is read only here, so changing it later does not move an open helper. At
	 * SDK level 7 or below the internal name is always used.
	 */
	public DealerDatabaseHelper(Context context) {
		// call the super constructor, requesting the default cursor factory.
		super(context, (Build.VERSION.SDK_INT > 7 && useExternalStorage) ? buildExternalPath(context) : DATABASE_NAME, null);
		databaseFile = (Build.VERSION.SDK_INT > 7 && useExternalStorage) ? externalDatabasePath : DATABASE_NAME;
	}

	/**
	 * builds the database path in the external cache directory and remembers it
	 */
	public static String buildExternalPath(Context context) {
		// Kept so deleteDatabaseFile can find the external file later; it stays null until this
		// runs.
		File cacheDir = context.getApplicationContext().getExternalCacheDir();
		externalDatabasePath = cacheDir != null ? cacheDir.getAbsolutePath() + File.separator + DATABASE_NAME : DATABASE_NAME;
		return externalDatabasePath;
	}
	
	/**
	 * add the favorite column to the DEALER table
	 */
	private void addDealerColumn(SQLiteDatabase db) {
		// Rows that existed before this column get NULL in it, which toggleFavorite treats as not
		// favorite.
		db.execSQL("ALTER TABLE DEALER ADD COLUMN "
				  +  DealerDao.Properties.isFavorite.columnName + " INTEGER;");
    }
    
	/**
	 * upgrade database schema according to the old and new versions
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// for schema version 1 to 2
        switch (newVersion) {
        // Only the step from version 1 to 2 is handled; every other pair returns without changes,
        // so a new schema version needs its own case here as well as a DATABASE_VERSION bump.
        case 2:
            switch (oldVersion) {
            case 1:
                addDealerColumn(db);
                return;
            default:
            	return;
            }
        default:
        	return;
        }
    }
	
	@Override
	public void onCreate(final SQLiteDatabase db) {
		super.onCreate(db);
	}
	
	/**
	 * delete database file from device
	 */
	public void deleteDatabaseFile(Context context) {
		// Must name the same file the constructor chose, or a different file is removed.
		String filePath = databaseFile;
		context.deleteDatabase(filePath);
	}
}
