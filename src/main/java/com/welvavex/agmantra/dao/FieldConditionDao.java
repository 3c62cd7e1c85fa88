/*
 * Stores Tag objects in a three-column SQLite table through greenDAO's AbstractDao. getTagId,
 * getTagName and getTagRank feed bind indices 1 to 3, and the readEntity methods return cursor
 * columns offset+0 to offset+2 through the Tag constructor or setters. Inserts get their id from
 * SQLite, and updateKeyAfterInsert copies it back so later updates and deletes can find the row
 * via getKey.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Tag;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FIELD_CONDITION": field conditions.
 */
public class FieldConditionDao extends AbstractDao<Tag, Long> {

    public static final String TABLENAME = "FIELD_CONDITION";

    /** Properties of entity Tag, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property rank = new Property(2, Integer.class, "rank", false, "RANK");
    }

    public FieldConditionDao(DaoConfig config) {
        super(config);
    }

    public FieldConditionDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column list must stay in the order used by Properties, bindValues and readEntity,
        // since all of them index columns by position.
        db.execSQL("CREATE TABLE " + constraint + "'FIELD_CONDITION' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'RANK' INTEGER);"); // 2: rank
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FIELD_CONDITION'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Tag entity) {
        // Without clearing, a null tag name would keep whatever string the previous entity bound
        // at index 2.
        stmt.clearBindings();

        Long tagId = entity.getTagId();
        if (tagId != null) {
            stmt.bindLong(1, tagId);
        }

        String tagName = entity.getTagName();
        if (tagName != null) {
            stmt.bindString(2, tagName);
        }

        Integer tagRank = entity.getTagRank();
        // Rank is unboxed and widened to long for binding; readEntity narrows it back with getInt.
        if (tagRank != null) {
            stmt.bindLong(3, tagRank);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this table's columns begin in the cursor: 0 for a plain query, or e.g. 3
        // when three columns of another table come first, giving _id at 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Tag readEntity(Cursor cursor, int offset) {
        return new Tag(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // tagId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // tagName
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // tagRank
        );
    }

    @Override
    public void readEntity(Cursor cursor, Tag entity, int offset) {
        // Refills an existing Tag in place, so the caller's reference sees the row's current
        // values.
        entity.setTagId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTagName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTagRank(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(Tag entity, long rowId) {
        entity.setTagId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Tag entity) {
        // Null both for a null argument and for a Tag not yet inserted.
        return entity != null ? entity.getTagId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
