/*
 * Maps AgJob objects to rows of the AG_JOB table through greenDAO's AbstractDao. bindValues writes
 * an entity's fields into a reused insert or update statement, and both readEntity methods read
 * them back by column offset in the order the Properties ordinals fix. getSelectSql builds one
 * query that joins AG_JOB with five related tables. loadCurrent then reads the AgJob columns
 * followed by each joined entity's columns, in that same order, and load and queryRaw both run
 * through it. The joined paths read daoSession, which only the two-argument constructor sets.
 */
package com.welvavex.agmantra.dao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.CropSeason;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table "AG_JOB".
*/
public class AgJobDao extends AbstractDao<AgJob, Long> {

    public static final String TABLENAME = "AG_JOB";

    /**
     * Properties of entity AgJob, mapped to their column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column's position in createTable, its bind index minus one in
         * bindValues, and its cursor offset in both readEntity methods;
         * reorder all of these together.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property cropdesc = new Property(1, String.class, "cropdesc", false, "CROPDESC");
        public final static Property jobId = new Property(2, Long.class, "jobId", false, "JOB_ID");
        public final static Property cropId = new Property(3, Long.class, "cropId", false, "CROP_ID");
        public final static Property fieldId = new Property(4, Long.class, "fieldId", false, "FIELD_ID");
        public final static Property jobTypeId = new Property(5, Long.class, "jobTypeId", false, "JOB_TYPE_ID");
        public final static Property name = new Property(6, String.class, "name", false, "NAME");
        /**
         * cropSeasonId is a primitive long, so its column is NOT NULL in createTable, bindValues
         * binds it without a null check, and the readers take it straight from the cursor.
         */
        public final static Property cropSeasonId = new Property(7, long.class, "cropSeasonId", false, "CROP_SEASON_ID");
    }

    /**
     * Stays null with the one-argument constructor; otherwise it is handed to each attached entity
     * and used to reach the related DAOs when building and reading the join.
     */
    private AppDaoSession daoSession;


    public AgJobDao(DaoConfig config) {
        super(config);
    }
    
    public AgJobDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Empty when ifNotExists is false, so a second create on an existing table fails instead
        // of being skipped.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id and CROP_SEASON_ID have constraints; every other column accepts NULL, matching
        // the null-skipping binds below.
        db.execSQL("CREATE TABLE " + constraint + "'AG_JOB' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'CROPDESC' TEXT," + // 1: cropdesc
                "'JOB_ID' INTEGER," + // 2: jobId
                "'CROP_ID' INTEGER," + // 3: cropId
                "'FIELD_ID' INTEGER," + // 4: fieldId
                "'JOB_TYPE_ID' INTEGER," + // 5: jobTypeId
                "'NAME' TEXT," + // 6: name
                "'CROP_SEASON_ID' INTEGER NOT NULL );"); // 7: cropSeasonId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'AG_JOB'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, AgJob entity) {
        // Statements are reused, and a null field skips its bind; clearing first makes that index
        // NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves the column NULL, so on insert SQLite assigns the next AUTOINCREMENT
            // rowid.
            stmt.bindLong(1, id);
        }
 
        String cropdesc = entity.getCropdesc();
        if (cropdesc != null) {
            stmt.bindString(2, cropdesc);
        }
 
        Long jobId = entity.getJobId();
        if (jobId != null) {
            stmt.bindLong(3, jobId);
        }
 
        Long cropId = entity.getCropId();
        if (cropId != null) {
            stmt.bindLong(4, cropId);
        }
 
        Long fieldId = entity.getFieldId();
        if (fieldId != null) {
            stmt.bindLong(5, fieldId);
        }
 
        Long jobTypeId = entity.getJobTypeId();
        if (jobTypeId != null) {
            stmt.bindLong(6, jobTypeId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(7, name);
        }
        // Bound unconditionally at index 8, the last column (ordinal 7).
        stmt.bindLong(8, entity.getCropSeasonId());
    }

    @Override
    protected void attachEntity(AgJob entity) {
        // The base class attaches the entity first, then the session is stored on it.
        super.attachEntity(entity);
        entity.setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 is _id; a NULL there yields a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public AgJob readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column ordinals; at offset 0, NAME is read from cursor
        // column 6 and CROP_SEASON_ID from column 7.
        AgJob entity = new AgJob( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // cropdesc
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // jobId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // cropId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // fieldId
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // jobTypeId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // name
            cursor.getLong(offset + 7) // cropSeasonId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AgJob entity, int offset) {
        // Refreshes an existing object in place, field by field, with the same offsets and null
        // handling as the constructing variant.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCropdesc(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJobId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCropId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setFieldId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setJobTypeId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCropSeasonId(cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AgJob entity, long rowId) {
        // Copies the new rowid into the entity so later updates and deletes can find its row by
        // key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(AgJob entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Built once per DAO instance on first use, then reused by load and queryRaw.
     */
    private String selectSql;

    protected String getSelectSql() {
        if (selectSql == null) {
            // Column groups go in the order T, T0, T1, T2, T3, T4; loadCurrent walks the cursor in
            // exactly this order, so both must change together.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getCropDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getFieldDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getJobTypeDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T3", daoSession.getJobDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T4", daoSession.getCropSeasonsDao().getAllColumns());
            // LEFT JOINs keep AG_JOB rows whose related row is missing; the joined columns then
            // come back NULL.
            builder.append(" FROM AG_JOB T");
            builder.append(" LEFT JOIN CROP T0 ON T.'CROP_ID'=T0.'_id'");
            builder.append(" LEFT JOIN FIELD T1 ON T.'FIELD_ID'=T1.'_id'");
            builder.append(" LEFT JOIN JOB_TYPE T2 ON T.'JOB_TYPE_ID'=T2.'_id'");
            builder.append(" LEFT JOIN JOB T3 ON T.'JOB_ID'=T3.'_id'");
            // Crop seasons are matched on their 'ID' column, not '_id' as in the other four joins.
            builder.append(" LEFT JOIN CROP_SEASONS T4 ON T.'CROP_SEASON_ID'=T4.'ID'");
            // The trailing space lets callers append a clause directly: load appends "WHERE ", and
            // queryRaw appends the caller's string.
            builder.append(' ');
            selectSql = builder.toString();
        }
        return selectSql;
    }
    
    protected AgJob loadCurrent(Cursor cursor, boolean lock) {
        // The AgJob columns come first, at cursor offset 0.
        AgJob entity = loadCurrent(cursor, 0, lock);
         
        // crop joined with AG_JOB on CROP_ID
        int offset = getAllColumns().length;
        entity.setCrop(loadCurrentOther(daoSession.getCropDao(), cursor, offset));
         
        // field joined with AG_JOB on FIELD_ID
        offset += daoSession.getCropDao().getAllColumns().length;
        entity.setField(loadCurrentOther(daoSession.getFieldDao(), cursor, offset));
         
        // job type joined with AG_JOB on JOB_TYPE_ID
        offset += daoSession.getFieldDao().getAllColumns().length;
        entity.setJobType(loadCurrentOther(daoSession.getJobTypeDao(), cursor, offset));
         
        // job joined with AG_JOB on JOB_ID
        offset += daoSession.getJobTypeDao().getAllColumns().length;
        entity.setJob(loadCurrentOther(daoSession.getJobDao(), cursor, offset));
         
        // crop season joined with AG_JOB on CROP_SEASON_ID
        offset += daoSession.getJobDao().getAllColumns().length;
        CropSeason cropSeason = loadCurrentOther(daoSession.getCropSeasonsDao(), cursor, offset);
         // Only the crop season is guarded; the other four setters are called with whatever
         // loadCurrentOther returns.
         if(cropSeason != null) {
            entity.setCropSeason(cropSeason);
        }
 
        return entity;    
    }
 
    public AgJob load(Long key) {
        // The single-column "= ?" test built below assumes exactly one primary-key column.
        assertSinglePk();
        AgJob entity = null;
        // A null key returns null without running a query.
        if(key != null) {
            StringBuilder builder = new StringBuilder(getSelectSql());
            builder.append("WHERE ");
            // Adds an equality test on T's primary key with a placeholder, which keyArray fills
            // with the key's decimal text.
            SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());  
             
            String sql = builder.toString();
            String[] keyArray = new String[] { key.toString() };
            Cursor cursor = db.rawQuery(sql, keyArray);
             
            try {
                // No row gives null, more than one row throws IllegalStateException, and exactly
                // one row is loaded with lock set to true.
                boolean available = cursor.moveToFirst();
                if (!available) {
                    entity = null;
                } else if (!cursor.isLast()) {
                    throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
                } else {
                    entity = loadCurrent(cursor, true);
                }
            } finally {
                // Runs on every path, including the exception thrown for a non-unique result.
                cursor.close();
            }
        }
        return entity;
    }  
    
    /** Reads all available rows from the given cursor and returns a list of new AgJob objects. */    
    public List<AgJob> loadAllFromCursor(Cursor cursor) {
        // The list is sized to the row count up front; an empty cursor returns an empty list.
        int count = cursor.getCount();
        List<AgJob> list = new ArrayList<AgJob>(count);
         
        if (cursor.moveToFirst()) {
            // One identity-scope lock covers the whole loop, so loadCurrent is called with lock
            // false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrent(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    // Released in finally so a failure while reading a row never leaves the scope
                    // locked.
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
     
    protected List<AgJob> loadAllAndCloseCursor(Cursor cursor) {
        try {
            // The cursor is closed even if loading a row throws.
            return loadAllFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
     

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<AgJob> queryRaw(String where, String... selectionArg) {
        // The argument is appended right after the joined SELECT, so it must carry its own
        // keyword, as in "WHERE T.'NAME'=?". Columns need the T alias, because the joined tables
        // also have columns named _id.
        Cursor cursor = db.rawQuery(getSelectSql() + where, selectionArg);
        return loadAllAndCloseCursor(cursor);
    }

}
