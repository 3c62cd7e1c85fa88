/*
 * Maps Job entities to and from the JOB table through the greenDAO AbstractDao contract.
 * bindValues writes an entity's six fields into a prepared statement by column position, and the
 * two readEntity methods read them back from a cursor at a given column offset, turning INTEGER
 * milliseconds into Date. The joined readers build one SELECT over JOB plus ORGANIZATION, cache it
 * in selectSql, and loadCurrent splits each row at the end of JOB's columns to attach the
 * organization. Those readers and attachEntity use the session given to the two-argument
 * constructor, so joined loads need that constructor.
 */
package com.welvavex.agmantra.dao;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.welvavex.agmantra.entity.Job;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * Data Access Object class for JOB table
 */
public class JobDao extends AbstractDao<Job, Long> {
	public static final String TABLENAME = "JOB";

	/**
	 * Built lazily by getSelectSql and then reused for every joined query.
	 */
	private String selectSql;
	/**
	 * Null when the one-argument constructor is used; getSelectSql, loadCurrent and attachEntity
	 * all read it.
	 */
	private AppDaoSession daoSession;

	/**
	 * Properties of entity Job.<br/>
	 * All properties and their types in a table.
	 */
	public static class Properties {
		/**
		 * The first argument is the column's position in every cursor row, so it must match the
		 * column order in createTable and equal the bind index minus one; id is the only primary
		 * key and maps to _id.
		 */
		public final static Property id = new Property(0, Long.class, "id", true, "_id");
		public final static Property starttime = new Property(1, java.util.Date.class, "starttime", false, "STARTTIME");
		public final static Property endtime = new Property(2, java.util.Date.class, "endtime", false, "ENDTIME");
		public final static Property jobfilepath = new Property(3, String.class, "jobfilepath", false, "JOBFILEPATH");

		public final static Property status = new Property(4, Integer.class, "status", false, "STATUS");
		public final static Property orgId = new Property(5, String.class, "orgId", false, "ORG_ID");
	}

	/**
	 * Built once by queryWhere and shared, with each thread working on its own forCurrentThread
	 * copy.
	 */
	private Query<Job> query;

	public JobDao(DaoConfig config) {
		super(config);
	}

	public JobDao(DaoConfig config, AppDaoSession appDaoSession) {
		super(config, appDaoSession);
		this.daoSession = appDaoSession;
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// With ifNotExists the statement does nothing when the table already exists, instead of
		// failing.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		// Dates are stored as INTEGER epoch milliseconds; _id is INTEGER PRIMARY KEY, so SQLite
		// assigns a rowid when no id is bound.
		db.execSQL("CREATE TABLE " + constraint + "'JOB' (" +
				"'_id' INTEGER PRIMARY KEY ," + // 0: id
				"'STARTTIME' INTEGER," + // 1: starttime
				"'ENDTIME' INTEGER," + // 2: endtime
				"'JOBFILEPATH' TEXT," + // 3: jobfilepath
				"'STATUS' INTEGER," + // 4: status
				"'ORG_ID' TEXT);"); // 5: orgId
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'JOB'";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, Job entity) {
		// Clears the previous entity's values, so a null field is left unbound and is written as
		// SQL NULL; bind indexes are one-based.
		stmt.clearBindings();

		Long id = entity.getJobId();
		// A null id leaves the key unbound so SQLite picks it on insert, and updateKeyAfterInsert
		// then copies it back.
		if (id != null) {
			stmt.bindLong(1, id);
		}

		java.util.Date starttime = entity.getStartTime();
		if (starttime != null) {
			// Stored as epoch milliseconds, so a Date 1000 ms after the epoch binds the value
			// 1000.
			stmt.bindLong(2, starttime.getTime());
		}

		java.util.Date endtime = entity.getEndTime();
		if (endtime != null) {
			stmt.bindLong(3, endtime.getTime());
		}
		String jobfilepath = entity.getJobName();
		if (jobfilepath != null) {
			stmt.bindString(4, jobfilepath);
		}

		Integer status = entity.getJobStatus();
		if (status != null) {
			stmt.bindLong(5, status);
		}

		String orgId = entity.getProductCode();
		if (orgId != null) {
			stmt.bindString(6, orgId);
		}
	}

