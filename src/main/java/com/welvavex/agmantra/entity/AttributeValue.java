/*
 * Holds an id, a name and an integer type as a plain value object, with no session, DAO or
 * persistence methods; it has the same shape as AttributeRecord.
 */
package com.welvavex.agmantra.entity;

public class AttributeValue {
	private Integer type;
	private Long id;
	private String name;
	
	public AttributeValue(){}
	public AttributeValue(Long id){
		this.id = id;
	}
	/**
	 * Takes id, name and type in that order, not in the order the fields are declared.
	 */
	public AttributeValue(Long id, String name, Integer type){
		this.id = id;
		this.name = name;
		this.type = type;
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
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	
}
