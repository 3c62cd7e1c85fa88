/*
 * Holds one season of a crop (year, start and end dates, sequence, field id, notes and a
 * completion flag) and links back to its Crop through cropId. attachSession supplies the session
 * and the season DAO. After that, save, update and delete write through the DAO, and getCrop
 * lazily loads and caches the parent Crop. Crop.getSeasons returns lists of this type. fieldId is
 * kept only as a raw id.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.CropSeasonsDao;

public class CropSeason {

    private Long id;
    private Long cropId;
    private Integer seasonYear;
    private java.util.Date startDate;
    private java.util.Date endDate;
    private Integer sequence;
    private Long fieldId;
    private String notes;
    private Boolean completed;

    /** Used to resolve relations */
    private transient AppDaoSession session;

    /** Used for active entity operations. */
    private transient CropSeasonsDao cropSeasonDao;

    public CropSeason() {
    }

    public CropSeason(Long id) {
        this.id = id;
    }

    public CropSeason(Long id, Long cropId, Integer seasonYear, java.util.Date startDate, java.util.Date endDate, Integer sequence, Long fieldId, String notes, Boolean completed) {
        this.id = id;
        this.cropId = cropId;
        this.seasonYear = seasonYear;
        this.startDate = startDate;
        this.endDate = endDate;
        this.sequence = sequence;
        this.fieldId = fieldId;
        this.notes = notes;
        this.completed = completed;
    }

    /**
     * Passing null detaches the entity, so save, update, delete and an uncached getCrop then throw
     * DaoException.
     */
    public void attachSession(AppDaoSession daoSession) {
        this.session = daoSession;
        cropSeasonDao = daoSession != null ? daoSession.getCropSeasonsDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCropId() {
        return cropId;
    }

    public void setCropId(Long cropId) {
        this.cropId = cropId;
    }

    public Integer getSeasonYear() {
        return seasonYear;
    }

    public void setSeasonYear(Integer seasonYear) {
        this.seasonYear = seasonYear;
    }

    /**
     * Returns the stored Date itself, so a caller that mutates it changes this entity's state.
     * Nothing here checks that startDate precedes endDate.
     */
    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public java.util.Date getEndDate() {
        return endDate;
    }

    public void setEndDate(java.util.Date endDate) {
        this.endDate = endDate;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    /** To-one relationship, resolved on first access. */
    public Crop getCrop() {
        Long __key = this.cropId;
        // Reloads only when the cache is empty or differs from cropId. For example, a cache of 3
        // followed by setCropId(8) makes the next call load crop 8. A null cropId leaves the cache
        // null, so every call queries.
        if (cropIdCache == null || !cropIdCache.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Crop cropNew = session.getCropDao().load(__key);
            synchronized (this) {
                crop = cropNew;
            	cropIdCache = __key;
            }
        }
        return crop;
    }

    /**
     * Sets the object, cropId and the cache key together under the lock, so the next getCrop
     * returns this Crop without a query; a Crop whose id is still null leaves the cache empty.
     */
    public void setCrop(Crop crop) {
        synchronized (this) {
            this.crop = crop;
            cropId = crop == null ? null : crop.getId();
            cropIdCache = cropId;
        }
    }

    /**
     * The crop id that crop was last loaded or set for; being transient, both are dropped by Java
     * serialization.
     */
    private transient Long cropIdCache;
    private transient Crop crop;

    public void save() {
        if (cropSeasonDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // insertOrReplace writes the row whether or not one with this id already exists.
        cropSeasonDao.insertOrReplace(this);
    }

    public void update() {
        if (cropSeasonDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        cropSeasonDao.update(this);
    }

    public void delete() {
        if (cropSeasonDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        cropSeasonDao.delete(this);
    }

}
