/*
 * Maps Equipment entities to the two-column UNITS table for the greenDAO base class; the entity's
 * key is its equipmentId, which fills the _id column. Column n is bound at index n + 1 and read at
 * cursor column offset + n, so Properties, createTable, bindValues and readEntity must change
 * together.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Equipment;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "UNITS": units.
 */
public class UnitsDao extends AbstractDao<Equipment, Long> {

    public static final String TABLENAME = "UNITS";

    /** Properties of entity Equipment, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
    }

    public UnitsDao(DaoConfig config) {
        super(config);
    }

    public UnitsDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'UNITS' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT);"); // 1: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'UNITS'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Equipment entity) {
        // The statement is reused across entities; clearing first leaves a null field as SQL NULL
        // rather than the previous entity's value.
        stmt.clearBindings();

        Long equipmentId = entity.getEquipmentId();
        // A null equipmentId stays unbound, so an insert gets a new row id from SQLite.
        if (equipmentId != null) {
            stmt.bindLong(1, equipmentId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the _id column at offset, the same column that readEntity puts into equipmentId.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Equipment readEntity(Cursor cursor, int offset) {
        return new Equipment(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // equipmentId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // name
        );
    }

    @Override
    public void readEntity(Cursor cursor, Equipment entity, int offset) {
        entity.setEquipmentId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(Equipment entity, long rowId) {
        // Puts the assigned row id into equipmentId, the field getKey returns, so the entity can
        // be updated or deleted by key afterwards.
        entity.setEquipmentId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Equipment entity) {
        // A null entity yields a null key rather than throwing.
        return entity != null ? entity.getEquipmentId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
