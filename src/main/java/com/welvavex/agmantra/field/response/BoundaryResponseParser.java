/*
 * Turns server boundary pages into boundary features and records a field's upload state. parse
 * walks the page, or treats the body as a single field, hands each boundary to parseBoundary, and
 * then either appends the results to the caller's list or saves them in one batch. parseBoundary
 * looks up the local field and its stored boundaries, flattens each polygon's rings into
 * fixed-point points, and fills in the box and the area. parse leaves the next-page bookmark in a
 * field that hasMoreData and getBookmark read, so call them after parse.
 */
package com.welvavex.agmantra.field.response;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.codec.CoordinateFormatter;
import com.welvavex.agmantra.codec.GeoImageUtils;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads field boundaries (GeoJSON Polygon or MultiPolygon) into boundary features: one feature
 * per polygon, its rings packed as points, its bounding box in sortOrder/flags/statusCode/version
 * and its area (m²) in siteId, labelled with the field's server id. A page of the boundary list is
 * {fieldBoundaries: [{fieldID, boundaryUTC, boundary}], bookmark}; the bookmark names the next page.
 */
public class BoundaryResponseParser extends ResponseParser {

    private static final String LOG_TAG = "ACDC";
    /**
     * The type id given to every feature built here; ByteCodec reads a feature's type id as its
     * geometry type, where 1 is a boundary.
     */
    private static final long BOUNDARY = 1;
    /**
     * Holds the value from the last parse call, and is null when that body had no fieldBoundaries
     * list.
     */
    private String bookmark = null;

    /**
     * Reads a page of boundaries (or one field with its boundary) of the organization region into
     * features; with no list, stores them at once.
     */
    public void parse(Context context, String body, String user, String region, List<Feature> features) {
        // Without a user nothing is read: the bookmark keeps its old value and the caller's list
        // is left as it was.
        if (user == null) {
            Log.e(LOG_TAG, " No username are stored in readBoundaryResponse");
            return;
        }
        try {
            JsonObject page = new JsonObject(body);
            JsonArray items = page.getArray("fieldBoundaries");
            // A body with no fieldBoundaries array is read as a single field rather than a page,
            // so it carries no bookmark and paging stops.
            bookmark = items == null ? null : page.getString("bookmark");
            AgDatabase db = AgDatabase.getInstance(context);
            List<Feature> parsed = new ArrayList<Feature>();
            // With no list this loop runs once over the body itself; otherwise it runs once per
            // item, so a page of 3 items gives 3 passes.
            for (int i = 0; i < (items == null ? 1 : items.length()); i++) {
                JsonObject item = items == null ? page : items.getObject(i);
                // Only an item whose boundary is an object goes on; it is read again from its text
                // into the wrapper type that parseBoundary takes.
                JsonObject boundary = item.optJSONObject("boundary") == null ? null : new JsonObject(item.getString("boundary"));
                // The single-field form carries its server id under iD, while page items carry it
                // under fieldID.
                String fieldId = item.has("fieldID") ? item.getString("fieldID") : item.getString("iD");
                if (boundary != null) {
                    parsed.addAll(parseBoundary(db, region, fieldId, item.getString("boundaryUTC"), boundary));
                }
            }
            // Features are either handed back or stored, never both. If any item throws, the jump
            // to the catch skips this step, so nothing from the page is stored.
            if (features != null) {
                features.addAll(parsed);
            } else {
                db.saveFeatures(parsed, region);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "paser error", e);
        }
    }

    public boolean hasMoreData() {
        return bookmark != null;
    }

    public String getBookmark() {
        return bookmark;
    }

    /** Records whether the field's boundary is on the server (BOUNDARY_MODIFIED 0) or not (1). */
    public void save(Context context, long fieldId, boolean uploaded) {
        AgDatabase db = AgDatabase.getInstance(context);
        Field2 field = db.getField(fieldId);
        if (field != null) {
            // The modified flag lives in the field's minRate; a fieldId with no local field
            // changes nothing.
            field.setMinRate(uploaded ? 0 : 1);
            db.updateField(field);
        }
    }

