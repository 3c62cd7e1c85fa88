/*
 * Maps FeatureType objects to rows of a three-column SQLite table for the greenDAO base class. The
 * base class calls bindValues to fill insert and update statements, readKey and readEntity to
 * rebuild objects from a cursor, and updateKeyAfterInsert to store the generated id back. The
 * column order id, NAME, RANK is shared by bind indices 1 to 3 and cursor offsets offset+0 to
 * offset+2, so createTable, Properties, bindValues and both readEntity methods have to change
 * together.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.FeatureType;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FEATURE_TYPE": the geometry types of features (1 boundary, 2 area, 3 line, 4 flag).
 */
public class FeatureTypeDao extends AbstractDao<FeatureType, Long> {

    public static final String TABLENAME = "FEATURE_TYPE";

    /** Properties of entity FeatureType, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property rank = new Property(2, Integer.class, "rank", false, "RANK");
    }

    public FeatureTypeDao(DaoConfig config) {
        super(config);
    }

    public FeatureTypeDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this against a database that already holds the table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'FEATURE_TYPE' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'RANK' INTEGER);"); // 2: rank
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FEATURE_TYPE'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FeatureType entity) {
        // The compiled statement is reused between entities; clearing first makes each value
        // skipped below bind as NULL rather than keep the previous entity's value.
        stmt.clearBindings();

        Long typeId = entity.getTypeId();
        // A null id leaves index 1 NULL, so SQLite's AUTOINCREMENT assigns the next row id on
        // insert.
        if (typeId != null) {
            stmt.bindLong(1, typeId);
        }

        String typeName = entity.getTypeName();
        if (typeName != null) {
            stmt.bindString(2, typeName);
        }

        Integer typeRank = entity.getTypeRank();
        if (typeRank != null) {
            stmt.bindLong(3, typeRank);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public FeatureType readEntity(Cursor cursor, int offset) {
        // Each column is null-checked first because getLong and getInt return primitives and
        // cannot yield null.
        return new FeatureType(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // typeId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // typeName
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // typeRank
        );
    }

    @Override
    public void readEntity(Cursor cursor, FeatureType entity, int offset) {
        entity.setTypeId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTypeName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTypeRank(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(FeatureType entity, long rowId) {
        // Writes the row id SQLite chose into the entity, so getKey afterwards returns it for
        // updates and deletes.
        entity.setTypeId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(FeatureType entity) {
        return entity != null ? entity.getTypeId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
