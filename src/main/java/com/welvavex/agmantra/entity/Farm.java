/*
 * Stores a farm row (name, area, elevation, irrigation, type, owner, archive flag, client id and
 * region code) as an active entity. It has three lazily resolved relations: Client by clientId,
 * Organization by regionCode, and the Field2 list by this farm's id. Each is cached in transient
 * fields until its key changes or resetFields runs. attachSession must supply a session and DAO
 * before save, update, delete or any uncached relation load. hasValidFarmType turns farmType into
 * a yes-or-no answer. ownerId is kept only as a raw id.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.FarmDao;

import java.util.List;

public class Farm {

    private Long id;
    private String name;
    private Integer areaHa;
    private Integer elevation;
    private Boolean irrigated;
    private Integer farmType;
    private Long ownerId;
    private Boolean archived;
    private Long clientId;
    private String regionCode;

    /** Used to resolve relations */
    private transient AppDaoSession session;

    /** Used for active entity operations. */
    private transient FarmDao farmDao;

    public Farm() {
    }

    public Farm(Long id) {
        this.id = id;
    }

    /**
     * Fills the persistent columns in declaration order. The session, DAO and all relation caches
     * stay unset until attachSession runs.
     */
    public Farm(Long id, String name, Integer areaHa, Integer elevation, Boolean irrigated, Integer farmType, Long ownerId, Boolean archived, Long clientId, String regionCode) {
        this.id = id;
        this.name = name;
        this.areaHa = areaHa;
        this.elevation = elevation;
        this.irrigated = irrigated;
        this.farmType = farmType;
        this.ownerId = ownerId;
        this.archived = archived;
        this.clientId = clientId;
        this.regionCode = regionCode;
    }

    /**
     * Passing null detaches the entity, so the persistence methods and uncached relation loads
     * then throw DaoException. These fields are transient, so a deserialized Farm needs this call
     * again.
     */
    public void attachSession(AppDaoSession daoSession) {
        this.session = daoSession;
        farmDao = daoSession != null ? daoSession.getFarmDao() : null;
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

    public Integer getAreaHa() {
        return areaHa;
    }

    public void setAreaHa(Integer areaHa) {
        this.areaHa = areaHa;
    }

    public Integer getElevation() {
        return elevation;
    }

    public void setElevation(Integer elevation) {
        this.elevation = elevation;
    }

    public Boolean getIrrigated() {
        return irrigated;
    }

    public void setIrrigated(Boolean irrigated) {
        this.irrigated = irrigated;
    }

    public Integer getFarmType() {
        return farmType;
    }

    public void setFarmType(Integer farmType) {
        this.farmType = farmType;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public Long getClientId() {
        return clientId;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    /** To-one relationship, resolved on first access. */
    public Client getClient() {
        Long __key = this.clientId;
        // Reloads only when the cache is empty or differs from clientId. For example, a cache of 2
        // followed by setClientId(6) makes the next call load client 6, while an unchanged id
        // returns the cached Client.
        if (clientIdCache == null || !clientIdCache.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock, and only the store of the client and its key is
            // synchronized, so racing callers may both query but leave a matching pair.
            Client clientNew = session.getClientDao().load(__key);
            synchronized (this) {
                client = clientNew;
            	clientIdCache = __key;
            }
        }
        return client;
    }

    /**
     * Sets the object, clientId and the cache key together under the lock, so the next getClient
     * returns this object. Passing null clears the id and cache, so a later get queries again.
     */
    public void setClient(Client client) {
        synchronized (this) {
            this.client = client;
            clientId = client == null ? null : client.getId();
            clientIdCache = clientId;
        }
    }

    private transient Long clientIdCache;
    private transient Client client;

    /** To-one relationship, resolved on first access. */
    public Organization getRegion() {
        // Keyed by the String regionCode and loaded through the session's organization DAO, with
        // the result cached in regionCodeCache and region.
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
     * Sets region, regionCode and the cache key together under the lock. Organization's getId()
     * feeds the String regionCode, so its id is a String.
     */
    public void setRegion(Organization region) {
        synchronized (this) {
            this.region = region;
            regionCode = region == null ? null : region.getId();
            regionCodeCache = regionCode;
        }
    }

    private transient String regionCodeCache;
    private transient Organization region;

    /** To-many relationship, resolved on first access (and after reset). */
    public List<Field2> getFields() {
        // Once loaded, the same list is returned on every later call. Fields added or removed
        // elsewhere stay invisible until resetFields, and the query uses this farm's id as of the
        // first call.
        if (fields == null) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            List<Field2> fieldsNew = session.getFieldDao().queryByFarmId(id);
            synchronized (this) {
                // Re-checks under the lock so that concurrent first calls keep whichever list was
                // stored first.
                if(fields == null) {
                    fields = fieldsNew;
                }
            }
        }
        return fields;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetFields() {
        fields = null;
    }

    private transient List<Field2> fields;

    public void save() {
        if (farmDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // insertOrReplace writes the row whether or not one with this id already exists.
        farmDao.insertOrReplace(this);
    }

    public void update() {
        if (farmDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        farmDao.update(this);
    }

    public void delete() {
        if (farmDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        farmDao.delete(this);
    }

    public boolean hasValidFarmType() {
        final Integer farmType = getFarmType();
        // farmType is null-checked before it is unboxed, so a missing value gives false without an
        // exception. For example, null gives false, 3 gives false, and 1 gives true.
        return farmType != null && farmType != 3;
    }

}
