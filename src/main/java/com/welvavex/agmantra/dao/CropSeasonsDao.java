/*
 * Maps CropSeason objects to rows of the CROP_SEASONS table through greenDAO, and offers one
 * cached query that lists the rows with a given MASTER_CROP_ID. createTable defines nine columns
 * in the order that Properties numbers them. bindValues writes an entity into statement slots 1 to
 * 9, and both readEntity methods read cursor columns offset+0 to offset+8 in that same order, so
 * adding or moving a column means changing all four places together. When the DAO is built with a
 * session, that session is handed to every entity the base class attaches.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.CropSeason;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.Date;
import java.util.List;

/**
 * DAO for table "CROP_SEASONS": the crop seasons of an organization.
 */
public class CropSeasonsDao extends AbstractDao<CropSeason, Long> {

    public static final String TABLENAME = "CROP_SEASONS";

    /** Properties of entity CropSeason, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "ID");
        public final static Property masterCropId = new Property(1, Long.class, "masterCropId", false, "MASTER_CROP_ID");
        public final static Property harvestYear = new Property(2, Integer.class, "harvestYear", false, "HARVEST_YEAR");
        public final static Property startUtc = new Property(3, java.util.Date.class, "startUtc", false, "START_UTC");
        public final static Property endUtc = new Property(4, java.util.Date.class, "endUtc", false, "END_UTC");
        public final static Property syncStatus = new Property(5, Integer.class, "syncStatus", false, "SYNC_STATUS");
        public final static Property serverId = new Property(6, Long.class, "serverId", false, "SERVER_ID");
        public final static Property orgId = new Property(7, String.class, "orgId", false, "ORG_ID");
        public final static Property isRetired = new Property(8, Boolean.class, "isRetired", false, "IS_RETIRED");
    }

    /**
     * Kept only so attachEntity can pass it on; it stays null when the one-argument constructor is
     * used.
     */
    private AppDaoSession daoSession;

    /**
     * Built on the first call to queryByMasterCropId and reused afterwards; it is only assigned
     * while this DAO's monitor is held.
     */
    private Query<CropSeason> masterCropIdQuery;

    public CropSeasonsDao(DaoConfig config) {
        super(config);
    }

    public CropSeasonsDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL becomes CREATE TABLE IF NOT EXISTS 'CROP_SEASONS' (...),
        // so running it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CROP_SEASONS' (" +
                "'ID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'MASTER_CROP_ID' INTEGER," + // 1: masterCropId
                "'HARVEST_YEAR' INTEGER," + // 2: harvestYear
                "'START_UTC' INTEGER," + // 3: startUtc
                "'END_UTC' INTEGER," + // 4: endUtc
                "'SYNC_STATUS' INTEGER," + // 5: syncStatus
                "'SERVER_ID' INTEGER," + // 6: serverId
                "'ORG_ID' TEXT," + // 7: orgId
                "'IS_RETIRED' INTEGER);"); // 8: isRetired
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CropSeason entity) {
        // Statements are reused from row to row and null fields below are skipped rather than
        // bound, so clearing first is what leaves those columns NULL instead of holding the
        // previous entity's values.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        // Slots are filled by position, so the entity's cropId lands in MASTER_CROP_ID. Likewise
        // seasonYear, startDate, endDate, sequence, fieldId, notes and completed fill HARVEST_YEAR
        // through IS_RETIRED, and the read methods return them to the same setters.
        Long cropId = entity.getCropId();
        if (cropId != null) {
            stmt.bindLong(2, cropId);
        }

        Integer seasonYear = entity.getSeasonYear();
        if (seasonYear != null) {
            stmt.bindLong(3, seasonYear);
        }

        Date startDate = entity.getStartDate();
        if (startDate != null) {
            // Dates are stored as milliseconds since the epoch: a Date whose getTime() is 1500 is
            // stored as 1500 and read back as new Date(1500).
            stmt.bindLong(4, startDate.getTime());
        }

        Date endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindLong(5, endDate.getTime());
        }

        Integer sequence = entity.getSequence();
        if (sequence != null) {
            stmt.bindLong(6, sequence);
        }

        Long fieldId = entity.getFieldId();
        if (fieldId != null) {
            stmt.bindLong(7, fieldId);
        }

        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(8, notes);
        }

        Boolean completed = entity.getCompleted();
        if (completed != null) {
            // Booleans are stored as 1 or 0 and NULL stays NULL; on read, any nonzero short
            // becomes true.
            stmt.bindLong(9, completed ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(CropSeason entity) {
        super.attachEntity(entity);
        // Runs after the base class has handled the entity, then gives it the session stored at
        // construction.
        entity.attachSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 is the key; offset lets the same code read a row whose columns start later in a
        // wider cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public CropSeason readEntity(Cursor cursor, int offset) {
        return new CropSeason(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // cropId
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // seasonYear
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // startDate
            cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)), // endDate
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // sequence
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // fieldId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // notes
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0 // completed
        );
    }

    @Override
    public void readEntity(Cursor cursor, CropSeason entity, int offset) {
        // Fills an existing instance in place rather than creating one, reading the columns in the
        // same order as the constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCropId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setSeasonYear(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setStartDate(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setEndDate(cursor.isNull(offset + 4) ? null : new Date(cursor.getLong(offset + 4)));
        entity.setSequence(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setFieldId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setNotes(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCompleted(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(CropSeason entity, long rowId) {
        // Because ID is an INTEGER PRIMARY KEY, SQLite's row id is the ID value, so the new row id
        // becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(CropSeason entity) {
        // A null entity, or one whose id has not been set yet, yields a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query for the CropSeason rows of one masterCropId. */
    public List<CropSeason> queryByMasterCropId(Long masterCropId) {
        // Only the one-time build is locked, so two threads calling at once cannot both build the
        // query.
        synchronized (this) {
            if (masterCropIdQuery == null) {
                QueryBuilder<CropSeason> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the actual value is set on each call below.
                queryBuilder.where(Properties.masterCropId.eq(null));
                masterCropIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns the calling thread's own copy, so setting the parameter here
        // does not disturb other threads using the same query.
        Query<CropSeason> query = masterCropIdQuery.forCurrentThread();
        query.setParameter(0, masterCropId);
        return query.list();
    }

}
