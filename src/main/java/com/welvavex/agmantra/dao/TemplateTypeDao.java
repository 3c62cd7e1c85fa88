/*
 * Maps Category entities to the six-column TEMPLATE_TYPE table for the greenDAO base class, which
 * writes rows through bindValues and reads them through readKey and the two readEntity forms.
 * Column n is ordinal n in Properties, bind index n + 1 and cursor column offset + n, so adding or
 * moving a column means changing all four places together. IS_ENABLED keeps a Boolean as INTEGER 1
 * or 0, and CATEGORY is an integer that AgDatabase.getCategories tests bitwise with "& ? <> 0".
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Category;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "TEMPLATE_TYPE": the template types (flag kinds) a scout records.
 */
public class TemplateTypeDao extends AbstractDao<Category, Long> {

    public static final String TABLENAME = "TEMPLATE_TYPE";

    /** Properties of entity Category, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property sortOrder = new Property(3, Integer.class, "sortOrder", false, "SORT_ORDER");
        public final static Property isEnabled = new Property(4, Boolean.class, "isEnabled", false, "IS_ENABLED");
        public final static Property category = new Property(5, Integer.class, "category", false, "CATEGORY");
    }

    public TemplateTypeDao(DaoConfig config) {
        super(config);
    }

    public TemplateTypeDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SQLite has no boolean type, so IS_ENABLED is declared INTEGER and bindValues and
        // readEntity convert to and from 1 and 0.
        db.execSQL("CREATE TABLE " + constraint + "'TEMPLATE_TYPE' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'DESCRIPTION' TEXT," + // 2: description
                "'SORT_ORDER' INTEGER," + // 3: sortOrder
                "'IS_ENABLED' INTEGER," + // 4: isEnabled
                "'CATEGORY' INTEGER);"); // 5: category
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TEMPLATE_TYPE'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Category entity) {
        // The statement is reused across entities; clearing first keeps a null field from
        // inheriting the value bound for the previous entity.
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

        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }

        Integer sortOrder = entity.getSortOrder();
        if (sortOrder != null) {
            // sortOrder is an Integer widened to long for bindLong and read back with getInt.
            stmt.bindLong(4, sortOrder);
        }

        Boolean enabled = entity.getEnabled();
        if (enabled != null) {
            // True is stored as 1 and false as 0; a null Boolean leaves the column NULL, which
            // reads back as null rather than false.
            stmt.bindLong(5, enabled ? 1L: 0L);
        }

        Integer category = entity.getCategory();
        if (category != null) {
            stmt.bindLong(6, category);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Category readEntity(Cursor cursor, int offset) {
        // Builds a Category from columns offset to offset + 5 in table order, each NULL column
        // becoming a null field; IS_ENABLED reads as true for any nonzero value, so a stored 2
        // also counts as enabled.
        return new Category(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // sortOrder
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // enabled
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5) // category
        );
    }

    @Override
    public void readEntity(Cursor cursor, Category entity, int offset) {
        // Refills an existing instance in place with the same column-to-field mapping as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSortOrder(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setEnabled(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setCategory(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
    }

    @Override
    protected Long updateKeyAfterInsert(Category entity, long rowId) {
        // Writes the row id SQLite assigned back into the entity so later updates find its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Category entity) {
        // A null entity yields a null key rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
