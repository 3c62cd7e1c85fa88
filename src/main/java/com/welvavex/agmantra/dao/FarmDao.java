/*
 * Maps Farm objects to rows of the FARM table through greenDAO, and offers one cached query that
 * lists the rows with a given ORG_ID. The ten columns are created, bound into statement slots 1 to
 * 10 and read from cursor columns offset+0 to offset+9 in one shared order, which the Properties
 * ordinals also follow. When the DAO is built with a session, that session is attached to every
 * entity the base class attaches.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Farm;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "FARM": the farms of a client.
 */
public class FarmDao extends AbstractDao<Farm, Long> {

    public static final String TABLENAME = "FARM";

    /** Properties of entity Farm, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property locked = new Property(2, Integer.class, "locked", false, "LOCKED");
        public final static Property deleted = new Property(3, Integer.class, "deleted", false, "DELETED");
        public final static Property isServerdata = new Property(4, Boolean.class, "isServerdata", false, "IS_SERVERDATA");
        public final static Property status = new Property(5, Integer.class, "status", false, "STATUS");
        public final static Property serverId = new Property(6, Long.class, "serverId", false, "SERVER_ID");
        public final static Property isRetired = new Property(7, Boolean.class, "isRetired", false, "IS_RETIRED");
        public final static Property clientId = new Property(8, Long.class, "clientId", false, "CLIENT_ID");
        public final static Property orgId = new Property(9, String.class, "orgId", false, "ORG_ID");
    }

    /**
     * Set only by the two-argument constructor; otherwise attachEntity passes null to the entity.
     */
    private AppDaoSession daoSession;

    /**
     * Built lazily by queryByOrganization, then reused for every later call on this DAO.
     */
    private Query<Farm> orgIdQuery;

    public FarmDao(DaoConfig config) {
        super(config);
    }

    public FarmDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, re-creating an existing table is silently skipped instead of
        // raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'FARM' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'LOCKED' INTEGER," + // 2: locked
                "'DELETED' INTEGER," + // 3: deleted
                "'IS_SERVERDATA' INTEGER," + // 4: isServerdata
                "'STATUS' INTEGER," + // 5: status
                "'SERVER_ID' INTEGER," + // 6: serverId
                "'IS_RETIRED' INTEGER," + // 7: isRetired
                "'CLIENT_ID' INTEGER," + // 8: clientId
                "'ORG_ID' TEXT);"); // 9: orgId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL throw.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FARM'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Farm entity) {
        // Null fields are skipped below, so clearing the reused statement is what leaves them NULL
        // instead of holding the previous row's values.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        // Slots are filled by position: areaHa goes to LOCKED, elevation to DELETED, irrigated to
        // IS_SERVERDATA, farmType to STATUS, ownerId to SERVER_ID, archived to IS_RETIRED and
        // regionCode to ORG_ID. queryByOrganization therefore matches the value of getRegionCode.
        Integer areaHa = entity.getAreaHa();
        if (areaHa != null) {
            stmt.bindLong(3, areaHa);
        }

        Integer elevation = entity.getElevation();
        if (elevation != null) {
            stmt.bindLong(4, elevation);
        }

        Boolean irrigated = entity.getIrrigated();
        if (irrigated != null) {
            // true is stored as 1, false as 0 and null as NULL; on read, NULL stays null and any
            // nonzero value becomes true.
            stmt.bindLong(5, irrigated ? 1L: 0L);
        }

        Integer farmType = entity.getFarmType();
        if (farmType != null) {
            stmt.bindLong(6, farmType);
        }

        Long ownerId = entity.getOwnerId();
        if (ownerId != null) {
            stmt.bindLong(7, ownerId);
        }

        Boolean archived = entity.getArchived();
        if (archived != null) {
            stmt.bindLong(8, archived ? 1L: 0L);
        }

        Long clientId = entity.getClientId();
        if (clientId != null) {
            stmt.bindLong(9, clientId);
        }

        String regionCode = entity.getRegionCode();
        if (regionCode != null) {
            stmt.bindString(10, regionCode);
        }
    }

    @Override
    protected void attachEntity(Farm entity) {
        super.attachEntity(entity);
        // Runs after the base class has handled the entity, then gives it the session stored at
        // construction.
        entity.attachSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 holds the key; offset shifts every read when this entity's columns do not start
        // at the cursor's first column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Farm readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order exactly; each NULL column becomes a null argument
        // rather than 0 or false.
        return new Farm(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // areaHa
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // elevation
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // irrigated
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // farmType
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // ownerId
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // archived
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // clientId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // regionCode
        );
    }

    @Override
    public void readEntity(Cursor cursor, Farm entity, int offset) {
        // Updates an existing Farm in place, reading the same ten columns in the same order as the
        // constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAreaHa(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setElevation(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setIrrigated(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setFarmType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setOwnerId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setArchived(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setClientId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setRegionCode(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
    }

    @Override
    protected Long updateKeyAfterInsert(Farm entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY, so SQLite's row id equals the key, and writing it back
        // gives a newly inserted farm its id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Farm entity) {
        // Returns null for a null entity, or for one whose id has not been set yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class modify entities in place, which the key write-back
        // and the in-place readEntity depend on.
        return true;
    }

    /** Internal query for the Farm rows of one orgId. */
    public List<Farm> queryByOrganization(String orgId) {
        // The lock covers only the one-time build, so concurrent first calls create a single
        // shared query.
        synchronized (this) {
            if (orgIdQuery == null) {
                QueryBuilder<Farm> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; each call sets the real value below.
                queryBuilder.where(Properties.orgId.eq(null));
                orgIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own copy, so the setParameter below cannot race
        // with another caller.
        Query<Farm> query = orgIdQuery.forCurrentThread();
        query.setParameter(0, orgId);
        // Runs the query and returns every matching row at once; an orgId that matches no row
        // gives an empty list.
        return query.list();
    }

}
