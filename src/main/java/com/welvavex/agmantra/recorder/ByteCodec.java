package com.welvavex.agmantra.recorder;

import com.welvavex.agmantra.codec.CoordinateFormatter;
import com.welvavex.agmantra.codec.GeoImageUtils;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.Job;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.geo.RecordedPoint;
import com.welvavex.agmantra.geo.ShapeType;
import com.welvavex.agmantra.model.FeatureData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Records the points of one job into its features in the database: each shape (1 boundary, 2
 * area, 3 line) is one feature that takes the points given while it is recorded, and each flag
 * (4) is a feature of its own point. A feature's points are stored packed in its geometry (see
 * GeoPoint2), with its box in sortOrder (west), flags (south), statusCode (east) and version
 * (north). A shape being recorded is marked in its rank, so that a job saved for later goes on
 * with it when opened again. Points recorded with an offset get their offset position
 * across the direction of travel.
 */
public class ByteCodec {

	/** Rank of a feature still being recorded, and of an ended one. */
	private static final int RECORDING = 1, ENDED = 0;
	/** The fewest points that make a feature, by geometry type. */
	private static final int[] MIN_POINTS = { 0, 3, 3, 2, 1 };
	private static final double METRES_PER_DEGREE = 111320.0;

	AgDatabase database;
	long currentJobId;
	private final String orgId;

	private int shapeType = 0;
	private long featureId = -1;
	private Vector<GeoPoint2> points = new Vector<GeoPoint2>();
	private int section = 0;
	private boolean paused = false;
	private boolean suspended = false;

	private RecorderCallback callback = null;
	private boolean autoClose = false;
	private int autoCloseMetres = 0;
	private boolean leftStart = false;
	private boolean autoCloseReached = false;

	public ByteCodec(long jobId, AgDatabase database, String orgId) {
		this.currentJobId = jobId;
		this.database = database;
		this.orgId = orgId;
	}

	/** The points packed in data, given the geometry type. */
	public static Vector<GeoPoint2> decodePoints(long geometryType, byte[] data) {
		Vector<GeoPoint2> result = new Vector<GeoPoint2>();
		int size = GeoPoint2.getByteSize();
		for (int i = 0; data != null && i + size <= data.length; i += size) {
			GeoPoint2 point = GeoPoint2.fromBytes(data, i);
			point.geometryType = (int) geometryType;
			result.add(point);
		}
		return result;
	}

	public long[] getFeatureIds() {
		List<Feature> features = database.getFeatures(currentJobId);
		long[] ids = new long[features.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = features.get(i).getFeatureId();
		}
		return ids;
	}

	public void setShapeType(int shapeType) {
		this.shapeType = shapeType;
	}

	public int getShapeType() {
		return shapeType;
	}

	public boolean isStopped() {
		return featureId == -1 || paused;
	}

	/** Stops taking points, the shape being recorded staying open in the database. */
	public void pause() {
		paused = true;
		database.pauseJob(currentJobId);
	}

