/*
 * Holds one user-to-organization link as a mutable bean of its own row id, a user id and an
 * organization id, with no checks.
 */
package com.welvavex.agmantra.entity;

/**
 * Links a user to an organization he belongs to (table USER_ORGANIZATION).
 */
public class UserOrganization {

    private Long id;
    /**
     * userId is a Long and orgId a String; all three fields stay null after the empty constructor.
     */
    private Long userId;
    private String orgId;

    public UserOrganization() {
    }

    public UserOrganization(Long id, Long userId, String orgId) {
        this.id = id;
        this.userId = userId;
        this.orgId = orgId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

}
