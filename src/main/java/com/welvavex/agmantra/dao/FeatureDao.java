/*
 * Maps Feature objects to rows of the FEATURE table through greenDAO, and offers one cached query
 * that lists the rows with a given ORG_ID. The fourteen columns, including one BLOB, are created,
 * bound into statement slots 1 to 14 and read from cursor columns offset+0 to offset+13 in one
 * shared order. That order matches the Properties ordinals, so a change to any column must be made
 * in all of these places together. The key lives in the entity's featureId, which the insert
 * write-back and getKey both use.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Feature;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "FEATURE": the boundaries, areas, lines and flags recorded on a field, with their packed points and E6
 * bounding box.
 */
public class FeatureDao extends AbstractDao<Feature, Long> {

    public static final String TABLENAME = "FEATURE";

    /** Properties of entity Feature, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property area = new Property(1, Long.class, "area", false, "AREA");
        public final static Property ownerId = new Property(2, Long.class, "ownerId", false, "OWNER_ID");
        public final static Property rank = new Property(3, Integer.class, "rank", false, "RANK");
        public final static Property length = new Property(4, Long.class, "length", false, "LENGTH");
        public final static Property geometry = new Property(5, byte[].class, "geometry", false, "GEOMETRY");
        public final static Property maxX = new Property(6, Integer.class, "maxX", false, "MAX_X");
        public final static Property maxY = new Property(7, Integer.class, "maxY", false, "MAX_Y");
        public final static Property minX = new Property(8, Integer.class, "minX", false, "MIN_X");
        public final static Property minY = new Property(9, Integer.class, "minY", false, "MIN_Y");
        public final static Property serverId = new Property(10, String.class, "serverId", false, "SERVER_ID");
        public final static Property featureTypeId = new Property(11, Long.class, "featureTypeId", false, "FEATURE_TYPE_ID");
        public final static Property fieldId = new Property(12, Long.class, "fieldId", false, "FIELD_ID");
        public final static Property orgId = new Property(13, String.class, "orgId", false, "ORG_ID");
    }

    /**
     * Set only by the two-argument constructor; attachEntity passes it to each entity, or null
     * when the DAO was built without one.
     */
    private AppDaoSession daoSession;

    /**
     * Built on the first call to queryByOrganization and shared by all later calls on this DAO.
     */
    private Query<Feature> orgIdQuery;

    public FeatureDao(DaoConfig config) {
        super(config);
    }

