/*
 * Records one timed interval of a job: start and end dates, a sequence number and the owning job's
 * id, with a lazy link back to the Job. setSession provides the session for getJob and the timing
 * DAO for save, delete and update, which throw DaoException while it is null. getJob reloads only
 * when jobId differs from the id last loaded. setJob sets id, object and marker together under the
 * instance lock.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.JobtimingDao;

/**
 * Job Timing Table
 */ 
public class JobTiming {

    private Long jobTimingId;
    private java.util.Date startTime;
    private java.util.Date endTime;
    /**
     * Ordering number with no uniqueness or range check in this class, so two timings of one job
     * can hold the same value.
     */
    private Integer sequence;
    private Long jobId;

    /** Used to resolve relations */
    private transient AppDaoSession session;

    /** Used for active entity operations. */
    private transient JobtimingDao jobtimingDao;

    private Job job;
    private Long jobLoadedId;

    public JobTiming() {
    }

    public JobTiming(Long jobTimingId) {
        this.jobTimingId = jobTimingId;
    }

    /**
     * Sets the columns only; the Job is not loaded until getJob is called on an attached instance.
     */
    public JobTiming(Long jobTimingId, java.util.Date startTime, java.util.Date endTime, Integer sequence, Long jobId) {
        this.jobTimingId = jobTimingId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.sequence = sequence;
        this.jobId = jobId;
    }

    /**
     * Passing null detaches the timing, after which getJob and the persistence methods throw.
     */
    public void setSession(AppDaoSession session) {
        this.session = session;
        jobtimingDao = session != null ? session.getJobTimingDao() : null;
    }

    public Long getJobTimingId() {
        return jobTimingId;
    }

    public void setJobTimingId(Long jobTimingId) {
        this.jobTimingId = jobTimingId;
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

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    /** To-one relationship, resolved on first access. */
    public Job getJob() {
        // Example: jobId 8 with nothing cached loads Job 8 and records 8; later calls reuse it
        // until setJobId picks another id. A null jobId keeps the marker null, so every call
        // reloads.
        Long __key = this.jobId;
        if (jobLoadedId == null || !jobLoadedId.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Job jobNew = session.getJobDao().load(__key);
            // Only the assignment is locked, so the cached Job and its marker change together
            // relative to setJob.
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
            // A null job clears jobId and the marker together.
            jobId = job == null ? null : job.getJobId();
            jobLoadedId = jobId;
        }
    }

    public void save() {
        if (jobtimingDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // insertOrReplace writes the row whether or not one with this jobTimingId already exists.
        jobtimingDao.insertOrReplace(this);
    }

    public void delete() {
        if (jobtimingDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        jobtimingDao.delete(this);
    }

    public void update() {
        if (jobtimingDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // Unlike save, this only writes changes to an existing row.
        jobtimingDao.update(this);
    }

}
