/*
 * Maps JobTransaction entities to and from the JOB_TRANSACTION table through the greenDAO
 * AbstractDao contract, binding and reading seven columns by position. Column names and entity
 * accessors are paired only by position: STATUS holds the transaction type, PASSID the quantity,
 * ATTRINDEX_ID the status and TEMPLATE_TYPE_ID the operator id, and bindValues and the
 * setter-based readEntity use the same pairing. The joined readers build one cached SELECT over
 * the transaction plus its template type, feature and job, and loadCurrent walks each row's
 * columns in that order to attach each related entity. Those paths and attachEntity use the
 * session from the two-argument constructor.
 */
package com.welvavex.agmantra.dao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.JobTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table JOB_TRANSACTION.
*/
public class JobTransactionDao extends AbstractDao<JobTransaction, Long> {

    public static final String TABLENAME = "JOB_TRANSACTION";
    /**
     * Built lazily by getSelectSql and reused for every joined query.
     */
    private String selectSql;
    /**
     * Null when the one-argument constructor is used; the joined readers and attachEntity read it.
     */
    private AppDaoSession daoSession;

    /**
     * Properties of entity JobTransaction.<br/>
     * All properties and their types in a table.
     */
    public static class Properties {
        /**
         * The first argument is the column's cursor position, so it must match the order in
         * createTable and equal the bind index minus one.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property status = new Property(1, Integer.class, "status", false, "STATUS");
        public final static Property passid = new Property(2, Integer.class, "passid", false, "PASSID");
        public final static Property attrindexId = new Property(3, Integer.class, "attrindexId", false, "ATTRINDEX_ID");
        public final static Property featureId = new Property(4, Long.class, "featureId", false, "FEATURE_ID");
        public final static Property jobId = new Property(5, Long.class, "jobId", false, "JOB_ID");
        public final static Property templateTypeId = new Property(6, Long.class, "templateTypeId", false, "TEMPLATE_TYPE_ID");
    }

    public JobTransactionDao(DaoConfig config) {
        super(config);
    }

    public JobTransactionDao(DaoConfig config, AppDaoSession appDaoSession) {
        super(config, appDaoSession);
        this.daoSession = appDaoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, unlike JOB's plain
        // INTEGER PRIMARY KEY.
        db.execSQL("CREATE TABLE " + constraint + "'JOB_TRANSACTION' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'STATUS' INTEGER," + // 1: status
                "'PASSID' INTEGER," + // 2: passid
                "'ATTRINDEX_ID' INTEGER," + // 3: attrindexId
                "'FEATURE_ID' INTEGER," + // 4: featureId
                "'JOB_ID' INTEGER," + // 5: jobId
                "'TEMPLATE_TYPE_ID' INTEGER);"); // 6: templateTypeId
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'JOB_TRANSACTION'";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void bindValues(SQLiteStatement stmt, JobTransaction entity) {
        // Clears the previous entity's values, so a null field stays unbound and is stored as SQL
        // NULL.
        stmt.clearBindings();
        Long id = entity.getJobTransactionId();
        // A null id leaves the key unbound so SQLite assigns it, and updateKeyAfterInsert copies
        // it back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 // 2
        Integer status = entity.getTransactionType();
        if (status != null) {
            // The transaction type goes to parameter 2, the STATUS column, and the setter-based
            // readEntity reads it back from offset plus 1.
            stmt.bindLong(2, status);
        }
 // 3
        Integer passid = entity.getQuantity();
        if (passid != null) {
            // The quantity is stored in the PASSID column and read back from offset plus 2.
            stmt.bindLong(3, passid);
        }
 // 4
        Integer attrindexId = entity.getStatus();
        if (attrindexId != null) {
            // The entity's status is stored in ATTRINDEX_ID, not in the STATUS column.
            stmt.bindLong(4, attrindexId);
        }
 // 5
        Long featureId = entity.getFeatureId();
        if (featureId != null) {
            stmt.bindLong(5, featureId);
        }
 // 6
        Long jobId = entity.getJobId();
        if (jobId != null) {
            stmt.bindLong(6, jobId);
        }
 // 7
        Long templateTypeId = entity.getOperatorId();
        if (templateTypeId != null) {
            // The operator id is stored in TEMPLATE_TYPE_ID, the column the joined SELECT matches
            // against the template type's _id.
            stmt.bindLong(7, templateTypeId);
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected void attachEntity(JobTransaction entity) {
        super.attachEntity(entity);
        // Gives the entity the session so it can resolve its related objects.
        entity.setSession(daoSession);
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 relative to offset, matching id's ordinal.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * @inheritdoc
     */
    @Override
    public JobTransaction readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal so the same code works inside a joined row; a
        // NULL column stays null instead of becoming 0.
        JobTransaction entity = new JobTransaction(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // status
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // passid
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // attrindexId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // featureId
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // jobId
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // templateTypeId
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, JobTransaction entity, int offset) {
        // Every field is overwritten, set to null when its column is NULL, so a reused entity
        // keeps no stale values.
        entity.setJobTransactionId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTransactionType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setQuantity(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setStatus(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setFeatureId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setJobId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setOperatorId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected Long updateKeyAfterInsert(JobTransaction entity, long rowId) {
        // Copies the rowid SQLite assigned back into the entity.
        entity.setJobTransactionId(rowId);
        return rowId;
    }
    
    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(JobTransaction entity) {
        if(entity != null) {
            return entity.getJobTransactionId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    protected String getSelectSql() {
        if(selectSql == null) {
            // Column blocks come in the order T, T0 template type, T1 feature, T2 job; loadCurrent
            // advances its offset in exactly this order, so both must change together.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getTemplateTypeDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getFeatureDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getJobDao().getAllColumns());
            builder.append(" FROM JOB_TRANSACTION T");
            // Each LEFT JOIN keeps transactions whose foreign id is null or unmatched, giving NULL
            // columns for that related entity.
            builder.append(" LEFT JOIN TEMPLATE_TYPE T0 ON T.'TEMPLATE_TYPE_ID'=T0.'_id'");
            builder.append(" LEFT JOIN FEATURE T1 ON T.'FEATURE_ID'=T1.'_id'");
            builder.append(" LEFT JOIN JOB T2 ON T.'JOB_ID'=T2.'_id'");
            // The trailing space lets callers append WHERE or other clauses directly.
            builder.append(' ');
            selectSql = builder.toString();
        }
        return selectSql;
    }
    
    /**
     * Reads the transaction at the cursor's current row together with its
     * joined template type, feature and job.
     */
    protected JobTransaction loadCurrent(Cursor cursor, boolean lock) {
        JobTransaction entity = loadCurrent(cursor, 0, lock);
        // With seven transaction columns the template type starts at index 7; each later block
        // starts after the previous DAO's columns, so the job starts at 7 plus the template type's
        // and the feature's column counts.
        int offset = getAllColumns().length + 0;
 
        entity.setOperator(loadCurrentOther(daoSession.getTemplateTypeDao(), cursor, offset));
        offset += daoSession.getTemplateTypeDao().getAllColumns().length;

        entity.setFeature(loadCurrentOther(daoSession.getFeatureDao(), cursor, offset));
        offset += daoSession.getFeatureDao().getAllColumns().length;

        // Only JOB's own columns are in this row, so the job's organization is not joined here.
        entity.setJob(loadCurrentOther(daoSession.getJobDao(), cursor, offset));
        return entity;
    }

    /** Reads a single entity by its key */
    public JobTransaction loadJoined(Long key) {
        // Throws unless the entity has exactly one primary key column, because only one key value
        // is bound below.
        assertSinglePk();
        if(key != null) {
            StringBuilder builder = new StringBuilder(getSelectSql());
            builder.append("WHERE ");
            // Appends an equality on T's key column with a placeholder, filled from keyArray.
            SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
            String sql = builder.toString();
            String[] keyArray = new String[] { key.toString() };
            Cursor cursor = db.rawQuery(sql, keyArray);
            try {
                // No row for the key gives null.
                if(!cursor.moveToFirst()) {
                    return null;
                }
                // More than one row is treated as an error rather than returning one of them.
                if(!cursor.isLast()) {
                    throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
                }
                // lock true makes the single load lock the identity scope itself.
                return loadCurrent(cursor, true);
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Reads entities via a cursor from results of a select as defined by
     * {@link #getSelectSql()}.
     */
    public List<JobTransaction> loadAllJoinedFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // Sized to the row count so the list does not grow while rows are added.
        List<JobTransaction> list = new ArrayList<>(count);
        
        // An empty cursor gives an empty list, and the identity scope is never touched.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // Locked once for the whole batch, which is why each row is loaded with lock
                // false.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrent(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // In finally so the scope is always unlocked, even if loading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    

    /**
     * Closes the cursor even when loading throws, so the caller hands ownership of the cursor to
     * this method.
     */
    protected List<JobTransaction> loadAllJoinedAndCloseCursor(Cursor cursor) {
        try {
            return loadAllJoinedFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** Reads all available entities from the given queries using the cursor. */
    public List<JobTransaction> queryJoined(String where, String... selectionArg) {
        // where is appended as raw SQL after the cached SELECT, so it must start with a clause
        // keyword such as WHERE, with ? placeholders filled from selectionArg.
        Cursor cursor = db.rawQuery(getSelectSql() + where, selectionArg);
        return loadAllJoinedAndCloseCursor(cursor);
    }
 
	
}
