package com.welvavex.agmantra.geo;

/**
 * Where a recorded point lies on the map, in degrees (its offset position when it has one), and
 * where the label of its shape goes (the shape's centre); 0 where there is none.
 */
public class ShapeType {

	public double longitude;
	public double latitude;
	public double labelLongitude;
	public double labelLatitude;
}
