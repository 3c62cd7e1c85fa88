/*
 * Persists Memo objects as rows of a three-column SQLite table for greenDAO's AbstractDao, with
 * getMemoId, getMemoText and getMemoRank mapped to _id, NAME and RANK in that order. The base
 * class calls bindValues when writing and readEntity or readKey when reading. After an insert it
 * calls updateKeyAfterInsert so the Memo carries its new row id.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Memo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "JOB_TYPE": the job types (1 boundary, 2 scouting).
 */
public class JobTypeDao extends AbstractDao<Memo, Long> {

    public static final String TABLENAME = "JOB_TYPE";

    /** Properties of entity Memo, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property rank = new Property(2, Integer.class, "rank", false, "RANK");
    }

    public JobTypeDao(DaoConfig config) {
        super(config);
    }

    public JobTypeDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is declared INTEGER PRIMARY KEY, so it is SQLite's row id and the value returned
        // from an insert.
        db.execSQL("CREATE TABLE " + constraint + "'JOB_TYPE' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'RANK' INTEGER);"); // 2: rank
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'JOB_TYPE'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Memo entity) {
        // Clearing first matters because each field below is bound only when non-null; a skipped
        // index must end up NULL, not hold the prior entity's value.
        stmt.clearBindings();

        Long memoId = entity.getMemoId();
        // A null memo id lets AUTOINCREMENT pick the id; a set id writes that exact row.
        if (memoId != null) {
            stmt.bindLong(1, memoId);
        }

        String memoText = entity.getMemoText();
        if (memoText != null) {
            stmt.bindString(2, memoText);
        }

        Integer memoRank = entity.getMemoRank();
        if (memoRank != null) {
            stmt.bindLong(3, memoRank);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Memo readEntity(Cursor cursor, int offset) {
        // Null checks precede getLong and getInt because those return primitives; a NULL RANK
        // therefore becomes a null memoRank, not a number.
        return new Memo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // memoId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // memoText
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // memoRank
        );
    }

    @Override
    public void readEntity(Cursor cursor, Memo entity, int offset) {
        entity.setMemoId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMemoText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMemoRank(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(Memo entity, long rowId) {
        // Stores the id SQLite assigned, e.g. 1 for the first null-id insert into a newly created
        // table, in the Memo and returns it as the key.
        entity.setMemoId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Memo entity) {
        return entity != null ? entity.getMemoId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true makes the base class call updateKeyAfterInsert after an insert instead of leaving
        // the Memo without its id.
        return true;
    }

}
