/*
 * Holds one element read from a template: its field kind, tag, current and default text, picklist
 * choices with their ids, image source and size, and the ids, flags and position that place it in
 * a form. It is a plain mutable bean with no checks. Every field starts with a default, so an item
 * carries only what its builder sets; TemplateXmlParser, for example, sets just a few fields per
 * element.
 */
package com.welvavex.mobile.android.templates;

import java.util.ArrayList;

public class TemplateItem {
	/**
	 * Defaults to kLabel, so an item built without setType, such as the parser's grid entry,
	 * reports itself as a label.
	 */
	private FieldType type = FieldType.kLabel;
	private String tag = "";
	private String value = "";
	private int sortOrder = 99;
	private String defaultValue = "";
	private boolean editable = false;
	/**
	 * Choice texts for picklist fields. addItem appends to this list, while setItems replaces the
	 * reference without copying it.
	 */
	private ArrayList<String> items = new ArrayList <String>();
	private ArrayList<Long> itemIds = new ArrayList <Long>();
	private String imageUri = "";
	private int width = 0;
	private int height = 0;
	private long templateId=0;
	private boolean required = false;
	/**
	 * Unlike the other strings, this starts as null rather than empty, so readers must check for
	 * null.
	 */
	private String dataSource = null;
	private int position = 0;
	/**
	 * Both ids start at -1 until a caller sets them.
	 */
	private long parentId = -1;
	private long selectedId = -1;

	public TemplateItem() {
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void addItem(String item) {
		items.add(item);
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	public long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(long templateId) {
		this.templateId = templateId;
	}

	/**
	 * Returns the live list, so callers that change it change this item.
	 */
	public ArrayList<String> getItems() {
		return items;
	}

	public void setItems(ArrayList<String> items) {
		this.items = items;
	}
	public ArrayList<Long> getItemIds() {
		return itemIds;
	}

	/**
	 * Swaps in the caller's list itself; later changes to that list show through here.
	 */
	public void setItemIds(ArrayList<Long> items) {
		this.itemIds = items;
	}
	public void addItemId(Long itemId) {
		itemIds.add(itemId);
	}
	public void setSelectedId(long selectedItemId) {
		this.selectedId = selectedItemId;
	}

	public long getSelectedId() {
		return selectedId;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isRequired() {
		return required;
	}

	public void setDataSource(String dataSource_) {
		this.dataSource = dataSource_;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setPosition(int position_) {
		this.position = position_;
	}

	public int getPosition() {
		return position;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	/**
	 * For example, tag "crop", value "rice", empty default and image, and no items give
	 * "crop=rice,D=,I=[]"; the list is appended with its own bracketed form.
	 */
	@Override
	public String toString() {
		return tag + "=" + value + ",D=" + defaultValue + ",I=" + imageUri
				+ items;
	}

}
