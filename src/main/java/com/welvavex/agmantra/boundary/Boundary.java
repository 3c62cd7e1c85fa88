package com.welvavex.agmantra.boundary;

import com.welvavex.agmantra.codec.CoordinateFormatter;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.recorder.ByteCodec;
import com.welvavex.mobile.geo.BoundingBox;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * Model object holding Map coordinates of Boundary and the properties
 *
 */
public class Boundary extends Feature {

	/**
	 * Indicates boundary box associated with this boundary.
	 */
	private transient BoundingBox box = null;

	/**
	 * vector of points fetched from the boundary object
	 */
	private transient Vector<GeoPoint> points = null;

	/**
	 * TRUE if there are alternate points for rendering, else FALSE
	 */
	public boolean hasAltPoints = false;

	/**
	 * Re-creates this boundary object from an already created boundary
	 * 
	 * @param boundary
	 *            an already populated boundary that is to be re-created
	 */
	public Boundary(Feature boundary) {
		// Copies the listed fields one by one; anything else on the source Feature, including its
		// id, is not carried over.
		this.setSiteId(boundary.getSiteId());
		this.setStatusCode(boundary.getStatusCode());
		this.setVersion(boundary.getVersion());
		this.setField(boundary.getField());
		this.setFieldId(boundary.getFieldId());
		this.setFeatureId(boundary.getFeatureId());
		this.setAreaId(boundary.getAreaId());
		this.setSortOrder(boundary.getSortOrder());
		this.setFlags(boundary.getFlags());
		this.setType(boundary.getType());
		this.setGeometry(boundary.getGeometry());
	}

	/**
	 * Default constructor does nothing as of now
	 */
	public Boundary() {
	}

	/**
	 * Creates a boundary with the given id
	 * 
	 * @param id
	 *            of the boundary
	 */
	public Boundary(Long id) {
		super(id);
	}

	/**
	 * @param id
	 * @param customerId
	 * @param areaId
	 * @param featureId
	 * @param data
	 * @param widthSquares
	 * @param hiliteStyle
	 * @param status
	 * @param channel
	 * @param product
	 * @param productUrn
	 * @param description
	 */
	public Boundary(Long id, Long customerId, Long areaId, String featureId,
			byte[] data, Integer widthSquares, Integer hiliteStyle,
			Integer status, Integer channel, Long product, String productUrn,
			String description) {
		// featureId must be decimal digits; Long.valueOf throws NumberFormatException on null or
		// other text.
		super(id, customerId, Long.valueOf(-1), Integer.valueOf(-1), areaId,
				data, widthSquares, hiliteStyle, status, channel, description,
				Long.valueOf(featureId), product, productUrn);
	}

	/**
	 * calculates boundary box associated with this boundary if it doesnt exist
	 * and returns the boundary box associated with this boundary.
	 * 
	 * @return boundary box associated with this boundary
	 */
	public BoundingBox getBoundingBox() {

		double lonBLFactored = CoordinateFormatter.toLongitude(this.getSortOrder());
		double latBLFactored = CoordinateFormatter.toLatitude(this.getFlags());
		double lonTRFactored = CoordinateFormatter.toLongitude(this.getStatusCode());
		double latTRFactored = CoordinateFormatter.toLatitude(this.getVersion());

		// The box is built once and cached; later changes to the corner fields do not reach it,
		// even though they are re-read on every call.
		if (box == null) {
			// Arguments go in the order top-right latitude, bottom-left latitude, top-right
			// longitude, bottom-left longitude.
			box = new BoundingBox(latTRFactored, latBLFactored, lonTRFactored,
					lonBLFactored);
		}
		return box;
	}

	/**
	 * retrieves the points from this boundary; where a point has an alternate
	 * position, the alternate position is used
	 * 
	 * @return the points of this boundary
	 */
	public Vector<GeoPoint> getPoints() {

		// Points are decoded once and cached; hasAltPoints is only set during this decode.
		if (points == null) {
			byte[] data = this.getGeometry();
			Vector<GeoPoint2> geospecList = null;

			points = new Vector<GeoPoint>();

			// A boundary without geometry yields an empty list.
			geospecList = (data != null) ? ByteCodec.decodePoints(4L, data)
					: new Vector<GeoPoint2>();

			for (GeoPoint2 geoSpec : geospecList) {
				double lon = CoordinateFormatter.toLongitude(geoSpec.longitude);
				double lat = CoordinateFormatter.toLatitude(geoSpec.latitude);
				GeoPoint geoPoint = new GeoPoint(lat, lon);

				// A nonzero alternate flag replaces the primary position with the alternate one;
				// exactly one point is added either way.
				if (geoSpec.offsetMode != 0) {
					this.hasAltPoints = true;
					lon = CoordinateFormatter.toLongitude(geoSpec.offsetLongitude);
					lat = CoordinateFormatter.toLatitude(geoSpec.offsetLatitude);
					geoPoint = new GeoPoint(lat, lon);
					points.add(geoPoint);
				} else {
					points.add(geoPoint);
				}
			}

		}

		return points;
	}

}
