package com.welvavex.mobile.geo;

/**
 * The shape a map item was made from (PolygonArea keeps it as its source).
 */
public interface GeoShape {
}
