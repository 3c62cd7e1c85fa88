/*
 * Holds one contact as plain mutable fields: a first and last name, an email, a numeric contact
 * type and a Long organization id, with no checks or behaviour of its own.
 */
package com.welvavex.agmantra.entity;

public class Contact {

	private Long id;
	private Long organizationId;
	private String firstName;
	private String lastName;
	private String email;
	private Integer contactType;

	/**
	 * Leaves every field null; since all fields are boxed types, a getter returns null for any
	 * value never set.
	 */
	public Contact() {
	}

	/**
	 * Sets only the id and leaves the other five fields null.
	 */
	public Contact(Long id) {
		this.id = id;
	}

	/**
	 * Stores all six values in parameter order; no argument is checked, so nulls are kept as
	 * given.
	 */
	public Contact(Long id, Long organizationId, String firstName,
			String lastName, String email, Integer contactType) {
		this.id = id;
		this.organizationId = organizationId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.contactType = contactType;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getOrganizationId() {
		return organizationId;
	}

	public void setOrganizationId(Long organizationId) {
		this.organizationId = organizationId;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Integer getContactType() {
		return contactType;
	}

	public void setContactType(Integer contactType) {
		this.contactType = contactType;
	}

}
