/*
 * Holds a feature type as a plain data holder with a numeric id, a name and a rank, and no session
 * or relation logic; Feature reaches it through its typeId column.
 */
package com.welvavex.agmantra.entity;

public class FeatureType {

    private Long typeId;
    private String typeName;
    private Integer typeRank;

    /**
     * Named int codes 0 to 4 declared on the class, independent of the instance fields typeId and
     * typeRank.
     */
    public static final int TYPE_ZERO = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;

    public FeatureType() {
    }

    public FeatureType(Long typeId) {
        this.typeId = typeId;
    }

    public FeatureType(Long typeId, String typeName, Integer typeRank) {
        this.typeId = typeId;
        this.typeName = typeName;
        this.typeRank = typeRank;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Integer getTypeRank() {
        return typeRank;
    }

    public void setTypeRank(Integer typeRank) {
        this.typeRank = typeRank;
    }

}
