/*
 * Maps DealerInfo objects to rows of one SQLite table for greenDAO. createTable and dropTable
 * manage the table, bindValues writes an entity's fields into a prepared statement, and the two
 * readEntity methods turn a cursor row back into fields. All of them share one column order, with
 * _id first and LONGITUDE sixteenth, and the Properties ordinals follow the same order. After an
 * insert, the base class passes the new row id to updateKeyAfterInsert, which stores it on the
 * entity so getKey can return it later.
 */
package com.welvavex.dealer.dao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.dealer.model.DealerInfo;

/**
 * Data Access object for DealerInfo
 * 
 */
public class DealerDao extends AbstractDao<DealerInfo, Long> {

	public static final String TABLENAME = "DEALER";

	public DealerDao(DaoConfig config) {
		super(config);
	}

	/**
	 * DealerSession uses this constructor and passes itself, so the DAO belongs to that session.
	 */
	public DealerDao(DaoConfig config, DealerSession daoSession) {
		super(config, daoSession);
	}

	/**
	 * Creates the DEALER table.
	 * 
	 * @param db
	 *            Database in which the table is created
	 * @param ifNotExists
	 *            Creating Table only If Not Exists or not.
	 */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists true, a second call leaves an existing table alone; with false, it
		// fails with an SQL error if the table is already there.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// The column order here fixes every index used below: bind position n and cursor column
		// offset + n - 1 both refer to the nth column, so adding or moving a column means changing
		// all three places. _id declared as INTEGER PRIMARY KEY is SQLite's rowid, which is why
		// updateKeyAfterInsert can treat the row id as the key.
		db.execSQL("CREATE TABLE "
				+ constraint
				+ "'DEALER' ("
				+ "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ,"
				+ "'NAME' TEXT,"
				+ "'LINE1' TEXT,"
				+ "'LINE2' TEXT,"
				+ "'CITY' TEXT,"
				+ "'STATE' TEXT,"
				+ "'ZIP' TEXT,"
				+ "'IS_FAVORITE' INTEGER,"
				+ "'COUNTRY' TEXT,"
				+ "'EMAIL' TEXT,"
				+ "'WEBSITE' TEXT,"
				+ "'PHONEPRIMARY' TEXT,"
				+ "'PHONESECONDARY' TEXT,"
				+ "'PHONEFAX' TEXT,"
				+ "'LATITUDE' REAL,"
				+ "'LONGITUDE' REAL" + ");");
	}

	/**
	 * Drops the table from Database.
	 * 
	 * @param db
	 *            Database to drop table
	 * @param ifExists
	 *            Dropping the table only if exists.
	 */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		// With ifExists false, dropping a missing table raises an SQL error; UpgradingOpenHelper
		// passes true.
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "")
				+ "'DEALER'";
		db.execSQL(sql);
	}

	/**
	 * Binds the values of dealer to the prepared statement.
	 * 
	 * @param stmt
	 *            Prepared Statement for which the values to be bound.
	 * @param dealer
	 *            Dealer Info to be bound to statement.
	 */
	protected void bindValues(SQLiteStatement stmt, DealerInfo dealer) {

		// The statement is reused across entities, and null fields below are skipped rather than
		// bound, so without this clearing a value left from the previous entity would be written
		// into this row; after clearing, any skipped parameter is bound as NULL.
		stmt.clearBindings();

		Long entity_id = dealer.getId();
		// A null id leaves parameter 1 NULL, so SQLite assigns the next AUTOINCREMENT key on
		// insert.
		if (entity_id != null) {
			stmt.bindLong(1, entity_id);
		}

		String name = dealer.getName();
		if (name != null) {
			stmt.bindString(2, name);
		}

		String line1 = dealer.getLine1();
		if (line1 != null) {
			stmt.bindString(3, line1);
		}

		String line2 = dealer.getLine2();
		if (line2 != null) {
			stmt.bindString(4, line2);
		}
		String city = dealer.getCity();
		if (city != null) {
			stmt.bindString(5, city);
		}
		String state = dealer.getState();
		if (state != null) {
			stmt.bindString(6, state);
		}
		String zip = dealer.getPostalCode();
		if (zip != null) {
			stmt.bindString(7, zip);
		}
		Boolean isFavorite = dealer.getFavorite();
		if (isFavorite != null) {
			// SQLite has no boolean type, so the flag is stored as INTEGER 1 or 0, and the readers
			// turn any nonzero value back into true.
			stmt.bindLong(8, isFavorite ? 1L : 0L);
		}

		String country = dealer.getCountry();
		if (country != null) {
			stmt.bindString(9, country);
		}
		String email = dealer.getEmail();
		if (email != null) {
			stmt.bindString(10, email);
		}
		String website = dealer.getWebsite();
		if (website != null) {
			stmt.bindString(11, website);
		}
		String phone = dealer.getPhone();
		if (phone != null) {
			stmt.bindString(12, phone);
		}
		String hours = dealer.getHours();
		if (hours != null) {
			stmt.bindString(13, hours);
		}
		String fax = dealer.getFax();
		if (fax != null) {
			stmt.bindString(14, fax);
		}
		Double latitude = dealer.getLatitude();
		if (latitude != null) {
			stmt.bindDouble(15, latitude);
		}
		Double longitude = dealer.getLongitude();
		if (longitude != null) {
			stmt.bindDouble(16, longitude);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		// The key is the first of this table's columns, so it sits at offset itself; a NULL _id
		// gives a null key.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/**
	 * Reads the dealer from cursor.
	 * 
	 * @param cursor
	 *            Cursor from which the dealer needs to be read.
	 * @param offset
	 *            offset to be considered.
	 * 
	 * @return DealerInfo read from Cursor
	 */
	@Override
	public DealerInfo readEntity(Cursor cursor, int offset) {
		// offset is where this table's columns start in the cursor row, for example 0 for a plain
		// query or a larger value when another table's columns come first in a joined row; with
		// offset 3, name is read from column 4. Each NULL column becomes a null field.
		DealerInfo entity = new DealerInfo( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
				cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
				cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // line1
				cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // line2
				cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // city
				cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // state
				cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // zip
				cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isFavorite
				cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // country
				cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // email
				cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // website
				cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // phone
				cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // hours
				cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // fax
				cursor.isNull(offset + 14) ? null : cursor.getDouble(offset + 14), // latitude
				cursor.isNull(offset + 15) ? null : cursor.getDouble(offset + 15) // longitude
		);
		return entity;
	}

	/**
	 * @inheritdoc
	 */
	@Override
	public void readEntity(Cursor cursor, DealerInfo entity, int offset) {
		// Fills an existing object rather than creating one, with the same offsets and NULL
		// handling as the overload above; every field is overwritten, so a field whose column is
		// NULL becomes null.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset
				+ 0));
		entity.setName(cursor.isNull(offset + 1) ? null : cursor
				.getString(offset + 1));
		entity.setLine1(cursor.isNull(offset + 2) ? null : cursor
				.getString(offset + 2));
		entity.setLine2(cursor.isNull(offset + 3) ? null : cursor
				.getString(offset + 3));
		entity.setCity(cursor.isNull(offset + 4) ? null : cursor
				.getString(offset + 4));
		entity.setState(cursor.isNull(offset + 5) ? null : cursor
				.getString(offset + 5));
		entity.setPostalCode(cursor.isNull(offset + 6) ? null : cursor
				.getString(offset + 6));
		entity.setFavorite(cursor.isNull(offset + 7) ? null : cursor
				.getShort(offset + 7) != 0);
		entity.setCountry(cursor.isNull(offset + 8) ? null : cursor
				.getString(offset + 8));
		entity.setEmail(cursor.isNull(offset + 9) ? null : cursor
				.getString(offset + 9));
		entity.setWebsite(cursor.isNull(offset + 10) ? null : cursor
				.getString(offset + 10));
		entity.setPhone(cursor.isNull(offset + 11) ? null : cursor
				.getString(offset + 11));
		entity.setHours(cursor.isNull(offset + 12) ? null : cursor
				.getString(offset + 12));
		entity.setFax(cursor.isNull(offset + 13) ? null : cursor
				.getString(offset + 13));
		entity.setLatitude(cursor.isNull(offset + 14) ? null : cursor
				.getDouble(offset + 14));
		entity.setLongitude(cursor.isNull(offset + 15) ? null : cursor
				.getDouble(offset + 15));
	}

	@Override
	protected Long updateKeyAfterInsert(DealerInfo entity, long rowId) {
		// rowId equals _id for this table, so an entity inserted with a null id now carries its
		// generated key, for example 42.
		entity.setId(rowId);
		return rowId;
	}

	@Override
	public Long getKey(DealerInfo entity) {
		// A null entity yields a null key instead of an exception.
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	@Override
	protected boolean isEntityUpdateable() {
		// Returns true because DealerInfo has a setter for each column, which the in-place
		// readEntity and updateKeyAfterInsert rely on.
		return true;
	}

	/**
	 * Properties of entity DealerInfo.
	 * 
	 */
	public static class Properties {
		/**
		 * Each Property's first argument is its column's position in createTable, counting from 0
		 * for _id, and only id is marked as the primary key; the last argument is the column name
		 * used in generated SQL.
		 */
		public final static Property id = new Property(0, Long.class, "id",
				true, "_id");
		public final static Property name = new Property(1, String.class,
				"name", false, "NAME");
		public final static Property line1 = new Property(2, String.class,
				"line1", false, "LINE1");
		public final static Property line2 = new Property(3, String.class,
				"line2", false, "LINE2");
		public final static Property city = new Property(4, String.class,
				"city", false, "CITY");
		public final static Property state = new Property(5, String.class,
				"state", false, "STATE");
		public final static Property zip = new Property(6, String.class, "zip",
				false, "ZIP");
		public final static Property isFavorite = new Property(7,
				Boolean.class, "isFavorite", false, "IS_FAVORITE");
		public final static Property country = new Property(8, String.class,
				"country", false, "COUNTRY");
		public final static Property email = new Property(9, String.class,
				"email", false, "EMAIL");
		public final static Property website = new Property(10, String.class,
				"website", false, "WEBSITE");
		public final static Property phonePrimary = new Property(11, String.class,
				"phoneprimary", false, "PHONEPRIMARY");
		public final static Property phoneSecondary = new Property(12, String.class,
				"phonesecondary", false, "PHONESECONDARY");
		public final static Property phoneFax = new Property(13, String.class,
				"phonefax", false, "PHONEFAX");

		public final static Property latitude = new Property(14, Double.class,
				"latitude", false, "LATITUDE");
		public final static Property longitude = new Property(15, Double.class,
				"longitude", false, "LONGITUDE");
	};

}
