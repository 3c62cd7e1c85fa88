/*
 * Holds one tank-mix row as a mutable bean: a nullable Long id and String name, set through the
 * constructor or the setters, with no checks.
 */
package com.welvavex.agmantra.entity;

/**
 * A tank mix row (table TANK_MIX).
 */
public class TankMix {

    private Long id;
    private String name;

    public TankMix() {
    }

    public TankMix(Long id, String name) {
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
