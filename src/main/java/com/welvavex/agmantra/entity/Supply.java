/*
 * Holds one supply row as a mutable bean of a nullable id and name, filled by the two-argument
 * constructor or by the setters.
 */
package com.welvavex.agmantra.entity;

/**
 * A supply row (table SUPPLY).
 */
public class Supply {

    private Long id;
    private String name;

    public Supply() {
    }

    public Supply(Long id, String name) {
        this.id = id;
        this.name = name;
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

}
