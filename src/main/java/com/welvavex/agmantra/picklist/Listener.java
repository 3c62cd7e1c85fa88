/*
 * Marker type with no methods; PicklistFetcher checks each listener against its two subinterfaces
 * before notifying it.
 */
package com.welvavex.agmantra.picklist;

public interface Listener {
}
