/*
 * Holds one attribute value as text, linking a Feature (by featureId) to its AttributeInfo
 * definition (by attributeInfoId). Once attachSession sets the session and DAO, save, update and
 * delete write through that DAO. getFeature and getAttributeInfo each lazily load their target by
 * key and cache it in transient fields. The value string is stored as given, whatever format,
 * bounds or precision the linked definition holds.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.AttributeEntityDao;

public class FeatureAttribute {

    private Long id;
    private String value;
    private Long featureId;
    private Long attributeInfoId;

    /** Used to resolve relations */
    private transient AppDaoSession session;

    /** Used for active entity operations. */
    private transient AttributeEntityDao attributeDao;

    public FeatureAttribute() {
    }

    public FeatureAttribute(Long id) {
        this.id = id;
    }

    public FeatureAttribute(Long id, String value, Long featureId, Long attributeInfoId) {
        this.id = id;
        this.value = value;
        this.featureId = featureId;
        this.attributeInfoId = attributeInfoId;
    }

    /**
     * Passing null detaches the entity, so save, update, delete and uncached lookups of either
     * relation then throw DaoException.
     */
    public void attachSession(AppDaoSession daoSession) {
        this.session = daoSession;
        attributeDao = daoSession != null ? daoSession.getAttributeDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getFeatureId() {
        return featureId;
    }

    public void setFeatureId(Long featureId) {
        this.featureId = featureId;
    }

    public Long getAttributeInfoId() {
        return attributeInfoId;
    }

    public void setAttributeInfoId(Long attributeInfoId) {
        this.attributeInfoId = attributeInfoId;
    }

    /** To-one relationship, resolved on first access. */
    public Feature getFeature() {
        Long __key = this.featureId;
        // Reloads only when the cache is empty or differs from featureId. For example, a cache of
        // 7 followed by setFeatureId(11) makes the next call load feature 11. A null featureId
        // never caches, so every such call queries.
        if (featureIdCache == null || !featureIdCache.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Feature featureNew = session.getFeatureDao().load(__key);
            synchronized (this) {
                feature = featureNew;
            	featureIdCache = __key;
            }
        }
        return feature;
    }

    /**
     * Takes the key from feature.getFeatureId() and sets the object, featureId and the cache key
     * together under the lock, so the next getFeature returns this object.
     */
    public void setFeature(Feature feature) {
        synchronized (this) {
            this.feature = feature;
            featureId = feature == null ? null : feature.getFeatureId();
            featureIdCache = featureId;
        }
    }

    private transient Long featureIdCache;
    private transient Feature feature;

    /** To-one relationship, resolved on first access. */
    public AttributeInfo getAttributeInfo() {
        Long __key = this.attributeInfoId;
        // Same caching scheme keyed by attributeInfoId. With a matching cache it returns the
        // stored AttributeInfo even when detached, and otherwise it loads through the session's
        // attribute info DAO.
        if (attributeInfoIdCache == null || !attributeInfoIdCache.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            AttributeInfo attributeInfoNew = session.getAttributeInfoDao().load(__key);
            synchronized (this) {
                attributeInfo = attributeInfoNew;
            	attributeInfoIdCache = __key;
            }
        }
        return attributeInfo;
    }

    /**
     * Sets the object, attributeInfoId from its getId() and the cache key together, so a following
     * getAttributeInfo skips the query. Passing null clears both id and cache.
     */
    public void setAttributeInfo(AttributeInfo attributeInfo) {
        synchronized (this) {
            this.attributeInfo = attributeInfo;
            attributeInfoId = attributeInfo == null ? null : attributeInfo.getId();
            attributeInfoIdCache = attributeInfoId;
        }
    }

    private transient Long attributeInfoIdCache;
    private transient AttributeInfo attributeInfo;

    public void save() {
        if (attributeDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // insertOrReplace writes the row whether or not one with this id already exists.
        attributeDao.insertOrReplace(this);
    }

    public void update() {
        if (attributeDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        attributeDao.update(this);
    }

    public void delete() {
        if (attributeDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        attributeDao.delete(this);
    }

    @Override
    public String toString(){
    	// Shows only the two link ids. For example, featureId 7 and attributeInfoId 3 give
    	// "featureId:7,attributeInfoId:3", and null ids print as "null".
    	return "featureId:"  + featureId+",attributeInfoId:"+attributeInfoId;
    }

}
