/*
 * Holds a tag as a plain data holder with a numeric id, a name and an integer rank, and no
 * session, DAO or relation logic.
 */
package com.welvavex.agmantra.entity;

public class Tag {

    private Long tagId;
    private String tagName;
    private Integer tagRank;

    public Tag() {
    }

    public Tag(Long tagId) {
        this.tagId = tagId;
    }

    /**
     * Stores all three values as given; null is accepted for each, including the id.
     */
    public Tag(Long tagId, String tagName, Integer tagRank) {
        this.tagId = tagId;
        this.tagName = tagName;
        this.tagRank = tagRank;
    }

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public Integer getTagRank() {
        return tagRank;
    }

    public void setTagRank(Integer tagRank) {
        this.tagRank = tagRank;
    }

}
