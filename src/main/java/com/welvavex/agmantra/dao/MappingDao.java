/*
 * Persists Sample objects in a seven-column SQLite table through greenDAO's AbstractDao. Apart
 * from the id, every column is an INTEGER filled from one Integer getter of Sample, in positional
 * order: rangeStart, rangeEnd, minValue, maxValue, stepSize and sampleCount go to MAPPING_ID,
 * NEXT_MAPPING_ID, ATTRIBUTE_INFO_ID, NAME_ID, SOURCE_ID and TYPE. bindValues uses indices 1 to 7
 * and the readEntity methods use offsets offset+0 to offset+6, so reordering any one of
 * createTable, Properties, bindValues or readEntity breaks the mapping.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Sample;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "MAPPING": the links between template attributes, pick lists and samples.
 */
public class MappingDao extends AbstractDao<Sample, Long> {

    public static final String TABLENAME = "MAPPING";

    /** Properties of entity Sample, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property mappingId = new Property(1, Integer.class, "mappingId", false, "MAPPING_ID");
        public final static Property nextMappingId = new Property(2, Integer.class, "nextMappingId", false, "NEXT_MAPPING_ID");
        public final static Property attributeInfoId = new Property(3, Integer.class, "attributeInfoId", false, "ATTRIBUTE_INFO_ID");
        public final static Property nameId = new Property(4, Integer.class, "nameId", false, "NAME_ID");
        public final static Property sourceId = new Property(5, Integer.class, "sourceId", false, "SOURCE_ID");
        public final static Property type = new Property(6, Integer.class, "type", false, "TYPE");
    }

    public MappingDao(DaoConfig config) {
        super(config);
    }

    public MappingDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // All six non-key columns are INTEGER and may be NULL, matching the nullable Integer
        // fields of the entity.
        db.execSQL("CREATE TABLE " + constraint + "'MAPPING' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'MAPPING_ID' INTEGER," + // 1: mappingId
                "'NEXT_MAPPING_ID' INTEGER," + // 2: nextMappingId
                "'ATTRIBUTE_INFO_ID' INTEGER," + // 3: attributeInfoId
                "'NAME_ID' INTEGER," + // 4: nameId
                "'SOURCE_ID' INTEGER," + // 5: sourceId
                "'TYPE' INTEGER);"); // 6: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAPPING'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Sample entity) {
        // Clearing is needed because each of the seven values is bound only when non-null; without
        // it a null field would reuse the previous Sample's value at that index.
        stmt.clearBindings();

        Long entityId = entity.getEntityId();
        if (entityId != null) {
            // A null entityId leaves _id NULL so AUTOINCREMENT assigns it.
            stmt.bindLong(1, entityId);
        }

        Integer rangeStart = entity.getRangeStart();
        if (rangeStart != null) {
            // Integers are unboxed and widened to long for binding; readEntity narrows them back
            // with getInt, so the values round-trip unchanged.
            stmt.bindLong(2, rangeStart);
        }

        Integer rangeEnd = entity.getRangeEnd();
        if (rangeEnd != null) {
            stmt.bindLong(3, rangeEnd);
        }

        Integer minValue = entity.getMinValue();
        if (minValue != null) {
            stmt.bindLong(4, minValue);
        }

        Integer maxValue = entity.getMaxValue();
        if (maxValue != null) {
            stmt.bindLong(5, maxValue);
        }

        Integer stepSize = entity.getStepSize();
        if (stepSize != null) {
            stmt.bindLong(6, stepSize);
        }

        Integer sampleCount = entity.getSampleCount();
        if (sampleCount != null) {
            // sampleCount is the last bind index, 7, the TYPE column.
            stmt.bindLong(7, sampleCount);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Sample readEntity(Cursor cursor, int offset) {
        // With offset 0 the constructor gets columns 0 to 6; in a join where this table's columns
        // start at 4, it reads columns 4 to 10.
        return new Sample(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // entityId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // rangeStart
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // rangeEnd
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // minValue
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // maxValue
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // stepSize
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6) // sampleCount
        );
    }

    @Override
    public void readEntity(Cursor cursor, Sample entity, int offset) {
        // Refills an existing Sample in place from the same seven positions, leaving a field null
        // whenever its column is NULL.
        entity.setEntityId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRangeStart(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setRangeEnd(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setMinValue(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setMaxValue(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStepSize(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setSampleCount(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(Sample entity, long rowId) {
        // Writes the row id SQLite generated into entityId so later updates and deletes through
        // getKey hit this row.
        entity.setEntityId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Sample entity) {
        // Null for a null Sample or one that has not been inserted.
        return entity != null ? entity.getEntityId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true lets the base class call updateKeyAfterInsert once the insert returns.
        return true;
    }

}
