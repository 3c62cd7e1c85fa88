package com.welvavex.mobile.android.map.overlay;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.mobile.android.map.WelvavexMapView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MapItemOverlay;
import org.osmdroid.views.overlay.MapItem;

/**
 * Overlay that shows the snipper marker on the farm map.
 */
public class SnipperOverlay extends AlignedMarkerOverlay<MapItem> {
	public static final int DEFAULT_INDEX = 11;

	/** Index of the snipper overlay in the map view's overlay list **/
	public static final int SNIPPER_INDEX = 12;

	/** Log tag for snipper overlay messages **/
	private static final String LOG_TAG = "Map Snipper Overlay";

	public static final int TYPE_SNIPPER = 1;

	private transient FarmMapActivity activity = null;
	private transient Context context = null;
	private transient Paint paint = new Paint();
	private Point tempPoint = new Point();
	private Drawable marker;
	protected transient WelvavexMapView mapView;

	/**
	 * Constructor
	 * 
	 * @param arg0
	 *            the base context
	 * @param pList
	 *            the overlay mItemList
	 */
	public SnipperOverlay(Context arg0, List<MapItem> pList,
			Drawable arg1, MapItemOverlay.ItemGestureListener<MapItem> arg2,
			boolean getLabelFromParentOverlay) {
		super(arg0, pList, arg1, arg2, getLabelFromParentOverlay);

	}

	public SnipperOverlay(List<MapItem> pList, Drawable arg1,
			MapItemOverlay.ItemGestureListener<MapItem> arg2, org.osmdroid.ResourceProxy projection,
			boolean getLabelFromParentOverlay) {
		super(pList, arg1, arg2, projection, getLabelFromParentOverlay);
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the base context
	 * @param snipperPoint
	 *            GeoPoint
	 */
	public SnipperOverlay(Context context, GeoPoint snipperPoint,
			WelvavexMapView mapView, final FarmMapActivity activity,
			boolean getLabelFromParentOverlay) {
		// The null checks come after this() because the delegating call must be the first
		// statement.
		this(new ArrayList<MapItem>(), context.getResources().getDrawable(
				R.drawable.log), null, new org.osmdroid.DefaultResourceProxyImpl(context),
				getLabelFromParentOverlay);
		if (mapView == null) {
			throw new IllegalArgumentException("mapView should not be null");
		}
		if (activity == null) {
			throw new IllegalArgumentException("activity should not be null");
		}

		this.context = context;
		marker = context.getResources().getDrawable(
				com.welvavex.agcore.R.drawable.marker_sniper);
		this.mapView = mapView;
		this.activity = activity;
		addSnipper(snipperPoint, org.osmdroid.views.overlay.OverlayItem.HotspotPlace.CENTER);
	}

	/**
	 * This method adds sniper to the farmmap
	 * 
	 * @param snipperPoint
	 *            GeoPoint
	 * @param alignment
	 *            Alignment
	 */
	public void addSnipper(final GeoPoint snipperPoint,
			org.osmdroid.views.overlay.OverlayItem.HotspotPlace alignment) {
		if (snipperPoint != null) {
			// Clearing first keeps at most one marker in the overlay. A null point leaves the
			// current marker as it is.
			removeAllItems();
			MarkerOverlay snipper = new MarkerOverlay(marker,
					snipperPoint,false);
			snipper.setMarkerHotspot(alignment);
			mItemList.add(snipper);
			Log.i(LOG_TAG, "updateSnipper- Snipper added to overlay item list");
			populate();

			if (mapView != null) {
				mapView.postInvalidate();
			}
		}
	}

	/**
	 * This method Remove the sniper from the farmmap
	 * 
	 */
	public void removeSnipper() {
		// Removes every item, not just the marker added by addSnipper.
		removeAllItems();
		Log.i(LOG_TAG, "removeSnipper- Snipper removed from overlay item list");
		if (mapView != null) {
			mapView.postInvalidate();
		}
	}

	/**
	 * Puts this overlay at SNIPPER_INDEX of the map's overlays, or clears
	 * that slot.
	 * 
	 * @param attach
	 *            true to attach, false to detach
	 */
	public void setAttached(boolean attach) {
		if (attach) {
			if (!mapView.getOverlays().contains(this)) {
				// List.set needs the overlay list to already hold more than 12 entries, or it
				// throws IndexOutOfBoundsException.
				mapView.getOverlays().set(SNIPPER_INDEX, this);
				Log.i(LOG_TAG,
						"setUpSnipperMapOverlay-Snipper added to overlays");
			}
		} else {
			// A null is written instead of removing the entry, so the indices of later overlays
			// stay fixed.
			mapView.getOverlays().set(SNIPPER_INDEX, null);
			Log.i(LOG_TAG,
					"setUpSnipperMapOverlay-Snipper removed from overlays");
		}

	}
}
