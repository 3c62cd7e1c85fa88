/*
 * Maps one AG_JOB row to an object that holds its foreign keys (job, crop, field, job type, crop
 * season) next to cached related objects. Only the field relation is resolved here: getField loads
 * it lazily through the attached session's field DAO and caches it against the key it was loaded
 * for. setDaoSession must be called before getField can load anything.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;

import de.greenrobot.dao.DaoException;

/**
 * A scouting or boundary task (table AG_JOB): the job it records, its job type, and the field,
 * crop and crop season it is for. Its id is the id of its job row.
 */
public class AgJob {

    private Long id;
    private String cropdesc;
    private Long jobId;
    private Long cropId;
    private Long fieldId;
    private Long jobTypeId;
    private String name;
    /**
     * A primitive long, unlike the other keys, so it cannot be null and is 0 after the no-arg
     * constructor.
     */
    private long cropSeasonId;

    /** Used to resolve relations */
    private transient AppDaoSession daoSession;

    private Crop crop;
    private Field2 field;
    /**
     * Holds the fieldId the cached field was loaded for; null means nothing is cached yet.
     */
    private Long fieldLoadedId;
    private Memo jobType;
    private Job job;
    private CropSeason cropSeason;

    public AgJob() {
    }

    public AgJob(Long id, String cropdesc, Long jobId, Long cropId, Long fieldId, Long jobTypeId, String name, long cropSeasonId) {
        this.id = id;
        this.cropdesc = cropdesc;
        this.jobId = jobId;
        this.cropId = cropId;
        this.fieldId = fieldId;
        this.jobTypeId = jobTypeId;
        this.name = name;
        this.cropSeasonId = cropSeasonId;
    }

    public void setDaoSession(AppDaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCropdesc() {
        return cropdesc;
    }

    public void setCropdesc(String cropdesc) {
        this.cropdesc = cropdesc;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public Long getCropId() {
        return cropId;
    }

    public void setCropId(Long cropId) {
        this.cropId = cropId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Long getJobTypeId() {
        return jobTypeId;
    }

    public void setJobTypeId(Long jobTypeId) {
        this.jobTypeId = jobTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCropSeasonId() {
        return cropSeasonId;
    }

    public void setCropSeasonId(long cropSeasonId) {
        this.cropSeasonId = cropSeasonId;
    }

    public void setCrop(Crop crop) {
        this.crop = crop;
    }

    /** To-one relationship, resolved on first access. */
    public Field2 getField() {
        Long __key = this.fieldId;
        // Loads again when nothing is cached or fieldId has changed since the last load. For
        // example, after field 5 is loaded, setFieldId(7) makes the next call load 7.
        if (fieldLoadedId == null || !fieldLoadedId.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Field2 fieldNew = daoSession.getFieldDao().load(__key);
            // The load runs outside the lock; only the two cache fields are set together under it.
            synchronized (this) {
                field = fieldNew;
                fieldLoadedId = __key;
            }
        }
        return field;
    }

    public void setField(Field2 field) {
        synchronized (this) {
            this.field = field;
            // Takes the key from the given object and marks it as loaded, so the next getField
            // returns this object without a DAO call; null clears the key.
            fieldId = field == null ? null : field.getFieldId();
            fieldLoadedId = fieldId;
        }
    }

    /**
     * This setter, and those for job and crop season below, only store the object; the matching id
     * field is left unchanged.
     */
    public void setJobType(Memo jobType) {
        this.jobType = jobType;
    }

    public void setJob(Job job) {
        this.job = job;
    }

    public void setCropSeason(CropSeason cropSeason) {
        this.cropSeason = cropSeason;
    }
}
