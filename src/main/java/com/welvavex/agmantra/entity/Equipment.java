/*
 * Holds one unit row as a mutable bean of an id and a name, set through the two-argument
 * constructor or the setters.
 */
package com.welvavex.agmantra.entity;

/**
 * A unit row (table UNITS) that a field refers to.
 */
public class Equipment {

    /**
     * A Long, so it stays null after the empty constructor until setEquipmentId is called.
     */
    private Long equipmentId;
    private String name;

    public Equipment() {
    }

    public Equipment(Long equipmentId, String name) {
        this.equipmentId = equipmentId;
        this.name = name;
    }

    public Long getEquipmentId() {
        return equipmentId;
    }

    public void setEquipmentId(Long equipmentId) {
        this.equipmentId = equipmentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
