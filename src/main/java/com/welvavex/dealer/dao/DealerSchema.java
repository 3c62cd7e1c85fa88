package com.welvavex.dealer.dao;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 
 * The Schema used for Dealer related tables.
 * 
 */
public class DealerSchema extends AbstractDaoMaster {

	/**
	 * Only the creation log message uses this value. The master and the open helper both pass the
	 * literal 2.
	 */
	public static final int SCHEMA_VERSION = 1;

	/**
	 * Creates all the tables exists in DealerSchema
	 * 
	 * @param db
	 *            database for which the tables needs to be created.
	 * @param ifNotExists
	 *            condition to create only if it doesn't exists
	 */
	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		DealerDao.createTable(db, ifNotExists);
	}

	/**
	 * Drops all the tables in the Schema
	 * 
	 * @param db
	 *            Database for which the tables needs to be dropped.
	 * @param ifExists
	 *            condition to drop only if the table exists.
	 */
	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
		DealerDao.dropTable(db, ifExists);
	}

	public DealerSchema(SQLiteDatabase db) {
		// 2 is the schema version given to the greenDAO master. registerDaoClass builds the
		// DaoConfig that every session clones.
		super(db, 2);
		registerDaoClass(DealerDao.class);
	}

	/** @inheritdoc */
	@Override
	public AbstractDaoSession newSession() {
		return newDefaultSession();
	}

	/** @inheritdoc */
	@Override
	public AbstractDaoSession newSession(IdentityScopeType type) {
		return newScopedSession(type);
	}

	/**
	 * 
	 * Creates a new session using the session identity scope.
	 * 
	 * @return Returns a new DealerSession.
	 */
	public DealerSession newDefaultSession() {
		// Within a session-scoped session, loading the same key again returns the same DealerInfo
		// instance.
		return new DealerSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	public DealerSession newScopedSession(IdentityScopeType type) {
		return new DealerSession(db, type, daoConfigMap);
	}

	/**
	 * Open helper that upgrades the database by recreating all tables.
	 * 
	 */
	public static class UpgradingOpenHelper extends BaseOpenHelper {

		public UpgradingOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory);
		}

		/**
		 * Upgrades the database to latest version. Drops the existing tables
		 * and creates new ones.
		 * 
		 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database
		 *      .sqlite.SQLiteDatabase, int, int)
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Every upgrade discards all stored dealers, favorites included. No data is carried
			// across.
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion
					+ " to " + newVersion + " by dropping all tables");
			dropAllTables(db, true);
			onCreate(db);
		}

	}
	
	/**
	 * Helper class to create the database tables.
	 * 
	 */
	public static abstract class BaseOpenHelper extends SQLiteOpenHelper {

		public BaseOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory) {
			// SQLiteOpenHelper calls onUpgrade when the stored database version is lower than 2,
			// and onCreate when no database exists yet.
			super(context, name, factory, 2);
		}

		/**
		 * Creates the SQLite Tables in DB.
		 * 
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database
		 *      .sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("greenDAO", "Creating tables for schema version "
					+ SCHEMA_VERSION);
			// false means creation fails if the table already exists. onCreate runs only on a new
			// database or after onUpgrade has dropped the tables.
			createAllTables(db, false);
		}

	}

}
