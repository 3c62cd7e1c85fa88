/*
 * Maps TankMix entities to the two-column TANK_MIX table for the greenDAO base class, which calls
 * bindValues to write a row and readKey or readEntity to read one. Properties ordinals, the CREATE
 * TABLE column order, bind indexes and cursor offsets must stay in step: column n is bound at n +
 * 1 and read at offset + n.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.TankMix;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TANK_MIX": tank mixes.
 */
public class TankMixDao extends AbstractDao<TankMix, Long> {

    public static final String TABLENAME = "TANK_MIX";

    /** Properties of entity TankMix, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
    }

    public TankMixDao(DaoConfig config) {
        super(config);
    }

    public TankMixDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS, so running it on a
        // database that already has the table does not throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'TANK_MIX' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT);"); // 1: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TANK_MIX'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TankMix entity) {
        // The statement is reused across entities; clearing first leaves a null field as SQL NULL
        // instead of the value bound for the previous entity.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, so on insert the INTEGER PRIMARY KEY gets a new row id from
        // SQLite.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this table's columns begin; with offset 0 the key is
        // column 0 and the name column 1.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TankMix readEntity(Cursor cursor, int offset) {
        return new TankMix(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // name
        );
    }

    @Override
    public void readEntity(Cursor cursor, TankMix entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(TankMix entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity, so later updates and deletes
        // find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TankMix entity) {
        // A null entity yields a null key rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
