/*
 * Holds one named setting as a string value with an integer sort order under a Long id, through
 * plain getters and setters with no validation.
 */
package com.welvavex.agmantra.entity;

public class Setting {

	private Long id;
	private String name;
	private String value;
	private Integer sortOrder;

	public Setting() {
	}

	public Setting(Long id) {
		this.id = id;
	}

	/**
	 * Stores all four values as given; any of them may be null.
	 */
	public Setting(Long id, String name, String value, Integer sortOrder) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.sortOrder = sortOrder;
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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

}
