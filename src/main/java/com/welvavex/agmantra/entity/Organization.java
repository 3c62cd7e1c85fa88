package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.OrganizationDao;

import java.util.List;

/**
 * Organization entity keyed by a String id. Each to-many getter loads once from the attached
 * session and then returns the cached list until the matching clear method runs.
 */
public class Organization implements Product {

	private String id;
	private String name;
	private Boolean active;

	/** Used to resolve relations */
	private transient AppDaoSession daoSession;

	/** Used for active entity operations. */
	private transient OrganizationDao organizationDao;

	public Organization() {
	}

	public Organization(String id) {
		this.id = id;
	}

	public Organization(String id, String name, Boolean active) {
		this.id = id;
		this.name = name;
		this.active = active;
	}

	/**
	 * Passing null clears both the session and the DAO, so later getters and persistence calls
	 * throw.
	 */
	public void attachSession(AppDaoSession daoSession) {
		this.daoSession = daoSession;
		organizationDao = daoSession != null ? daoSession
				.getOrganizationDao() : null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProductCode() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<UserOrganization> getNotes() {
		// The query runs outside the lock, so two threads may both query. Only the first result is
		// stored, and both callers return that stored list.
		if (notes == null) {
			if (daoSession == null) {
				throw new de.greenrobot.dao.DaoException(
						"Entity is detached from DAO context");
			}
			// Uses the id at load time. Changing the id later does not refresh a list that is
			// already loaded.
			List<UserOrganization> noteNew = daoSession.getUserOrganizationDao().queryByOrganization(id);
			synchronized (this) {
				if (notes == null) {
					notes = noteNew;
				}
			}
		}
		return notes;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void clearNotes() {
		notes = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<Client> getClients() {
		if (clients == null) {
			if (daoSession == null) {
				throw new de.greenrobot.dao.DaoException(
						"Entity is detached from DAO context");
			}
			List<Client> clientNew = daoSession.getClientDao().queryByOrganization(id);
			synchronized (this) {
				if (clients == null) {
					clients = clientNew;
				}
			}
		}
		return clients;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void clearClients() {
		clients = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<Farm> getFarms() {
		if (farms == null) {
			if (daoSession == null) {
				throw new de.greenrobot.dao.DaoException(
						"Entity is detached from DAO context");
			}
			List<Farm> farmNew = daoSession.getFarmDao().queryByOrganization(id);
			synchronized (this) {
				if (farms == null) {
					farms = farmNew;
				}
			}
		}
		return farms;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void clearFarms() {
		farms = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<Field2> getFields() {
		if (fields == null) {
			if (daoSession == null) {
				throw new de.greenrobot.dao.DaoException(
						"Entity is detached from DAO context");
			}
			List<Field2> fieldNew = daoSession.getFieldDao().queryByOrgId(id);
			synchronized (this) {
				if (fields == null) {
					fields = fieldNew;
				}
			}
		}
		return fields;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void clearFields() {
		fields = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<Feature> getFeatures() {
		if (features == null) {
			if (daoSession == null) {
				throw new de.greenrobot.dao.DaoException(
						"Entity is detached from DAO context");
			}
			List<Feature> featureNew = daoSession.getFeatureDao().queryByOrganization(id);
			synchronized (this) {
				if (features == null) {
					features = featureNew;
				}
			}
		}
		return features;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void clearFeatures() {
		features = null;
	}

	/** To-many relationship, resolved on first access (and after reset). */
	public List<Job> getJobs() {
		if (jobs == null) {
			if (daoSession == null) {
				throw new de.greenrobot.dao.DaoException(
						"Entity is detached from DAO context");
			}
			List<Job> jobNew = daoSession.getJobDao().queryWhere(id);
			synchronized (this) {
				if (jobs == null) {
					jobs = jobNew;
				}
			}
		}
		return jobs;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void clearJobs() {
		jobs = null;
	}

	/**
	 * The save, update and delete calls throw DaoException unless attachSession got a non-null
	 * session.
	 */
	public void saveOrganization() {
		if (organizationDao == null) {
			throw new de.greenrobot.dao.DaoException(
					"Entity is detached from DAO context");
		}
		organizationDao.insertOrReplace(this);
	}

	public void updateOrganization() {
		if (organizationDao == null) {
			throw new de.greenrobot.dao.DaoException(
					"Entity is detached from DAO context");
		}
		organizationDao.update(this);
	}

	public void deleteOrganization() {
		if (organizationDao == null) {
			throw new de.greenrobot.dao.DaoException(
					"Entity is detached from DAO context");
		}
		organizationDao.delete(this);
	}

	private List<UserOrganization> notes;
	private List<Client> clients;
	private List<Farm> farms;
	private List<Field2> fields;
	private List<Feature> features;
	private List<Job> jobs;

	@Override
	public String toString() {

		// Unset parts print as "null", for example "null,null" for a new instance.
		return name + "," + id;
	}
}
