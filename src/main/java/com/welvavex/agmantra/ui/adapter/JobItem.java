/*
 * Value holding one job-list row: a display name, a length kept as text, a note and an id.
 * toString returns only the name, so widgets that render items with toString show it.
 */
package com.welvavex.agmantra.ui.adapter;

public class JobItem {

    private long id;
    private String name;
    private String length;
    private String note;

    public JobItem(final String name, final String length, final String note, final long id) {
        super();

        // These defaults are overwritten at once by the arguments below, so a null argument leaves
        // that field null.
        this.id = -1;
        this.name = null;
        this.length = null;
        this.note = null;

        this.name = name;
        this.length = length;
        this.note = note;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getLength() {
        return length;
    }

    public String getNote() {
        return note;
    }

    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
