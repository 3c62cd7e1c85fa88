package com.welvavex.mobile.geo;

/**
 * Class for representation of a bounding box
 */
public class BoundingBox {
	
	private double north;
	
	private double south;
	
	private double east;
	
	private double west;
	
	public BoundingBox(double north, double south, double east,
			double west) {
		this.north = north;
		this.south = south;
		this.east = east;
		this.west = west;
	}

	public double getNorth() {
		return north;
	}

	public double getSouth() {
		return south;
	}

	public double getEast() {
		return east;
	}
	
	public double getWest() {
		return west;
	}

	/**
	 * Center of a bounding box
	 * @return the geodetic coordinate at the center of a bounding box
	 */
	public GeodeticCoordinate getCenter() {
		// Midpoint of each span. For example, north 40, south 30, east −100, west −110 gives (35,
		// −105), with altitude 0.
		double latitude = south + ((north - south) / 2);
		double longitude = west + ((east - west) / 2);
		return new GeodeticCoordinate(latitude, longitude);
	}
	
	/**
	 * Expands this Bounding Box to contain the provided Bounding Box
	 * @param otherBoundingBox single with which to expand this bounding box
	 */
	public void expandTo(BoundingBox otherBoundingBox) {
		// A null box leaves this one unchanged. Edges only ever move outward.
		if(otherBoundingBox != null) {
			if(otherBoundingBox.getNorth() > this.north) {
				this.north = otherBoundingBox.getNorth();
			}
			if(otherBoundingBox.getSouth() < this.south) {
				this.south = otherBoundingBox.getSouth();
			}
			if(otherBoundingBox.getEast() > this.east) {
				this.east = otherBoundingBox.getEast();
			}
			if(otherBoundingBox.getWest() < this.west) {
				this.west = otherBoundingBox.getWest();
			}
		}
	}
	
	/**
	 * Determine if the provided GeodeticCoordinate is contained 
	 * within the bounding box;
	 * @param coord WGS 84 geodetic coordinate
	 * @return true if coordinate is in the box
	 */
	public boolean contains(GeodeticCoordinate coord) {
		// Edges count as inside. The comparisons only work when south ≤ north and west ≤ east, and
		// coord must not be null.
		return coord.getLatitude() <= this.north && 
		   coord.getLatitude() >= this.south &&
		   coord.getLongitude() <= this.east &&
		   coord.getLongitude() >= this.west;
	}

	/**
	 * Determine if the passed in bounding box intersects
	 * this bounding box.
	 * @param otherBB another bounding box
	 * @return true if the bounding boxes intersect
	 */
	public boolean intersects(BoundingBox otherBB) {
		
		boolean isIntersect = false;
		if( otherBB != null) {
			// Check to see if any of otherBB's corners are contained in this box
			GeodeticCoordinate otherNW = new GeodeticCoordinate(otherBB.north, otherBB.west);
			GeodeticCoordinate otherSE = new GeodeticCoordinate(otherBB.south, otherBB.east);
			GeodeticCoordinate otherNE = new GeodeticCoordinate(otherBB.north, otherBB.east);
			GeodeticCoordinate otherSW = new GeodeticCoordinate(otherBB.south, otherBB.west);
			// Because contains counts edges as inside, boxes that only share an edge or a corner
			// count as intersecting. A null otherBB gives false.
			isIntersect = contains(otherNW) || contains(otherSE) || contains(otherNE) || contains(otherSW);
			
			if(!isIntersect) {
				// None of otherBB's corners are in this box, check to see if any of our corners are
				// in otherBB
				GeodeticCoordinate ourNW = new GeodeticCoordinate(this.north, this.west);
				GeodeticCoordinate ourSE = new GeodeticCoordinate(this.south, this.east);
				GeodeticCoordinate ourNE = new GeodeticCoordinate(this.north, this.east);
				GeodeticCoordinate ourSW = new GeodeticCoordinate(this.south, this.west);
				
				isIntersect = otherBB.contains(ourNW) || otherBB.contains(ourSE) || otherBB.contains(ourNE) || otherBB.contains(ourSW);
				
				if(!isIntersect) {
					// Neither box has a corner in the other, but the boxes may still cross
					isIntersect = otherBB.south <= this.north && otherBB.north >= this.south &&
						otherBB.west <= this.east && otherBB.east >= this.west;
				}
				
			}
		}
		return isIntersect;
	}
	
	public String toString() {
		// Prints as "NW: (north, west) SE: (south, east)".
		return "NW: (" + north + ", " + west + ") SE: (" + south + ", " + east + ")";
	}
}
