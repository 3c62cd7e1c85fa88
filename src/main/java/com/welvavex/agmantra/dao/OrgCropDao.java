/*
 * Stores Contact entities in the ORG_CROP table through the greenDAO base class. Six positional
 * columns are shared by Properties, createTable, bindValues and readEntity. The entity's getters
 * fill the columns in order: organizationId to CROP_ID, firstName to NAME, lastName to NOTES,
 * email to COLOR and contactType to SEQUENCE. Reads go back through the same positions, so the
 * entity's values survive a round trip unchanged. No session is kept on the DAO or attached to
 * loaded entities.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Contact;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "ORG_CROP": the crops an organization grows, with their colours.
 */
public class OrgCropDao extends AbstractDao<Contact, Long> {

    public static final String TABLENAME = "ORG_CROP";

    /** Properties of entity Contact, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        /**
         * The _id column is an AUTOINCREMENT INTEGER key, so the id equals the rowid that an
         * insert reports.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property cropId = new Property(1, Long.class, "cropId", false, "CROP_ID");
        public final static Property name = new Property(2, String.class, "name", false, "NAME");
        public final static Property notes = new Property(3, String.class, "notes", false, "NOTES");
        /**
         * A TEXT column, which bindValues fills at index 5 from the entity's email.
         */
        public final static Property color = new Property(4, String.class, "color", false, "COLOR");
        public final static Property sequence = new Property(5, Integer.class, "sequence", false, "SEQUENCE");
    }

    public OrgCropDao(DaoConfig config) {
        super(config);
    }

    public OrgCropDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // true adds "IF NOT EXISTS " so the call is harmless when the table exists. false makes
        // SQLite fail in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here is the contract for bind index (ordinal + 1) and read offset (offset +
        // ordinal).
        db.execSQL("CREATE TABLE " + constraint + "'ORG_CROP' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'CROP_ID' INTEGER," + // 1: cropId
                "'NAME' TEXT," + // 2: name
                "'NOTES' TEXT," + // 3: notes
                "'COLOR' TEXT," + // 4: color
                "'SEQUENCE' INTEGER);"); // 5: sequence
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Contact entity) {
        // Clears values left on a reused statement so that null fields below are written as NULL
        // rather than as the previous entity's data.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Left unbound when null, so an insert gets a new AUTOINCREMENT key.
            stmt.bindLong(1, id);
        }

        Long organizationId = entity.getOrganizationId();
        if (organizationId != null) {
            stmt.bindLong(2, organizationId);
        }

        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(3, firstName);
        }

        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(4, lastName);
        }

        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(5, email);
        }

        Integer contactType = entity.getContactType();
        if (contactType != null) {
            // The Integer is widened to long for the INTEGER SEQUENCE column.
            stmt.bindLong(6, contactType);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Key at offset + 0; a NULL key is null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Contact readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow column order. With offset 0, column 1 is the organizationId
        // and column 5 is the contactType.
        return new Contact(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // organizationId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // firstName
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // lastName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // email
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5) // contactType
        );
    }

    @Override
    public void readEntity(Cursor cursor, Contact entity, int offset) {
        // Refresh form: every field is overwritten, and NULL columns set fields to null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setOrganizationId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setFirstName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLastName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setContactType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
    }

    @Override
    protected Long updateKeyAfterInsert(Contact entity, long rowId) {
        // _id aliases rowid, so rowId 7 from an insert becomes id 7.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Contact entity) {
        // Null entity yields a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Entities are mutable, since the key is written back after insert.
        return true;
    }

}