    public FeatureDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating over an existing FEATURE table does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'FEATURE' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'AREA' INTEGER," + // 1: area
                "'OWNER_ID' INTEGER," + // 2: ownerId
                "'RANK' INTEGER," + // 3: rank
                "'LENGTH' INTEGER," + // 4: length
                "'GEOMETRY' BLOB," + // 5: geometry
                "'MAX_X' INTEGER," + // 6: maxX
                "'MAX_Y' INTEGER," + // 7: maxY
                "'MIN_X' INTEGER," + // 8: minX
                "'MIN_Y' INTEGER," + // 9: minY
                "'SERVER_ID' TEXT," + // 10: serverId
                "'FEATURE_TYPE_ID' INTEGER," + // 11: featureTypeId
                "'FIELD_ID' INTEGER," + // 12: fieldId
                "'ORG_ID' TEXT);"); // 13: orgId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FEATURE'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Feature entity) {
        // Fields that are null are skipped below, so clearing the reused statement first is what
        // stores them as NULL.
        stmt.clearBindings();

        // featureId is the key; left null, SQLite assigns the next AUTOINCREMENT value, and
        // updateKeyAfterInsert copies it back.
        Long featureId = entity.getFeatureId();
        if (featureId != null) {
            stmt.bindLong(1, featureId);
        }

        // Slots are filled by position: siteId goes to AREA, areaId to LENGTH, statusCode to
        // MAX_X, version to MAX_Y, sortOrder to MIN_X, flags to MIN_Y, label to SERVER_ID, typeId
        // to FEATURE_TYPE_ID and productCode to ORG_ID. queryByOrganization therefore matches on
        // getProductCode.
        Long siteId = entity.getSiteId();
        if (siteId != null) {
            stmt.bindLong(2, siteId);
        }

        Long ownerId = entity.getOwnerId();
        if (ownerId != null) {
            stmt.bindLong(3, ownerId);
        }

        Integer rank = entity.getRank();
        if (rank != null) {
            stmt.bindLong(4, rank);
        }

        Long areaId = entity.getAreaId();
        if (areaId != null) {
            stmt.bindLong(5, areaId);
        }

        byte[] geometry = entity.getGeometry();
        if (geometry != null) {
            // The bytes are stored as a BLOB and returned by getBlob; an empty array is stored as
            // a zero-length BLOB, which reads back as an empty array, not null.
            stmt.bindBlob(6, geometry);
        }

        Integer statusCode = entity.getStatusCode();
        if (statusCode != null) {
            stmt.bindLong(7, statusCode);
        }

        Integer version = entity.getVersion();
        if (version != null) {
            stmt.bindLong(8, version);
        }

        Integer sortOrder = entity.getSortOrder();
        if (sortOrder != null) {
            stmt.bindLong(9, sortOrder);
        }

        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.bindLong(10, flags);
        }

        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(11, label);
        }

        Long typeId = entity.getTypeId();
        if (typeId != null) {
            stmt.bindLong(12, typeId);
        }

        Long fieldId = entity.getFieldId();
        if (fieldId != null) {
            stmt.bindLong(13, fieldId);
        }

        String productCode = entity.getProductCode();
        if (productCode != null) {
            stmt.bindString(14, productCode);
        }
    }

    @Override
    protected void attachEntity(Feature entity) {
        super.attachEntity(entity);
        // Runs after the base class has handled the entity, then hands it the stored session
        // through setSession.
        entity.setSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 is the key; offset lets this read a Feature whose columns begin later in a
        // joined cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Feature readEntity(Cursor cursor, int offset) {
        // Arguments follow the column order, and each NULL column becomes a null argument rather
        // than 0.
        return new Feature(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // featureId
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // siteId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // ownerId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // rank
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // areaId
            cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5), // geometry
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // statusCode
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // version
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // sortOrder
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // flags
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // label
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // typeId
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // fieldId
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // productCode
        );
    }

    @Override
    public void readEntity(Cursor cursor, Feature entity, int offset) {
        // Fills an existing instance in place, using the same fourteen columns and order as the
        // constructor call above.
        entity.setFeatureId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSiteId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setOwnerId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setRank(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setAreaId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setGeometry(cursor.isNull(offset + 5) ? null : cursor.getBlob(offset + 5));
        entity.setStatusCode(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setVersion(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setSortOrder(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setFlags(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setLabel(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTypeId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setFieldId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setProductCode(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
    }

    @Override
    protected Long updateKeyAfterInsert(Feature entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY, so the row id is the key, and it is stored into featureId
        // rather than a field named id.
        entity.setFeatureId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Feature entity) {
        // A null entity, or one whose featureId has not been set yet, yields a null key.
        return entity != null ? entity.getFeatureId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class modify entities in place, as the featureId write-back
        // and the in-place readEntity do.
        return true;
    }

    /** Internal query for the Feature rows of one orgId. */
    public List<Feature> queryByOrganization(String orgId) {
        // Only the one-time build is locked, so concurrent first calls still produce a single
        // shared query.
        synchronized (this) {
            if (orgIdQuery == null) {
                QueryBuilder<Feature> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the value passed by the caller is set on
                // each call below.
                queryBuilder.where(Properties.orgId.eq(null));
                orgIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns the calling thread's own copy, so setting the parameter cannot
        // clash with another thread.
        Query<Feature> query = orgIdQuery.forCurrentThread();
        query.setParameter(0, orgId);
        // Loads every matching row into a list; no match gives an empty list.
        return query.list();
    }

}
