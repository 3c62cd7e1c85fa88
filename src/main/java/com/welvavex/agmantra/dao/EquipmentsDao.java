/*
 * Maps MeasureUnit objects to rows of the EQUIPMENTS table through greenDAO. createTable and
 * dropTable manage the four-column table. bindValues writes an entity into statement slots 1 to 4,
 * and the two readEntity methods read cursor columns offset+0 to offset+3 in the same order. This
 * DAO stores no session and attaches none to its entities.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.MeasureUnit;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "EQUIPMENTS": equipments.
 */
public class EquipmentsDao extends AbstractDao<MeasureUnit, Long> {

    public static final String TABLENAME = "EQUIPMENTS";

    /** Properties of entity MeasureUnit, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property precision = new Property(2, Integer.class, "precision", false, "PRECISION");
        public final static Property sortOrder = new Property(3, Integer.class, "sortOrder", false, "SORT_ORDER");
    }

    public EquipmentsDao(DaoConfig config) {
        super(config);
    }

    public EquipmentsDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, running this against a table that already exists makes execSQL
        // throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'EQUIPMENTS' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'PRECISION' INTEGER," + // 2: precision
                "'SORT_ORDER' INTEGER);"); // 3: sortOrder
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true a missing table is not an error; with false, execSQL throws when the
        // table is absent.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EQUIPMENTS'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MeasureUnit entity) {
        // Null fields are skipped below, so clearing the reused statement first is what makes them
        // NULL rather than values left from an earlier row.
        stmt.clearBindings();

        // A null id leaves slot 1 NULL, so SQLite assigns the next key for the AUTOINCREMENT
        // column, and updateKeyAfterInsert then writes it back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Integer precision = entity.getPrecision();
        if (precision != null) {
            stmt.bindLong(3, precision);
        }

        Integer sortOrder = entity.getSortOrder();
        if (sortOrder != null) {
            stmt.bindLong(4, sortOrder);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 is the key; offset allows reading an entity whose columns start later in a
        // joined cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public MeasureUnit readEntity(Cursor cursor, int offset) {
        // Each NULL column becomes a null argument rather than 0; non-null columns are read with
        // the getter that matches the Property type.
        return new MeasureUnit(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // precision
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // sortOrder
        );
    }

    @Override
    public void readEntity(Cursor cursor, MeasureUnit entity, int offset) {
        // Refills an existing instance in place, using the same column order as the constructor
        // call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPrecision(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setSortOrder(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(MeasureUnit entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so an inserted object can later be
        // found by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(MeasureUnit entity) {
        // A null entity yields a null key, as does an entity that has not been inserted yet.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class modify entities in place, which the key write-back
        // above and the in-place readEntity rely on.
        return true;
    }

}
