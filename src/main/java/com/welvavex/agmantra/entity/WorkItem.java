/*
 * Stores one work item row in boxed fields. Once attachSession has been called, it loads two
 * related records and saves, updates or deletes itself through the session's order item DAO.
 * getCrop and getField each load a record by a key field, fieldId or cropSeasonId, and cache it
 * with the key it was loaded for, reloading only when that key changes; the matching setters
 * update the object, the key and the cache together. A second set of setters writes imagery order
 * item values into the same fields, so both views share one storage.
 */
package com.welvavex.agmantra.entity;

import com.welvavex.agmantra.dao.AppDaoSession;
import com.welvavex.agmantra.dao.OrderItemDao;

import java.util.Date;

public class WorkItem {

	private Long id;
	private Long parentId;
	private Long cropId;
	private Integer sequence;
	private Long fieldId;
	private Long seasonId;
	private String name;
	private String notes;
	private Long cropSeasonId;
	private String type;
	private Integer status;
	private Double area;
	private Date startDate;
	private Date endDate;
	private String comment;

	/**
	 * isUav compares against this exactly and case-sensitively, so "UAV" does not match.
	 */
	private final static String UAV_TYPE = "uav";

	/** Used to resolve relations */
	private transient AppDaoSession daoSession;

	/** Used for active entity operations. */
	private transient OrderItemDao orderItemDao;

	/**
	 * Leaves every field null, including the session, so DAO-backed calls throw DaoException until
	 * attachSession is called.
	 */
	public WorkItem() {
	}

	/**
	 * Sets only parentId, not id, so the item has no key until setId or setOrderItemId is called.
	 */
	public WorkItem(Long parentId) {
		this.parentId = parentId;
	}

	public WorkItem(Long id, Long parentId, Long cropId, Integer sequence,
			Long fieldId, Long seasonId, String name, String notes,
			Long cropSeasonId, String type, Integer status, Double area,
			Date startDate, Date endDate, String comment) {
		this.id = id;
		this.parentId = parentId;
		this.cropId = cropId;
		this.sequence = sequence;
		this.fieldId = fieldId;
		this.seasonId = seasonId;
		this.name = name;
		this.notes = notes;
		this.cropSeasonId = cropSeasonId;
		this.type = type;
		this.status = status;
		this.area = area;
		this.startDate = startDate;
		this.endDate = endDate;
		this.comment = comment;
	}

