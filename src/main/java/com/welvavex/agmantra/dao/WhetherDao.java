/*
 * Maps AttributeRecord entities, each a name with an integer type, to the three-column WHETHER
 * table for the greenDAO base class, which writes rows through bindValues and reads them through
 * readKey and readEntity. Column n is ordinal n in Properties, bind index n + 1 and cursor column
 * offset + n, so those four places change together.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.AttributeRecord;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "WHETHER": weather conditions.
 */
public class WhetherDao extends AbstractDao<AttributeRecord, Long> {

    public static final String TABLENAME = "WHETHER";

    /** Properties of entity AttributeRecord, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property type = new Property(2, Integer.class, "type", false, "TYPE");
    }

    public WhetherDao(DaoConfig config) {
        super(config);
    }

    public WhetherDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'WHETHER' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'TYPE' INTEGER);"); // 2: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WHETHER'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AttributeRecord entity) {
        // The statement is reused across entities; clearing first leaves a null field as SQL NULL
        // instead of the previous record's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, so an insert gets a new row id from SQLite.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Integer type = entity.getType();
        if (type != null) {
            // TYPE is an Integer widened to long for bindLong and read back with getInt.
            stmt.bindLong(3, type);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public AttributeRecord readEntity(Cursor cursor, int offset) {
        // Reads columns offset to offset + 2; with offset 0 the id is column 0, the name column 1
        // and the type column 2, each NULL becoming a null field.
        return new AttributeRecord(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // type
        );
    }

    @Override
    public void readEntity(Cursor cursor, AttributeRecord entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(AttributeRecord entity, long rowId) {
        // Writes the assigned row id back into the record so later updates find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AttributeRecord entity) {
        // A null entity yields a null key rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
