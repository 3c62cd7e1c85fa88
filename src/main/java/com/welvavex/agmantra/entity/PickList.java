/*
 * Holds one pick-list option as a mutable bean of eight nullable fields; only setValue does more
 * than store its argument.
 */
package com.welvavex.agmantra.entity;

/**
 * One option of a template pick list (table PICK_LIST).
 */
public class PickList {

    private Long id;
    private String name;
    private String reference;
    /**
     * attributeInfoId is the only Long besides id; reference, sortName and groupId are all
     * Strings.
     */
    private Long attributeInfoId;
    private String sortName;
    private String value;
    /**
     * defaultValue is kept apart from value, and setValue does not change it.
     */
    private String defaultValue;
    private String groupId;

    public PickList() {
    }

    /**
     * The constructor sets name and value separately, so an option built here can list a name that
     * differs from its value, unlike one filled through setValue.
     */
    public PickList(Long id, String name, String reference, Long attributeInfoId, String sortName, String value, String defaultValue, String groupId) {
        this.id = id;
        this.name = name;
        this.reference = reference;
        this.attributeInfoId = attributeInfoId;
        this.sortName = sortName;
        this.value = value;
        this.defaultValue = defaultValue;
        this.groupId = groupId;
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

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public Long getAttributeInfoId() {
        return attributeInfoId;
    }

    public void setAttributeInfoId(Long attributeInfoId) {
        this.attributeInfoId = attributeInfoId;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public String getValue() {
        return value;
    }

    /** A row's value is also the name it is listed under (an N % row lists its percentage). */
    public void setValue(String value) {
        // Both fields get the same argument, so setValue(null) clears the name too; a later
        // setName call makes name and value differ again.
        this.name = value;
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

}