	/**
	 * Keeps the session for loading relations and takes its order item DAO for save, update and
	 * delete; passing null detaches both, after which those calls throw DaoException.
	 */
	public void attachSession(AppDaoSession daoSession) {
		this.daoSession = daoSession;
		orderItemDao = daoSession != null ? daoSession.getOrderItemDao() : null;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Long getCropId() {
		return cropId;
	}

	public void setCropId(Long cropId) {
		this.cropId = cropId;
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

	public Long getSeasonId() {
		return seasonId;
	}

	public void setSeasonId(Long seasonId) {
		this.seasonId = seasonId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Long getCropSeasonId() {
		return cropSeasonId;
	}

	public void setCropSeasonId(Long cropSeasonId) {
		this.cropSeasonId = cropSeasonId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Double getArea() {
		return area;
	}

	public void setArea(Double area) {
		this.area = area;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/** To-one relationship, resolved on first access. */
	public Field2 getCrop() {
		// Reads the key once so the check, the load and the cached key all use the same value.
		Long __key = this.fieldId;
		// Reloads when nothing is cached or fieldId differs from the cached key. With fieldId
		// null, the cache stays null after loading, so every call loads again with a null key.
		if (fieldIdCache == null || !fieldIdCache.equals(__key)) {
			if (daoSession == null) {
				throw new de.greenrobot.dao.DaoException(
						"Entity is detached from DAO context");
			}
			// The DAO call runs outside the lock; only storing the record with its key is
			// synchronized, so the two are updated together.
			Field2 field_crop = daoSession.getFieldDao().load(__key);
			synchronized (this) {
				this.crop = field_crop;
				fieldIdCache = __key;
			}
		}
		return crop;
	}

	public void setCrop(Field2 crop) {
		synchronized (this) {
			this.crop = crop;
			// For a non-null record the key is copied into fieldId and the cache, so the next
			// getCrop finds it cached and skips the load. Null clears both, so the next getCrop
			// loads with a null key.
			fieldId = crop == null ? null : crop.getFieldId();
			fieldIdCache = fieldId;
		}
	}

	/** To-one relationship, resolved on first access. */
	public CropSeason getField() {
		Long __key = this.cropSeasonId;
		// Follows the same caching rule as getCrop, keyed on cropSeasonId.
		if (cropSeasonIdCache == null || !cropSeasonIdCache.equals(__key)) {
			if (daoSession == null) {
				throw new de.greenrobot.dao.DaoException(
						"Entity is detached from DAO context");
			}
			CropSeason field_field = daoSession.getCropSeasonsDao().load(__key);
			synchronized (this) {
				field = field_field;
				cropSeasonIdCache = __key;
			}
		}
		return field;
	}

	public void setField(CropSeason field) {
		synchronized (this) {
			this.field = field;
			// Takes the key from field.getId(); a null argument clears cropSeasonId and its cache.
			cropSeasonId = field == null ? null : field.getId();
			cropSeasonIdCache = cropSeasonId;
		}
	}

	/**
	 * Holds the key that crop was loaded or set for; getCrop compares it with fieldId on every
	 * call.
	 */
	private Long fieldIdCache;
	private Field2 crop;
	private Long cropSeasonIdCache;
	private CropSeason field;

	/**
	 * Needs attachSession with a non-null session first; otherwise it throws DaoException before
	 * touching the database.
	 */
	public void deleteItem() {
		if (orderItemDao == null) {
			throw new de.greenrobot.dao.DaoException(
					"Entity is detached from DAO context");
		}
		orderItemDao.delete(this);
	}

	public void saveItem() {
		if (orderItemDao == null) {
			throw new de.greenrobot.dao.DaoException(
					"Entity is detached from DAO context");
		}
		// insertOrReplace writes the row whether or not it exists, while updateItem calls update
		// instead.
		orderItemDao.insertOrReplace(this);
	}

	public void updateItem() {
		if (orderItemDao == null) {
			throw new de.greenrobot.dao.DaoException(
					"Entity is detached from DAO context");
		}
		orderItemDao.update(this);
	}
	
	// An imagery order item (OrderItemParser) on the table's columns: its order item id is the key.

	public Long getOrderItemId() {
		return id;
	}

	/**
	 * The order item id is the primary id, so setting it changes the key used by save, update and
	 * delete.
	 */
	public void setOrderItemId(Long orderItemId) {
		this.id = orderItemId;
	}

	/**
	 * The order id goes into parentId, the image tile id into cropId and the image product id into
	 * seasonId, so the plain getters return those values.
	 */
	public void setOrderId(Long orderId) {
		this.parentId = orderId;
	}

	public void setImageTileId(Long imageTileId) {
		this.cropId = imageTileId;
	}

	public void setImageProductId(Long imageProductId) {
		this.seasonId = imageProductId;
	}

	/**
	 * The image URL is stored in name and the shape file URL in notes.
	 */
	public void setImageUrl(String imageUrl) {
		this.name = imageUrl;
	}

	public void setShapeFileUrl(String shapeFileUrl) {
		this.notes = shapeFileUrl;
	}

	/** "uav" for drone imagery (isUav). */
	public void setSource(String source) {
		// Writes type, so a source of exactly "uav" makes isUav return true.
		this.type = source;
	}

	/**
	 * Puts the rounded resolution in sequence, while setResolution keeps the unrounded value in
	 * area.
	 */
	public void setResolutionRounded(Integer resolution) {
		this.sequence = resolution;
	}

	/** The ground resolution in metres. */
	public void setResolution(Double resolution) {
		this.area = resolution;
	}

	/**
	 * The acquisition date fills startDate and the order date fills endDate.
	 */
	public void setImageAcquisitionDate(Date date) {
		this.startDate = date;
	}

	public void setOrderDate(Date date) {
		this.endDate = date;
	}

	/**
	 * Stores the field id as text in comment; the numeric fieldId that getCrop uses is left
	 * untouched.
	 */
	public void setFieldIdText(String fieldId) {
		this.comment = fieldId;
	}

	/**
	 * Checks whether this work item is of the uav type.
	 * 
	 * @return true if the type is "uav"
	 */
    public boolean isUav() {
		
		String currentType = this.getType();
		// Checks for null first, so an item with no type returns false instead of throwing.
		boolean isUavType = currentType != null && currentType.equals(WorkItem.UAV_TYPE);
		return isUavType;
		
	}

}
