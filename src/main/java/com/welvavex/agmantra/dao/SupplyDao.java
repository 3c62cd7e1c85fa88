/*
 * Maps Supply entities, a generated key plus a name, to the SUPPLY table for the greenDAO base
 * class. Both columns keep the same order in Properties, createTable, bindValues and readEntity. A
 * null name is stored as NULL and read back as null. After insert the AUTOINCREMENT key is copied
 * into the entity. No session is attached to loaded entities.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Supply;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "SUPPLY": supplies.
 */
public class SupplyDao extends AbstractDao<Supply, Long> {

    public static final String TABLENAME = "SUPPLY";

    /** Properties of entity Supply, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        /**
         * The _id column is an AUTOINCREMENT INTEGER and the rowid alias.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
    }

    public SupplyDao(DaoConfig config) {
        super(config);
    }

    public SupplyDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true adds "IF NOT EXISTS ", so calling this on an existing table is harmless.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'SUPPLY' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT);"); // 1: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, SQLite fails if the table is absent.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SUPPLY'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Supply entity) {
        // Clears the reused statement so a null name is written as NULL, not the previous supply's
        // name.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Null id stays unbound, and SQLite assigns the next key on insert.
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Key from offset + 0, or null for NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Supply readEntity(Cursor cursor, int offset) {
        // With offset 4, id is read from column 4 and name from column 5.
        return new Supply(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // name
        );
    }

    @Override
    public void readEntity(Cursor cursor, Supply entity, int offset) {
        // Refresh form: both fields are overwritten, nulls included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(Supply entity, long rowId) {
        // rowId is the new _id, so an insert returning 9 sets id 9.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Supply entity) {
        // A null entity gives a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Entities are mutable, since the key is written into them after insert.
        return true;
    }

}
