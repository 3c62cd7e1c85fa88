/*
 * Drives the save and cancel panel shown while a map flag is being moved. The constructor wires
 * both buttons to onClick and shows the panel if the manager already holds an edit feature id.
 * Saving passes the edit id to the flag overlay; hideButtons then stores -1 as the edit id, hides
 * the panel and asks the map activity to show its button when idle. Cancelling first rewrites the
 * feature's geometry from the latitude and longitude stored in preferences, passes that point to
 * the overlay, and only then hides the panel. The activity is kept in a static field so that the
 * static helpers can reach the application's manual position.
 */
package com.welvavex.agmantra.landmark;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.codec.GeoImageUtils;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.mobile.android.ScoutApplication;
import com.welvavex.mobile.android.map.overlay.FlagOverlay;
import com.welvavex.mobile.position.PositionFix;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public class LandmarkEditController implements View.OnClickListener {
	private transient View parentView = null;

	private transient LandmarkManager landmarkManager = null;

	private transient FlagOverlay flagOverlay = null;
	/**
	 * Holds the id of the view whose click handleDone intercepted, for performDone to replay; it
	 * starts at -1.
	 */
	private transient int pendingClickId = -1;
	private transient Button saveButton = null;
	private final static String TAG = LandmarkEditController.class
			.getSimpleName();
	/**
	 * Static so that updateFeatureFix can use it; each new controller replaces it, and the static
	 * helpers throw NullPointerException if no controller has been built yet.
	 */
	private static Activity activity = null;

	public LandmarkEditController(View parentView,
			LandmarkManager landmarkManager, Activity activity,
			FlagOverlay panel) {
		// All three are checked before any field is set; the overlay may be null here and is used
		// only on save or cancel.
		if (parentView == null) {
			throw new IllegalArgumentException("parent should not be null !!!");
		}
		if (activity == null) {
			throw new IllegalArgumentException(
					"activity should not be null !!!");
		}

		if (landmarkManager == null) {
			throw new IllegalArgumentException(
					"landmarkManager should not be null !!!");
		}

		this.parentView = parentView;
		LandmarkEditController.activity = activity;
		this.landmarkManager = landmarkManager;
		this.flagOverlay = panel;

		// Both buttons must exist in parentView, since a null result from findViewById would throw
		// on the listener call.
		saveButton = (Button) parentView.findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		Button cancelEditButton = (Button) parentView.findViewById(R.id.cancel);
		cancelEditButton.setOnClickListener(this);

		// Shows the panel at once if preferences still hold an edit feature id other than -1.
		if (landmarkManager.isEditing()) {
			setPanelVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		switch (id) {
		case R.id.cancel:
			cancelEdit();
			break;
		case R.id.save:
			saveEdit();
			break;
		default:
			break;
		}
	}

	/**
	 * The method used to save the feature id to be given for featureOverlay
	 * class, to clear the flag move,by putting (-1 id) to make invalid in
	 * preferences
	 */
	public void saveEdit() {
		long saveFeatureId;

		// Read from preferences; -1 means no edit is active, and that value is still passed to the
		// overlay.
		saveFeatureId = landmarkManager.getEditFeatureId();
		flagOverlay.clearFlagMove(saveFeatureId, false);

		hideButtons();
	}

	private void hideButtons() {
		// Storing -1 ends edit mode, because isEditing compares the stored id with -1.
		// getFeatureById returns null for -1, so the old latitude and longitude stay in
		// preferences.
		landmarkManager.storeEditFeature(-1);
		parentView.setVisibility(View.GONE);
		((FarmMapActivity) activity).showFabIfIdle();

	}

	/**
	 * The method used to cancel the operation,on landmark been moved using move
	 * landmark operation, on cancel operation if landmark is moved it will
	 * restore changes to the old location.
	 * */
	public void cancelEdit() {

		// here get the feature id for change.
		long cancelFeatureId;
		// Must run before hideButtons, because it reads the stored edit id, which hideButtons
		// resets to -1.
		GeoPoint currentFix = getCurrentPoint(landmarkManager);

		cancelFeatureId = landmarkManager.getEditFeatureId();
		// If no point could be built, the panel stays open and nothing is restored.
		if (currentFix != null) {
			flagOverlay.restoreFlagPosition(cancelFeatureId, false, currentFix);
			hideButtons();
		}

	}

	/**
	 * Builds the point to restore from the coordinates stored in preferences and, as a side
	 * effect, rewrites and saves the feature at that position. It returns null when the edit
	 * feature is not found.
	 */
	public static GeoPoint getCurrentPoint(LandmarkManager landManager) {

		Feature feature = landManager.getFeatureById(landManager
				.getEditFeatureId());
		GeoPoint cf = null;
		if (feature != null) {

			double[] latLon = landManager
					.getEditLatLon();

			if (latLon != null) {
				double lat = latLon[0];
				double lon = latLon[1];
				feature = updateFeatureFix(feature, lat, lon);
				landManager.saveFeature(feature);
				// When no coordinates were stored, both are -1; updateFeatureFix then keeps the
				// fix's own position, but the point returned here is still (-1, -1).
				cf = new GeoPoint(lat, lon);
			}
		}
		return cf;
	}

	/**
	 * Updates the feature geometry from the current position fix.
	 * 
	 * @param lat
	 *            replaces the latitude of the fix if both lat and lon differ
	 *            from -1.
	 * @param lon
	 *            replaces the longitude of the fix if both lat and lon differ
	 *            from -1.
	 */

	public static Feature updateFeatureFix(Feature feature, double lat,
			double lon) {

		PositionFix roModel = ((ScoutApplication) activity.getApplication())
				.getManualPosition();
		// Without a manual position, the feature is returned unchanged and only a log line is
		// written.
		if (roModel == null) {
			Log.i(TAG, "Fixdata is null");
		} else {

			// Skips the default -1 that getEditLatLon returns for missing values; the literal -1f
			// equals -1.0 exactly.
			if (lat != -1f && lon != -1f) {
				roModel.setLatitude(lat);
				roModel.setLongitude(lon);
			}

			GeoPoint2 geo_point = FarmMapActivity.createDefaultRecordPoint(roModel);
			ArrayList<GeoPoint2> geo_points_list = new ArrayList();

			// Type 4 is the same value that LandmarkManager passes to the point decoder when it
			// reads the geometry back.
			geo_point.geometryType = 4;

			geo_points_list.add(geo_point);

			// Packs the single point into bytes; getFeatureLatLon keeps the last decoded point,
			// which is this one.
			feature.setGeometry(GeoImageUtils.packPoints(geo_points_list));
			feature.setSortOrder(geo_point.longitude);
			feature.setFlags(geo_point.latitude);
			feature.setStatusCode(geo_point.longitude);
			feature.setVersion(geo_point.latitude);
		}
		return feature;
	}

	public void setPanelVisibility(int visibility) {
		parentView.setVisibility(visibility);
	}

	/**
	 * Returns true only while editing and only for the done id, after storing that id and opening
	 * the confirmation dialog with id 33. Any other id, or no active edit, returns false so the
	 * caller handles the click itself.
	 */
	public boolean handleDone(int id) {
		boolean wasIntercepted = false;

		if (landmarkManager.isEditing()) {
			switch (id) {
			case R.id.done:
				pendingClickId = id;
				wasIntercepted = true;
				showCancelDialog(33);

				break;
			}
		}

		return wasIntercepted;
	}

	public void showCancelDialog(int dialog_id) {

		((FarmMapActivity) activity).showAlertDialogRes(dialog_id,
				R.string.warning, R.string.Cancel_Flag_Move,
				R.string.Yes, R.string.No);

	}

	/**
	 * Replays the click stored by handleDone. With nothing stored the id is -1, findViewById
	 * returns null and nothing happens.
	 */
	public void performDone() {
		final View pendingView = activity.findViewById(pendingClickId);
		if (pendingView != null) {
			pendingView.performClick();
		}
	}

	/**
	 * Replaces the overlay used by save and cancel; if it is null, those calls throw.
	 */
	public void setPanel(FlagOverlay panel) {
		this.flagOverlay = panel;
	}

	public FlagOverlay getPanel() {
		return flagOverlay;
	}

}
