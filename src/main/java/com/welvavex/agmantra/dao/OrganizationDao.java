/*
 * Maps Organization entities to the ORGANIZATION table, whose primary key is a caller-supplied
 * TEXT id instead of a generated integer. Its three columns follow one order in Properties,
 * createTable, bindValues and readEntity. The Boolean field is stored as INTEGER 1 or 0, and any
 * non-zero value reads back as true. Because the key is text, nothing is written back after
 * insert. Loaded entities get this DAO's session.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Organization;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ORGANIZATION": the organizations the user belongs to.
 */
public class OrganizationDao extends AbstractDao<Organization, String> {

    public static final String TABLENAME = "ORGANIZATION";

    /** Properties of entity Organization, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        /**
         * String primary key in column ORG_ID, which is NOT NULL, so an entity must have an id
         * before insert.
         */
        public final static Property id = new Property(0, String.class, "id", true, "ORG_ID");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property isRetired = new Property(2, Boolean.class, "isRetired", false, "IS_RETIRED");
    }

    /**
     * Null when the one-argument constructor was used; attachEntity passes whatever is here.
     */
    private AppDaoSession daoSession;

    public OrganizationDao(DaoConfig config) {
        super(config);
    }

    public OrganizationDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true adds "IF NOT EXISTS ", so an existing table is left as it is.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ORGANIZATION' (" +
                "'ORG_ID' TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'IS_RETIRED' INTEGER);"); // 2: isRetired
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is absent raises an SQLite error.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ORGANIZATION'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Organization entity) {
        // Resets a reused statement so null fields are written as NULL, not as earlier values.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            // If id is null the parameter stays NULL, and the NOT NULL ORG_ID column makes the
            // insert fail.
            stmt.bindString(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        Boolean active = entity.getActive();
        if (active != null) {
            // true is stored as 1 and false as 0; null leaves the column NULL.
            stmt.bindLong(3, active ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(Organization entity) {
        super.attachEntity(entity);
        // The base class registers the entity first, then the entity gets the session.
        entity.attachSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads the text key at offset + 0, or null if it is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public Organization readEntity(Cursor cursor, int offset) {
        // Offset lets the three columns sit anywhere in a wider row.
        return new Organization(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0 // active
        );
    }

    @Override
    public void readEntity(Cursor cursor, Organization entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Refresh form overwrites all three fields, nulls included.
        entity.setActive(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
    }

    @Override
    protected String updateKeyAfterInsert(Organization entity, long rowId) {
        // The rowid SQLite returns is not this table's key, so the entity's own text id is
        // returned and the entity is left unchanged.
        return entity.getId();
    }

    @Override
    public String getKey(Organization entity) {
        // Null entity yields a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Reports the entity as mutable to the base class.
        return true;
    }

}
