/*
 * Holds one user row as a mutable bean: ten nullable fields, set through the full constructor or
 * one setter each, with no checks or derived values.
 */
package com.welvavex.agmantra.entity;

/**
 * A user of the app (table USER), as signed in or as found by a user search.
 */
public class User {

    /**
     * The local row id; serverUserId is kept apart, and nothing here links the two or fills one
     * from the other.
     */
    private Long id;
    /**
     * name is stored on its own, so setting firstName or lastName leaves it unchanged.
     */
    private String name;
    /**
     * orgId is a String, the same type as UserOrganization.orgId.
     */
    private String orgId;
    private Long serverUserId;
    private String username;
    private String firstName;
    private String lastName;
    private String contactId;
    private String region;
    /**
     * A Boolean, so it is null after the empty constructor, and unboxing it without a null check
     * throws NullPointerException.
     */
    private Boolean miniTourShown;

    public User() {
    }

    /**
     * Seven parameters are Strings (name, orgId, username, firstName, lastName, contactId, region,
     * in that order), so a swapped pair still compiles; the Longs come first and fourth, the
     * Boolean last.
     */
    public User(Long id, String name, String orgId, Long serverUserId, String username, String firstName, String lastName, String contactId, String region, Boolean miniTourShown) {
        this.id = id;
        this.name = name;
        this.orgId = orgId;
        this.serverUserId = serverUserId;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.contactId = contactId;
        this.region = region;
        this.miniTourShown = miniTourShown;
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

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Long getServerUserId() {
        return serverUserId;
    }

    public void setServerUserId(Long serverUserId) {
        this.serverUserId = serverUserId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Boolean getMiniTourShown() {
        return miniTourShown;
    }

    public void setMiniTourShown(Boolean miniTourShown) {
        this.miniTourShown = miniTourShown;
    }

}
