/*
 * Holds a crop row with a type id, name, perennial flag, variety, days to maturity, notes and a
 * geolocation id, as an active entity. attachSession gives it a session and DAO, and save, update
 * and delete run through that DAO. getGeolocation lazily loads the linked Geolocation, and
 * getSeasons lazily queries the CropSeason list for this crop's id. Both results are cached in
 * transient fields until the key changes or resetSeasons is called. cropTypeId is kept only as a
 * raw id.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.CropDao;

import java.util.List;

public class Crop {

    private Long id;
    private Long cropTypeId;
    private String name;
    private Boolean perennial;
    private String variety;
    private Integer maturityDays;
    private String notes;
    private Long geolocationId;

    /** Used to resolve relations */
    private transient AppDaoSession session;

    /** Used for active entity operations. */
    private transient CropDao cropDao;

    public Crop() {
    }

    public Crop(Long id) {
        this.id = id;
    }

    public Crop(Long id, Long cropTypeId, String name, Boolean perennial, String variety, Integer maturityDays, String notes, Long geolocationId) {
        this.id = id;
        this.cropTypeId = cropTypeId;
        this.name = name;
        this.perennial = perennial;
        this.variety = variety;
        this.maturityDays = maturityDays;
        this.notes = notes;
        this.geolocationId = geolocationId;
    }

    /**
     * Passing null detaches the entity, so save, update, delete and any uncached relation load
     * then throw DaoException. Already cached relations still return without a session.
     */
    public void attachSession(AppDaoSession daoSession) {
        this.session = daoSession;
        cropDao = daoSession != null ? daoSession.getCropDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCropTypeId() {
        return cropTypeId;
    }

    public void setCropTypeId(Long cropTypeId) {
        this.cropTypeId = cropTypeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getPerennial() {
        return perennial;
    }

    public void setPerennial(Boolean perennial) {
        this.perennial = perennial;
    }

    public String getVariety() {
        return variety;
    }

    public void setVariety(String variety) {
        this.variety = variety;
    }

    public Integer getMaturityDays() {
        return maturityDays;
    }

    public void setMaturityDays(Integer maturityDays) {
        this.maturityDays = maturityDays;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Long getGeolocationId() {
        return geolocationId;
    }

    public void setGeolocationId(Long geolocationId) {
        this.geolocationId = geolocationId;
    }

    /** To-one relationship, resolved on first access. */
    public Geolocation getGeolocation() {
        Long __key = this.geolocationId;
        // Reloads only when the cache is empty or differs from geolocationId. For example, with a
        // cache of 5, setGeolocationId(9) makes the next call load id 9, while an unchanged id
        // returns the cached object without a query.
        if (geolocationIdCache == null || !geolocationIdCache.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Geolocation geolocationNew = session.getCommodityDao().load(__key);
            synchronized (this) {
                geolocation = geolocationNew;
            	geolocationIdCache = __key;
            }
        }
        return geolocation;
    }

    /**
     * Sets the object, geolocationId and the cache key together under the lock, so the next
     * getGeolocation returns this object directly. Passing null clears the id and cache, so a
     * later get queries again.
     */
    public void setGeolocation(Geolocation geolocation) {
        synchronized (this) {
            this.geolocation = geolocation;
            geolocationId = geolocation == null ? null : geolocation.getId();
            geolocationIdCache = geolocationId;
        }
    }

    private transient Long geolocationIdCache;
    private transient Geolocation geolocation;

    /** To-many relationship, resolved on first access (and after reset). */
    public List<CropSeason> getSeasons() {
        // Once loaded, the same list is returned on every later call. Rows added or removed
        // elsewhere stay invisible until resetSeasons, and the query uses whatever id holds at the
        // moment of the first call.
        if (seasons == null) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            List<CropSeason> seasonsNew = session.getCropSeasonsDao().queryByMasterCropId(id);
            synchronized (this) {
                // Re-checks under the lock so that when two threads query at once, the first
                // stored list wins and both see one list.
                if(seasons == null) {
                    seasons = seasonsNew;
                }
            }
        }
        return seasons;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetSeasons() {
        seasons = null;
    }

    private transient List<CropSeason> seasons;

    public void save() {
        if (cropDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // insertOrReplace writes the row whether or not one with this id already exists.
        cropDao.insertOrReplace(this);
    }

    public void update() {
        if (cropDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        cropDao.update(this);
    }

    public void delete() {
        if (cropDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        cropDao.delete(this);
    }

}
