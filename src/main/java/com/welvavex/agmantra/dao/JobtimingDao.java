/*
 * Persists JobTiming objects in a five-column SQLite table through greenDAO's AbstractDao.
 * bindValues writes the id, start and end times, sequence and job id to bind indices 1 to 5, and
 * readEntity restores them from cursor offsets offset+0 to offset+4. Start and end times are
 * stored as epoch milliseconds in INTEGER columns and turned back into Date objects on read.
 * Unlike DAOs without a session field, this one keeps the AppDaoSession and hands it to each
 * entity the base class attaches.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.JobTiming;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "JOBTIMING": the recording periods of a job.
 */
public class JobtimingDao extends AbstractDao<JobTiming, Long> {

    public static final String TABLENAME = "JOBTIMING";

    /** Properties of entity JobTiming, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property starttime = new Property(1, java.util.Date.class, "starttime", false, "STARTTIME");
        public final static Property endtime = new Property(2, java.util.Date.class, "endtime", false, "ENDTIME");
        public final static Property passid = new Property(3, Integer.class, "passid", false, "PASSID");
        public final static Property jobId = new Property(4, Long.class, "jobId", false, "JOB_ID");
    }

    /**
     * Only the two-argument constructor sets this; with the one-argument constructor it stays null
     * and attachEntity passes null to each entity.
     */
    private AppDaoSession daoSession;

    public JobtimingDao(DaoConfig config) {
        super(config);
    }

    public JobtimingDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'JOBTIMING' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'STARTTIME' INTEGER," + // 1: starttime
                "'ENDTIME' INTEGER," + // 2: endtime
                "'PASSID' INTEGER," + // 3: passid
                "'JOB_ID' INTEGER);"); // 4: jobId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'JOBTIMING'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, JobTiming entity) {
        // Every field below is bound only when non-null, so clearing first keeps a value from the
        // previously bound entity out of this row.
        stmt.clearBindings();

        Long jobTimingId = entity.getJobTimingId();
        if (jobTimingId != null) {
            stmt.bindLong(1, jobTimingId);
        }

        Date startTime = entity.getStartTime();
        if (startTime != null) {
            // A Date is stored as its getTime() value, e.g. a Date 1500 ms after the epoch becomes
            // 1500; readEntity rebuilds it with new Date(1500).
            stmt.bindLong(2, startTime.getTime());
        }

        Date endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindLong(3, endTime.getTime());
        }

        Integer sequence = entity.getSequence();
        if (sequence != null) {
            // The sequence value goes into the PASSID column at index 4.
            stmt.bindLong(4, sequence);
        }

        Long jobId = entity.getJobId();
        if (jobId != null) {
            // jobId goes to JOB_ID, a plain INTEGER column with no foreign-key constraint in
            // createTable.
            stmt.bindLong(5, jobId);
        }
    }

    @Override
    protected void attachEntity(JobTiming entity) {
        // Runs the base class's attach step first, then gives the entity this DAO's session.
        super.attachEntity(entity);
        entity.setSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public JobTiming readEntity(Cursor cursor, int offset) {
        return new JobTiming(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // jobTimingId
            cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)), // startTime
            cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)), // endTime
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // sequence
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // jobId
        );
    }

    @Override
    public void readEntity(Cursor cursor, JobTiming entity, int offset) {
        entity.setJobTimingId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStartTime(cursor.isNull(offset + 1) ? null : new Date(cursor.getLong(offset + 1)));
        entity.setEndTime(cursor.isNull(offset + 2) ? null : new Date(cursor.getLong(offset + 2)));
        entity.setSequence(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setJobId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(JobTiming entity, long rowId) {
        // The id SQLite generated is written back so getKey then returns it.
        entity.setJobTimingId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(JobTiming entity) {
        return entity != null ? entity.getJobTimingId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
