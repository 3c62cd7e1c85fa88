/*
 * Maps FlagCounter objects to rows of the four-column FLAG_COUNTER table through greenDAO's
 * AbstractDao; the Properties ordinals, CREATE TABLE order, 1-based bind indexes and 0-based
 * cursor offsets share one column order. bindValues writes an object for insert or update, the
 * readEntity methods rebuild one, and updateKeyAfterInsert stores the new row id in it.
 * buildSelectSql, readFullEntity, loadById, readAll and queryRaw load each row joined with its
 * TEMPLATE_TYPE and JOB rows, reading the column blocks in join order.
 */
package com.welvavex.agmantra.dao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.FlagCounter;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "FLAG_COUNTER".
*/
public class FlagCounterDao extends AbstractDao<FlagCounter, Long> {

    public static final String TABLENAME = "FLAG_COUNTER";

    /**
     * Properties of entity FlagCounter.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Indexes 0 to 3 must match the CREATE TABLE order and the readEntity offsets; only id is
         * flagged as primary key.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property count = new Property(1, Integer.class, "Count", false, "COUNT");
        public final static Property jobId = new Property(2, Long.class, "jobId", false, "JOB_ID");
        public final static Property templateTypeId = new Property(3, Long.class, "templateTypeId", false, "TEMPLATE_TYPE_ID");
    }

    /**
     * Null with the one-argument constructor; attachEntity, buildSelectSql and readFullEntity use
     * it unchecked.
     */
    private AppDaoSession daoSession;

    /**
     * Joined SELECT text, built once by buildSelectSql and reused afterwards.
     */
    private String selectSql;

    public FlagCounterDao(DaoConfig config) {
        super(config);
    }

    public FlagCounterDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Without AUTOINCREMENT, SQLite gives a new row the largest current _id plus one, so the
        // id of a deleted last row can be handed out again.
        db.execSQL("CREATE TABLE " + constraint + "'FLAG_COUNTER' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'COUNT' INTEGER," + // 1: Count
                "'JOB_ID' INTEGER," + // 2: jobId
                "'TEMPLATE_TYPE_ID' INTEGER);"); // 3: templateTypeId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FLAG_COUNTER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, FlagCounter entity) {
        // Needed because the statement is reused: a null value below leaves its parameter unbound,
        // which must mean NULL and not the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getFlagCounterId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer Count = entity.getCount();
        if (Count != null) {
            stmt.bindLong(2, Count);
        }
 
        Long jobId = entity.getJobId();
        if (jobId != null) {
            stmt.bindLong(3, jobId);
        }
 
        // getOperatorId fills TEMPLATE_TYPE_ID at index 4, the column buildSelectSql joins to
        // TEMPLATE_TYPE.
        Long templateTypeId = entity.getOperatorId();
        if (templateTypeId != null) {
            stmt.bindLong(4, templateTypeId);
        }
    }

    /**
     * After the base class registers the object, it also receives the stored session, null if the
     * one-argument constructor was used.
     */
    @Override
    protected void attachEntity(FlagCounter entity) {
        super.attachEntity(entity);
        entity.setSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the column at offset+0; offset is nonzero when these columns follow others in
        // a cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FlagCounter readEntity(Cursor cursor, int offset) {
        // A NULL column yields null; Count is read with getInt, the other three values with
        // getLong.
        FlagCounter entity = new FlagCounter(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // Count
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // jobId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // templateTypeId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FlagCounter entity, int offset) {
        // Same mapping as the constructor form, overwriting all four fields of an existing object.
        entity.setFlagCounterId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCount(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setJobId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setOperatorId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(FlagCounter entity, long rowId) {
        // _id is INTEGER PRIMARY KEY, so the SQLite row id is the key and is written back into the
        // object.
        entity.setFlagCounterId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(FlagCounter entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getFlagCounterId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets greenDAO update and refresh existing FlagCounter instances in place
        // through readEntity(cursor, entity, offset).
        return true;
    }
    
    /**
     * Blocks come as T, then T0 for TEMPLATE_TYPE and T1 for JOB, the order readFullEntity reads
     * them in; the trailing space lets a WHERE clause follow directly.
     */
    protected String buildSelectSql() {
        if (selectSql == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getTemplateTypeDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getJobDao().getAllColumns());
            builder.append(" FROM FLAG_COUNTER T");
            // LEFT JOIN keeps counters with no matching TEMPLATE_TYPE or JOB row; that block's
            // columns are then NULL.
            builder.append(" LEFT JOIN TEMPLATE_TYPE T0 ON T.'TEMPLATE_TYPE_ID'=T0.'_id'");
            builder.append(" LEFT JOIN JOB T1 ON T.'JOB_ID'=T1.'_id'");
            builder.append(' ');
            selectSql = builder.toString();
        }
        return selectSql;
    }

    /**
     * FLAG_COUNTER has 4 columns, so the TEMPLATE_TYPE block starts at offset 4 and JOB at 4 plus
     * TEMPLATE_TYPE's column count; the first block goes to setOperator and the second to setJob.
     */
    protected FlagCounter readFullEntity(Cursor cursor, boolean lock) {
        FlagCounter entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;
        
        entity.setOperator(loadCurrentOther(daoSession.getTemplateTypeDao(), cursor, offset));

        offset += daoSession.getTemplateTypeDao().getAllColumns().length;
        entity.setJob(loadCurrentOther(daoSession.getJobDao(), cursor, offset));

        return entity;
    }

    public FlagCounter loadById(Long key) {
        // Throws unless there is exactly one primary-key column, since one argument carries the
        // key.
        assertSinglePk();
        if (key != null) {
            StringBuilder builder = new StringBuilder(buildSelectSql());
            builder.append("WHERE ");
            SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
            String sql = builder.toString();
            String[] keyArray = new String[] { key.toString() };
            // The key is passed as text for the ? placeholder, so key 5 becomes "5".
            Cursor cursor = db.rawQuery(sql, keyArray);
            try {
                // No row gives null, more than one row throws with the count, and a single row is
                // read with the lock taken.
                boolean available = cursor.moveToFirst();
                if (!available) {
                    return null;
                } else if (!cursor.isLast()) {
                    throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
                }
                return readFullEntity(cursor, true);
            } finally {
                // Closes the cursor on every path, including the null return and the exception.
                cursor.close();
            }
        }
        return null;
    }

    /** Reads all available rows from the given cursor and returns a list of new FlagCounter objects. */
    public List<FlagCounter> readAll(Cursor cursor) {
        // An empty cursor returns this empty list without locking the identity scope.
        List<FlagCounter> list = new ArrayList<FlagCounter>(cursor.getCount());
        if (cursor.moveToFirst()) {
            // One lock and one reservation cover all rows, so readFullEntity gets lock false;
            // finally releases the lock even if a row fails.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(cursor.getCount());
            }
            try {
                do {
                    list.add(readFullEntity(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }

    /**
     * Closes the cursor whether or not reading throws.
     */
    protected List<FlagCounter> readAllAndClose(Cursor cursor) {
        try {
            return readAll(cursor);
        } finally {
            cursor.close();
        }
    }
    /**
     * where follows the SELECT's trailing space, so it must begin with a keyword such as WHERE and
     * use alias T for FLAG_COUNTER columns; for example "WHERE T.'JOB_ID'=?" with "5" returns the
     * counters whose JOB_ID is 5.
     */
    public List<FlagCounter> queryRaw(String where, String... selectionArg) {
        Cursor cursor = db.rawQuery(buildSelectSql() + where, selectionArg);
        return readAllAndClose(cursor);
    }
    
}
