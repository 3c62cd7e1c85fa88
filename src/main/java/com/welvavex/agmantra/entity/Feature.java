/*
 * Models a feature row as a mutable data holder with three to-one links, to type, field and
 * product, that load lazily through an attached session. setSession must be called first. It
 * stores the session that the lazy getters read and takes the feature DAO that save, delete and
 * update use. Each of those throws DaoException while no session is attached. Each link keeps
 * three things: a foreign key, the cached object and the key that object was loaded for. A getter
 * reloads only when that marker no longer matches the key, and the matching setter writes all
 * three together under the instance lock.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.FeatureDao;

public class Feature {

    private Long featureId;
    private Long siteId;
    private Long ownerId;
    private Integer rank;
    private Long areaId;
    /**
     * Raw bytes kept by reference: the constructor, getter and setter store and hand back the same
     * array, so a caller that changes it changes this entity too.
     */
    private byte[] geometry;
    private Integer statusCode;
    private Integer version;
    private Integer sortOrder;
    private Integer flags;
    private String label;
    private Long typeId;
    private Long fieldId;
    private String productCode;

    /** Used to resolve relations */
    private transient AppDaoSession session;

    /** Used for active entity operations. */
    private transient FeatureDao featureDao;

    /**
     * Cached result of getType; typeLoadedId records which typeId it was fetched for, and a null
     * marker means nothing has been loaded yet.
     */
    private FeatureType type;
    private Long typeLoadedId;

    private Field2 field;
    private Long fieldLoadedId;

    private Product product;
    private String productLoadedKey;

    public Feature() {
    }

    public Feature(Long featureId) {
        this.featureId = featureId;
    }

    /**
     * Sets every column in one call but attaches no session and loads no relation, so setSession
     * is still needed before lazy access or persistence.
     */
    public Feature(Long featureId, Long siteId, Long ownerId, Integer rank, Long areaId, byte[] geometry, Integer statusCode, Integer version, Integer sortOrder, Integer flags, String label, Long typeId, Long fieldId, String productCode) {
        this.featureId = featureId;
        this.siteId = siteId;
        this.ownerId = ownerId;
        this.rank = rank;
        this.areaId = areaId;
        this.geometry = geometry;
        this.statusCode = statusCode;
        this.version = version;
        this.sortOrder = sortOrder;
        this.flags = flags;
        this.label = label;
        this.typeId = typeId;
        this.fieldId = fieldId;
        this.productCode = productCode;
    }

    /**
     * Passing null detaches the entity: session and DAO both become null, after which the lazy
     * getters and save, delete and update throw DaoException.
     */
    public void setSession(AppDaoSession session) {
        this.session = session;
        featureDao = session != null ? session.getFeatureDao() : null;
    }

    public Long getFeatureId() {
        return featureId;
    }

    public void setFeatureId(Long featureId) {
        this.featureId = featureId;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public Long getAreaId() {
        return areaId;
    }

    public void setAreaId(Long areaId) {
        this.areaId = areaId;
    }

    public byte[] getGeometry() {
        return geometry;
    }

    public void setGeometry(byte[] geometry) {
        this.geometry = geometry;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    /** To-one relationship, resolved on first access. */
    public FeatureType getType() {
        // The key is read once into a local, so the comparison and the load use the same value.
        // Example: with typeId 7 and nothing cached, load(7) runs and 7 is recorded; later calls
        // return the cached object without a query until typeId changes, say to 9.
        Long __key = this.typeId;
        // A null marker counts as not loaded, so when typeId is null the marker stays null after
        // the load and every call goes back to the session.
        if (typeLoadedId == null || !typeLoadedId.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            FeatureType typeNew = session.getFeatureTypeDao().load(__key);
            // Only the assignment is locked, not the load. Object and marker are written together,
            // so setType, which takes the same lock, never sees one updated without the other.
            synchronized (this) {
                type = typeNew;
            	typeLoadedId = __key;
            }
        }
        return type;
    }

    public void setType(FeatureType type) {
        synchronized (this) {
            this.type = type;
            // Deriving the key from the object keeps typeId, the cache and the marker in step, so
            // the next getType returns this object without a load. Null clears the key as well.
            typeId = type == null ? null : type.getTypeId();
            typeLoadedId = typeId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Field2 getField() {
        Long __key = this.fieldId;
        // Same caching rule as getType, keyed by fieldId; the Field2 comes from the session's
        // field DAO.
        if (fieldLoadedId == null || !fieldLoadedId.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Field2 fieldNew = session.getFieldDao().load(__key);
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
            // A null field clears fieldId and the marker, so a later getField goes back to the
            // session.
            fieldId = field == null ? null : field.getFieldId();
            fieldLoadedId = fieldId;
        }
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
            // The product's code becomes both productCode and the marker, tying the cached product
            // to that code until setProductCode changes it.
            productCode = product == null ? null : product.getProductCode();
            productLoadedKey = productCode;
        }
    }

    public void save() {
        // Each persistence method needs the DAO taken in setSession; without it the call fails
        // before touching storage.
        if (featureDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // insertOrReplace writes the row whether or not one with this featureId already exists.
        featureDao.insertOrReplace(this);
    }

    public void delete() {
        if (featureDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        featureDao.delete(this);
    }

    public void update() {
        if (featureDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // Unlike save, this only writes changes to an existing row.
        featureDao.update(this);
    }

}
