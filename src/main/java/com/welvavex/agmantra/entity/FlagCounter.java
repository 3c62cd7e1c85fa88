/*
 * Holds a count for one job and operator pair, stored as a job id and an operator id, with lazy
 * links to the Job and to a Category for the operator. setSession supplies the session for those
 * lookups and the counter DAO for save, delete and update, which throw DaoException while it is
 * missing. Each getter reloads only when its key differs from the key it last loaded. Each setter
 * keeps key, object and marker aligned under the instance lock.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.FlagCounterDao;

/**
 * The class represents the flag count for an operator and job
 */ 
public class FlagCounter {

    private Long flagCounterId;
    /**
     * Nullable Integer with no range check: setCount stores any value, including negatives or
     * null, and the class never changes it on its own.
     */
    private Integer count;
    private Long jobId;
    private Long operatorId;

    /** Used to resolve relations */
    private transient AppDaoSession session;

    /** Used for active entity operations. */
    private transient FlagCounterDao flagCounterDao;

    private Category operator;
    private Long operatorLoadedId;

    private Job job;
    private Long jobLoadedId;

    public FlagCounter() {
    }

    public FlagCounter(Long flagCounterId) {
        this.flagCounterId = flagCounterId;
    }

    /**
     * Sets the columns only; no session is attached and neither link is loaded.
     */
    public FlagCounter(Long flagCounterId, Integer count, Long jobId, Long operatorId) {
        this.flagCounterId = flagCounterId;
        this.count = count;
        this.jobId = jobId;
        this.operatorId = operatorId;
    }

    /**
     * Passing null detaches the counter, after which the lazy getters and persistence methods
     * throw.
     */
    public void setSession(AppDaoSession session) {
        this.session = session;
        flagCounterDao = session != null ? session.getFlagCounterDao() : null;
    }

    public Long getFlagCounterId() {
        return flagCounterId;
    }

    public void setFlagCounterId(Long flagCounterId) {
        this.flagCounterId = flagCounterId;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(Long operatorId) {
        this.operatorId = operatorId;
    }

    /** To-one relationship, resolved on first access. */
    public Category getOperator() {
        // Example: operatorId 4 with nothing cached loads Category 4 from the session and records
        // 4; later calls return it without a query until operatorId changes. A null operatorId
        // leaves the marker null, so each call reloads.
        Long __key = this.operatorId;
        if (operatorLoadedId == null || !operatorLoadedId.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Category operatorNew = session.getTemplateTypeDao().load(__key);
            synchronized (this) {
                operator = operatorNew;
            	operatorLoadedId = __key;
            }
        }
        return operator;
    }

    public void setOperator(Category operator) {
        synchronized (this) {
            this.operator = operator;
            // The key comes from operator.getId(); passing null clears both operatorId and the
            // marker.
            operatorId = operator == null ? null : operator.getId();
            operatorLoadedId = operatorId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Job getJob() {
        Long __key = this.jobId;
        // Same rule for the job link: reload when jobLoadedId is null or differs from jobId.
        if (jobLoadedId == null || !jobLoadedId.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Job jobNew = session.getJobDao().load(__key);
            synchronized (this) {
                job = jobNew;
            	jobLoadedId = __key;
            }
        }
        return job;
    }

    public void setJob(Job job) {
        synchronized (this) {
            this.job = job;
            // A null job clears jobId and the marker, so a later getJob goes back to the session.
            jobId = job == null ? null : job.getJobId();
            jobLoadedId = jobId;
        }
    }

    public void save() {
        if (flagCounterDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // insertOrReplace writes the row whether or not one with this flagCounterId already
        // exists.
        flagCounterDao.insertOrReplace(this);
    }

    public void delete() {
        if (flagCounterDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        flagCounterDao.delete(this);
    }

    public void update() {
        if (flagCounterDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // Unlike save, this only writes changes to an existing row.
        flagCounterDao.update(this);
    }

}
