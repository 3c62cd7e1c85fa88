/*
 * Holds a job with start and end times, a name, a numeric status and a product code, plus a lazy
 * product link resolved through the attached session. setSession must be called before getProduct,
 * save, delete or update, each of which throws DaoException without it. setProduct writes the
 * code, the cached product and its marker together under the instance lock.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.JobDao;

public class Job {

    private Long jobId;
    /**
     * Dates are stored and returned by reference, so mutating a returned Date changes this job's
     * value; nothing checks that endTime falls after startTime.
     */
    private java.util.Date startTime;
    private java.util.Date endTime;
    private String jobName;
    private Integer jobStatus;
    private String productCode;

    /** Used to resolve relations */
    private transient AppDaoSession session;

    /** Used for active entity operations. */
    private transient JobDao jobDao;

    private Product product;
    private String productLoadedKey;

    public Job() {
    }

    public Job(Long jobId) {
        this.jobId = jobId;
    }

    /**
     * Sets the columns only; no session is attached and the product is not loaded.
     */
    public Job(Long jobId, java.util.Date startTime, java.util.Date endTime, String jobName, Integer jobStatus, String productCode) {
        this.jobId = jobId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.jobName = jobName;
        this.jobStatus = jobStatus;
        this.productCode = productCode;
    }

    /**
     * Passing null detaches the job: session and DAO become null and every session-dependent call
     * then throws.
     */
    public void setSession(AppDaoSession session) {
        this.session = session;
        jobDao = session != null ? session.getJobDao() : null;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public java.util.Date getStartTime() {
        return startTime;
    }

    public void setStartTime(java.util.Date startTime) {
        this.startTime = startTime;
    }

    public java.util.Date getEndTime() {
        return endTime;
    }

    public void setEndTime(java.util.Date endTime) {
        this.endTime = endTime;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public Integer getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(Integer jobStatus) {
        this.jobStatus = jobStatus;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    /** To-one relationship, resolved on first access. */
    public Product getProduct() {
        String __key = this.productCode;
        if (productLoadedKey == null || productLoadedKey != __key) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Product productNew = (Product) session.getOrganizationDao().load(__key);
            synchronized (this) {
                product = productNew;
            	productLoadedKey = __key;
            }
        }
        return product;
    }

    public void setProduct(Product product) {
        synchronized (this) {
            this.product = product;
            // The product's code becomes both productCode and the marker, so the cached product
            // stays tied to that code until setProductCode changes it.
            productCode = product == null ? null : product.getProductCode();
            productLoadedKey = productCode;
        }
    }

    public void save() {
        // Each persistence method checks the DAO taken in setSession and fails before touching
        // storage when it is absent.
        if (jobDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // insertOrReplace writes the row whether or not one with this jobId already exists.
        jobDao.insertOrReplace(this);
    }

    public void delete() {
        if (jobDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        jobDao.delete(this);
    }

    public void update() {
        if (jobDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // Unlike save, this only writes changes to an existing row.
        jobDao.update(this);
    }

}
