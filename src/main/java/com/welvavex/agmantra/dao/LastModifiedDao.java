/*
 * Persists Schedule objects in a five-column SQLite table through greenDAO's AbstractDao.
 * bindValues writes the id, schedule name, start date, end date and notes to bind indices 1 to 5,
 * matching the columns _id, NAME, START_DATE, END_DATE and ORG_ID, and the readEntity methods read
 * the same positions back. Dates travel as epoch milliseconds in INTEGER columns. After an insert,
 * updateKeyAfterInsert stores SQLite's row id in the Schedule so getKey can find the row later.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Schedule;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "LAST_MODIFIED": when each kind of server data last changed.
 */
public class LastModifiedDao extends AbstractDao<Schedule, Long> {

    public static final String TABLENAME = "LAST_MODIFIED";

    /** Properties of entity Schedule, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property startDate = new Property(2, java.util.Date.class, "startDate", false, "START_DATE");
        public final static Property endDate = new Property(3, java.util.Date.class, "endDate", false, "END_DATE");
        public final static Property orgId = new Property(4, String.class, "orgId", false, "ORG_ID");
    }

    public LastModifiedDao(DaoConfig config) {
        super(config);
    }

    public LastModifiedDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // START_DATE and END_DATE are INTEGER because bindValues stores Date.getTime()
        // milliseconds in them.
        db.execSQL("CREATE TABLE " + constraint + "'LAST_MODIFIED' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'START_DATE' INTEGER," + // 2: startDate
                "'END_DATE' INTEGER," + // 3: endDate
                "'ORG_ID' TEXT);"); // 4: orgId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LAST_MODIFIED'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Schedule entity) {
        // Values below are bound only when non-null, so clearing first ensures a skipped index is
        // NULL rather than left over from the previous Schedule.
        stmt.clearBindings();

        Long scheduleId = entity.getScheduleId();
        if (scheduleId != null) {
            stmt.bindLong(1, scheduleId);
        }

        String scheduleName = entity.getScheduleName();
        if (scheduleName != null) {
            stmt.bindString(2, scheduleName);
        }

        Date startDate = entity.getStartDate();
        if (startDate != null) {
            // E.g. a start date 2000 ms after the epoch is bound as 2000 and read back as new
            // Date(2000).
            stmt.bindLong(3, startDate.getTime());
        }

        Date endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindLong(4, endDate.getTime());
        }

        String notes = entity.getNotes();
        if (notes != null) {
            // The notes string is bound at index 5, which is the ORG_ID column, and readEntity
            // returns offset+4 through setNotes.
            stmt.bindString(5, notes);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Schedule readEntity(Cursor cursor, int offset) {
        // Each column is null-checked first, so a NULL END_DATE gives a null endDate instead of a
        // Date built from a primitive getter.
        return new Schedule(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // scheduleId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // scheduleName
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)), // startDate
            cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)), // endDate
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // notes
        );
    }

    @Override
    public void readEntity(Cursor cursor, Schedule entity, int offset) {
        // Overwrites every field of an existing Schedule in place, keeping the caller's reference
        // valid.
        entity.setScheduleId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setScheduleName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStartDate(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setEndDate(cursor.isNull(offset + 3) ? null : new Date(cursor.getLong(offset + 3)));
        entity.setNotes(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(Schedule entity, long rowId) {
        // The row id SQLite assigned becomes scheduleId, so the entity can be updated or deleted
        // by key afterwards.
        entity.setScheduleId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Schedule entity) {
        return entity != null ? entity.getScheduleId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true lets the base class call updateKeyAfterInsert after insert.
        return true;
    }

}
