package com.welvavex.agmantra.entity;

/**
 * A template type (table TEMPLATE_TYPE): the kind of flag, line or area a scout records, such as
 * insects or weeds. Ids below 1000 are offered as flag choices.
 */
public class Category {

    private Long id;
    private String name;
    private String description;
    private Integer sortOrder;
    private Boolean enabled;
    private Integer category;

    public Category() {
    }

    public Category(Long id, String name, String description, Integer sortOrder, Boolean enabled, Integer category) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.sortOrder = sortOrder;
        this.enabled = enabled;
        this.category = category;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    /** The template type code, which is its id. */
    public int getCode() {
        return id.intValue();
    }

}
