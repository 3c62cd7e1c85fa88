/*
 * Holds an id, a name and an integer type as a plain value object, with no session, DAO or
 * persistence methods; every field may be null.
 */
package com.welvavex.agmantra.entity;

public class AttributeRecord {
	private Integer type;
	private Long id;
	private String name;
	
	public AttributeRecord(){}
	public AttributeRecord(Long id){
		this.id = id;
	}
	/**
	 * Takes id, name and type in that order, which differs from the order the fields are declared
	 * in.
	 */
	public AttributeRecord(Long id, String name, Integer type){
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
