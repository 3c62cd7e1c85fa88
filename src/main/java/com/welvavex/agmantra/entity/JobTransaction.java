/*
 * Records a transaction within a job: a type code, a quantity and a status. It is tied by id to a
 * Feature, a Job and an operator Category. All three links load lazily through the session set by
 * setSession, which also selects the transaction DAO used by save, delete and update; without it
 * those calls throw DaoException. Each getter caches the loaded object with the key it was loaded
 * for and reloads when the key changes. Each setter updates key, object and marker together under
 * the instance lock, so the id fields follow the objects assigned through the setters.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.JobTransactionDao;

public class JobTransaction {

    private Long jobTransactionId;
    private Integer transactionType;
    /**
     * Nullable Integer with no range check; zero, negative and null values are all stored as
     * given.
     */
    private Integer quantity;
    private Integer status;
    private Long featureId;
    private Long jobId;
    private Long operatorId;

    /** Used to resolve relations */
    private transient AppDaoSession session;

    /** Used for active entity operations. */
    private transient JobTransactionDao jobTransactionDao;

    private Category operator;
    private Long operatorLoadedId;

    private Feature feature;
    private Long featureLoadedId;

    private Job job;
    private Long jobLoadedId;

    public JobTransaction() {
    }

    public JobTransaction(Long jobTransactionId) {
        this.jobTransactionId = jobTransactionId;
    }

    /**
     * Sets the columns only; no session is attached and none of the three links is loaded.
     */
    public JobTransaction(Long jobTransactionId, Integer transactionType, Integer quantity, Integer status, Long featureId, Long jobId, Long operatorId) {
        this.jobTransactionId = jobTransactionId;
        this.transactionType = transactionType;
        this.quantity = quantity;
        this.status = status;
        this.featureId = featureId;
        this.jobId = jobId;
        this.operatorId = operatorId;
    }

    /**
     * Passing null detaches the transaction, after which every lazy getter and persistence method
     * throws.
     */
    public void setSession(AppDaoSession session) {
        this.session = session;
        jobTransactionDao = session != null ? session.getJobTransactionDao() : null;
    }

    public Long getJobTransactionId() {
        return jobTransactionId;
    }

    public void setJobTransactionId(Long jobTransactionId) {
        this.jobTransactionId = jobTransactionId;
    }

    public Integer getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(Integer transactionType) {
        this.transactionType = transactionType;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getFeatureId() {
        return featureId;
    }

    public void setFeatureId(Long featureId) {
        this.featureId = featureId;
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
        // Example: operatorId 4 with nothing cached loads Category 4 and records 4; later calls
        // reuse it until operatorId changes. A null operatorId keeps the marker null, so each call
        // reloads.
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
            // The key comes from operator.getId(); a null operator clears operatorId and the
            // marker.
            operatorId = operator == null ? null : operator.getId();
            operatorLoadedId = operatorId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Feature getFeature() {
        // Example: featureId 30 loads Feature 30. Calling its own lazy getters afterwards needs
        // that Feature to hold a session of its own, since they check their own session field.
        Long __key = this.featureId;
        if (featureLoadedId == null || !featureLoadedId.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Feature featureNew = session.getFeatureDao().load(__key);
            // The load runs outside the lock; object and marker are written together under it.
            synchronized (this) {
                feature = featureNew;
            	featureLoadedId = __key;
            }
        }
        return feature;
    }

    public void setFeature(Feature feature) {
        synchronized (this) {
            this.feature = feature;
            // The key comes from the feature's featureId; null clears the key and the marker
            // together.
            featureId = feature == null ? null : feature.getFeatureId();
            featureLoadedId = featureId;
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
        if (jobTransactionDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // insertOrReplace writes the row whether or not one with this jobTransactionId already
        // exists.
        jobTransactionDao.insertOrReplace(this);
    }

    public void delete() {
        if (jobTransactionDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        jobTransactionDao.delete(this);
    }

    public void update() {
        if (jobTransactionDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // Unlike save, this only writes changes to an existing row.
        jobTransactionDao.update(this);
    }

}
