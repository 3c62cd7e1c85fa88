/*
 * Stores Client rows in a nine-column SQLite table and offers one finder that returns the rows for
 * a given organization value. bindValues fills slots 1 to 9 and the readEntity overloads read
 * offsets 0 to 8, both in Properties order, with two Boolean fields travelling as integers 1 and
 * 0. queryByOrganization builds its query once, caches it on the DAO, and gives each caller a copy
 * for its thread before setting the value to match.
 */
package com.welvavex.agmantra.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Client;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "CLIENT": the clients of an organization.
 */
public class ClientDao extends AbstractDao<Client, Long> {

    public static final String TABLENAME = "CLIENT";

    /** Properties of entity Client, in column order; the ordinal is the bind index minus one and the cursor offset. */
    public static class Properties {
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property name = new Property(1, String.class, "name", false, "NAME");
        /**
         * IS_SERVERDATA holds the entity's active flag and IS_RETIRED, ordinal 7, its enabled
         * flag; LOCKED and DELETED hold level and count, and SERVER_ID holds parentId.
         */
        public final static Property isServerdata = new Property(2, Boolean.class, "isServerdata", false, "IS_SERVERDATA");
        public final static Property locked = new Property(3, Integer.class, "locked", false, "LOCKED");
        public final static Property deleted = new Property(4, Integer.class, "deleted", false, "DELETED");
        public final static Property status = new Property(5, Integer.class, "status", false, "STATUS");
        public final static Property serverId = new Property(6, Long.class, "serverId", false, "SERVER_ID");
        public final static Property isRetired = new Property(7, Boolean.class, "isRetired", false, "IS_RETIRED");
        /**
         * ORG_ID is filled from getRegionCode, so queryByOrganization matches clients by their
         * region code value.
         */
        public final static Property orgId = new Property(8, String.class, "orgId", false, "ORG_ID");
    }

    /**
     * Session handed to entities by attachEntity; left null by the one-argument constructor.
     */
    private AppDaoSession daoSession;

    /**
     * Cached query template, created on the first call to queryByOrganization and reused by every
     * later call on this DAO.
     */
    private Query<Client> orgIdQuery;

    public ClientDao(DaoConfig config) {
        super(config);
    }

    public ClientDao(DaoConfig config, AppDaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS makes a second create on the same database a no-op rather than an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CLIENT' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'IS_SERVERDATA' INTEGER," + // 2: isServerdata
                "'LOCKED' INTEGER," + // 3: locked
                "'DELETED' INTEGER," + // 4: deleted
                "'STATUS' INTEGER," + // 5: status
                "'SERVER_ID' INTEGER," + // 6: serverId
                "'IS_RETIRED' INTEGER," + // 7: isRetired
                "'ORG_ID' TEXT);"); // 8: orgId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CLIENT'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Client entity) {
        // Needed because the statement is reused; without it, a field that is null here would keep
        // the previous entity's value instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }

        // Booleans go in as integers, true as 1 and false as 0; a null leaves the column NULL,
        // which readEntity turns back into null, not false.
        Boolean active = entity.getActive();
        if (active != null) {
            stmt.bindLong(3, active ? 1L: 0L);
        }

        // Slot 4 is the LOCKED column, so the level value is stored there.
        Integer level = entity.getLevel();
        if (level != null) {
            stmt.bindLong(4, level);
        }

        Integer count = entity.getCount();
        if (count != null) {
            stmt.bindLong(5, count);
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(6, status);
        }

        // Slot 7 is SERVER_ID; the parent id is what that column holds.
        Long parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindLong(7, parentId);
        }

        Boolean enabled = entity.getEnabled();
        if (enabled != null) {
            stmt.bindLong(8, enabled ? 1L: 0L);
        }

        // Slot 9 is ORG_ID, the column queryByOrganization filters on.
        String regionCode = entity.getRegionCode();
        if (regionCode != null) {
            stmt.bindString(9, regionCode);
        }
    }

    @Override
    protected void attachEntity(Client entity) {
        super.attachEntity(entity);
        entity.attachSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * Builds a Client from offsets offset to offset+8; the two flag columns are decoded with
     * getShort(...) != 0, so any nonzero value, for example 2, reads as true and only 0 reads as
     * false.
     */
    @Override
    public Client readEntity(Cursor cursor, int offset) {
        return new Client(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // active
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // level
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // count
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // status
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // parentId
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // enabled
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // regionCode
        );
    }

    @Override
    public void readEntity(Cursor cursor, Client entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setActive(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setLevel(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setCount(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setParentId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setEnabled(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setRegionCode(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
    }

    /**
     * Puts the generated row id into the entity so getKey and later updates use it.
     */
    @Override
    protected Long updateKeyAfterInsert(Client entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Client entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query for the Client rows of one orgId. */
    public List<Client> queryByOrganization(String orgId) {
        // The lock makes sure two threads making the first call together build the query only
        // once; the cached query is created at most one time.
        synchronized (this) {
            if (orgIdQuery == null) {
                QueryBuilder<Client> queryBuilder = queryBuilder();
                // The null passed here is only the starting value of parameter 0; each call
                // replaces it through setParameter before running the query.
                queryBuilder.where(Properties.orgId.eq(null));
                orgIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a query instance owned by the calling thread, so setting
        // parameter 0 does not disturb another thread using the same cached query.
        Query<Client> query = orgIdQuery.forCurrentThread();
        query.setParameter(0, orgId);
        // Returns every matching row as a list, which is empty when no client has that value.
        return query.list();
    }

}
