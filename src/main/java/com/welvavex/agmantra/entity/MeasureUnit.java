/*
 * Plain holder for a unit with a name, a precision and a sort order. It has no session, DAO or
 * persistence methods, and all fields may be null.
 */
package com.welvavex.agmantra.entity;

public class MeasureUnit {

    private Long id;
    private String name;
    private Integer precision;
    private Integer sortOrder;

    public MeasureUnit() {
    }

    public MeasureUnit(Long id) {
        this.id = id;
    }

    /**
     * Takes id, name, precision and sortOrder in declaration order, and stores them without
     * checks.
     */
    public MeasureUnit(Long id, String name, Integer precision, Integer sortOrder) {
        this.id = id;
        this.name = name;
        this.precision = precision;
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

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

}
