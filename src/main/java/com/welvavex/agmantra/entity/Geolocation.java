/*
 * Plain holder for a named location with optional latitude and longitude, a parent id, an enabled
 * flag and notes. It has no session, DAO or persistence methods of its own; Crop.getGeolocation
 * returns instances of it. parentId is only a raw id, with no relation getter.
 */
package com.welvavex.agmantra.entity;

public class Geolocation {

    private Long id;
    private String name;
    private Long parentId;
    /**
     * The coordinates are boxed Doubles, so null means unset, and unboxing a null one throws
     * NullPointerException.
     */
    private Double latitude;
    private Double longitude;
    private Boolean enabled;
    private String notes;

    public Geolocation() {
    }

    public Geolocation(Long id) {
        this.id = id;
    }

    /**
     * Takes every field in declaration order; nothing checks the coordinate ranges.
     */
    public Geolocation(Long id, String name, Long parentId, Double latitude, Double longitude, Boolean enabled, String notes) {
        this.id = id;
        this.name = name;
        this.parentId = parentId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.enabled = enabled;
        this.notes = notes;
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

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

}
