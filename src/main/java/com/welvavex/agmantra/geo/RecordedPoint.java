package com.welvavex.agmantra.geo;

import com.welvavex.agmantra.model.FeatureData;

import java.util.List;

/**
 * A batch of a job's features with their points, as the recorder loads them for the map.
 */
public class RecordedPoint {

	public List<FeatureData> features;
}
