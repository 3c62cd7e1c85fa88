/*
 * Persists PickList entries in the PICK_LIST table through the greenDAO base class. Each entry
 * holds a name, a reference, an attribute-info id, a sort name, a value, a default value and a
 * group id. Eight columns keep one order shared by Properties, createTable, bindValues and
 * readEntity, and values move by position, not by name. Null fields are stored as NULL and read
 * back as null. The AUTOINCREMENT key is written into the entity after insert, and no session is
 * attached.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.PickList;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "PICK_LIST": the options of the template pick lists.
 */
public class PickListDao extends AbstractDao<PickList, Long> {

    public static final String TABLENAME = "PICK_LIST";

    /** Properties of entity PickList, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        /**
         * The _id column is an AUTOINCREMENT INTEGER and the rowid alias, so an insert's rowId is
         * the new id.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property reference = new Property(2, String.class, "reference", false, "REFERENCE");
        /**
         * The only numeric column besides the key; it is bound with bindLong and read with
         * getLong.
         */
        public final static Property attributeInfoId = new Property(3, Long.class, "attributeInfoId", false, "ATTRIBUTE_INFO_ID");
        public final static Property sortName = new Property(4, String.class, "sortName", false, "SORT_NAME");
        public final static Property value = new Property(5, String.class, "value", false, "VALUE");
        public final static Property defaultValue = new Property(6, String.class, "defaultValue", false, "DEFAULT_VALUE");
        /**
         * groupId is TEXT, unlike the numeric attributeInfoId, so it is bound and read as a
         * string.
         */
        public final static Property groupId = new Property(7, String.class, "groupId", false, "GROUP_ID");
    }

    public PickListDao(DaoConfig config) {
        super(config);
    }

    public PickListDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true adds "IF NOT EXISTS ", so an existing table causes no error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match Properties and the bind and read positions used below.
        db.execSQL("CREATE TABLE " + constraint + "'PICK_LIST' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'REFERENCE' TEXT," + // 2: reference
                "'ATTRIBUTE_INFO_ID' INTEGER," + // 3: attributeInfoId
                "'SORT_NAME' TEXT," + // 4: sortName
                "'VALUE' TEXT," + // 5: value
                "'DEFAULT_VALUE' TEXT," + // 6: defaultValue
                "'GROUP_ID' TEXT);"); // 7: groupId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists false makes dropping an absent table an SQLite error.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PICK_LIST'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PickList entity) {
        // Clears bindings left from earlier use so null fields below are written as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Null leaves the key unbound, and SQLite assigns one on insert.
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String reference = entity.getReference();
        if (reference != null) {
            stmt.bindString(3, reference);
        }

        Long attributeInfoId = entity.getAttributeInfoId();
        if (attributeInfoId != null) {
            // Widened to the statement's long binding; null leaves ATTRIBUTE_INFO_ID NULL.
            stmt.bindLong(4, attributeInfoId);
        }

        String sortName = entity.getSortName();
        if (sortName != null) {
            stmt.bindString(5, sortName);
        }

        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(6, value);
        }

        String defaultValue = entity.getDefaultValue();
        if (defaultValue != null) {
            // An empty string is bound as text and read back as an empty string. Only null becomes
            // NULL.
            stmt.bindString(7, defaultValue);
        }

        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(8, groupId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Key at offset + 0, or null if the column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public PickList readEntity(Cursor cursor, int offset) {
        // Arguments follow column order. With offset 0, reference is column 2 and groupId is
        // column 7. The isNull guards keep NULL as null rather than an empty string or 0.
        return new PickList(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // reference
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // attributeInfoId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // sortName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // value
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // defaultValue
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // groupId
        );
    }

    @Override
    public void readEntity(Cursor cursor, PickList entity, int offset) {
        // Refresh form: every field is overwritten, so a NULL column clears the field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setReference(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAttributeInfoId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setSortName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDefaultValue(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setGroupId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(PickList entity, long rowId) {
        // The returned rowId is the new _id. For example, rowId 5 sets id 5 and returns it.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PickList entity) {
        // A null entity gives a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Entities are mutable, since the key is set on them after insert.
        return true;
    }

}
