/*
 * Maps Field2 objects to rows of the FIELD table in SQLite through greenDAO's AbstractDao.
 * bindValues writes an object's nineteen values into a statement, and the two readEntity methods
 * rebuild one from a cursor at a column offset. Column positions are shared by the Properties
 * ordinals, the CREATE TABLE order, the 1-based bind indexes and the 0-based cursor offsets, so
 * all four must change together. buildSelectSql, readFullEntity, loadById, readAll and queryRaw
 * load each row with its FARM, UNITS and ORGANIZATION rows through one joined query, reading each
 * column block at an offset that follows the join order.
 */
package com.welvavex.agmantra.dao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Field2;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "FIELD".
*/
public class FieldDao extends AbstractDao<Field2, Long> {

    /**
     * Same name that the CREATE TABLE, DROP TABLE and joined SELECT text below quote literally, so
     * renaming the table means changing all of them.
     */
    public static final String TABLENAME = "FIELD";

    /**
     * Properties of entity Field2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column index, which must equal the column's place in CREATE
         * TABLE and its offset in readEntity; id is the only property flagged as primary key, and
         * it maps to the _id column.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property desc = new Property(1, String.class, "desc", false, "DESC");
        public final static Property isServerdata = new Property(2, Boolean.class, "isServerdata", false, "IS_SERVERDATA");
        public final static Property area = new Property(3, String.class, "area", false, "AREA");
        public final static Property boundaryModified = new Property(4, Integer.class, "boundaryModified", false, "BOUNDARY_MODIFIED");
        public final static Property boundaryRevision = new Property(5, Integer.class, "boundaryRevision", false, "BOUNDARY_REVISION");
        public final static Property bottomRightX = new Property(6, Integer.class, "bottomRightX", false, "BOTTOM_RIGHT_X");
        public final static Property bottomRightY = new Property(7, Integer.class, "bottomRightY", false, "BOTTOM_RIGHT_Y");
        public final static Property topLeftX = new Property(8, Integer.class, "topLeftX", false, "TOP_LEFT_X");
        public final static Property topLeftY = new Property(9, Integer.class, "topLeftY", false, "TOP_LEFT_Y");
        public final static Property locked = new Property(10, Integer.class, "locked", false, "LOCKED");
        public final static Property deleted = new Property(11, Integer.class, "deleted", false, "DELETED");
        public final static Property status = new Property(12, Integer.class, "status", false, "STATUS");
        public final static Property serverId = new Property(13, Long.class, "serverId", false, "SERVER_ID");
        /**
         * The only floating-point column: REAL in the schema, bound with bindDouble and read with
         * getDouble.
         */
        public final static Property calculatedArea = new Property(14, Double.class, "calculatedarea", false, "CALCULATEDAREA");
        public final static Property isRetired = new Property(15, Boolean.class, "isRetired", false, "IS_RETIRED");
        public final static Property farmId = new Property(16, Long.class, "farmId", false, "FARM_ID");
        public final static Property unitId = new Property(17, Long.class, "unitId", false, "UNIT_ID");
        /**
         * A text column, and the one buildSelectSql uses to join ORGANIZATION, on ORG_ID rather
         * than _id.
         */
        public final static Property orgId = new Property(18, String.class, "orgId", false, "ORG_ID");
    }

    /**
     * Stays null when the one-argument constructor is used; attachEntity, buildSelectSql and
     * readFullEntity read it without a check, so joined loads need the two-argument constructor.
     */
    private AppDaoSession daoSession;

    /**
     * Built on first use by queryByFarmId and kept; each call then works on a per-thread copy from
     * forCurrentThread.
     */
    private Query<Field2> farmIdQuery;
    private Query<Field2> orgIdQuery;
    /**
     * Joined SELECT text, built lazily once by buildSelectSql and reused by every later load.
     */
    private String selectSql;

    public FieldDao(DaoConfig config) {
        super(config);
    }

    public FieldDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With an empty prefix CREATE TABLE fails if FIELD already exists; with IF NOT EXISTS it
        // does nothing in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from reusing the _id of a deleted row; Boolean values are
        // kept in INTEGER columns as 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "'FIELD' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'DESC' TEXT," + // 1: desc
                "'IS_SERVERDATA' INTEGER," + // 2: isServerdata
                "'AREA' TEXT," + // 3: area
                "'BOUNDARY_MODIFIED' INTEGER," + // 4: boundaryModified
                "'BOUNDARY_REVISION' INTEGER," + // 5: boundaryRevision
                "'BOTTOM_RIGHT_X' INTEGER," + // 6: bottomRightX
                "'BOTTOM_RIGHT_Y' INTEGER," + // 7: bottomRightY
                "'TOP_LEFT_X' INTEGER," + // 8: topLeftX
                "'TOP_LEFT_Y' INTEGER," + // 9: topLeftY
                "'LOCKED' INTEGER," + // 10: locked
                "'DELETED' INTEGER," + // 11: deleted
                "'STATUS' INTEGER," + // 12: status
                "'SERVER_ID' INTEGER," + // 13: serverId
                "'CALCULATEDAREA' REAL," + // 14: calculatedArea
                "'IS_RETIRED' INTEGER," + // 15: isRetired
                "'FARM_ID' INTEGER," + // 16: farmId
                "'UNIT_ID' INTEGER," + // 17: unitId
                "'ORG_ID' TEXT);"); // 18: orgId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is not there raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FIELD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Field2 entity) {
        // The statement is reused across entities, so clearing matters: a parameter skipped below
        // for a null value would otherwise keep the previous entity's value instead of becoming
        // NULL.
        stmt.clearBindings();
 
        // Bind indexes are 1-based, one above the Property ordinal, so getFieldId goes to _id at
        // index 1; a null id leaves _id unbound so SQLite assigns one on insert.
        Long id = entity.getFieldId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String desc = entity.getName();
        if (desc != null) {
            stmt.bindString(2, desc);
        }
 
        // true is written as 1 and false as 0, while a null Boolean stays NULL, so the column
        // holds three states.
        Boolean isServerdata = entity.getEnabled();
        if (isServerdata != null) {
            stmt.bindLong(3, isServerdata ? 1L: 0L);
        }
 
        String area = entity.getLabel();
        if (area != null) {
            stmt.bindString(4, area);
        }
 
        Integer boundaryModified = entity.getMinRate();
        if (boundaryModified != null) {
            stmt.bindLong(5, boundaryModified);
        }
 
        Integer boundaryRevision = entity.getMaxRate();
        if (boundaryRevision != null) {
            stmt.bindLong(6, boundaryRevision);
        }
 
        Integer bottomRightX = entity.getSoilClass();
        if (bottomRightX != null) {
            stmt.bindLong(7, bottomRightX);
        }
 
        Integer bottomRightY = entity.getDrainage();
        if (bottomRightY != null) {
            stmt.bindLong(8, bottomRightY);
        }
 
        Integer topLeftX = entity.getElevation();
        if (topLeftX != null) {
            stmt.bindLong(9, topLeftX);
        }
 
        Integer topLeftY = entity.getSlope();
        if (topLeftY != null) {
            stmt.bindLong(10, topLeftY);
        }
 
        Integer locked = entity.getTillageCode();
        if (locked != null) {
            stmt.bindLong(11, locked);
        }
 
        Integer deleted = entity.getRotation();
        if (deleted != null) {
            stmt.bindLong(12, deleted);
        }
 
        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(13, status);
        }
 
        Long serverId = entity.getSeasonId();
        if (serverId != null) {
            stmt.bindLong(14, serverId);
        }
 
        // Bound with bindDouble to match the REAL column; every other numeric value here uses
        // bindLong.
        Double calculatedArea = entity.getAreaHectares();
        if (calculatedArea != null) {
            stmt.bindDouble(15, calculatedArea);
        }
 
        Boolean isRetired = entity.getArchived();
        if (isRetired != null) {
            stmt.bindLong(16, isRetired ? 1L: 0L);
        }
 
        Long farmId = entity.getCropId();
        if (farmId != null) {
            stmt.bindLong(17, farmId);
        }
 
        Long unitId = entity.getEquipmentId();
        if (unitId != null) {
            stmt.bindLong(18, unitId);
        }
 
        // Last parameter, index 19, filling the text ORG_ID column that the ORGANIZATION join
        // compares.
        String orgId = entity.getProductCode();
        if (orgId != null) {
            stmt.bindString(19, orgId);
        }
    }

    /**
     * After the base class registers the object, it also receives the stored session, which is
     * null if the one-argument constructor built this DAO.
     */
    @Override
    protected void attachEntity(Field2 entity) {
        super.attachEntity(entity);
        entity.setSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the column at offset+0; offset is nonzero when FIELD's columns follow other
        // columns in a cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Field2 readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order exactly; a NULL column yields null rather than 0 or
        // false, and Boolean columns are read as a short, so any nonzero value, not only 1,
        // becomes true.
        Field2 entity = new Field2(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // desc
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // isServerdata
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // area
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // boundaryModified
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // boundaryRevision
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // bottomRightX
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // bottomRightY
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // topLeftX
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // topLeftY
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // locked
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // deleted
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // status
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // serverId
            cursor.isNull(offset + 14) ? null : cursor.getDouble(offset + 14), // calculatedArea
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // isRetired
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16), // farmId
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17), // unitId
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18) // orgId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Field2 entity, int offset) {
        // Same column mapping as the constructor form, but it overwrites every field of an
        // existing object instead of creating one.
        entity.setFieldId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEnabled(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setLabel(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMinRate(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setMaxRate(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setSoilClass(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDrainage(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setElevation(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setSlope(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setTillageCode(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setRotation(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setStatus(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setSeasonId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setAreaHectares(cursor.isNull(offset + 14) ? null : cursor.getDouble(offset + 14));
        entity.setArchived(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setCropId(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
        entity.setEquipmentId(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
        entity.setProductCode(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Field2 entity, long rowId) {
        // The SQLite row id is the key because _id is INTEGER PRIMARY KEY; the first insert into a
        // never-used table stores 1 here.
        entity.setFieldId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Field2 entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getFieldId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells greenDAO it may update and refresh existing Field2 instances in
        // place, which relies on readEntity(cursor, entity, offset).
        return true;
    }
    
    /** Internal query for the fields that belong to a farm. */
    public List<Field2> queryByFarmId(Long farmId) {
        // The lock covers only the one-time build, so two threads cannot both build and assign
        // farmIdQuery; eq(null) only sets up the parameter that setParameter fills on each call.
        synchronized (this) {
            if (farmIdQuery == null) {
                QueryBuilder<Field2> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.farmId.eq(null));
                farmIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter does not clash
        // with other callers; it is parameter 0 because the where clause has a single condition.
        Query<Field2> query = farmIdQuery.forCurrentThread();
        query.setParameter(0, farmId);
        return query.list();
    }

    /** Internal query for the fields that belong to an organization. */
    public List<Field2> queryByOrgId(String orgId) {
        // Same lazily built, per-thread pattern as queryByFarmId, on the text ORG_ID column.
        synchronized (this) {
            if (orgIdQuery == null) {
                QueryBuilder<Field2> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.orgId.eq(null));
                orgIdQuery = queryBuilder.build();
            }
        }
        Query<Field2> query = orgIdQuery.forCurrentThread();
        query.setParameter(0, orgId);
        return query.list();
    }
    /**
     * Column lists come in the order T, T0, T1, T2, and readFullEntity must step through the
     * blocks in that same order. The trailing space lets loadById and queryRaw append WHERE or
     * other clauses directly.
     */
    protected String buildSelectSql() {
        if (selectSql == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            // T0 is FARM, T1 is UNITS and T2 is ORGANIZATION, as the joins below declare.
            SqlUtils.appendColumns(builder, "T0", daoSession.getFarmDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getUnitsDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getOrganizationDao().getAllColumns());
            builder.append(" FROM FIELD T");
            // LEFT JOIN keeps a FIELD row even when no related row matches; that block's columns
            // are then all NULL.
            builder.append(" LEFT JOIN FARM T0 ON T.'FARM_ID'=T0.'_id'");
            builder.append(" LEFT JOIN UNITS T1 ON T.'UNIT_ID'=T1.'_id'");
            // Matches ORG_ID text on both sides rather than an _id.
            builder.append(" LEFT JOIN ORGANIZATION T2 ON T.'ORG_ID'=T2.'ORG_ID'");
            builder.append(' ');
            selectSql = builder.toString();
        }
        return selectSql;
    }

    /**
     * FIELD's block is read at offset 0 and each joined block at a running offset: FIELD has 19
     * columns, so FARM starts at 19, UNITS at 19 plus FARM's column count, and ORGANIZATION after
     * that. The lock flag reaches only loadCurrent; loadById passes true, and readAll passes false
     * because it already holds the scope lock.
     */
    protected Field2 readFullEntity(Cursor cursor, boolean lock) {
        Field2 entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;
        
        entity.setCrop(loadCurrentOther(daoSession.getFarmDao(), cursor, offset));

        // The offset must grow by exactly the column count of the block just read, or every later
        // block is read from the wrong columns.
        offset += daoSession.getFarmDao().getAllColumns().length;
        entity.setEquipment(loadCurrentOther(daoSession.getUnitsDao(), cursor, offset));

        offset += daoSession.getUnitsDao().getAllColumns().length;
        entity.setProduct(loadCurrentOther(daoSession.getOrganizationDao(), cursor, offset));

        return entity;
    }

    public Field2 loadById(Long key) {
        // Throws unless there is exactly one primary-key column, since the key is bound as a
        // single argument.
        assertSinglePk();
        // A null key returns null without querying.
        if (key != null) {
            StringBuilder builder = new StringBuilder(buildSelectSql());
            builder.append("WHERE ");
            // Adds T's _id compared with a ? placeholder, which keyArray fills with the key as
            // text, so key 42 is passed as "42".
            SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
            String sql = builder.toString();
            String[] keyArray = new String[] { key.toString() };
            Cursor cursor = db.rawQuery(sql, keyArray);
            try {
                // No row gives null, two or more rows throw with the count in the message, and
                // exactly one row is read with the lock taken.
                boolean available = cursor.moveToFirst();
                if (!available) {
                    return null;
                } else if (!cursor.isLast()) {
                    throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
                }
                return readFullEntity(cursor, true);
            } finally {
                // Runs on every path, including the early null return and the thrown exception.
                cursor.close();
            }
        }
        return null;
    }

    /** Reads all available rows from the given cursor and returns a list of new Field2 objects. */
    public List<Field2> readAll(Cursor cursor) {
        // Sized to the row count; an empty cursor returns this empty list without touching the
        // identity scope.
        List<Field2> list = new ArrayList<Field2>(cursor.getCount());
        if (cursor.moveToFirst()) {
            // The scope is locked once for the whole loop and sized for all rows in advance, which
            // is why readFullEntity is called with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(cursor.getCount());
            }
            try {
                do {
                    list.add(readFullEntity(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally frees the scope even when reading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }

    /**
     * Closes the cursor even when reading throws, so callers must not use it afterwards.
     */
    protected List<Field2> readAllAndClose(Cursor cursor) {
        try {
            return readAll(cursor);
        } finally {
            cursor.close();
        }
    }
    /**
     * where is appended right after the SELECT's trailing space, so it must start with a keyword
     * such as WHERE and refer to FIELD columns through alias T; each ? takes the next
     * selectionArg. For example, "WHERE T.'FARM_ID'=?" with "7" returns the fields whose FARM_ID
     * is 7, each with its joined rows.
     */
    public List<Field2> queryRaw(String where, String... selectionArg) {
        Cursor cursor = db.rawQuery(buildSelectSql() + where, selectionArg);
        return readAllAndClose(cursor);
    }
    
}
