/*
 * Holds a link as a plain data holder, a numeric id and a name set through constructors or
 * setters, with no session, DAO or relation logic.
 */
package com.welvavex.agmantra.entity;

public class Link {

    private Long linkId;
    private String linkName;

    public Link() {
    }

    public Link(Long linkId) {
        this.linkId = linkId;
    }

    public Link(Long linkId, String linkName) {
        this.linkId = linkId;
        this.linkName = linkName;
    }

    public Long getLinkId() {
        return linkId;
    }

    public void setLinkId(Long linkId) {
        this.linkId = linkId;
    }

    public String getLinkName() {
        return linkName;
    }

    public void setLinkName(String linkName) {
        this.linkName = linkName;
    }

}
