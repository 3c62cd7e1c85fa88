package com.welvavex.agmantra.boundary;

/**
 * Interface for retrieved updates of {@link Boundary} objects
 * 
 *
 */
public interface BoundaryUpdateListener {

    /**
     * BoundaryManager calls this on its fetcher thread with a non-empty List of Boundary.
     */
    public void onBoundariesFetched(Object boundaries);
}
