package com.welvavex.agmantra.history.filter;

/**
 * Marker interface for filters.
 * 
 */
public interface FilterMarker {
}
