/*
 * Stores Link objects in a two-column SQLite table through greenDAO's AbstractDao. getLinkId binds
 * to _id at index 1 and getLinkName to NAME at index 2, and readEntity reads them back from cursor
 * offsets offset+0 and offset+1. Inserted rows get their id from SQLite, which
 * updateKeyAfterInsert writes into the Link.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Link;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "LANGUAGE": the languages the templates are written in.
 */
public class LanguageDao extends AbstractDao<Link, Long> {

    public static final String TABLENAME = "LANGUAGE";

    /** Properties of entity Link, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
    }

    public LanguageDao(DaoConfig config) {
        super(config);
    }

    public LanguageDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only two columns exist here, so Properties, bindValues and both readEntity methods index
        // just positions 0 and 1.
        db.execSQL("CREATE TABLE " + constraint + "'LANGUAGE' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT);"); // 1: name
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LANGUAGE'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Link entity) {
        // Clearing before binding makes a null id or name bind as NULL rather than keep the prior
        // entity's value; a NULL _id then lets AUTOINCREMENT choose the id.
        stmt.clearBindings();

        Long linkId = entity.getLinkId();
        if (linkId != null) {
            stmt.bindLong(1, linkId);
        }

        String linkName = entity.getLinkName();
        if (linkName != null) {
            stmt.bindString(2, linkName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Link readEntity(Cursor cursor, int offset) {
        // offset lets the same code read Link columns from a wider cursor, e.g. offset 2 reads _id
        // at column 2 and NAME at column 3.
        return new Link(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // linkId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // linkName
        );
    }

    @Override
    public void readEntity(Cursor cursor, Link entity, int offset) {
        entity.setLinkId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLinkName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
    }

    @Override
    protected Long updateKeyAfterInsert(Link entity, long rowId) {
        entity.setLinkId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Link entity) {
        // Returns null for a null Link and for one whose id has not been assigned yet.
        return entity != null ? entity.getLinkId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true lets the base class write the generated id into the Link after insert.
        return true;
    }

}
