/*
 * Shows a map with dealer markers, a follow-my-location toggle, a GPS signal panel and a layer
 * chooser, and keeps the map's center and zoom across sessions in default shared preferences. When
 * the activity is created, setupViews builds the tile source, the follow overlay, the buttons and
 * the dealer overlay, in that order. On resume, once the map view has a nonzero size, doMapSetup
 * restores the saved zoom, center and layer and starts dealer loading; onPause writes the center
 * and zoom back. The centerPending flag is set when a caller centers on a dealer and survives
 * instance-state saves; while it is set, follow mode is not re-enabled on resume and dealer
 * auto-zoom stays off, until the user drags the map. Dealers are reloaded on zoom changes and
 * drags, and only from zoom level 8 on.
 */
package com.welvavex.dealer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ToggleButton;

import com.welvavex.dealer.R;
import com.welvavex.dealer.popup.GPSSignalInfo;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.WelvavexBaseFragment;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlay.DealerMapOverlay;
import com.welvavex.mobile.android.util.MercatorUtils;
import com.welvavex.mobile.geo.BoundingBox;
import com.welvavex.mobile.position.PositionFix;
import com.welvavex.mobile.position.PositionProvider;
import com.welvavex.mobile.view.FontLoader;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.overlay.FollowLocationOverlay;

