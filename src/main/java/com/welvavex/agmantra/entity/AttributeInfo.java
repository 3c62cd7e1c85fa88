/*
 * Holds one attribute definition row (label, description, unit, default value, min and max bounds,
 * format, group, name, precision, flags and a type link) as a greenDAO active entity.
 * attachSession wires in the session and this type's DAO. After that, save, update and delete
 * write the row through that DAO, and getDataType lazily loads the linked Category by dataTypeId
 * and caches it in transient fields. The accessors store values exactly as given, with no range or
 * format checks, so minValue and maxValue are not compared with each other or with defaultValue.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.AttributeInfoEntityDao;

public class AttributeInfo {

    private Long id;
    private Integer position;
    private String label;
    private String description;
    private String unit;
    private String defaultValue;
    private Integer minValue;
    private Integer maxValue;
    private String format;
    private String group;
    private String name;
    private Integer precision;
    private Integer flags;
    private Long dataTypeId;

    /** Used to resolve relations */
    private transient AppDaoSession session;

    /** Used for active entity operations. */
    private transient AttributeInfoEntityDao attributeDao;

    /**
     * Leaves every field null and the entity detached, so attachSession must run before save,
     * update, delete or an uncached getDataType.
     */
    public AttributeInfo() {
    }

    /**
     * Sets only the key and leaves every other column null.
     */
    public AttributeInfo(Long id) {
        this.id = id;
    }

    /**
     * Fills every persistent column in declaration order. The transient session, DAO and relation
     * cache stay unset, so an entity built this way is still detached.
     */
    public AttributeInfo(Long id, Integer position, String label, String description, String unit, String defaultValue, Integer minValue, Integer maxValue, String format, String group, String name, Integer precision, Integer flags, Long dataTypeId) {
        this.id = id;
        this.position = position;
        this.label = label;
        this.description = description;
        this.unit = unit;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.group = group;
        this.name = name;
        this.precision = precision;
        this.flags = flags;
        this.dataTypeId = dataTypeId;
    }

    /**
     * Passing null detaches both the session and the DAO, after which save, update, delete and any
     * uncached relation lookup throw DaoException. These fields are transient, so an entity
     * restored by Java serialization comes back detached and needs this call again.
     */
    public void attachSession(AppDaoSession daoSession) {
        this.session = daoSession;
        attributeDao = daoSession != null ? daoSession.getAttributeInfoDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Integer getMinValue() {
        return minValue;
    }

    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    /** To-one relationship, resolved on first access. */
    public Category getDataType() {
        // The Category is looked up through the template type DAO by dataTypeId and cached against
        // that key. Changing dataTypeId forces a fresh lookup on the next call, and a null
        // dataTypeId never caches, so every call queries.
        Long __key = this.dataTypeId;
        if (dataTypeIdCache == null || !dataTypeIdCache.equals(__key)) {
            if (session == null) {
                throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock, and only the store of object and key is
            // synchronized. Two racing callers may both query, but each leaves dataType and its
            // key as a matching pair.
            Category dataTypeNew = session.getTemplateTypeDao().load(__key);
            synchronized (this) {
                dataType = dataTypeNew;
            	dataTypeIdCache = __key;
            }
        }
        return dataType;
    }

    /**
     * Writes the object, dataTypeId and the cache key together under the lock, so the next
     * getDataType sees a matching key and returns this object without a query. For example,
     * passing a Category whose getId() is 4 leaves both dataTypeId and the cache at 4.
     */
    public void setDataType(Category dataType) {
        synchronized (this) {
            this.dataType = dataType;
            dataTypeId = dataType == null ? null : dataType.getId();
            dataTypeIdCache = dataTypeId;
        }
    }

    /**
     * The key that dataType was last loaded or set for, compared with dataTypeId on each get.
     * Being transient, it and dataType are dropped by Java serialization, so the first get after
     * deserialization queries again.
     */
    private transient Long dataTypeIdCache;
    private transient Category dataType;

    public void save() {
        // Each persistence method checks for a DAO first and fails with DaoException instead of
        // touching the database when the entity is detached.
        if (attributeDao == null) {
            throw new de.greenrobot.dao.DaoException("Entity is detached from DAO context");
        }
        // insertOrReplace writes the row whether or not a row with this id already exists, unlike
        // update and delete, which act on the existing key.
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
    	// Joins name, dataTypeId and id with commas. For example, name "Soil pH", type 4 and id 12
    	// give "Soil pH,4,12", and any null field prints as "null".
    	return name + "," + dataTypeId + "," + id;
    }

}
