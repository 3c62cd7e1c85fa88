/*
 * Models a field row as nullable scalar columns plus three lazily loaded to-one links, to crop,
 * equipment and product, following the same session pattern as Feature. setSession has to come
 * first: the lazy getters need the session, and save, delete and update need the field DAO. Each
 * of those throws DaoException when its reference is null. Every link caches the loaded object
 * beside the key it was loaded for and reloads only when the current key differs. Setters update
 * key, object and marker together under the instance lock. isActive derives a yes-or-no answer
 * from the status column alone.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.FieldDao;

public class Field2 {

    private Long fieldId;
    private String name;
    /**
     * Nullable Boolean, as is archived, so an unset value stays null rather than false; unboxing
     * it without a null check throws NullPointerException.
     */
    private Boolean enabled;
    private String label;
    private Integer minRate;
    private Integer maxRate;
    private Integer soilClass;
    private Integer drainage;
    private Integer elevation;
    private Integer slope;
    private Integer tillageCode;
    private Integer rotation;
    private Integer status;
    private Long seasonId;
    private Double areaHectares;
    private Boolean archived;
    private Long cropId;
    private Long equipmentId;
    private String productCode;

    /** Used to resolve relations */
    private transient AppDaoSession session;

    /** Used for active entity operations. */
    private transient FieldDao fieldDao;

    /**
     * Cached result of getCrop, a Farm, with cropLoadedId recording the cropId it was fetched for.
     */
    private Farm crop;
    private Long cropLoadedId;

    private Equipment equipment;
    private Long equipmentLoadedId;

    private Product product;
    private String productCacheKey;

    public Field2() {
    }

    public Field2(Long fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Sets all nineteen columns in declaration order; no session is attached and no relation is
     * loaded, so setSession must still follow before lazy access or persistence.
     */
    public Field2(Long fieldId, String name, Boolean enabled, String label, Integer minRate, Integer maxRate, Integer soilClass, Integer drainage, Integer elevation, Integer slope, Integer tillageCode, Integer rotation, Integer status, Long seasonId, Double areaHectares, Boolean archived, Long cropId, Long equipmentId, String productCode) {
        this.fieldId = fieldId;
        this.name = name;
        this.enabled = enabled;
        this.label = label;
        this.minRate = minRate;
        this.maxRate = maxRate;
        this.soilClass = soilClass;
        this.drainage = drainage;
        this.elevation = elevation;
        this.slope = slope;
        this.tillageCode = tillageCode;
        this.rotation = rotation;
        this.status = status;
        this.seasonId = seasonId;
        this.areaHectares = areaHectares;
        this.archived = archived;
        this.cropId = cropId;
        this.equipmentId = equipmentId;
        this.productCode = productCode;
    }

    /**
     * Passing null detaches the entity: session and DAO both become null, and the lazy getters and
     * persistence methods then throw.
     */
    public void setSession(AppDaoSession session) {
        this.session = session;
        fieldDao = session != null ? session.getFieldDao() : null;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getMinRate() {
        return minRate;
    }

    public void setMinRate(Integer minRate) {
        this.minRate = minRate;
    }

    public Integer getMaxRate() {
        return maxRate;
    }

    public void setMaxRate(Integer maxRate) {
        this.maxRate = maxRate;
    }

    public Integer getSoilClass() {
        return soilClass;
    }

    public void setSoilClass(Integer soilClass) {
        this.soilClass = soilClass;
    }

    public Integer getDrainage() {
        return drainage;
    }

    public void setDrainage(Integer drainage) {
        this.drainage = drainage;
    }

    public Integer getElevation() {
        return elevation;
    }

    public void setElevation(Integer elevation) {
        this.elevation = elevation;
    }

    public Integer getSlope() {
        return slope;
    }

    public void setSlope(Integer slope) {
        this.slope = slope;
    }

    public Integer getTillageCode() {
        return tillageCode;
    }

    public void setTillageCode(Integer tillageCode) {
        this.tillageCode = tillageCode;
    }

    public Integer getRotation() {
        return rotation;
    }

    public void setRotation(Integer rotation) {
        this.rotation = rotation;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getSeasonId() {
        return seasonId;
    }

    public void setSeasonId(Long seasonId) {
        this.seasonId = seasonId;
    }

    public Double getAreaHectares() {
        return areaHectares;
    }

    public void setAreaHectares(Double areaHectares) {
        this.areaHectares = areaHectares;
    }

    public Boolean getArchived() {
        return archived;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public Long getCropId() {
        return cropId;
    }

    public void setCropId(Long cropId) {
        this.cropId = cropId;
    }

    public Long getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(Long equipmentId) {
        this.equipmentId = equipmentId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    /** To-one relationship, resolved on first access. */
    public Farm getCrop() {
        // Example: cropId 12 with nothing cached loads Farm 12 and records 12. setCropId(15) makes
        // the next call reload. setCrop with a Farm whose id is 15 caches that Farm directly, with
        // no query.
        Long __key = this.cropId;
        // A null marker counts as not loaded, so a null cropId sends every call back to the
        // session.
        if (cropLoadedId == null || !cropLoadedId.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Farm cropNew = session.getFarmDao().load(__key);
            // The load runs outside the lock and only the paired assignment is locked, so object
            // and marker always change together relative to setCrop.
            synchronized (this) {
                crop = cropNew;
            	cropLoadedId = __key;
            }
        }
        return crop;
    }

    public void setCrop(Farm crop) {
        synchronized (this) {
            this.crop = crop;
            // The key comes from crop.getId(); a null crop clears cropId and the marker, so the
            // next getCrop reloads.
            cropId = crop == null ? null : crop.getId();
            cropLoadedId = cropId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Equipment getEquipment() {
        Long __key = this.equipmentId;
        // Same caching rule, keyed by equipmentId; equipmentLoadedId holds the id the cached
        // Equipment came from.
        if (equipmentLoadedId == null || !equipmentLoadedId.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Equipment equipmentNew = session.getUnitsDao().load(__key);
            synchronized (this) {
                equipment = equipmentNew;
            	equipmentLoadedId = __key;
            }
        }
        return equipment;
    }

    public void setEquipment(Equipment equipment) {
        synchronized (this) {
            this.equipment = equipment;
            // A null equipment clears equipmentId and the marker together.
            equipmentId = equipment == null ? null : equipment.getEquipmentId();
            equipmentLoadedId = equipmentId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Product getProduct() {
        String __key = this.productCode;
        if (productCacheKey == null || productCacheKey != __key) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            Product productNew = (Product) session.getOrganizationDao().load(__key);
            synchronized (this) {
                product = productNew;
            	productCacheKey = __key;
            }
        }
        return product;
    }

    public void setProduct(Product product) {
        synchronized (this) {
            this.product = product;
            // The product's code becomes both productCode and productCacheKey, so the cached
            // product stays tied to that code.
            productCode = product == null ? null : product.getProductCode();
            productCacheKey = productCode;
        }
    }

    public void save() {
        // Each persistence method checks the DAO taken in setSession and fails before touching
        // storage when it is absent.
        if (fieldDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // insertOrReplace writes the row whether or not one with this fieldId already exists.
        fieldDao.insertOrReplace(this);
    }

    public void delete() {
        if (fieldDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        fieldDao.delete(this);
    }

    public void update() {
        if (fieldDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // Unlike save, this only writes changes to an existing row.
        fieldDao.update(this);
    }

    /**
     * True only for a non-null status other than 3. Status 0 or 5 gives true, status 3 gives
     * false, and null also gives false, so an unset status never counts as active.
     */
    public boolean isActive() {
        Integer statusInt = getStatus();
        // The null test must come first, since intValue on a null Integer would throw
        // NullPointerException.
        if (statusInt != null && statusInt.intValue() != 3) {
            return true;
        }
        return false;
    }

}
