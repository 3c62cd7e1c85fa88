/*
 * Persists AttributeInfo definitions, fourteen columns each, into a SQLite table whose rows point
 * at a template type through TEMPLATE_TYPE_ID. Writing goes through bindValues, which fills
 * statement slots 1 to 14 in column order. Reading goes through the two readEntity overloads, one
 * building a new object and one refilling an existing one, both taking cursor offsets 0 to 13 from
 * the given start. Several entity accessors have names that differ from the columns they fill, so
 * the position in the sequence, not the name, ties a field to its column. After an insert the
 * generated row id is written back into the entity.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.AttributeInfo;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ATTRIBUTE_INFO_ENTITY": the attributes of each template type.
 */
public class AttributeInfoEntityDao extends AbstractDao<AttributeInfo, Long> {

    public static final String TABLENAME = "ATTRIBUTE_INFO_ENTITY";

    /** Properties of entity AttributeInfo, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        /**
         * The key property is spelled Id with a capital letter, so queries refer to it as
         * Properties.Id while every other property here starts lowercase.
         */
        public final static Property Id = new Property(0, Long.class, "Id", true, "_id");
        public final static Property position = new Property(1, Integer.class, "position", false, "POSITION");
        public final static Property label = new Property(2, String.class, "label", false, "LABEL");
        /**
         * Ordinal 3, the CONDITION column, is filled from getDescription and read back through
         * setDescription, so a query on Properties.condition compares against the description
         * text.
         */
        public final static Property condition = new Property(3, String.class, "condition", false, "CONDITION");
        public final static Property unit = new Property(4, String.class, "unit", false, "UNIT");
        public final static Property defaultValue = new Property(5, String.class, "defaultValue", false, "DEFAULT_VALUE");
        /**
         * MIN_VALUE and MAX_VALUE are Integer properties in INTEGER columns; bindValues widens
         * them to long with bindLong and the readers narrow them back with getInt, so a stored 0
         * and a NULL stay distinct as 0 and null.
         */
        public final static Property minValue = new Property(6, Integer.class, "minValue", false, "MIN_VALUE");
        public final static Property maxValue = new Property(7, Integer.class, "maxValue", false, "MAX_VALUE");
        public final static Property lastEnter = new Property(8, String.class, "lastEnter", false, "LAST_ENTER");
        public final static Property groupName = new Property(9, String.class, "groupName", false, "GROUP_NAME");
        public final static Property name = new Property(10, String.class, "name", false, "NAME");
        public final static Property encode = new Property(11, Integer.class, "encode", false, "ENCODE");
        public final static Property display = new Property(12, Integer.class, "display", false, "DISPLAY");
        public final static Property templateTypeId = new Property(13, Long.class, "templateTypeId", false, "TEMPLATE_TYPE_ID");
    }

    /**
     * Session passed to each loaded or inserted entity by attachEntity; null if the one-argument
     * constructor built this DAO.
     */
    private AppDaoSession daoSession;

    public AttributeInfoEntityDao(DaoConfig config) {
        super(config);
    }

    public AttributeInfoEntityDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The IF NOT EXISTS prefix turns a repeated create into a no-op instead of an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ATTRIBUTE_INFO_ENTITY' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: Id
                "'POSITION' INTEGER," + // 1: position
                "'LABEL' TEXT," + // 2: label
                "'CONDITION' TEXT," + // 3: condition
                "'UNIT' TEXT," + // 4: unit
                "'DEFAULT_VALUE' TEXT," + // 5: defaultValue
                "'MIN_VALUE' INTEGER," + // 6: minValue
                "'MAX_VALUE' INTEGER," + // 7: maxValue
                "'LAST_ENTER' TEXT," + // 8: lastEnter
                "'GROUP_NAME' TEXT," + // 9: groupName
                "'NAME' TEXT," + // 10: name
                "'ENCODE' INTEGER," + // 11: encode
                "'DISPLAY' INTEGER," + // 12: display
                "'TEMPLATE_TYPE_ID' INTEGER);"); // 13: templateTypeId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ATTRIBUTE_INFO_ENTITY'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AttributeInfo entity) {
        // Clearing first matters because the statement is reused; a null field below is skipped
        // and therefore stored as NULL, not as whatever the previous entity left in that slot.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Integer position = entity.getPosition();
        if (position != null) {
            // An Integer is bound through bindLong, so position 3 is stored as the integer 3; a
            // null position leaves the column NULL.
            stmt.bindLong(2, position);
        }

        String label = entity.getLabel();
        if (label != null) {
            stmt.bindString(3, label);
        }

        // Slot 4 is the CONDITION column, so the description text is what that column holds.
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }

        String unit = entity.getUnit();
        if (unit != null) {
            stmt.bindString(5, unit);
        }

        String defaultValue = entity.getDefaultValue();
        if (defaultValue != null) {
            stmt.bindString(6, defaultValue);
        }

        Integer minValue = entity.getMinValue();
        if (minValue != null) {
            stmt.bindLong(7, minValue);
        }

        Integer maxValue = entity.getMaxValue();
        if (maxValue != null) {
            stmt.bindLong(8, maxValue);
        }

        // Slot 9 is the LAST_ENTER column, which therefore holds the format string.
        String format = entity.getFormat();
        if (format != null) {
            stmt.bindString(9, format);
        }

        // Slot 10 is GROUP_NAME; the group value lands there.
        String group = entity.getGroup();
        if (group != null) {
            stmt.bindString(10, group);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(11, name);
        }

        // Slots 12 and 13 are ENCODE and DISPLAY, holding the precision and the flags in that
        // order.
        Integer precision = entity.getPrecision();
        if (precision != null) {
            stmt.bindLong(12, precision);
        }

        Integer flags = entity.getFlags();
        if (flags != null) {
            stmt.bindLong(13, flags);
        }

        // Slot 14 is TEMPLATE_TYPE_ID, so the data type id is the value that links a row to its
        // template type.
        Long dataTypeId = entity.getDataTypeId();
        if (dataTypeId != null) {
            stmt.bindLong(14, dataTypeId);
        }
    }

    @Override
    protected void attachEntity(AttributeInfo entity) {
        super.attachEntity(entity);
        entity.attachSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a new AttributeInfo from offsets offset to offset+13; the constructor takes its
     * arguments in column order, and each NULL column becomes null instead of 0 or an empty
     * string.
     */
    @Override
    public AttributeInfo readEntity(Cursor cursor, int offset) {
        return new AttributeInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // position
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // label
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // unit
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // defaultValue
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // minValue
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // maxValue
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // format
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // group
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // name
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // precision
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // flags
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // dataTypeId
        );
    }

    /**
     * Refills an existing object in place so an instance can be reloaded without creating a new
     * one; every setter runs, so a NULL column overwrites an earlier value with null.
     */
    @Override
    public void readEntity(Cursor cursor, AttributeInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPosition(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setLabel(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUnit(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDefaultValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMinValue(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setMaxValue(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setFormat(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setGroup(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setPrecision(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setFlags(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setDataTypeId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
    }

    /**
     * Writes SQLite's new row id into the entity, so a later update or delete finds the inserted
     * row by that key.
     */
    @Override
    protected Long updateKeyAfterInsert(AttributeInfo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    /**
     * Returns null both for a null entity and for one that has not been inserted yet and so has no
     * id.
     */
    @Override
    public Long getKey(AttributeInfo entity) {
        return entity != null ? entity.getId() : null;
    }

    /**
     * Returning true lets the base class run updates on existing rows of this table.
     */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