	public void resume() {
		paused = false;
		database.resumeJob(currentJobId);
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public void setCurrentJob(long jobId) {
		currentJobId = jobId;
	}

	/**
	 * Adds a point: a flag (4) becomes a feature of its own, any other type goes to the shape being
	 * recorded. Returns the id of the feature that took the point, or -1 when none did.
	 */
	public synchronized long addPoint(GeoPoint2 point, int type, boolean continuous) {
		if (type == 4) {
			long flagId = database.createFeature(currentJobId, 4, false, orgId);
			Vector<GeoPoint2> flag = new Vector<GeoPoint2>();
			flag.add(point);
			applyOffset(flag);
			store(flagId, 4, flag, ENDED);
			report(flagId, 4, flag, continuous);
			return flagId;
		}
		if (featureId == -1 || paused || suspended) {
			return -1;
		}
		point.sectionId = section;
		points.add(point);
		applyOffset(points);
		store(featureId, shapeType, points, RECORDING);
		checkAutoClose(point);
		report(featureId, shapeType, points, continuous);
		return featureId;
	}

	/**
	 * The feature that points of a type are recorded into: the open one of that type if the job has
	 * one, else a new one. It becomes the shape being recorded.
	 */
	public synchronized long findFeature(int type, long previousId) {
		if (featureId == -1 || shapeType != type) {
			clearShape();
			open(findOpenFeature(type));
			if (featureId == -1) {
				featureId = database.createFeature(currentJobId, type, false, orgId);
				points = new Vector<GeoPoint2>();
				store(featureId, type, points, RECORDING);
			}
			shapeType = type;
		}
		paused = false;
		section++;
		leftStart = false;
		database.resumeJob(currentJobId);
		return featureId;
	}

	/** True when the job has a feature that is no longer being recorded. */
	public boolean isComplete() {
		for (Feature feature : database.getFeatures(currentJobId)) {
			if (!Integer.valueOf(RECORDING).equals(feature.getRank())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends the shape being recorded; it is removed when it is not to be saved, or when it has too
	 * few points and is not to be completed anyway.
	 */
	public synchronized void finishJob(boolean save, boolean complete) {
		if (featureId != -1) {
			if (!save || (!complete && isEmpty())) {
				removeJob(featureId);
			} else {
				store(featureId, shapeType, points, ENDED);
			}
		}
		database.pauseJob(currentJobId);
		clearShape();
	}

	/**
	 * With a callback the job's features are handed to it, and a shape still being recorded is
	 * selected again. With autoClose, a shape coming back within autoCloseMetres of its start
	 * after leaving it is reported by isAutoCloseReached.
	 */
	public synchronized void setCallback(RecorderCallback callback, boolean autoClose, int autoCloseMetres) {
		this.callback = callback;
		this.autoClose = autoClose;
		this.autoCloseMetres = autoCloseMetres;
		if (callback != null) {
			RecordedPoint loaded = new RecordedPoint();
			loaded.features = new ArrayList<FeatureData>();
			for (Feature feature : database.getFeatures(currentJobId)) {
				FeatureData data = new FeatureData();
				data.id = feature.getFeatureId();
				data.type = feature.getTypeId().intValue();
				data.points = decodePoints(data.type, feature.getGeometry());
				data.changed = true;
				loaded.features.add(data);
			}
			Vector<RecordedPoint> batch = new Vector<RecordedPoint>();
			batch.add(loaded);
			callback.onPointsLoaded(batch);
			if (featureId == -1) {
				open(findOpenFeature(-1));
				if (featureId != -1) {
					callback.onJobSelected(featureId);
				}
			}
		}
	}

	/** Ends the job: the shape being recorded is ended and the job is closed for sending. */
	public synchronized void close() {
		long id = featureId;
		if (id != -1) {
			finishJob(true, false);
			database.endFeature(currentJobId, id);
		}
		database.pauseJob(currentJobId);
		Job job = database.getJob(currentJobId);
		if (job != null) {
			job.setEndTime(new Date());
			job.setJobStatus(2);
			database.updateJob(job);
		}
	}

	/** Deletes a feature of the job; the map takes it off its layers. */
	public synchronized void removeJob(long id) {
		Feature feature = database.getFeature(id);
		database.deleteFeature(currentJobId, id);
		if (id == featureId) {
			clearShape();
		}
		if (callback != null && feature != null) {
			callback.onShapeChanged(id, feature.getTypeId().intValue());
		}
	}

	public boolean isRecording() {
		return featureId != -1 && !paused;
	}

	/** True when the job holds recorded features. */
	public boolean hasUnsavedData() {
		return !database.getJobTransactions(currentJobId).isEmpty();
	}

	/** True when the shape being recorded has taken a point. */
	public boolean isLocked() {
		return !points.isEmpty();
	}

	/** True when the shape being recorded has fewer points than its type needs. */
	public boolean isEmpty() {
		return featureId != -1 && points.size() < MIN_POINTS[shapeType];
	}

	public int getPointCount() {
		return points.size();
	}

	/** The box around the job's features, or null when it has none. */
	public com.welvavex.agmantra.geo.Feature getCurrentFeature() {
		com.welvavex.agmantra.geo.Feature box = null;
		for (Feature feature : database.getFeatures(currentJobId)) {
			if (feature.getSortOrder() == null) {
				continue;
			}
			if (box == null) {
				box = new com.welvavex.agmantra.geo.Feature();
				box.westE6 = feature.getSortOrder();
				box.southE6 = feature.getFlags();
				box.eastE6 = feature.getStatusCode();
				box.northE6 = feature.getVersion();
			}
			box.westE6 = Math.min(box.westE6, feature.getSortOrder());
			box.southE6 = Math.min(box.southE6, feature.getFlags());
			box.eastE6 = Math.max(box.eastE6, feature.getStatusCode());
			box.northE6 = Math.max(box.northE6, feature.getVersion());
		}
		return box;
	}

	/** True once each time the shape comes back to its start (see setCallback). */
	public synchronized boolean isAutoCloseReached() {
		boolean reached = autoCloseReached;
		autoCloseReached = false;
		return reached;
	}

	public synchronized void cancelAutoClose() {
		autoCloseReached = false;
		leftStart = false;
	}

	private void clearShape() {
		featureId = -1;
		shapeType = 0;
		points = new Vector<GeoPoint2>();
		autoCloseReached = false;
	}

	/** The job's feature of a type (any type for -1) that is still being recorded, or null. */
	private Feature findOpenFeature(int type) {
		for (Feature feature : database.getFeatures(currentJobId)) {
			if (Integer.valueOf(RECORDING).equals(feature.getRank()) && (type == -1 || feature.getTypeId() == type)) {
				return feature;
			}
		}
		return null;
	}

	private void open(Feature feature) {
		if (feature != null) {
			featureId = feature.getFeatureId();
			shapeType = feature.getTypeId().intValue();
			points = decodePoints(shapeType, feature.getGeometry());
			section = points.isEmpty() ? 0 : points.lastElement().sectionId;
		}
	}

	private void checkAutoClose(GeoPoint2 point) {
		if (autoClose && (shapeType == 1 || shapeType == 2) && points.size() > 1) {
			GeoPoint2 start = points.firstElement();
			double metres = CoordinateFormatter.distance(start.longitude, start.latitude, point.longitude, point.latitude);
			if (metres > autoCloseMetres) {
				leftStart = true;
			} else if (leftStart) {
				leftStart = false;
				autoCloseReached = points.size() >= MIN_POINTS[shapeType];
			}
		}
	}

	/**
	 * Gives the last point (and the first, while it has no direction of its own) of an offset
	 * recording its position offsetMode metres to the right of the direction of travel.
	 */
	private static void applyOffset(Vector<GeoPoint2> points) {
		GeoPoint2 point = points.lastElement();
		if (point.offsetMode == 0 || points.size() < 2) {
			point.offsetLongitude = point.longitude;
			point.offsetLatitude = point.latitude;
			return;
		}
		GeoPoint2 previous = points.get(points.size() - 2);
		double cos = Math.cos(Math.toRadians(CoordinateFormatter.toLatitude(point.latitude)));
		double east = (point.longitude - previous.longitude) * cos;
		double north = point.latitude - previous.latitude;
		double length = Math.hypot(east, north);
		if (length == 0) {
			point.offsetLongitude = previous.offsetLongitude;
			point.offsetLatitude = previous.offsetLatitude;
			return;
		}
		double units = point.offsetMode * 1E6 / METRES_PER_DEGREE / length;
		for (GeoPoint2 p : points.size() == 2 ? new GeoPoint2[] { previous, point } : new GeoPoint2[] { point }) {
			p.offsetLongitude = p.longitude + (int) Math.round(north * units / cos);
			p.offsetLatitude = p.latitude - (int) Math.round(east * units);
		}
	}

	/** Writes a feature's points and box and marks it recording or ended. */
	private void store(long id, int type, Vector<GeoPoint2> shape, int status) {
		Feature feature = database.getFeature(id);
		feature.setGeometry(GeoImageUtils.packPoints(shape));
		if (!shape.isEmpty()) {
			int west = Integer.MAX_VALUE, south = Integer.MAX_VALUE, east = Integer.MIN_VALUE, north = Integer.MIN_VALUE;
			for (GeoPoint2 p : shape) {
				west = Math.min(west, p.longitude);
				east = Math.max(east, p.longitude);
				south = Math.min(south, p.latitude);
				north = Math.max(north, p.latitude);
			}
			feature.setSortOrder(west);
			feature.setFlags(south);
			feature.setStatusCode(east);
			feature.setVersion(north);
		}
		feature.setRank(status);
		database.updateFeature(feature);
	}

	/** Tells the callback where the last point lies and where the shape's label goes. */
	private void report(long id, int type, Vector<GeoPoint2> shape, boolean continuous) {
		if (callback == null) {
			return;
		}
		GeoPoint2 last = shape.lastElement();
		ShapeType position = new ShapeType();
		boolean offset = last.offsetMode != 0;
		position.longitude = CoordinateFormatter.toLongitude(offset ? last.offsetLongitude : last.longitude);
		position.latitude = CoordinateFormatter.toLatitude(offset ? last.offsetLatitude : last.latitude);
		long sumLon = 0, sumLat = 0;
		for (GeoPoint2 p : shape) {
			sumLon += p.longitude;
			sumLat += p.latitude;
		}
		position.labelLongitude = CoordinateFormatter.toLongitude(sumLon / shape.size());
		position.labelLatitude = CoordinateFormatter.toLatitude(sumLat / shape.size());
		callback.onPointRecorded(id, type, position, continuous, offset);
	}
}