    /**
     * The boundary features of the field with the server id fieldServerId, taking the places of
     * those stored for it.
     */
    public List<Feature> parseBoundary(AgDatabase db, String region, String fieldServerId, String boundaryUTC, JsonObject boundary) {
        List<Feature> features = new ArrayList<Feature>();
        try {
            // A non-numeric server id makes Long.parseLong throw NumberFormatException, which the
            // JSONException catch does not take.
            Field2 field = db.findField(Long.parseLong(fieldServerId), region);
            // Stored boundaries are reused by position, so polygon p overwrites the p-th stored
            // feature; with 2 stored and 3 polygons, the third becomes a new feature.
            List<Feature> stored = field == null ? new ArrayList<Feature>() : db.getFieldBoundaries(region, field.getFieldId());
            JSONArray coordinates = boundary.getJSONArray("coordinates");
            // A Polygon's coordinates are its rings and are read as one polygon; a MultiPolygon's
            // coordinates hold one ring list per polygon.
            boolean multi = "MultiPolygon".equals(boundary.getString("type"));
            // When parseDate yields null, every point gets a time of 0.
            Date date = DateFormatter.parseDate(boundaryUTC);
            for (int p = 0; p < (multi ? coordinates.length() : 1); p++) {
                JSONArray rings = multi ? coordinates.getJSONArray(p) : coordinates;
                ArrayList<GeoPoint2> points = new ArrayList<GeoPoint2>();
                // The box starts inverted so the first point sets all four sides; a single point
                // at 10, 50 gives min and max of 10 and 50.
                double minLon = 180, minLat = 90, maxLon = -180, maxLat = -90;
                // All rings, holes included, go into one point list in order, so the breaks
                // between rings are not kept.
                for (int r = 0; r < rings.length(); r++) {
                    for (int i = 0; i < rings.getJSONArray(r).length(); i++) {
                        double lon = rings.getJSONArray(r).getJSONArray(i).getDouble(0);
                        double lat = rings.getJSONArray(r).getJSONArray(i).getDouble(1);
                        GeoPoint2 point = new GeoPoint2();
                        // Points hold fixed-point ints, while the box is kept in raw degrees and
                        // converted once at the end.
                        point.longitude = (int) CoordinateFormatter.fromLongitudeDegrees(lon);
                        point.latitude = (int) CoordinateFormatter.fromLatitudeDegrees(lat);
                        point.time = date == null ? 0 : date.getTime();
                        // geometryType is not among the bytes that toBytes writes, so this value
                        // is lost when the points are packed.
                        point.geometryType = 2;
                        points.add(point);
                        minLon = Math.min(minLon, lon);
                        minLat = Math.min(minLat, lat);
                        maxLon = Math.max(maxLon, lon);
                        maxLat = Math.max(maxLat, lat);
                    }
                }
                Feature feature = p < stored.size() ? stored.get(p) : new Feature();
                feature.setTypeId(BOUNDARY);
                feature.setLabel(fieldServerId);
                // fieldId stays null when no local field has this server id, but the label still
                // carries that id.
                feature.setFieldId(field == null ? null : field.getFieldId());
                feature.setProductCode(region);
                feature.setGeometry(GeoImageUtils.packPoints(points));
                // West goes to sortOrder, south to flags, east to statusCode and north to version,
                // the same slots ByteCodec.getCurrentFeature reads.
                feature.setSortOrder((int) CoordinateFormatter.fromLongitudeDegrees(minLon));
                feature.setFlags((int) CoordinateFormatter.fromLatitudeDegrees(minLat));
                feature.setStatusCode((int) CoordinateFormatter.fromLongitudeDegrees(maxLon));
                feature.setVersion((int) CoordinateFormatter.fromLatitudeDegrees(maxLat));
                // The long cast truncates the area toward zero, and the area is taken over the
                // points of all rings together.
                feature.setSiteId((long) GeoImageUtils.computeSphericalArea(points));
                features.add(feature);
            }
        } catch (JSONException e) {
            // A malformed boundary is logged, and the features from earlier polygons are still
            // returned; the polygon being built when the error hit is dropped.
            Log.e(LOG_TAG, "paser error", e);
        }
        return features;
    }
}