	/** @inheritdoc */
	@Override
	protected void attachEntity(Job entity) {
		super.attachEntity(entity);
		// Gives the entity the session so it can reach other DAOs for its relations.
		entity.setSession(daoSession);
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public Job readEntity(Cursor cursor, int offset) {
		// Each column is read at offset plus its ordinal, so this also works when JOB's columns
		// are not first in a joined row; a NULL column stays null instead of becoming 0.
		Job entity = new Job(
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
				cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // starttime
				cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // endtime
				cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // jobfilepath
				cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // status
				cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // orgId
		);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, Job entity, int offset) {
		entity.setJobId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setStartTime(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
		entity.setEndTime(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
		entity.setJobName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
		entity.setJobStatus(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
		entity.setProductCode(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(Job entity, long rowId) {
		// Writes the SQLite rowid back so the entity carries the key it was inserted under.
		entity.setJobId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(Job entity) {
		if (entity != null) {
			return entity.getJobId();
		} else {
			return null;
		}
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

	/** Query for the relation */
	public List<Job> queryWhere(String where) {
		// Synchronized so only one thread builds the shared query.
		synchronized (this) {
			if (query == null) {
				QueryBuilder<Job> queryBuilder = queryBuilder();
				// The condition has a single placeholder, and its value is replaced on every call
				// below.
				queryBuilder.where(Properties.orgId.eq(null));
				query = queryBuilder.build();
			}
		}
		// The per-thread copy keeps setParameter from racing with other callers of the shared
		// query.
		Query<Job> query = this.query.forCurrentThread();
		query.setParameter(0, where);
		return query.list();
	}

	protected String getSelectSql() {
		if (selectSql == null) {
			// JOB's columns come first under alias T and ORGANIZATION's follow under T0, which is
			// the order loadCurrent relies on when it splits the row.
			StringBuilder builder = new StringBuilder("SELECT ");
			SqlUtils.appendColumns(builder, "T", getAllColumns());
			builder.append(',');
			SqlUtils.appendColumns(builder, "T0", daoSession.getOrganizationDao().getAllColumns());
			builder.append(" FROM JOB T");
			// A LEFT JOIN keeps jobs whose ORG_ID matches no organization; their organization
			// columns come back NULL.
			builder.append(" LEFT JOIN ORGANIZATION T0 ON T.'ORG_ID'=T0.'ORG_ID'");

			// The trailing space lets callers append WHERE or other clauses directly.
			builder.append(' ');
			selectSql = builder.toString();
		}
		return selectSql;
	}

	/**
	 * Reads the job at the cursor's current row together with its joined
	 * organization.
	 */
	protected Job loadCurrent(Cursor cursor, boolean lock) {
		Job entity = loadCurrent(cursor, 0, lock);
		// With JOB's six columns, the organization's columns start at index 6.
		int offset = getAllColumns().length + 0;

		entity.setProduct(loadCurrentOther(daoSession.getOrganizationDao(), cursor, offset));
		return entity;
	}

	/** Reads a single entity by its key */
	public Job loadJoined(Long key) {
		// Throws unless the entity has exactly one primary key column, because only one key value
		// is bound below.
		assertSinglePk();
		if (key != null) {
			StringBuilder builder = new StringBuilder(getSelectSql());
			builder.append("WHERE ");
			// Appends an equality on T's key column with a placeholder, filled from keyArray.
			SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
			String sql = builder.toString();
			String[] keyArray = new String[] { key.toString() };
			Cursor cursor = db.rawQuery(sql, keyArray);
			try {
				// No row for the key gives null.
				if (!cursor.moveToFirst()) {
					return null;
				}
				// More than one row, for example when ORGANIZATION holds two rows with the same
				// ORG_ID, is treated as an error.
				if (!cursor.isLast()) {
					throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
				}
				return loadCurrent(cursor, true);
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Reads entities via a cursor from results of a select as defined by
	 * {@link #getSelectSql()}.
	 */
	public List<Job> loadAllJoinedFromCursor(Cursor cursor) {
		int count = cursor.getCount();
		// Sized to the row count so the list does not grow while rows are added.
		List<Job> list = new ArrayList<>(count);

		// An empty cursor gives an empty list, and the identity scope is never touched.
		if (cursor.moveToFirst()) {
			if (identityScope != null) {
				// The scope is locked once for the whole batch, which is why each row below is
				// loaded with lock false.
				identityScope.lock();
				identityScope.reserveRoom(count);
			}
			try {
				do {
					list.add(loadCurrent(cursor, false));
				} while (cursor.moveToNext());
			} finally {
				// Runs in finally so the scope is always unlocked even when reading a row throws.
				if (identityScope != null) {
					identityScope.unlock();
				}
			}
		}
		return list;
	}

	/**
	 * Closes the cursor even when loading throws, so the caller hands ownership of the cursor to
	 * this method.
	 */
	protected List<Job> loadAllJoinedAndCloseCursor(Cursor cursor) {
		try {
			return loadAllJoinedFromCursor(cursor);
		} finally {
			cursor.close();
		}
	}

	/** Reads all available entities from the given queries using the cursor. */
	public List<Job> queryJoined(String where, String... selectionArg) {
		// where is appended as raw SQL after the cached SELECT, so it must start with a clause
		// keyword such as WHERE, with ? placeholders filled from selectionArg.
		Cursor cursor = db.rawQuery(getSelectSql() + where, selectionArg);
		return loadAllJoinedAndCloseCursor(cursor);
	}

}
