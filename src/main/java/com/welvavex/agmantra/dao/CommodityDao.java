/*
 * Maps Geolocation objects to a seven-column COMMODITY table in SQLite. bindValues writes fields
 * into statement slots 1 to 7, and the readEntity overloads read them back from cursor offsets 0
 * to 6, in the same order as Properties and the CREATE TABLE text. The entity's latitude and
 * longitude land in the HARVEST_DENSITY and STANDARD_MOISTURE REAL columns, its enabled flag in
 * IS_DEFAULT_HARVEST and its notes in ORG_ID. Unlike AttributeEntityDao, ClientDao and CropDao, it
 * keeps no session field and does not attach a session to its entities.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Geolocation;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "COMMODITY": commodities.
 */
public class CommodityDao extends AbstractDao<Geolocation, Long> {

    public static final String TABLENAME = "COMMODITY";

    /** Properties of entity Geolocation, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property parentId = new Property(2, Long.class, "parentId", false, "PARENT_ID");
        public final static Property harvestDensity = new Property(3, Double.class, "harvestDensity", false, "HARVEST_DENSITY");
        public final static Property standardMoisture = new Property(4, Double.class, "standardMoisture", false, "STANDARD_MOISTURE");
        public final static Property isDefaultHarvest = new Property(5, Boolean.class, "isDefaultHarvest", false, "IS_DEFAULT_HARVEST");
        public final static Property orgId = new Property(6, String.class, "orgId", false, "ORG_ID");
    }

    public CommodityDao(DaoConfig config) {
        super(config);
    }

    /**
     * The session goes only to the base class; with no attachEntity override, Geolocation objects
     * are never given a session of their own.
     */
    public CommodityDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The IF NOT EXISTS prefix lets this run on a database that already has the table without
        // an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'COMMODITY' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'PARENT_ID' INTEGER," + // 2: parentId
                "'HARVEST_DENSITY' REAL," + // 3: harvestDensity
                "'STANDARD_MOISTURE' REAL," + // 4: standardMoisture
                "'IS_DEFAULT_HARVEST' INTEGER," + // 5: isDefaultHarvest
                "'ORG_ID' TEXT);"); // 6: orgId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COMMODITY'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Geolocation entity) {
        // The statement is reused, so old bindings are cleared; each null field below is then
        // written as NULL instead of the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves the key unbound so AUTOINCREMENT assigns one on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Long parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindLong(3, parentId);
        }

        // Coordinates are bound with bindDouble into REAL columns, which hold 8-byte floating
        // point, so a value such as 47.123456 reads back unchanged through getDouble.
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(4, latitude);
        }

        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(5, longitude);
        }

        // The flag is stored as 1 for true and 0 for false; null stays NULL.
        Boolean enabled = entity.getEnabled();
        if (enabled != null) {
            stmt.bindLong(6, enabled ? 1L: 0L);
        }

        // Slot 7 is the ORG_ID column, so the notes text is what that column holds.
        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(7, notes);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new Geolocation from offsets offset to offset+6, reading the two REAL columns with
     * getDouble and mapping each NULL to null.
     */
    @Override
    public Geolocation readEntity(Cursor cursor, int offset) {
        return new Geolocation(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // parentId
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // latitude
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // longitude
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // enabled
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // notes
        );
    }

    @Override
    public void readEntity(Cursor cursor, Geolocation entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setParentId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setLatitude(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setLongitude(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        // Any nonzero stored value reads as true; only 0 gives false.
        entity.setEnabled(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setNotes(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    /**
     * Writes the new row id into the entity so it can be updated or deleted by key afterwards.
     */
    @Override
    protected Long updateKeyAfterInsert(Geolocation entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Geolocation entity) {
        return entity != null ? entity.getId() : null;
    }

    /**
     * Returning true lets the base class update existing rows of this table.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
