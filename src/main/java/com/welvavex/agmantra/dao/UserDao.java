/*
 * Maps User entities to the ten-column USER table for the greenDAO base class, which calls
 * bindValues to write a row and readKey or readEntity to read one. Unlike the other tables
 * alongside it, the key column is USERID rather than _id; the entity's key is its id field. Column
 * n is ordinal n in Properties, bind index n + 1 and cursor column offset + n, so these change
 * together, and MINITOURSHOWN keeps a Boolean as INTEGER 1 or 0.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.User;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "USER": the signed-in user.
 */
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /** Properties of entity User, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        /**
         * The key property maps to the USERID column, so queries on Properties.id compare USERID.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "USERID");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        public final static Property orgId = new Property(2, String.class, "orgId", false, "ORG_ID");
        public final static Property serverUserId = new Property(3, Long.class, "serverUserId", false, "SERVER_USER_ID");
        /**
         * The property is named userName while the entity's accessors are getUsername and
         * setUsername; queries go through this property, bindings through the accessors.
         */
        public final static Property userName = new Property(4, String.class, "userName", false, "USER_NAME");
        public final static Property firstName = new Property(5, String.class, "firstName", false, "FIRST_NAME");
        public final static Property lastName = new Property(6, String.class, "lastName", false, "LAST_NAME");
        public final static Property contactId = new Property(7, String.class, "contactId", false, "CONTACT_ID");
        public final static Property region = new Property(8, String.class, "region", false, "REGION");
        public final static Property minitourshown = new Property(9, Boolean.class, "minitourshown", false, "MINITOURSHOWN");
    }

    public UserDao(DaoConfig config) {
        super(config);
    }

    public UserDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // USERID is INTEGER PRIMARY KEY AUTOINCREMENT, so it is SQLite's row id and a row inserted
        // with a NULL key gets the next id.
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" +
                "'USERID' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'ORG_ID' TEXT," + // 2: orgId
                "'SERVER_USER_ID' INTEGER," + // 3: serverUserId
                "'USER_NAME' TEXT," + // 4: userName
                "'FIRST_NAME' TEXT," + // 5: firstName
                "'LAST_NAME' TEXT," + // 6: lastName
                "'CONTACT_ID' TEXT," + // 7: contactId
                "'REGION' TEXT," + // 8: region
                "'MINITOURSHOWN' INTEGER);"); // 9: minitourshown
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // The statement is reused across entities; clearing first keeps a null field from carrying
        // over the previous user's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, so an insert gets a new USERID.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        String orgId = entity.getOrgId();
        if (orgId != null) {
            stmt.bindString(3, orgId);
        }

        Long serverUserId = entity.getServerUserId();
        if (serverUserId != null) {
            // serverUserId is a column separate from the local USERID key; both are bound as
            // longs.
            stmt.bindLong(4, serverUserId);
        }

        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(5, username);
        }

        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(6, firstName);
        }

        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(7, lastName);
        }

        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(8, contactId);
        }

        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(9, region);
        }

        Boolean miniTourShown = entity.getMiniTourShown();
        if (miniTourShown != null) {
            // True is stored as 1 and false as 0; a null leaves the column NULL, which reads back
            // as null.
            stmt.bindLong(10, miniTourShown ? 1L: 0L);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads USERID, the first of this table's columns, at the given offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Builds a User from columns offset to offset + 9 in table order; a NULL column becomes a
        // null field, and MINITOURSHOWN reads as true for any nonzero value.
        return new User(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // orgId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // serverUserId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // username
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // firstName
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // lastName
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // contactId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // region
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0 // miniTourShown
        );
    }

    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Refills an existing instance in place with the same column-to-field mapping as the
        // constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOrgId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setServerUserId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setUsername(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFirstName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLastName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContactId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setRegion(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setMiniTourShown(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
    }

    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // Writes the assigned USERID back into the entity so later updates and deletes find its
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(User entity) {
        // A null entity yields a null key rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
