/*
 * Stores a client row with flags, level, count, status, a parent id and a region code, and works
 * as an active entity once attachSession supplies a session and its DAO. save, update and delete
 * go through that DAO. getRegion lazily loads the Organization keyed by regionCode and caches it
 * in transient fields. hasValidStatus turns status into a yes-or-no answer. parentId is kept only
 * as a raw id, with no relation getter.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.ClientDao;

public class Client {

    private Long id;
    private String name;
    private Boolean active;
    private Integer level;
    private Integer count;
    private Integer status;
    private Long parentId;
    private Boolean enabled;
    private String regionCode;

    /** Used to resolve relations */
    private transient AppDaoSession session;

    /** Used for active entity operations. */
    private transient ClientDao clientDao;

    public Client() {
    }

    public Client(Long id) {
        this.id = id;
    }

    /**
     * Fills the persistent columns in declaration order. The session, DAO and region cache stay
     * unset until attachSession runs.
     */
    public Client(Long id, String name, Boolean active, Integer level, Integer count, Integer status, Long parentId, Boolean enabled, String regionCode) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.level = level;
        this.count = count;
        this.status = status;
        this.parentId = parentId;
        this.enabled = enabled;
        this.regionCode = regionCode;
    }

    /**
     * Passing null detaches the entity, so save, update, delete and an uncached getRegion then
     * throw DaoException. These fields are transient, so a deserialized Client needs this call
     * again.
     */
    public void attachSession(AppDaoSession daoSession) {
        this.session = daoSession;
        clientDao = daoSession != null ? daoSession.getClientDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    /** To-one relationship, resolved on first access. */
    public Organization getRegion() {
        // The key here is the String regionCode rather than a numeric id. The lookup goes through
        // the session's organization DAO outside the lock, and only the store of region and its
        // key is synchronized.
        String __key = this.regionCode;
        if (regionCodeCache == null || regionCodeCache != __key) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Organization regionNew = session.getOrganizationDao().load(__key);
            synchronized (this) {
                region = regionNew;
            	regionCodeCache = __key;
            }
        }
        return region;
    }

    /**
     * Sets region, regionCode and the cache key together under the lock, so a following getRegion
     * hands back this same object. Because region.getId() is stored into the String regionCode,
     * Organization's id is a String.
     */
    public void setRegion(Organization region) {
        synchronized (this) {
            this.region = region;
            regionCode = region == null ? null : region.getId();
            regionCodeCache = regionCode;
        }
    }

    /**
     * The region code that region was last loaded or set for; being transient, both are lost on
     * Java serialization.
     */
    private transient String regionCodeCache;
    private transient Organization region;

    public void save() {
        if (clientDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // insertOrReplace writes the row whether or not one with this id exists yet.
        clientDao.insertOrReplace(this);
    }

    //  update the client object.
    public void update() {
        if (clientDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        clientDao.update(this);
    }

    // delete the client object.
    public void delete() {
        if (clientDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        clientDao.delete(this);
    }

    public boolean hasValidStatus() {
        final Integer status = getStatus();
        // status is null-checked before it is unboxed, so a missing status yields false rather
        // than a NullPointerException. For example, null gives false, 3 gives false, and 0 or 2
        // give true.
        return status != null && status != 3;
    }

}