public class DealerMapFragment extends WelvavexBaseFragment implements
		View.OnClickListener, LayerSelectionDialogFragment.OnLayerSelectedListener {

	private static final int MAP_TYPE_SATELLITE = 1;
	private static final int MAP_TYPE_HYBRID = 2;
	private static final int DEFAULT_ZOOM = 17;
	/**
	 * Instance-state key under which onSaveInstanceState stores centerPending and
	 * onActivityCreated reads it back.
	 */
	private static final String CENTER_KEY = "dealer_CENTER";
	private static final int MAX_ZOOM_FOLLOW = 18;
	private static final String LAYER_FRAGMENT_TAG = "dealer_layer_fargment";
	public static final double DEFAULT_LAT = 41.533800;
	/**
	 * Layer code 1 is the layer dialog's satellite choice; setMapType and restoreMapState turn it
	 * into MAP_TYPE_HYBRID instead of applying it directly.
	 */
	public static final int MAP_TYPE_DEFAULT = MAP_TYPE_SATELLITE;
	// map types as stored by LayerSelectionDialogFragment
	private static final int NO_MAP_TYPE = -1;
	/**
	 * Also the initial value of mapType, so a setMapType(0) call applies no tiles unless mapType
	 * was changed before, for example by restoreMapState.
	 */
	private static final int MAP_TYPE_STREET = 0;
	/**
	 * Preferences key for the last zoom level; restoreZoom falls back to DEFAULT_ZOOM (17) when it
	 * is absent.
	 */
	public static final String ZOOM_LEVEL_KEY = "delaer_ZOOM_LEVEL";

	public static final String TITLE_KEY = "TITLE";

	public static final int MAP_MODE_TERRAIN = 3;
	public static final int MAP_MODE_SATELLITE_LABELS = 4;
	public static final int MAX_ZOOM = 12;

	/**
	 * The saved center is kept as two Mercator coordinates (longs from MercatorUtils) rather than
	 * as degrees.
	 */
	public static final String CENTER_X_KEY = "dealer_M_CENTER_X";
	public static final String CENTER_Y_KEY = "dealer_M_CENTER_Y";
	public static final double DEFAULT_LON = -84.912827;
	private static final String TAG = DealerMapFragment.class.getSimpleName();
	private static final String MAP_TAG = DealerMapFragment.class
			.getSimpleName();
	protected transient ToggleButton followMeButton;
	protected transient FollowLocationOverlay followMeOverlay;
	private transient WelvavexMapView mapView = null;
	private transient ResourceProxyImpl locationProvider;
	/**
	 * Style last handed to applyMapType; setMapType compares against it so an unchanged choice
	 * does not reload tiles.
	 */
	private transient int mapType = MAP_TYPE_STREET;
	protected boolean mapReady = false;
	private transient org.osmdroid.views.OnMapTouchListener touchListener = null;
	private transient WelvavexMapView.ZoomLevelListener zoomListener = null;
	private transient DealerMapOverlay dealerListHelper = null;
	/**
	 * Target of a dealer-centering request; the -1 values are replaced in onCreateView from the
	 * arguments or the default point.
	 */
	private transient double centerLat = -1;
	private transient double centerLon = -1;
	/**
	 * True from setCenter until the user drags the map (clearCenterPending), and carried across
	 * re-creation through the instance state.
	 */
	private transient boolean centerPending = false;
	private GPSSignalInfo gpsSignalPanel = null;
	/**
	 * Set by restoreMapState when no layer was ever chosen, and cleared in the same call after a
	 * recenter on the first fix is scheduled.
	 */
	private transient boolean restoreCenterPending = false;

	/**
	 * Layer code last received from the dialog or read from its saved choice; -1 (NO_MAP_TYPE)
	 * means none was chosen.
	 */
	int savedMapType = 0;
	/**
	 * Becomes true only at the end of restoreMapState, so saveMapState cannot overwrite the stored
	 * center and zoom with an unrestored map.
	 */
	private boolean mapViewReady = false;

	public DealerMapFragment() {
	}

	/**
	 * Puts the center into the arguments bundle so it survives fragment re-creation, where the
	 * framework uses the public no-argument constructor.
	 */
	private DealerMapFragment(int mapType, double lat, double lon) {
		Bundle args = new Bundle();
		args.putDouble("lat", lat);
		args.putDouble("long", lon);
		setArguments(args);
	}

	public static DealerMapFragment newInstance(int mapType, double lat,
			double lon) {
		return new DealerMapFragment(mapType, lat, lon);
	}

	// UI Setup////////////////////////////////////////////////
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "DealerMapFragment onCreateView()");

		Bundle args = getArguments();
		// The arguments set by newInstance give the initial dealer center; missing keys fall back
		// to DEFAULT_LAT and DEFAULT_LON.
		centerLat = args.getDouble("lat", DEFAULT_LAT);
		centerLon = args.getDouble("long", DEFAULT_LON);
		return inflater.inflate(R.layout.dealermap, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.i(TAG, "DealerMapFragment onActivityCreated()");

		// Created before setupViews because setupFollowOverlay passes it to the
		// FollowLocationOverlay.
		locationProvider = new ResourceProxyImpl(
				getActivity().getApplicationContext());

		// centerPending is restored before setupViews so that a re-created fragment still keeps
		// dealer auto-zoom off.
		if (savedInstanceState != null) {
			centerPending = savedInstanceState.getBoolean(CENTER_KEY, false);
		}
		setupViews();
	}

	/**
	 * The follow button and the GPS panel are always hidden or shown together.
	 */
	private void setFollowButtonsVisibility(int visibility) {
		View followButtonView = findView(R.id.followme_button);
		View gpsSignalPanelView = findView(R.id.gps_signal_panel);

		followButtonView.setVisibility(visibility);
		gpsSignalPanelView.setVisibility(visibility);
	}

	/**
	 * While the dialog is open the layer button is invisible and the follow controls are gone;
	 * onLayerSelected brings all three back.
	 */
	public void showLayerDialog() {
		FragmentManager fragmentManager = getFragmentManager();
		LayerSelectionDialogFragment newFragment = new LayerSelectionDialogFragment();
		newFragment.show(fragmentManager, LAYER_FRAGMENT_TAG);

		Button layerButtonView = (Button) getActivity().findViewById(R.id.layer_button);
		layerButtonView.setVisibility(View.INVISIBLE);

		setFollowButtonsVisibility(View.GONE);

		newFragment.setLayerListener(this);
	}

	@Override
	public void onLayerSelected(int layerType) {

		Button layerButtonView = (Button) getActivity().findViewById(R.id.layer_button);
		layerButtonView.setVisibility(View.VISIBLE);

		setMapType(layerType);
		
		setFollowButtonsVisibility(View.VISIBLE);
	}

	/**
	 * Maps a layer code to a tile style: 1 gives MAP_TYPE_HYBRID, while 0 or any other code gives
	 * MAP_TYPE_STREET. savedMapType is updated even when the style stays the same.
	 */
	public void setMapType(int typ) {
		savedMapType = typ;
		int iNewMapType = MAP_TYPE_STREET;
		// the satellite choice of the layer dialog shows the hybrid map
		if (savedMapType == MAP_TYPE_DEFAULT) {
			iNewMapType = MAP_TYPE_HYBRID;
		}

		if (mapType != iNewMapType) {
			Log.i(MAP_TAG, "iNewMapType:" + iNewMapType);
			mapType = iNewMapType;
			switch (mapType) {
			case MAP_TYPE_STREET:
				applyMapType(MAP_TYPE_STREET);
				break;
			case MAP_TYPE_HYBRID:
				applyMapType(MAP_TYPE_HYBRID);
				break;
			}
		}
	}

	// Setup base views
	private void setupViews() {
		initMapView();
		// initial setup of the follow me overlay
		setupFollowOverlay();
		// Must follow setupFollowOverlay: setFollowMe calls updateFollowMe, which uses
		// followMeOverlay.
		setupFollowMe();
		onPostSetup();
		setupDealerList();
		// After re-creation with a pending dealer center, auto-zoom of the dealer overlay stays
		// off.
		if (centerPending) {
			hideDealerList();
		}
	}

	/**
	 * Looks up views in the fragment's root view, so it works only after onCreateView has returned
	 * that view.
	 */
	private View findView(int id) {
		View view = getView().findViewById(id);
		return view;
	}

	private void initMapView() {
		org.osmdroid.tileprovider.tilesource.BaseMapTileSource currSource = new org.osmdroid.tileprovider.tilesource.BaseMapTileSource(null,
				getActivity());
		// Registers the tile source only if no source of that name exists yet; applyMapType later
		// fetches a source by name from this registry and restyles it.
		if (!TileSourceFactory.containsTileSource(currSource.name())) {
			TileSourceFactory.addTileSource(currSource);
		}
		mapView = (WelvavexMapView) findView(R.id.mapview);
		// Built-in zoom buttons are off; zooming is done by pinch gestures, which multi-touch
		// controls allow.
		mapView.setBuiltInZoomControls(false);

		mapView.setMultiTouchControls(true);
		mapView.setTileSource(currSource); // tell the map to use tiles from our
											// custom class.

		gpsSignalPanel = (GPSSignalInfo) findView(R.id.gps_signal_panel);
		// The touch listener lets taps and drags re-attach the zoom listener, and lets drags end a
		// pending dealer center.
		touchListener = new MapTouchListener();
		mapView.setTouchListener(touchListener);
	}

	/**
	 * The layer button's clicks go to this fragment's onClick; the follow button gets its own
	 * listener in setupFollowMe.
	 */
	private void setupButtons() {
		ToggleButton layerButton = (ToggleButton) findView(R.id.layer_button);
		layerButton.setOnClickListener(this);

		ToggleButton followMe = (ToggleButton) findView(R.id.followme_button);

		Typeface resellerTypeface = FontLoader.getTypeface(
				WelvavexBaseApplication.RESELLER_FONT_FILE, getActivity());

		layerButton.setTypeface(resellerTypeface);
		followMe.setTypeface(resellerTypeface);
	}

	protected void setupFollowMe() {
		followMeButton = (ToggleButton) findView(R.id.followme_button);

		setupButtons();
		// If the button is not yet checked, it is checked and a toast is shown; if it already is,
		// follow mode is applied without a toast.
		setFollowMe(true, true);
		if (followMeButton != null && followMeOverlay != null) {
			// A ToggleButton flips its checked state itself before the click listener runs, so the
			// listener only applies the new state and shows the toast.
			followMeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// follow me button was clicked
					updateFollowMe(true);
				}
			});
		}
	}

	/**
	 * When the button differs from followMe, it is flipped and the new state applied, with a toast
	 * if showToast is set; otherwise the current state is applied again without a toast.
	 */
	public void setFollowMe(boolean followMe, boolean showToast) {
		if (followMeButton != null && followMeButton.isChecked() != followMe) {
			followMeButton.setChecked(followMe);
			updateFollowMe(showToast);
		} else {
			updateFollowMe(false);
		}
	}

	/**
	 * Reads the wanted state from the button, not from a parameter; followMeButton and
	 * followMeOverlay must both be set. Turning follow on also turns off dealer auto-zoom.
	 */
	private void updateFollowMe(boolean showToast) {
		if (followMeButton.isChecked()) {
			// setup for follow me
			hideDealerList();
			followMeOverlay.enableFollowLocation();
			followMeOverlay.enableMyLocation();
		} else {
			// setup for free moving
			followMeOverlay.disableFollowLocation();
			followMeOverlay.disableMyLocation();
		}
		if (showToast) {
			showFollowMeToast(followMeButton.isChecked());
		}

	}

	/**
	 * The listener object is created once and attached again on each call; onPause detaches it, so
	 * after a resume zoom changes reload dealers only after the first tap or drag.
	 */
	private void addZoomListener() {
		if (zoomListener == null) {
			zoomListener = new WelvavexMapView.ZoomLevelListener() {
				@Override
				public void onZoomLevelChanged(int zoom) {
					Log.i(TAG, "zoomChangedTo :" + zoom);
					onZoomChanged();
				}
			};
		}
		mapView.setZoomLevelChangedListener(zoomListener);
	}

	private void removeZoomListener() {
		mapView.setZoomLevelChangedListener(null);
	}

	@SuppressWarnings("deprecation")
	protected void setupFollowOverlay() {
		org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider locationOverlay = new org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider(
				getActivity().getApplicationContext());

		// Location updates come at most every 2000 ms and only after a move of at least 2 m.
		locationOverlay.setLocationUpdateMinTime(2000L);
		locationOverlay.setLocationUpdateMinDistance(2f);

		followMeOverlay = new FollowLocationOverlay(locationOverlay, mapView, locationProvider);

		// keep the follow me button in sync with the overlay
		followMeOverlay.setFollowListener(new FollowLocationOverlay.FollowListener() {

			@Override
			public void onFollowChanged(boolean isFollowMeOn) {
				if (followMeButton != null) {
					followMeButton.setChecked(isFollowMeOn);
				}
				// The toast is shown only when the button ends up unchecked, that is when
				// following was turned off.
				if (!followMeButton.isChecked()) {
					showFollowMeToast(isFollowMeOn);
				}
				// postInvalidate queues a redraw and may be called from any thread.
				mapView.postInvalidate();
			}
		});

		mapView.getOverlays().add(
				followMeOverlay);
	}

	/**
	 * The host activity must be a WelvavexBaseActivity; the cast fails for any other activity.
	 */
	private void showFollowMeToast(boolean followMeOn) {
		final int textId = followMeOn ? R.string.Follow_Me_On
				: R.string.Follow_Me_Off;
		((WelvavexBaseActivity) getActivity())
				.showToast(getString(textId));
	}

	private void setupDealerList() {
		// The overlay gets the map view and this fragment, so it must be built after initMapView.
		dealerListHelper = new DealerMapOverlay(getActivity()
				.getApplicationContext(), null, mapView, this, true, false);
		dealerListHelper.setRegistered(true);
	}

	/**
	 * Fits the map to a box. With no box, it centers on a recent fix at zoom 14. For a box 10
	 * microdegrees or narrower in either direction, it centers at zoom 14. Otherwise it zooms to
	 * the box's span and centers on it. If loadDealers is set, dealers are then reloaded without
	 * clearing.
	 */
	public void fitBounds(BoundingBox boundingBox, org.osmdroid.api.IMapController mapController,
			boolean loadDealers) {
		BoundingBoxE6 bbox = null;
		if (boundingBox != null) {
			bbox = new BoundingBoxE6(boundingBox.getNorth(),
					boundingBox.getEast(), boundingBox.getSouth(),
					boundingBox.getWest());
		}
		// bbox is non-null exactly when boundingBox is, so the two later branches together cover
		// every given box.
		if (boundingBox == null) {
			// could not get place, center at last location if possible
			PositionFix fix = PositionProvider.getCurrentProvider()
					.getRecentFix();
			// The int casts drop fractions, so a fix with latitude 0.7 counts as 0 and is ignored;
			// the map then stays where it is.
			if (fix != null && ((int) fix.getLatitude()) != 0
					&& ((int) fix.getLongitude()) != 0) {
				mapController.setCenter(new GeoPoint(fix.getLatitude(),
						fix.getLongitude()));
				mapController.setZoom(14);
			}
		} else if (bbox != null && (bbox.getLatitudeSpanE6() <= 10 || bbox.getLongitudeSpanE6() <= 10)) {
			// restrict the initial zoom level by the max span
			scrollToCenter((double) bbox.getCenter().getLatitudeE6() / 1E6, (double) bbox
					.getCenter().getLongitudeE6() / 1E6);
			// For a box this narrow, e.g. one dealer with a latitude span of 0, zoomToSpan is
			// skipped and a fixed zoom of 14 is used.
			GeoPoint newCenter = bbox.getCenter();
			mapController.setZoom(14);
			mapController.setCenter(newCenter);
		} else if (bbox != null) {
			GeoPoint newCenter = bbox.getCenter();
			scrollToCenter((double) bbox.getCenter().getLatitudeE6() / 1E6, (double) bbox
					.getCenter().getLongitudeE6() / 1E6);
			// Example: north 41.5340 and south 41.5338 give a latitude span of 200 in E6 units,
			// which is above 10, so this branch applies.
			mapController.zoomToSpan(bbox.getLatitudeSpanE6(),
					bbox.getLongitudeSpanE6());
			mapController.setCenter(newCenter);
			if (mapView.getZoomLevel() > 19) {
				// step back from the closest zoom levels
				mapView.getController().setZoom(14);
			}
		}
		Log.i(TAG, "fit to zoom completed " + loadDealers);
		if (loadDealers) {
			updateDealerList(false);
		}
	}

	/**
	 * Only the layer button is handled here; the follow button has its own listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layer_button:
			showLayerDialog();

			break;
		}
	}

	protected int getRootViewId() {
		return R.id.rootview;
	}

	/**
	 * Unlike centerOnLastLocation, accepts any non-null fix, even one with latitude or longitude
	 * below 1 in size.
	 */
	public static GeoPoint getDefaultPoint() {
		PositionFix lastFix = PositionProvider.getCurrentProvider()
				.getRecentFix();
		GeoPoint startingPoint = null;
		if (lastFix != null) {
			startingPoint = new GeoPoint(lastFix.getLatitude(), lastFix.getLongitude());
		} else {
			startingPoint = new GeoPoint(DEFAULT_LAT, DEFAULT_LON);
		}
		return startingPoint;
	}

	/**
	 * Restyles the registered tile source for the given type and sets it on the map again so the
	 * tiles reload; the registered source must be a BaseMapTileSource for the cast. For any other
	 * type the source is left as is, but mapType and the GPS panel are still updated.
	 * gpsSignalPanel must be set, as initMapView does.
	 */
	private void applyMapType(int style) {
		mapType = style;
		Log.i(MAP_TAG, "setMapType:" + style);
		// look up the registered tile source
		org.osmdroid.tileprovider.tilesource.ITileSource currSource = TileSourceFactory.getTileSource("TpaasMap");
		switch (style) {
		case MAP_TYPE_STREET:
			((org.osmdroid.tileprovider.tilesource.BaseMapTileSource) currSource).setStyle(Integer.valueOf(3));
			mapView.setTileSource(currSource);
			break;
		case MAP_TYPE_SATELLITE:
			((org.osmdroid.tileprovider.tilesource.BaseMapTileSource) currSource).setStyle(Integer.valueOf(1));
			mapView.setTileSource(currSource);
			break;
		case MAP_TYPE_HYBRID:
			((org.osmdroid.tileprovider.tilesource.BaseMapTileSource) currSource).setStyle(Integer.valueOf(2));
			mapView.setTileSource(currSource);
			break;
		}
		// update the map type in the GPS user panel
		gpsSignalPanel.setMapMode(style);
	}

	/**
	 * Applies the same integer-part filter as fitBounds; without a usable fix the map does not
	 * move.
	 */
	private void centerOnLastLocation() {

		PositionFix lastFix = PositionProvider.getCurrentProvider()
				.getRecentFix();
		if (lastFix != null && ((int) lastFix.getLatitude()) != 0
				&& ((int) lastFix.getLongitude()) != 0) {
			mapView.getController().setCenter(
					new GeoPoint(lastFix.getLatitude(),
							lastFix.getLongitude()));
		}
	}

	/**
	 * Marks the center as pending and turns off auto-zoom before zooming, so the dealer overlay
	 * does not move the map away again; follow location is then disabled so position updates do
	 * not pull the map back.
	 */
	public void setCenter(double centerLat, double centerLon) {
		this.centerLat = centerLat;
		this.centerLon = centerLon;
		centerPending = true;
		hideDealerList();
		zoomToDealer();
		refreshDealers(false);
		if (followMeOverlay != null) {
			followMeOverlay.disableFollowLocation();
		}
	}

	/**
	 * Returns {latitude, longitude}. The defaults are DEFAULT_LAT and DEFAULT_LON converted to
	 * Mercator, so on a first run the conversion maps back to about that point.
	 */
	private static double[] loadSavedCenter(Context context) {
		double[] returnPt = new double[2];
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		long x = prefs.getLong(CENTER_X_KEY, MercatorUtils.longitudeToX(DEFAULT_LON));
		long y = prefs.getLong(CENTER_Y_KEY, MercatorUtils.latitudeToY(DEFAULT_LAT));
		double top = MercatorUtils.yToLatitude(y);
		double bottom = MercatorUtils.xToLongitude(x);
		Log.i(TAG, "Get lat = " + top + " lon = " + bottom);
		returnPt[0] = top;
		returnPt[1] = bottom;

		return returnPt;
	}

	public void invalidateMap() {
		mapView.resetScroll();
	}

	/**
	 * A missing layer choice (-1) gives the hybrid style plus a recenter on the current location;
	 * choice 1 gives hybrid, and any other choice gives street. The zoom is restored before
	 * scrollToCenter because its projection depends on the zoom level.
	 */
	private void restoreMapState() {
		if (mapView != null) {
			savedMapType = LayerSelectionDialogFragment
					.getSavedLayer((Context) getActivity());
			if (savedMapType == NO_MAP_TYPE) {// user did not select layer type
												// - center
												// on current location
				mapType = MAP_TYPE_HYBRID;
				restoreCenterPending = true;
			} else {
				mapType = (savedMapType == MAP_TYPE_DEFAULT) ? MAP_TYPE_HYBRID
						: MAP_TYPE_STREET;
			}

			Log.i(TAG, " restoreMapViewState MapType:" + mapType);

			restoreZoom();
			// Restore the previously saved lat / long location
			Context context = getActivity().getApplicationContext();
			double center[] = loadSavedCenter(context);
			scrollToCenter(center[0], center[1]);
			applyMapType(mapType);
			mapViewReady = true;
			if (restoreCenterPending) {
				centerOnLastLocation();
				// The first fix may not exist yet, so the map is centered again when it comes in;
				// the callback does nothing if the fragment has lost its activity, and otherwise
				// moves the map on the UI thread.
				followMeOverlay.runOnFirstFix(new Runnable() {

					@Override
					public void run() {
						Activity activity = getActivity();
						if (activity == null) {
							return;
						}
						activity
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										centerOnLastLocation();
									}
								});
					}
				});
				restoreCenterPending = false;
			}
		}
	}

	private void onPostSetup() {

	}

	/**
	 * Saves the center as Mercator coordinates taken from the E6 values, plus the zoom level;
	 * commit writes the preferences at once.
	 */
	private void saveMapState() {
		if (mapView != null && mapViewReady) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity()
							.getApplicationContext());
			SharedPreferences.Editor editor = prefs.edit();
			GeoPoint gPt = (GeoPoint) mapView.getMapCenter();
			Log.i(TAG, "Store lat = " + gPt.getLatitude() + " lon = "
					+ gPt.getLongitude());

			editor.putLong(CENTER_X_KEY,
					MercatorUtils.longitudeToX(gPt.getLongitudeE6() / 1E6));
			editor.putLong(CENTER_Y_KEY,
					MercatorUtils.latitudeToY(gPt.getLatitudeE6() / 1E6));
			editor.putInt(ZOOM_LEVEL_KEY, mapView.getZoomLevel());
			Log.i(TAG, "store iMapType:" + mapType);
			editor.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// With the GPS provider off, the panel's accuracy is set to 0; the panel listens for
		// positions until onStop removes it.
		if (gpsSignalPanel != null) {
			// without GPS there is no accuracy value to show
			LocationManager locationManager = (LocationManager) getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			if (!locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				if (gpsSignalPanel != null) {
					// no accuracy value is defined
					gpsSignalPanel.setAccuracyValues(0);
				}
			}
			PositionProvider.addListener(gpsSignalPanel);
		}

		// A width and height of 0 mean the view is not yet laid out; scrollToCenter offsets by
		// half the view size, so setup waits for layout.
		if (mapView != null && mapView.getWidth() == 0
				&& mapView.getHeight() == 0) {
			waitForLayout();
		} else {
			doMapSetup();
		}

		Log.i(TAG, "DealerMapFragment::onResume");

	}

	/**
	 * onPause disables follow location, so it is enabled again here only if the button is checked
	 * and no dealer center is pending.
	 */
	private void doMapSetup() {
		Log.i(TAG, "doMapSetupOnResume");
		restoreMapState();
		if (dealerListHelper != null) {
			boolean isRegistered = dealerListHelper.startListening();
			Log.i(TAG, "doMapSetupOnResume Dealer list registerDealerupDateListener:"
					+ isRegistered);
		}
		refreshDealers(false);
		if (!centerPending && followMeOverlay != null
				&& this.followMeButton.isChecked()) {
			followMeOverlay.enableFollowLocation();
		}
	}

	private void zoomToDealer() {
		setFollowMe(false, false);
		// Zooms in to level 19 before scrolling, because the scroll target is computed with the
		// projection at the current zoom.
		mapView.getController().setZoom(19);
		scrollToCenter(centerLat, centerLon);
		updateFollowMe(false);
	}

	private void waitForLayout() {
		if (mapView == null) {
			Log.e(MAP_TAG, "mapview is null");
		}
		else{
			// run the map setup once the map view has been laid out
			ViewTreeObserver vto = mapView.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// The listener removes itself first, so doMapSetup runs only once per wait.
					mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					int width = mapView.getMeasuredWidth();
					int height = mapView.getMeasuredHeight();
					doMapSetup();
				}
			});
		}
	}

	/**
	 * Converts the point to screen pixels and then to Mercator pixels, and shifts by half the view
	 * size so the point lands in the middle; for a 1080x1920 view the offset is (-540, -960).
	 */
	private void scrollToCenter(double latitude, double longitude) {
		if (mapView != null) {
			GeoPoint gp = new GeoPoint(latitude, longitude);
			Point scrollTo = mapView.getProjection().toPixels(
					(org.osmdroid.api.IGeoPoint) gp, (Point) null);
			Point convertedScrollPoint = mapView.getProjection().toMercatorPixels(scrollTo.x, scrollTo.y, scrollTo);
			convertedScrollPoint.offset(-mapView.getWidth() / 2, -mapView.getHeight() / 2);
			mapView.scrollTo(convertedScrollPoint.x, convertedScrollPoint.y);
			mapView.resetScroll();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The state is saved before follow location is disabled.
		saveMapState();
		if (followMeOverlay != null) {
			followMeOverlay.disableFollowLocation();
		}

		Log.i(TAG, "DealerMapFragment::onPause:");
		removeZoomListener();
	}

	@Override
	public void onStop() {
		if (gpsSignalPanel != null) {
			// Matches the addListener call in onResume.
			PositionProvider.removeListener(gpsSignalPanel);
		}
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets a re-created fragment keep a dealer center that the user has not yet dragged away
		// from.
		outState.putBoolean(CENTER_KEY, centerPending);
	}

	@Override
	public void onDestroy() {
		if (dealerListHelper != null) {
			// The overlay stops listening before it is cleared in stopDealerList.
			boolean isUnregistered = dealerListHelper.stopListening();
			Log.i(TAG, "onDestroy Dealer list unregisterDealerupDateListener:" + isUnregistered);
		}
		super.onDestroy();

		stopDealerList();

		Log.i(TAG, "DealerMapFragment onDestroy()");
	}

	private void onZoomChanged() {
		// A zoom change reloads dealers with clearing, since the visible box has changed.
		refreshDealers(true);
	}

	/**
	 * Any touch re-attaches the zoom listener. A drag also turns off auto-zoom, reloads dealers
	 * with clearing and ends a pending dealer center.
	 */
	public class MapTouchListener implements org.osmdroid.views.OnMapTouchListener {

		@Override
		public boolean onTap(GeoPoint phoneTap) {
			addZoomListener();
			return false;
		}

		@Override
		public boolean onDrag() {
			addZoomListener();
			hideDealerList();
			onZoomChanged();
			clearCenterPending();
			return false;
		}
	}

	public void clearCenterPending() {
		centerPending = false;
	}

	/** True once the saved map state is restored (the overlay fits search results only then). */
	public boolean isMapReady() {
		return mapViewReady;
	}

	public void hideDealerList() {
		if (dealerListHelper != null) {
			dealerListHelper.setAutoZoom(false);
		}
	}

	public void refreshDealers(boolean clear) {
		updateDealerList(clear);
	}

	/**
	 * Example: at zoom 7 the overlay is cleared; at zoom 8 or more dealers in the visible box are
	 * loaded, with clearing if clear is set.
	 */
	private void updateDealerList(boolean clear) {
		if (dealerListHelper != null) {
			// dealers are only loaded from zoom level 8 on
			if (mapView.getZoomLevel() >= 8) {
				dealerListHelper.loadDealersInBox(clear);
			} else {
				dealerListHelper.clear();
			}
		}
	}

	private void stopDealerList() {
		if (dealerListHelper != null) {
			dealerListHelper.clear();
		}
	}

	/**
	 * Without a saved zoom level, zoom 17 is used.
	 */
	private void restoreZoom() {
		if (mapView != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity()
							.getApplicationContext());
			int zoom = prefs.getInt(ZOOM_LEVEL_KEY, DEFAULT_ZOOM);
			mapView.getController().setZoom(zoom);
		}
	}

}
