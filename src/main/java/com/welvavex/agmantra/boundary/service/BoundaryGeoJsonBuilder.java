/*
 * Builds a JSON string that describes one field and its boundary geometry. toJson loads the field
 * from AgDatabase by the stored id and name, and copies in the field's name, its area, and the
 * farm and client ids. It then decodes each boundary feature's geometry into points and writes
 * them as longitude/latitude pairs under "boundary", with a GeoJSON-style type of Polygon or
 * MultiPolygon. If a JSONException occurs, it is logged and whatever was already put is still
 * returned.
 */
package com.welvavex.agmantra.boundary.service;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.codec.CoordinateFormatter;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.recorder.ByteCodec;
import com.welvavex.agmantra.feature.json.FeatureJsonBuilder;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoundaryGeoJsonBuilder {

	private static final String LOG_TAG = BoundaryGeoJsonBuilder.class
			.getSimpleName();

	private long fieldId = -1L;
	private transient List<Feature> boundaries = null;
	private transient Context context = null;
	private transient String name = null;

	public BoundaryGeoJsonBuilder(Context context, long id,
			List<Feature> boundaries, String name) {

		this.context = context;
		this.fieldId = id;
		this.boundaries = boundaries;
		this.name = name;
	}

	public String toJson() throws UnknownHostException, IOException {
		JSONObject jsonField = new JSONObject();

		try {
			AgDatabase database = AgDatabase.getInstance(this.context);
			Field2 field = database.findField(this.fieldId, this.name);

			String fieldName = null;
			// -1 marks "no area". The "area" key is written only when the label parsed to a value
			// of zero or more. A non-blank label that Double.parseDouble cannot read throws
			// NumberFormatException, which is not caught here.
			double fieldArea = -1;
			long farmId = -1;
			long clientId = -1;
			String boundaryUTC = null;

			if (field != null) {
				fieldName = field.getName();

				String areaValue = field.getLabel();
				if (areaValue != null && areaValue.trim().length() != 0)
					fieldArea = Double.parseDouble(areaValue);

				Farm farm = field.getCrop();
				if (farm != null) {
					farmId = farm.getOwnerId();

					Client client = farm.getClient();
					if (client != null)
						clientId = client.getParentId();
				}
			}

			jsonField.put("iD", this.fieldId);
			jsonField.put("name", fieldName);
			// Ids of -1 or -2 leave the key out. -1 is also what remains when no field, farm or
			// client was found.
			if (farmId != -1 && farmId != -2)
				jsonField.put("farmID", farmId);
			if (clientId != -1 && clientId != -2)
				jsonField.put("clientID", clientId);

			JSONArray coordinatesArray = new JSONArray();
			String boundaryType = "Polygon";

			// A null or empty boundary list leaves the type as "Polygon" with an empty coordinates
			// array.
			if (this.boundaries != null) {
				int size = this.boundaries.size();
				if (size != 0) {
					for (final Feature feature : this.boundaries) {
						JSONArray coordinates = new JSONArray();

						Vector<GeoPoint2> features = ByteCodec.decodePoints(
								4L,
								feature.getGeometry());
						// When decoding gives null or no points, an empty array is still added for
						// this feature, so coordinatesArray keeps one entry per feature.
						if (features != null && features.size() != 0) {
							// The last point is read before the ring is closed, so the timestamp
							// comes from the final recorded point rather than the copied first
							// one. boundaryUTC ends up holding the time from the last feature that
							// had points.
							GeoPoint2 lastFeature = features.get(features.size() - 1);
							// Close the ring with its first point
							features.add(features.get(0));

							long timeStamp = lastFeature.time;
							Date date = new Date(timeStamp);
							boundaryUTC = DateFormatter.format(date);

							int[] coords;

							for (final GeoPoint2 corrdinate : features) {
								JSONArray bounds = new JSONArray();
								// Index 0 of the returned array is used as longitude and index 1
								// as latitude. Each is turned into its output value by
								// CoordinateFormatter.
								coords = FeatureJsonBuilder.coordinatesOf(corrdinate);
								bounds.put(CoordinateFormatter.formatLongitude(coords[0]));
								bounds.put(CoordinateFormatter.formatLatitude(coords[1]));
								coordinates.put(bounds);
								
								/*
								 * Bounds { [ X coordinator, Y coordinator ] }
								 */
							}

							// With more than one feature, each ring is wrapped in one more array
							// by copying it through its string form. For example, two features of
							// 5 decoded points each give type "MultiPolygon" with two entries,
							// each of the form [[6 pairs]], because closing the ring adds one
							// point. With one feature, the result is [[6 pairs]] under "Polygon".
							if (size > 1) {
								boundaryType = "MultiPolygon";
								JSONArray array = new JSONArray(
										coordinates.toString());
								coordinates = new JSONArray();
								coordinates.put(array);
							}
						}

						coordinatesArray.put(coordinates);
					}
				}
			}

			if (fieldArea >= 0)
				jsonField.put("area", fieldArea);
			// In org.json, putting a null value removes the key, so "boundaryUTC" (and "name"
			// above) is absent when no points or no field were found.
			jsonField.put("boundaryUTC", boundaryUTC);

			JSONObject boundary = new JSONObject();
			boundary.put("type", boundaryType);
			boundary.put("coordinates", coordinatesArray);

			jsonField.put("boundary", boundary);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "paser error", e);
		}
		return jsonField.toString();
	}

}
