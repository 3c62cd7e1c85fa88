/*
 * Mutable picklist row; PicklistFetcher fills text and id, plus parentId and displayValue for
 * fields.
 */
package com.welvavex.agmantra.picklist;

public class PicklistItem {
    public String text = null;
    public Long id = null;
    public Long parentId = null;
    public String displayValue = null;
}
