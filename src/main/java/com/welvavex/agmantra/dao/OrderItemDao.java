/*
 * Maps imagery order items to and from the ORDER_ITEM table for the greenDAO base class, which
 * calls these overrides when it inserts, loads, refreshes and keys entities. The table has fifteen
 * columns, and the Properties ordinals, the createTable column list, the bindValues indexes and
 * the readEntity offsets all follow that one order. On write, null fields are left unbound so they
 * are stored as NULL. On read, a NULL column becomes a null field. Dates are stored as INTEGER
 * millisecond values, and the AUTOINCREMENT key is copied back into the entity after insert.
 * Loaded entities receive the session held by this DAO.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.WorkItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/**
 * DAO for table "ORDER_ITEM": imagery order items.
 */
public class OrderItemDao extends AbstractDao<WorkItem, Long> {

    /**
     * Same name as the one written literally into createTable's SQL, so a rename must change both.
     */
    public static final String TABLENAME = "ORDER_ITEM";

    /** Properties of entity WorkItem, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        /**
         * Only the primary-key property; its column _id is the AUTOINCREMENT integer key, so a
         * row's id equals its SQLite rowid.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property parentId = new Property(1, Long.class, "parentId", false, "PARENT_ID");
        public final static Property cropId = new Property(2, Long.class, "cropId", false, "CROP_ID");
        public final static Property sequence = new Property(3, Integer.class, "sequence", false, "SEQUENCE");
        public final static Property fieldId = new Property(4, Long.class, "fieldId", false, "FIELD_ID");
        public final static Property seasonId = new Property(5, Long.class, "seasonId", false, "SEASON_ID");
        public final static Property name = new Property(6, String.class, "name", false, "NAME");
        public final static Property notes = new Property(7, String.class, "notes", false, "NOTES");
        public final static Property cropSeasonId = new Property(8, Long.class, "cropSeasonId", false, "CROP_SEASON_ID");
        public final static Property type = new Property(9, String.class, "type", false, "TYPE");
        public final static Property status = new Property(10, Integer.class, "status", false, "STATUS");
        /**
         * Backed by the REAL column. bindValues fills bind index 12 from the entity's area getter,
         * and both readEntity forms read it from offset 11 into the area slot.
         */
        public final static Property amount = new Property(11, Double.class, "amount", false, "AMOUNT");
        /**
         * Both date properties are INTEGER columns holding Date.getTime() milliseconds, not text.
         */
        public final static Property startDate = new Property(12, java.util.Date.class, "startDate", false, "START_DATE");
        public final static Property endDate = new Property(13, java.util.Date.class, "endDate", false, "END_DATE");
        public final static Property comment = new Property(14, String.class, "comment", false, "COMMENT");
    }

    /**
     * Set only by the two-argument constructor. After the one-argument constructor it stays null,
     * and attachEntity passes it on as it is.
     */
    private AppDaoSession daoSession;

    public OrderItemDao(DaoConfig config) {
        super(config);
    }

    public OrderItemDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement starts "CREATE TABLE IF NOT EXISTS 'ORDER_ITEM' (",
        // so running it on a database that already has the table does nothing. With false, SQLite
        // raises an error in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals, because rows are read back by
        // position (offset + n) and not by column name.
        db.execSQL("CREATE TABLE " + constraint + "'ORDER_ITEM' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'PARENT_ID' INTEGER," + // 1: parentId
                "'CROP_ID' INTEGER," + // 2: cropId
                "'SEQUENCE' INTEGER," + // 3: sequence
                "'FIELD_ID' INTEGER," + // 4: fieldId
                "'SEASON_ID' INTEGER," + // 5: seasonId
                "'NAME' TEXT," + // 6: name
                "'NOTES' TEXT," + // 7: notes
                "'CROP_SEASON_ID' INTEGER," + // 8: cropSeasonId
                "'TYPE' TEXT," + // 9: type
                "'STATUS' INTEGER," + // 10: status
                "'AMOUNT' REAL," + // 11: amount
                "'START_DATE' INTEGER," + // 12: startDate
                "'END_DATE' INTEGER," + // 13: endDate
                "'COMMENT' TEXT);"); // 14: comment
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, WorkItem entity) {
        // The base class can reuse one compiled statement. A field skipped below for being null
        // must not keep the value bound for the previous entity; parameters left unbound after
        // clearing are written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so on insert SQLite picks the next AUTOINCREMENT
            // value.
            stmt.bindLong(1, id);
        }

        Long parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindLong(2, parentId);
        }

        Long cropId = entity.getCropId();
        if (cropId != null) {
            stmt.bindLong(3, cropId);
        }

        Integer sequence = entity.getSequence();
        if (sequence != null) {
            // The Integer is widened to long for binding. For example, 3 is stored as INTEGER 3
            // and read back with getInt.
            stmt.bindLong(4, sequence);
        }

        Long fieldId = entity.getFieldId();
        if (fieldId != null) {
            stmt.bindLong(5, fieldId);
        }

        Long seasonId = entity.getSeasonId();
        if (seasonId != null) {
            stmt.bindLong(6, seasonId);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(7, name);
        }

        String notes = entity.getNotes();
        if (notes != null) {
            stmt.bindString(8, notes);
        }

        Long cropSeasonId = entity.getCropSeasonId();
        if (cropSeasonId != null) {
            stmt.bindLong(9, cropSeasonId);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(10, type);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(11, status);
        }

        Double area = entity.getArea();
        if (area != null) {
            // The area value goes into the AMOUNT column at bind index 12, matching offset 11 on
            // read.
            stmt.bindDouble(12, area);
        }

        Date startDate = entity.getStartDate();
        if (startDate != null) {
            // Stored as epoch milliseconds; readEntity rebuilds an equal Date with new Date(long).
            stmt.bindLong(13, startDate.getTime());
        }

        Date endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindLong(14, endDate.getTime());
        }

        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(15, comment);
        }
    }

    @Override
    protected void attachEntity(WorkItem entity) {
        super.attachEntity(entity);
        // The base class registers the entity first, then the entity is given this DAO's session.
        entity.attachSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the given offset, for example to look up an already-loaded
        // entity before building a new one. A NULL key gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public WorkItem readEntity(Cursor cursor, int offset) {
        // Offset lets the entity's columns start partway into a wider row. With offset 3, id is
        // read from column 3 and comment from column 17. Each isNull check keeps NULL as null
        // instead of the 0, 0.0 or empty value the getters would give.
        return new WorkItem(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // parentId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // cropId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // sequence
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // fieldId
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // seasonId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // notes
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // cropSeasonId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // type
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // status
            cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11), // area
            cursor.isNull(offset + 12) ? null : new Date(cursor.getLong(offset + 12)), // startDate
            cursor.isNull(offset + 13) ? null : new Date(cursor.getLong(offset + 13)), // endDate
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // comment
        );
    }

    @Override
    public void readEntity(Cursor cursor, WorkItem entity, int offset) {
        // In-place variant used to refresh an existing object. It overwrites every field, and a
        // NULL column clears the field to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setParentId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setCropId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setSequence(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setFieldId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setSeasonId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setNotes(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCropSeasonId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setStatus(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setArea(cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11));
        // A NULL column gives a null Date, never a Date at zero milliseconds.
        entity.setStartDate(cursor.isNull(offset + 12) ? null : new Date(cursor.getLong(offset + 12)));
        entity.setEndDate(cursor.isNull(offset + 13) ? null : new Date(cursor.getLong(offset + 13)));
        entity.setComment(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
    }

    @Override
    protected Long updateKeyAfterInsert(WorkItem entity, long rowId) {
        // Because _id is the rowid alias, the rowid SQLite returns is the new key. An insert that
        // gets rowId 42 sets id 42 and returns 42.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(WorkItem entity) {
        // A null entity gives a null key instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Declares the entity mutable, which fits updateKeyAfterInsert and the in-place
        // readEntity, since both write into the entity.
        return true;
    }

}
