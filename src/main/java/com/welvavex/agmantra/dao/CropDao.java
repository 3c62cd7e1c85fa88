/*
 * Maps Crop objects to an eight-column CROP table in SQLite, with the last column, COMMODITY_ID,
 * holding the entity's geolocationId; CommodityDao is the DAO whose entity type is Geolocation.
 * bindValues fills slots 1 to 8 and the readEntity overloads read offsets 0 to 7 in the same
 * column order. Several fields sit in columns of other names: cropTypeId in SERVER_ID, perennial
 * in IS_RETIRED, variety in COLOR, maturityDays in STATUS and notes in ORG_ID. After an insert the
 * generated row id is copied into the entity, and attachEntity hands each entity this DAO's
 * session.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Crop;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CROP": the crops of an organization.
 */
public class CropDao extends AbstractDao<Crop, Long> {

    public static final String TABLENAME = "CROP";

    /** Properties of entity Crop, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property serverId = new Property(1, Long.class, "serverId", false, "SERVER_ID");
        public final static Property name = new Property(2, String.class, "name", false, "NAME");
        public final static Property isRetired = new Property(3, Boolean.class, "isRetired", false, "IS_RETIRED");
        public final static Property color = new Property(4, String.class, "color", false, "COLOR");
        public final static Property status = new Property(5, Integer.class, "status", false, "STATUS");
        public final static Property orgId = new Property(6, String.class, "orgId", false, "ORG_ID");
        public final static Property commodityId = new Property(7, Long.class, "commodityId", false, "COMMODITY_ID");
    }

    /**
     * Session passed to each entity in attachEntity; it is null when the one-argument constructor
     * is used.
     */
    private AppDaoSession daoSession;

    public CropDao(DaoConfig config) {
        super(config);
    }

    public CropDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating an existing table is skipped instead of raising an SQL
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CROP' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SERVER_ID' INTEGER," + // 1: serverId
                "'NAME' TEXT," + // 2: name
                "'IS_RETIRED' INTEGER," + // 3: isRetired
                "'COLOR' TEXT," + // 4: color
                "'STATUS' INTEGER," + // 5: status
                "'ORG_ID' TEXT," + // 6: orgId
                "'COMMODITY_ID' INTEGER);"); // 7: commodityId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CROP'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Crop entity) {
        // Because the statement is reused, old bindings are cleared so a null field becomes NULL
        // and not the previous crop's value.
        stmt.clearBindings();

        // An unset id is left unbound, letting AUTOINCREMENT supply the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Slot 2 is the SERVER_ID column; the crop type id is stored there.
        Long cropTypeId = entity.getCropTypeId();
        if (cropTypeId != null) {
            stmt.bindLong(2, cropTypeId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        // The perennial flag goes into IS_RETIRED as 1 or 0, and a null leaves it NULL.
        Boolean perennial = entity.getPerennial();
        if (perennial != null) {
            stmt.bindLong(4, perennial ? 1L: 0L);
        }

        String variety = entity.getVariety();
        if (variety != null) {
            stmt.bindString(5, variety);
        }

        // maturityDays is widened with bindLong into the STATUS column, so 90 days is stored as
        // 90.
        Integer maturityDays = entity.getMaturityDays();
        if (maturityDays != null) {
            stmt.bindLong(6, maturityDays);
        }

        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(7, notes);
        }

        // Slot 8 is COMMODITY_ID, so the geolocation id is the value that links a crop row to the
        // COMMODITY table's key.
        Long geolocationId = entity.getGeolocationId();
        if (geolocationId != null) {
            stmt.bindLong(8, geolocationId);
        }
    }

    @Override
    protected void attachEntity(Crop entity) {
        super.attachEntity(entity);
        entity.attachSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new Crop from offsets offset to offset+7; constructor arguments follow column
     * order, and each NULL column becomes null.
     */
    @Override
    public Crop readEntity(Cursor cursor, int offset) {
        return new Crop(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // cropTypeId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // perennial
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // variety
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // maturityDays
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // notes
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // geolocationId
        );
    }

    /**
     * Refills an existing Crop in place; every setter runs, so a NULL column clears a value the
     * object held before.
     */
    @Override
    public void readEntity(Cursor cursor, Crop entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCropTypeId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // getShort(...) != 0 makes any nonzero stored value true, so 1 and 2 both read as
        // perennial.
        entity.setPerennial(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setVariety(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMaturityDays(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setNotes(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setGeolocationId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
    }

    /**
     * Copies SQLite's row id into the entity so getKey returns it and a later update hits that
     * row.
     */
    @Override
    protected Long updateKeyAfterInsert(Crop entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Yields null for a null entity and for one never inserted.
     */
    @Override
    public Long getKey(Crop entity) {
        return entity != null ? entity.getId() : null;
    }

    /**
     * Returning true lets the base class run updates on stored crops.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
