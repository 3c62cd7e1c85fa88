/*
 * Maps FeatureAttribute objects to rows of a four-column SQLite table of attribute values, each
 * row pointing at a feature and at an attribute definition through plain integer ids. createTable
 * and dropTable run raw DDL, bindValues fills an insert or update statement, the readEntity
 * overloads turn a cursor row back into an object, and updateKeyAfterInsert writes the generated
 * row id into the entity. The Properties ordinals, the CREATE TABLE text, the bind indices and the
 * cursor offsets all share one column order, so a column change has to touch all four.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.FeatureAttribute;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ATTRIBUTE_ENTITY": the attribute values entered for each feature.
 */
public class AttributeEntityDao extends AbstractDao<FeatureAttribute, Long> {

    public static final String TABLENAME = "ATTRIBUTE_ENTITY";

    /** Properties of entity FeatureAttribute, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property value = new Property(1, String.class, "value", false, "VALUE");
        public final static Property featureId = new Property(2, Long.class, "featureId", false, "FEATURE_ID");
        public final static Property attributeInfoId = new Property(3, Long.class, "attributeInfoId", false, "ATTRIBUTE_INFO_ID");
    }

    /**
     * Session given to each entity in attachEntity; it stays null when the one-argument
     * constructor is used, and then entities are attached to null.
     */
    private AppDaoSession daoSession;

    public AttributeEntityDao(DaoConfig config) {
        super(config);
    }

    public AttributeEntityDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // a database that already has the table does nothing instead of failing with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ATTRIBUTE_ENTITY' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'VALUE' TEXT," + // 1: value
                "'FEATURE_ID' INTEGER," + // 2: featureId
                "'ATTRIBUTE_INFO_ID' INTEGER);"); // 3: attributeInfoId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ATTRIBUTE_ENTITY'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FeatureAttribute entity) {
        // The statement object is reused from one entity to the next, so the previous bindings are
        // cleared first; every field skipped below because it is null then goes in as SQL NULL
        // rather than the last entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves slot 1 unbound, so on insert SQLite's AUTOINCREMENT picks the next row
        // id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(2, value);
        }

        Long featureId = entity.getFeatureId();
        if (featureId != null) {
            stmt.bindLong(3, featureId);
        }

        Long attributeInfoId = entity.getAttributeInfoId();
        if (attributeInfoId != null) {
            stmt.bindLong(4, attributeInfoId);
        }
    }

    @Override
    protected void attachEntity(FeatureAttribute entity) {
        super.attachEntity(entity);
        entity.attachSession(daoSession);
    }

    /**
     * The key is the first column of this entity's part of the cursor; the offset lets the same
     * code read joined rows whose columns for this table start after 0.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public FeatureAttribute readEntity(Cursor cursor, int offset) {
        return new FeatureAttribute(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // value
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // featureId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // attributeInfoId
        );
    }

    @Override
    public void readEntity(Cursor cursor, FeatureAttribute entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setFeatureId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setAttributeInfoId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    /**
     * Copies the row id SQLite assigned back into the entity, so getKey returns it from then on
     * and a later update targets that row.
     */
    @Override
    protected Long updateKeyAfterInsert(FeatureAttribute entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FeatureAttribute entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
