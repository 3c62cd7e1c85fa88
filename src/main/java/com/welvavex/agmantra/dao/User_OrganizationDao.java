/*
 * Maps UserOrganization rows, each linking a user id to an organization id, to the
 * USER_ORGANIZATION table for the greenDAO base class, and adds one cached query listing the links
 * of an organization. Column n is ordinal n in Properties, bind index n + 1 and cursor column
 * offset + n. The query is built once on first use and shared, and each call takes a per-thread
 * copy before setting its parameter.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.UserOrganization;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "USER_ORGANIZATION": which organizations a user belongs to.
 */
public class User_OrganizationDao extends AbstractDao<UserOrganization, Long> {

    public static final String TABLENAME = "USER_ORGANIZATION";

    /** Properties of entity UserOrganization, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property userId = new Property(1, Long.class, "userId", false, "USER_ID");
        public final static Property orgId = new Property(2, String.class, "orgId", false, "ORG_ID");
    }

    /**
     * Built lazily by queryByOrganization under this object's lock; null until the first call.
     */
    private Query<UserOrganization> orgIdQuery;

    public User_OrganizationDao(DaoConfig config) {
        super(config);
    }

    public User_OrganizationDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'USER_ORGANIZATION' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'USER_ID' INTEGER," + // 1: userId
                "'ORG_ID' TEXT);"); // 2: orgId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_ORGANIZATION'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserOrganization entity) {
        // The statement is reused across entities; clearing first leaves a null field as SQL NULL
        // instead of the previous link's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id stays unbound, so an insert gets a new row id from SQLite.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(2, userId);
        }

        String orgId = entity.getOrgId();
        if (orgId != null) {
            stmt.bindString(3, orgId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserOrganization readEntity(Cursor cursor, int offset) {
        return new UserOrganization(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // orgId
        );
    }

    @Override
    public void readEntity(Cursor cursor, UserOrganization entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setOrgId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(UserOrganization entity, long rowId) {
        // Writes the assigned row id back into the link so it can be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserOrganization entity) {
        // A null entity yields a null key rather than throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query for the UserOrganization rows of one orgId. */
    public List<UserOrganization> queryByOrganization(String orgId) {
        // The lock keeps two threads from both seeing null and building the query twice; only the
        // build is locked, running it is not.
        synchronized (this) {
            if (orgIdQuery == null) {
                QueryBuilder<UserOrganization> queryBuilder = queryBuilder();
                // eq(null) only reserves the parameter slot at index 0; each call binds the real
                // orgId below.
                queryBuilder.where(Properties.orgId.eq(null));
                orgIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the calling thread its own query instance, so setParameter here
        // does not change the parameter another thread is using.
        Query<UserOrganization> query = orgIdQuery.forCurrentThread();
        query.setParameter(0, orgId);
        return query.list();
    }

}
