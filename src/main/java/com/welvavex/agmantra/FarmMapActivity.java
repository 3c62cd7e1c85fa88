/*
 * Runs the map screen: it shows a task's recorded shapes and flags over an osmdroid tile map and
 * feeds location fixes into the task recorder. Intent extras and saved preferences supply the
 * task, field and layer choices, and setupViews builds the overlays, the follow-me overlay and the
 * menu and offset controllers in a fixed order. While the map is visible, the application's
 * LocationTracker posts fixes to the static ActivityHandler, which adds points to the JobRecorder.
 * The recorder reports loaded and changed shapes back through jobSyncListener, which redraws the
 * per-type overlays. A layer bitmask picks the map type, manual or GPS positioning, boundary tiles
 * and the imagery and history panels, and onResume/onPause start and stop tracking as a pair.
 */
package com.welvavex.agmantra;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.welvavex.agmantra.dbutil.DbLog;
import com.welvavex.agmantra.codec.GeoImageUtils;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.JobTransaction;
import com.welvavex.agmantra.flags.FlagFetcher;
import com.welvavex.agmantra.fragment.FieldDetailsFragment;
import com.welvavex.agmantra.fragment.FieldImageryFragment;
import com.welvavex.agmantra.fragment.LayerSelectFragment;
import com.welvavex.agmantra.fragment.NewTaskFragment;
import com.welvavex.agmantra.fragment.RefreshListener;
import com.welvavex.agmantra.fragment.ScoutHistoryFragment;
import com.welvavex.agmantra.landmark.LandmarkEditController;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.geo.RecordedPoint;
import com.welvavex.agmantra.geo.ShapeType;
import com.welvavex.agmantra.model.FeatureData;
import com.welvavex.agmantra.recorder.JobRecorder;
import com.welvavex.agmantra.recorder.RecorderCallback;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.sync.receiver.DataUpdateListener;
import com.welvavex.agmantra.location.LocationTracker;
import com.welvavex.agmantra.codec.CoordinateFormatter;
import com.welvavex.dealer.DealerCallback;
import com.welvavex.dealer.popup.GPSSignalInfo;
import com.welvavex.mocklocation.MockLocationSource;
import com.welvavex.mobile.android.ScoutApplication;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.dialog.JobCloseDialog;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlay.BoundaryOverlay;
import com.welvavex.mobile.android.map.overlay.FlagOverlay;
import com.welvavex.mobile.android.map.overlay.HistoryFlags;
import com.welvavex.mobile.android.map.overlay.LinePath;
import com.welvavex.mobile.android.map.overlay.NdviColorPalette;
import com.welvavex.mobile.android.map.overlay.PathOverlay2;
import com.welvavex.mobile.android.map.overlay.PathOverlay;
import com.welvavex.mobile.android.map.overlay.PolygonOverlay;
import com.welvavex.mobile.android.map.overlay.SnipperOverlay;
import com.welvavex.mobile.android.templates.TemplateManager;
import com.welvavex.mobile.android.templates.XMLToUITemplatingActivity;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.android.util.MercatorUtils;
import com.welvavex.mobile.geo.BoundingBox;
import com.welvavex.mobile.position.PositionFix;
import com.welvavex.mobile.position.PositionProvider;
import com.welvavex.mobile.view.FontLoader;
import com.updatecheck.lib.core.AnalyticsTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.FollowLocationOverlay;

/**
 * Fields such as jobId, jobType, jobSession, orgStore, orgId, fieldId, cropSeasonId, taskName and
 * licenseManager are used here without being declared, so they come from JobBaseActivity. The
 * interfaces let the layer dialog, the history panel and the data-sync code call back into this
 * activity.
 */
public class FarmMapActivity extends JobBaseActivity implements RefreshListener,
		LayerSelectFragment.OnLayersChangedListener, ScoutHistoryFragment.OnHistoryCloseListener,
		DataUpdateListener, DealerCallback {

	/**
	 * saveMapState writes mapType under this key, but restoreMapState takes the map type from
	 * layer bit 16 rather than reading this preference back.
	 */
	public static final String MAP_TYPE_KEY = "MAP_TYPE";
	/**
	 * Extra key for the feature type, written into the editor intent by openFeatureEditor and read
	 * back from the editor's result in onActivityResult.
	 */
	public static final String FEATURE_TYPE_KEY = "featuretype";
	/**
	 * Used as the centre when the intent has no lat/long extras, as the fallback in
	 * loadSavedCenter when nothing is stored, and by getDefaultGeoPoint when there is no fix.
	 */
	public static final double DEFAULT_LONGITUDE = -84.912827;
	public static final double DEFAULT_LATITUDE = 41.5338;

	/**
	 * Map centering keys
	 */
	public static final String CENTER_X_KEY = "M_CENTER_X";
	public static final String CENTER_Y_KEY = "M_CENTER_Y";
	/**
	 * Intent extra keys that readIntentExtras reads into centerLat and centerLon.
	 */
	public static final String LAT_KEY = "lat";
	public static final String LON_KEY = "long";

	/**
	 * Both are handled in onActivityResult, where result code 2 cancels the marker edit; a delete
	 * result also unregisters the source and finishes the activity.
	 */
	public static final int REQUEST_FEATURE_EDIT = 33;
	public static final int REQUEST_FEATURE_DELETE = 34;
	/**
	 * Passed to confirmCancelJob by the home button; a result code of 2 for it deletes the job and
	 * reopens the drawer.
	 */
	public static final int REQUEST_JOB_CLOSE = 35;
	/**
	 * Boolean extra that readIntentExtras copies into fromPendingTask.
	 */
	public static final String FROM_PENDING_TASK_KEY = "isFromPendingTask";
	public static final int REQUEST_JOB_SAVE = 35;
	public static final int REQUEST_JOB_DELETE = 70;
	private static final int SHUTDOWN_CHECK_ID = 36;
	public static final String FIELD_BOUNDARY_STATE_KEY = "fieldBoundaryState";
	public static final boolean DEFAULT_FLAG = true;
	/**
	 * Boolean intent extra; the mini tour opens only when it is true and the base class reports a
	 * fresh start.
	 */
	public static final String MINI_TOUR_KEY = "mini_tour_need";
	public static final int REQUEST_MINI_TOUR = 1020;

	public static final String SCROLL_X_KEY = "SCROLL_X";
	public static final String SCROLL_Y_KEY = "SCROLL_Y";
	public static final String ZOOM_LEVEL_KEY = "ZOOM_LEVEL";

	/**
	 * mapType holds one of the MAP_TYPE values; setMapType turns each into a tile style and
	 * saveMapState stores it.
	 */
	private static final int NOT_SET = -1;
	private static final int MAP_TYPE_ROAD = 0;
	private static final int MAP_TYPE_HYBRID = 1;
	private static final int MAP_TYPE_SATELLITE = 2;
	/**
	 * Zoom used by applySavedZoom when no zoom level has been stored yet.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 17;

	private static final String logTag = FarmMapActivity.class.getSimpleName();
	/**
	 * Static, so a single handler serves every instance of the activity; it reaches the current
	 * instance only through a weak reference that onCreate sets, so it does not keep a finished
	 * activity alive. resumeJobSync gives it to the LocationTracker, which delivers PositionFix
	 * messages to it.
	 */
	private static ActivityHandler activityHandler = new ActivityHandler();

	private static final String logTagMain = FarmMapActivity.class.getSimpleName();
	// views
	protected ToggleButton followMeButton;
	/**
	 * Created in initFollowMeOverlay only when mapView exists, which is why the code around it
	 * checks for null before each use.
	 */
	protected FollowLocationOverlay followMeOverlay;
	protected PolygonOverlay.ItemTapListener polylineTapListener;
	protected PathOverlay2.TapCallback polygonTapListener;
	protected LocationListener locationListener;
	boolean layersReady;
	/**
	 * Created in onCreate before setupViews, because initFollowMeOverlay passes it to the
	 * FollowLocationOverlay constructor.
	 */
	private DefaultResourceProxyImpl locationProvider;

	// map stuff
	private WelvavexMapView mapView = null;
	private int mapType = MAP_TYPE_ROAD;
	protected boolean ready = false;
	private FlagOverlay markerLayer = null;
	private PathOverlay2 polygonLayer = null;
	private PolygonOverlay polylineLayer = null;
	private BoundaryOverlay pointLayer = null;
	private PathOverlay boundaryLayer = null;
	private SnipperOverlay centerOverlay = null;
	private HistoryFlags historyLayer = null;
	/**
	 * True while the screen works on a boundary job; set in readIntentExtras, setJobType,
	 * startTask and onRestoreInstanceState, and cleared by resetJob.
	 */
	private boolean newTaskMode = false;
	public OffsetController offsetController = null;
	public FarmMapMenuController menuController = null;

	/**
	 * The feature last sent to the editor or named in its result; saved and restored with the
	 * instance state.
	 */
	private long featureId = -1;

	private KeyguardManager.KeyguardLock keyguardLock = null;

	/**
	 * Set by jobSyncListener.onJobSelected; refreshAfterSetUp checks it to show the bottom bar and
	 * start the selected recording.
	 */
	protected boolean jobSelectPending = false;
	/**
	 * Set when request 93 ends with code 2; the next editor result (request 15) then clears it and
	 * shows the close dialog.
	 */
	private boolean dialogPending = false;
	/**
	 * One-shot switch: request 93 with code 3 sets it false, and onPrepareDialog disables the send
	 * button once and sets it back to true.
	 */
	private boolean sendEnabled = true;
	private org.osmdroid.views.OnMapTouchListener mapTouchListener = null;
	private GPSSignalInfo gpsSignalPanel = null;
	private WelvavexMapView.ZoomLevelListener zoomListener = null;
	private ShutdownReceiver shutdownReceiver = null;

	/**
	 * The last fix that ActivityHandler added to the job; later fixes are compared with it so that
	 * repeated positions are not recorded.
	 */
	protected PositionFix lastFix = null;
	/**
	 * Start at -1 and are set by readIntentExtras (from extras or the defaults) and by centerAt.
	 */
	private transient double centerLat = -1.0;
	private transient double centerLon = -1.0;
	private LandmarkEditController markerMoveController = null;

	/**
	 * Bitmask loaded from LayerSelectFragment's saved layers. As this class tests it, bit 1 is the
	 * history layer, 2 imagery, 4 boundaries, 8 manual location and 16 satellite tiles;
	 * onLayersChanged replaces it.
	 */
	private int layerFlags = 0;
	/**
	 * One-shot: set when an edited flag has just been centred, so the next restoreMapState skips
	 * loading the saved centre and zoom over it, then clears it.
	 */
	private transient boolean restoringView = false;
	/**
	 * Set by onSelectionRestored and by onJobResult when the field or crop season changed;
	 * onResumeFragments acts on it once and clears it.
	 */
	private transient boolean pendingResume = false;
	/**
	 * Tracks registration so that onMapVisible registers the shutdown receiver only once and
	 * onPause unregisters only what was registered.
	 */
	private transient boolean shutdownReceiverRegistered = false;
	/**
	 * Read by fitTaskToScreen and refreshAfterSetUp to decide whether to zoom to the task and
	 * whether the field selection should open.
	 */
	private transient boolean fromPendingTask = false;
	private transient boolean zoomPending = false;
	private Context appContext = null;
	private Typeface typeface = null;

	/**
	 * Set from the offsetActive argument of onPointRecorded; placeFeature uses it to draw new
	 * points in the offset styles.
	 */
	boolean followingLocation = false;
	/**
	 * Created lazily by showFieldTiles and released by hideFieldOverlay; together they draw the
	 * boundary tiles as a separate tiles overlay on the map.
	 */
	private org.osmdroid.tileprovider.modules.AuthenticatedTileProvider fieldTileProvider = null;
	private org.osmdroid.tileprovider.modules.BoundaryTileSource fieldTileSource = null;
	private TilesOverlay fieldTilesOverlay = null;

	/**
	 * Tags under which the side-panel fragments are added, so that later calls find the existing
	 * fragment instead of adding a second one.
	 */
	private static final String IMAGERY_FRAGMENT_TAG = "imagery_fragment";
	private static final String FIELD_INFO_FRAGMENT_TAG = "field_info_fragment";
	private static final String LAYER_FRAGMENT_TAG = "layer_fargment";
	private static final String HISTORY_FRAGMENT_TAG = "history_fragment";

	/**
	 * Keys for onSaveInstanceState; onRestoreInstanceState reads back the area mode and the bottom
	 * bar and FAB visibility.
	 */
	private static final String LAYER_VISIBILITY_KEY = "layerVisibility";
	private static final String AREA_RECORDING_KEY = "isAreaRecording";
	private static final String BOTTOM_PANEL_KEY = "bottomPanelVisible";
	private static final String FAB_MENU_KEY = "fabMenuVisible";
	private static final String RECORDING_SHAPE_TYPE_KEY = "RecordingShapeType";
	private static final String RECORDING_ID_KEY = "RecordingID";
	private static final String BOTTOM_BAR_RECORDING_KEY = "bottomBar_IsRecording";

	private static final String NEW_TASK_FRAGMENT_TAG = "newTaskFargment";

	/**
	 * Only logs that an instance was created; all setup happens in onCreate.
	 */
	public FarmMapActivity() {
		DbLog.debug(logTag, "FarmMapActivity instance block");
	}

	/**
	 * Tap handler installed on the map by readIntentExtras and again when manual location mode is
	 * turned on.
	 */
	public class MapTouchListener implements org.osmdroid.views.OnMapTouchListener {
		@Override
		public boolean onTap(GeoPoint p) {
			// In manual location mode (layer bit 8 set) a tap moves the user's position to the
			// tapped point.
			if (!isGpsLocationMode(getApplicationContext())) {
				// Converts the microdegree point to degrees, e.g. a latitude of 41533800 becomes
				// 41.5338, and builds a fix with zero altitude and speed stamped with the current
				// time.
				final PositionFix fix = PositionFix.createSpeedFix(p.getLatitudeE6() / 1E06,
				p.getLongitudeE6() / 1E06, 0, 0.0, System
				.currentTimeMillis());
				
				LocationTracker lt = ((ScoutApplication) getApplication())
				.getLocationTracker();
				
				// The manual position is stored and re-sent only when the application already
				// holds a tracker; the marker at the tapped point is placed either way.
				if (lt != null) {
					((ScoutApplication) getApplication())
					.setManualPosition(fix);
					lt.resendCachedFix();
				}

				centerOnPoint(p);
				
			}
			// In both modes a tap also hides the recording bar, shows the action bar, closes the
			// imagery panel and lets onCloseRequested close an open history panel.
			hideRecordingBar();
			getSupportActionBar().show();
			showImagery(false);
			onCloseRequested();
			return false;
		}

		@Override
		public boolean onDrag() {
			refreshMapOverlays(false);
			return false;
		}
	}

	/**
	 * Brings the follow overlay in line with the button's checked state, then installs the click
	 * handler; nothing happens if the overlay was not created.
	 */
	protected void initFollowMeButton() {
		if (followMeOverlay != null) {
			if (followMeButton.isChecked()) {
				followMeOverlay.enableFollowLocation();
			} else {
				followMeOverlay.disableFollowLocation();
			}
			if (null != followMeButton) {
				// Each click reports the new state for analytics and switches follow mode;
				// switching it off also hides the recording bar.
				followMeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if (followMeButton.isChecked()) {
							trackEventRes(R.string.ScoutCategory_Map,
							R.string.CommonAction_FollowMe,
							R.string.Event_Map_FollowMe_On);
							followMeOverlay.enableFollowLocation();
						} else {
							
							trackEventRes(R.string.ScoutCategory_Map,
							R.string.CommonAction_FollowMe,
							R.string.Event_Map_FollowMe_Off);
							hideRecordingBar();
							followMeOverlay.disableFollowLocation();
						}
					}
				});
			}
		}
	}

	
	/**
	 * Creates the flag overlay for the current job and hands it to the marker move controller,
	 * which was created in readIntentExtras before any flag overlay existed.
	 */
	protected void initMarkerLayer(boolean show) {
		markerLayer = new FlagOverlay(this, null, jobId, false, true,
		mapView);
		markerLayer.setFlagSlot(show, 10);
		markerMoveController.setPanel(markerLayer);
	
	}

	/**
	 * Each init method takes its style from the NdviColorPalette singleton and builds its overlay
	 * for the current jobId; initLayers calls them again after clearLayers so they pick up a new
	 * job.
	 */
	protected void initPolygonLayer(boolean show) {
		org.osmdroid.views.overlay.PathStyle r = NdviColorPalette.getInstance(getApplicationContext()).getShapeStyle();
		polygonLayer = new PathOverlay2(this, null, null, r, orgStore, jobId,
		false, mapView);
		polygonLayer.setItemSelected(show, 9);
	
	}
	
	protected void initBoundaryLayer(boolean show) {
		org.osmdroid.views.overlay.PathStyle r = NdviColorPalette.getInstance(getApplicationContext()).getBoundaryStyle();
		boundaryLayer = new PathOverlay(this, null, null, r, jobId, false,
		mapView);
		boundaryLayer.setActiveOverlay(show);
	
	}
	
	protected void initPolylineLayer(boolean show) {
		org.osmdroid.views.overlay.PathStyle r = NdviColorPalette.getInstance(getApplicationContext()).getPolylineStyle();
		polylineLayer = new PolygonOverlay(this, null, null, r, orgStore, jobId,
		false, mapView);
		polylineLayer.setAttachedAt(show, 8);
	
	}
	/**
	 * Unlike the other layers, an existing point layer is reused and only pointed at the current
	 * job and organisation; a new one is built only after clearLayers has set it to null.
	 */
	protected void initPointLayer(boolean show) {
		if (pointLayer != null) {
			pointLayer.setBoundaryId(jobId);
			pointLayer.setSelectedGroup(orgId);
		} else {
			org.osmdroid.views.overlay.PathStyle r = NdviColorPalette.getInstance(getApplicationContext()).getPointStyle();
			pointLayer = new BoundaryOverlay(this, null, null, r,
			jobId, this, false, orgId, mapView);
			pointLayer.setOverlayEnabled(show);
		}
	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		appContext = this;
		DbLog.debug(logTag, "FarmMapActivity oncreate()");
		
		// A missing extra gives -1, which leaves orgId as it is; the session's org id fills it
		// later if it is still null.
		long org_id = getIntent().getLongExtra("org_id", -1);
		
		if(org_id != -1){
			orgId = Long.toString(org_id);
		}
		
		// These run before super.onCreate, so the settings and the resource proxy are already in
		// place while the base class's onCreate runs.
		setLocationEnabled(true);
		typeface = getAppTypeface();
		setRefreshPending(true);
		locationProvider = new DefaultResourceProxyImpl(getApplicationContext());
		super.onCreate(savedInstanceState);

		initKeyguard();
		// The layout must be set before setupViews, which looks up the map and the buttons by id.
		setContentView(R.layout.map);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		toolbar.setNavigationIcon(createActionBarIcon(R.string.f_menu_btn,
		(int) getResources().getDimension(
		R.dimen.action_bar_action_item_text_size)));

		if (orgId == null) {
			orgId = Session.getInstance(getApplicationContext()).getOrgId();
		}
		setupViews();
		// The handler gets its weak reference only after setupViews, so location messages reach a
		// fully built activity.
		activityHandler.setActivity(FarmMapActivity.this);
		initUpdateCheck();
	}
	
	/**
	 * Configures and runs the update check only when a network is available; without one, nothing
	 * is shown.
	 */
	private void initUpdateCheck() {

		if (DateFormatter.isNetworkAvailable(getApplicationContext())) {
			
			
			AnalyticsTracker tracker = AnalyticsTracker
			.getInstance(getApplicationContext());

			tracker.setActivity(this);
			tracker.setUpdateUrl(Session.getInstance(this).getFixedUrl(VERSION_INFO_URL));
			tracker.setUpdateText(R.string.update_now);
			tracker.setRemindText(R.string.remaind_me);
			tracker.setIgnoreText(R.string.ignore_this);
			tracker.setCancelable(true);
			tracker.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
			tracker.setTitle(R.string.new_update_available);
			tracker.setCheckInterval(24);
			tracker.check();

		}
	}
	private static final String VERSION_INFO_URL = "https://updates.example/v1/mobile/versions/scout/android/versionInfo.json";
	
	
	@Override
	public String getScreenName() {
		return getString(R.string.ScoutScreen_Map);
	}

	/**
	 * Order matters: readIntentExtras finds the map and sets jobId before any layer is built, the
	 * follow overlay must exist before its button is wired, and the menu controller is set up
	 * before the offset controller that setBottomBarVisibility uses.
	 */
	private void setupViews() {
		readIntentExtras();
		setupMapButtons();
		// initialize views
		initFollowMeOverlay();

		initFollowMeButton();
		noopInit();
		initLayers();
		initMenuController();
		// Initialize the offset view controller
		menuController.initialize(this);
		menuController.setTemplateType(jobType);

		initOffsetController();
		setLocationTrackerState(true);
		setupZoomListener();
		restoreStoredIds();

		// The receiver is only created here; onMapVisible registers it and onPause unregisters it.
		shutdownReceiver = new ShutdownReceiver();

		openMiniTourIfNeeded();
	}

	

	/**
	 * Builds every overlay for the current jobId; without a map view nothing is created and the
	 * layer fields stay null.
	 */
	private void initLayers() {
		if (mapView != null) {
			initPolylineLayer(true);
			initBoundaryLayer(true);
			initPolygonLayer(true);
			initMarkerLayer(true);
			initPointLayer(true);
			// The history layer follows layer bit 1 and the field tiles follow bit 4
			// (isBoundaryVisible).
			showHistoryLayer(hasLayer(1));
			showCenterOverlay(true);
			showFieldTiles(isBoundaryVisible());
		}
	}

	private void openMiniTourIfNeeded() {

		boolean minitour_need = getIntent().getBooleanExtra(MINI_TOUR_KEY,
		false);

		// freshStart comes from the base class; the tour's result (REQUEST_MINI_TOUR) is ignored
		// in onActivityResult.
		if (freshStart && minitour_need) { // SHOW TOUR
			Intent miniTour = new Intent(FarmMapActivity.this,
			MiniTourActivity.class);
			startActivityForResult(miniTour, REQUEST_MINI_TOUR);
		}

	}

	/**
	 * Copies the task parameters from the intent, registers the base map tile source, loads the
	 * saved layers and finds the map views; with no extras the job fields keep their earlier
	 * values.
	 */
	private void readIntentExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			// Defaults: no job (-1), job type 2, and the default coordinates when no lat/long
			// extras are given.
			jobId = extras.getLong("jobid", -1L);
			jobType = extras.getInt("jobtype", 2);
			if (isBoundaryJob()) {
				newTaskMode = true;
			}
			centerLat = getIntent().getDoubleExtra(LAT_KEY, DEFAULT_LATITUDE);
			centerLon = getIntent()
			.getDoubleExtra(LON_KEY, DEFAULT_LONGITUDE);

			fromPendingTask = extras
			.getBoolean(FROM_PENDING_TASK_KEY);

			taskName = extras.getString("TaskName");
			fieldId = extras.getLong("fieldid", -1);
			cropSeasonId = extras.getLong("cropSeasonId", -1);
		}

		// TileSourceFactory keeps a global registry, so the source is added only if none with its
		// name is there; otherwise each new activity would add it again.
		org.osmdroid.tileprovider.tilesource.BaseMapTileSource farmSource = new org.osmdroid.tileprovider.tilesource.BaseMapTileSource(null,
		getApplicationContext());

		if (!TileSourceFactory.containsTileSource(farmSource.name())) {
			TileSourceFactory.addTileSource(farmSource);
		}

		layerFlags = LayerSelectFragment.getSavedLayers(appContext);

		mapView = (WelvavexMapView) findViewById(R.id.mapview);
		if (mapView != null) {

			// The map view gets its overlay size first; the overlay positions used later, such as
			// the follow overlay's, depend on it.
			mapView.setOverlaySize(13);
			// Built-in zoom buttons appear only in debuggable builds; pinch zoom works in all
			// builds.
			mapView.setBuiltInZoomControls(debuggable);
			mapView.setMultiTouchControls(true);

			mapView.setTileSource(farmSource);
			mapTouchListener = new MapTouchListener();
			mapView.setTouchListener(mapTouchListener);
		}

		followMeButton = (ToggleButton) findViewById(R.id.followme_button);

		gpsSignalPanel = (GPSSignalInfo) findViewById(R.id.gps_signal_panel);

		// initialize marker move ui + controller
		markerMoveController = new LandmarkEditController(
		findViewById(R.id.marker_move), licenseManager, this, markerLayer);
	}

	/**
	 * @return the mapView
	 */
	public WelvavexMapView getMapView() {
		return mapView;
	}

	public void setDoneEnabled(boolean state) {
		Button done = (Button) findViewById(R.id.done);
		done.setEnabled(state);
	}

	/**
	 * Showing the bottom bar while no recording data is active disables the stop button, so
	 * nothing can be stopped before recording starts.
	 */
	public void setBottomBarVisibility(int visibility) {
		final FrameLayout bottomBar = (FrameLayout) findViewById(R.id.bottombar);
		bottomBar.setVisibility(visibility);

		if (visibility == View.VISIBLE && !offsetController.isRecordingDataActive()) {
			final ImageView bcancel = (ImageView) findViewById(R.id.button_stop);
			bcancel.setEnabled(false);
		}
	}

	private void showFollowMeToast(boolean state) {
		showToast(getString(state ? R.string.Follow_Me_On : R.string.Follow_Me_Off));
	}

	/**
	 * Sets the button first, then syncFollowMeState reads the button to switch the overlay, so the
	 * two always agree.
	 */
	public void setFollowMe(boolean on) {
		if (followMeButton != null) {
			followMeButton.setChecked(on);
			syncFollowMeState();
		}
	}

	private void syncFollowMeState() {
		if (followMeOverlay != null) {
			if (followMeButton.isChecked()) {
				followMeOverlay.enableFollowLocation();
			} else {
				followMeOverlay.disableFollowLocation();
			}
		}
	}

	/**
	 * Shows the point layer when the boundary layer is selected.
	 * 
	 * @param forceCompute
	 */
	public void updatePointLayer(boolean forceCompute) {
		// The point layer is shown only while boundaries are visible (layer bit 4), and computing
		// happens only then; with forceCompute false the layer may keep its earlier result.
		boolean show = isBoundaryVisible();
		if (pointLayer != null) {
			pointLayer.setOverlayEnabled(show);
		}
		if (show) {
			computePointLayer(forceCompute);
		}
	}

	public void refreshHistoryLayer() {
		if (historyLayer != null) {
			historyLayer.refresh();
		}
	}

	/**
	 * Fetches the job's flags and hands the first result to the flag overlay; the cast assumes
	 * flags[0] is an ArrayList.
	 */
	private final transient Runnable redrawRunnable = new Runnable() {

		@Override
		public void run() {
			FlagFetcher.getInstance(getApplicationContext()).fetchFlags(
			new FlagFetcher.FlagCallback() {

				@Override
				public void onFlagsLoaded(Object... flags) {
					if (markerLayer != null) {
						markerLayer.updateFlags(true,
						(ArrayList) flags[0]);
					}
				}
			}, 4L, jobId);
		}
	};

	/**
	 * Receives the recorder's callbacks and keeps the overlays in step with the recorded data.
	 * Feature types 1, 2 and 3 are drawn by pointLayer, polylineLayer and polygonLayer, with a
	 * matching entry in boundaryLayer; type 4 goes to the flag overlay.
	 */
	private final RecorderCallback jobSyncListener = new RecorderCallback() {
		@Override
		public void onShapeChanged(long id, int featureType) {
			switch (featureType) {
				case 1:
					if (pointLayer != null) {
						pointLayer.removeItem(String.valueOf(id));
					}
					if (boundaryLayer != null) {
						boundaryLayer.removePath(String.valueOf(id));
					}
					break;
				case 2:
					if (polylineLayer != null) {
						polylineLayer.removePolygon(String.valueOf(id));
					}
					if (boundaryLayer != null) {
						boundaryLayer.removePath(String.valueOf(id));
					}
					break;
				case 3:
					if (polygonLayer != null) {
						polygonLayer.removePath(String.valueOf(id));
					}
					if (boundaryLayer != null) {
						boundaryLayer.removePath(String.valueOf(id));
					}
					break;
				case 4:
					if (markerLayer != null && markerLayer != null) {
						markerLayer.removeFlag(id);
					}
					break;
				default:
					break;
			}
		}

		// Layer points use the offset position where a point has one, boundary points keep the raw position
		private void collectPoints(Vector<GeoPoint> pathPoints, Vector<GeoPoint> boundaryPoints,
				boolean[] hasOffset, List<GeoPoint2> points) {
			// Example: a point recorded at A with an offset point B adds A to boundaryPoints and B
			// to pathPoints and sets hasOffset[0]; a point without an offset adds A to both lists.
			// The one-element array gives the caller a second result.
			for (GeoPoint2 recordPoint : points) {
				double lon = CoordinateFormatter.toLongitude(recordPoint.longitude);
				double lat = CoordinateFormatter.toLatitude(recordPoint.latitude);
				GeoPoint point = new GeoPoint(lat, lon);
				boundaryPoints.add(point);
				if (recordPoint.offsetMode != 0) {
					hasOffset[0] = true;
					double offsetLon = CoordinateFormatter.toLongitude(recordPoint.offsetLongitude);
					double offsetLat = CoordinateFormatter.toLatitude(recordPoint.offsetLatitude);
					pathPoints.add(new GeoPoint(offsetLat, offsetLon));
					continue;
				}
				pathPoints.add(point);
			}
		}

		// A feature counts as selected when it is the recording target but its recording data is
		// not active; selected shapes are drawn without being added to the layer list (false
		// argument).
		private boolean isSelectedFeature(FeatureData feature) {
			return offsetController.getRecordingId() == feature.id && !offsetController.isRecordingDataActive();
		}

		@Override
		public void onPointsLoaded(Vector<RecordedPoint> updates) {
			if (updates != null && updates.size() > 0) {
				for (RecordedPoint update : updates) {
					if (update != null && update.features != null) {
						for (FeatureData feature : update.features) {
							if (feature != null) {
								switch (feature.getType()) {
									case 1: {
										List points = feature.points;
										// A changed type 1 feature is taken off both the point
										// layer and the boundary layer before it is drawn again,
										// so no stale copy remains.
										if (feature.isChanged()) {
											if (pointLayer != null) {
												pointLayer.removeItem(String.valueOf(feature.id));
											}
											boundaryLayer.removePath(String.valueOf(feature.id));
											if (points != null && points.size() == 0) {
												showToast(getString(R.string.invalidFeat_delete_msg));
												continue;
											}
											if (points != null && points.size() > 0) {
												Vector<GeoPoint> pathPoints = new Vector<>(points.size());
												Vector<GeoPoint> boundaryPoints = new Vector<>(points.size());
												boolean[] hasOffset = new boolean[1];
												collectPoints(pathPoints, boundaryPoints, hasOffset, points);
												boolean offset = hasOffset[0];
												String id = String.valueOf(feature.id);
												boolean assigned = false;
												// A feature is assigned when one of the job's
												// features has its id; the job features are read
												// from the store again for every changed type 1
												// feature.
												for (JobTransaction jobFeature : orgStore.getJobFeatures(jobId, -1L)) {
													if (feature.id == jobFeature.getFeature().getFeatureId().longValue()) {
														assigned = true;
														break;
													}
												}
												// The boundary outline is drawn for a selected
												// feature (not added to the layer list) or for an
												// assigned one (added); an unselected, unassigned
												// feature gets no outline.
												if (isSelectedFeature(feature)) {
													org.osmdroid.views.overlay.PathStyle style = getMapStyles()
													.getBoundaryStyle();
													boundaryLayer.setPathWithStyle(String.valueOf(feature.id), boundaryPoints,
													false, style);
												} else if (assigned) {
													org.osmdroid.views.overlay.PathStyle style = getMapStyles()
													.getBoundaryStyle();
													boundaryLayer.setPathWithStyle(String.valueOf(feature.id), boundaryPoints,
													true, style);
												}
												// Unassigned features use the unassigned style;
												// assigned ones use the offset style when any point
												// had an offset and the plain point style otherwise.
												if (!assigned) {
													org.osmdroid.views.overlay.PathStyle style = getMapStyles()
													.getUnassignedPointStyle();
													pointLayer.setBoundary(id, pathPoints, true, style);
												} else {
													org.osmdroid.views.overlay.PathStyle style;
													if (offset) {
														style = getMapStyles().getOffsetPointStyle();
													} else {
														style = getMapStyles().getPointStyle();
													}
													if (isSelectedFeature(feature)) {
														if (pointLayer != null) {
															pointLayer.setBoundary(id, pathPoints, false, style);
														}
														// This break only leaves the switch, so the loop
														// moves on to the next feature just as continue
														// would.
														break;
													}
													if (pointLayer != null) {
														pointLayer.setBoundary(id, pathPoints, true, style);
													}
												}
											}
										}
										continue;
									}
									// Type 2 features are redrawn on the polyline layer. When a
									// point has an offset, the raw-position outline is also drawn
									// in the boundary layer, in the GPS boundary style if the
									// recording type is 0.
									case 2: {
										List points = feature.points;
										if (feature.isChanged()) {
											polylineLayer.removePolygon(String.valueOf(feature.id));
											boundaryLayer.removePath(String.valueOf(feature.id));
											if (points != null && points.size() == 0) {
												showToast(getString(R.string.invalidFeat_delete_msg));
												continue;
											}
											if (points != null && points.size() > 0) {
												Vector<GeoPoint> pathPoints = new Vector<>(points.size());
												Vector<GeoPoint> boundaryPoints = new Vector<>(points.size());
												boolean[] hasOffset = new boolean[1];
												collectPoints(pathPoints, boundaryPoints, hasOffset, points);
												boolean offset = hasOffset[0];
												if (isSelectedFeature(feature)) {
													org.osmdroid.views.overlay.PathStyle style = getMapStyles()
													.getBoundaryStyle();
													boundaryLayer.setPathWithStyle(String.valueOf(feature.id), boundaryPoints,
													false, style);
												} else if (offset) {
													org.osmdroid.views.overlay.PathStyle style = offsetController.getRecordingType()
													== 0 ? getMapStyles().getGpsBoundaryStyle()
													: getMapStyles().getBoundaryStyle();
													boundaryLayer.setPathWithStyle(String.valueOf(feature.id), boundaryPoints,
													true, style);
												}
												org.osmdroid.views.overlay.PathStyle style;
												if (offset) {
													style = getMapStyles().getOffsetShapeStyle();
												} else {
													style = getMapStyles().getShapeStyle();
												}
												String id = String.valueOf(feature.id);
												// The recording target, while its data is not
												// active, is drawn without being added to the layer
												// list; all other shapes are added.
												if (offsetController.getRecordingId() == feature.id
												&& !offsetController.isRecordingDataActive()) {
													polylineLayer.addOrUpdatePolygon(id, pathPoints, style, false);
													continue;
												}
												polylineLayer.addOrUpdatePolygon(id, pathPoints, style, true);
											}
										}
										continue;
									}
									// Type 3 follows the same pattern on the polygon layer, but
									// its offset outline is never added to the layer list (false).
									case 3: {
										List points = feature.points;
										if (feature.isChanged()) {
											polygonLayer.removePath(String.valueOf(feature.id));
											boundaryLayer.removePath(String.valueOf(feature.id));
											if (points != null && points.size() == 0) {
												showToast(getString(R.string.invalidFeat_delete_msg));
												continue;
											}
											if (points != null && points.size() > 0) {
												Vector<GeoPoint> pathPoints = new Vector<>(points.size());
												Vector<GeoPoint> boundaryPoints = new Vector<>(points.size());
												boolean[] hasOffset = new boolean[1];
												collectPoints(pathPoints, boundaryPoints, hasOffset, points);
												boolean offset = hasOffset[0];
												if (isSelectedFeature(feature)) {
													org.osmdroid.views.overlay.PathStyle style = getMapStyles()
													.getBoundaryStyle();
													boundaryLayer.setPathWithStyle(String.valueOf(feature.id), boundaryPoints,
													false, style);
												} else if (offset) {
													org.osmdroid.views.overlay.PathStyle style = offsetController.getRecordingType()
													== 0 ? getMapStyles().getGpsBoundaryStyle()
													: getMapStyles().getBoundaryStyle();
													boundaryLayer.setPathWithStyle(String.valueOf(feature.id), boundaryPoints,
													false, style);
												}
												String id = String.valueOf(feature.id);
												org.osmdroid.views.overlay.PathStyle style;
												if (offset) {
													style = getMapStyles().getOffsetShapeStyle();
												} else {
													style = getMapStyles().getShapeStyle();
												}
												if (isSelectedFeature(feature)) {
													polygonLayer.addOrUpdatePath(id, pathPoints, style, false);
													continue;
												}
												LinePath path = polygonLayer.addOrUpdatePath(id, pathPoints, style, true);
												// A feature with a colour id other than -1 overrides
												// the path's style with the colour for that level.
												if (path != null && feature.colorId != -1L) {
													path.setStyle(getMapStyles().getColorForLevel(feature.colorId));
												}
											}
										}
										continue;
									}
									case 4: {
										List points = feature.points;
										if (points != null && points.size() > 0) {
											Vector markerPoints = new Vector<>(points.size());
											for (GeoPoint2 recordPoint : (List<GeoPoint2>) points) {
												double lon = CoordinateFormatter.toLongitude(recordPoint.longitude);
												double lat = CoordinateFormatter.toLatitude(recordPoint.latitude);
												markerPoints.add(new GeoPoint(lat, lon));
											}
										}
										continue;
									}
									default:
										continue;
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void onJobSelected(long id) {
			offsetController.setRecordingId(id);
			jobSelectPending = true;
		}

		@Override
		public void onStopped() {
			offsetController.resumeRecording();
		}

		@Override
		public void onPointRecorded(long id, int featureType, ShapeType position,
				boolean addToLayer, boolean offsetActive) {
			if (position != null && id != -1L) {
				followingLocation = offsetActive;
				GeoPoint point;
				if (position.longitude != CoordinateFormatter.toLongitude(0L)
				&& position.latitude != CoordinateFormatter.toLatitude(0L)) {
					point = new GeoPoint(position.latitude, position.longitude);
				} else {
					point = null;
				}
				if (featureType != 4 && position.labelLongitude != CoordinateFormatter.toLongitude(0L)
				&& position.labelLatitude != CoordinateFormatter.toLatitude(0L)) {
					boolean showLabel = true;
					// A type 3 point that is being added hides the label in the boundary layer.
					if (3 == featureType && addToLayer) {
						showLabel = false;
					}
					if (boundaryLayer != null && position != null) {
						boundaryLayer.updatePoint(String.valueOf(id),
						new GeoPoint(position.labelLatitude, position.labelLongitude), addToLayer, showLabel);
					}
				}
				if (point != null) {
					placeFeature(String.valueOf(id), point, featureType, addToLayer);
				}
			}
		}
	};

	/**
	 * Debounces flag fetching: each call cancels the pending fetch and schedules a new one 1000 ms
	 * later, so a burst of zoom and drag events at 0, 300 and 700 ms triggers a single fetch at
	 * 1700 ms. Nothing is scheduled without a job.
	 */
	private void scheduleRedraw() {
		if (mapView != null) {
			if (jobId != -1) {
				mapView.removeCallbacks(redrawRunnable);
				mapView.postDelayed(redrawRunnable, 1000);
			}
		}
	}

	private void computePointLayer(boolean forceCompute) {
		if (this.getResources().getBoolean(R.bool.isTablet)) {
		}

		if (pointLayer != null) {
			// The point layer decides itself what forceCompute changes; zoom changes pass true and
			// drags pass false.
			pointLayer.compute(forceCompute);
		}
	}

	/**
	 * Used after the organisation changes: removes all points and sets the new group, so
	 * updatePointLayer then computes the points for the current organisation.
	 */
	private void refreshPointLayer() {
		if (pointLayer != null) {
			pointLayer.removeAllItems();
			pointLayer.setSelectedGroup(orgId);
			mapView.invalidate();
		}
	}

	/**
	 * Draws the layer and follow-me buttons from an icon font; each button gets a drawable for its
	 * four states, so the button's state picks the matching colours.
	 */
	private void setupMapButtons() {
		int h = (int) getResources().getDimension(R.dimen.dealer_mapme_button_height);
		int w = (int) getResources().getDimension(R.dimen.dealer_mapme_button_width);
		int r = (int) getResources().getDimension(R.dimen.dealer_mapme_button_txt);
		Typeface mapFont = FontLoader.getTypeface(
				WelvavexBaseApplication.FONT_ICONS_FILE, getApplicationContext());

		Button layerButton = (Button) findViewById(R.id.layer_button);
		float radius = getResources().getDimension(R.dimen.btn_border_radius);

		layerButton
				.setBackgroundDrawable(createFourStateDrawable(
						R.string.dealer_layer, R.string.dealer_close, w, h, r,
						mapFont, getResources().getColor(R.color.welvavex_blue),
						getResources().getColor(android.R.color.white),
						getResources().getColor(android.R.color.white),
						getResources().getColor(android.R.color.white), 1,
						getResources().getColor(R.color.welvavex_yellow),
						getResources().getColor(R.color.welvavex_yellow), false,
						radius));

		followMeButton
				.setBackgroundDrawable(createFourStateDrawable(
						R.string.dealer_mapme, R.string.dealer_mapme, w, h, r,
						mapFont, getResources().getColor(R.color.welvavex_blue),
						getResources().getColor(R.color.welvavex_yellow),
						getResources().getColor(android.R.color.white),
						getResources().getColor(android.R.color.white), 1,
						0xffbf6b00, 0xffeccc41, false, radius));
	}

	/**
	 * offsetController must exist before setBottomBarVisibility, ActivityHandler or the recording
	 * code use it; setupViews creates it right after the menu controller.
	 */
	protected void initOffsetController() {
		offsetController = new OffsetController();
		offsetController.bindViews((RelativeLayout) findViewById(R.id.rootview), this);
	}

	protected void initMenuController() {
		menuController = new FarmMapMenuController();
		menuController.onLayoutCreated((RelativeLayout) findViewById(R.id.rootview),
		this);
	}

	/**
	 * The listener is created once and reused, so calling this again only registers it again; each
	 * zoom change refreshes the overlays with a forced point-layer recompute.
	 */
	private void setupZoomListener() {
		if (mapView != null) {
			if (zoomListener == null) {
				zoomListener = new WelvavexMapView.ZoomLevelListener() {
					
					@Override
					public void onZoomLevelChanged(int zoom) {
						
						if (mapView != null) {
							refreshMapOverlays(true);
						}
					}
				};
			}
			
			mapView.setZoomLevelChangedListener(zoomListener);
		}
	}

	/**
	 * Refreshes the three overlays that depend on the view: the point layer now, the flags after
	 * the debounce delay, and the history pins.
	 */
	private void refreshMapOverlays(boolean forceCompute) {
		updatePointLayer(forceCompute);
		scheduleRedraw();
		refreshHistoryLayer();
	}

	/**
	 * places feature on map with underlying layers depending on the feature
	 * type
	 * 
	 * @param id
	 *            of the feature
	 * @param gp
	 *            geopoint of the feature
	 * @param mType
	 *            of the feature
	 * @param addToLayerList
	 *            - co-ordinate is added to layer or not
	 */
	private void placeFeature(String id, GeoPoint gp, int mType,
	boolean addToLayerList) {
		// Adds one recorded point to the overlay for its type and returns nothing; the point that
		// the layer actually placed goes to the offset controller.
		GeoPoint placedPoint = null;
		if (gp != null) {
			switch (mType) {
				case 1:
					if (pointLayer != null) {
						org.osmdroid.views.overlay.PathStyle defaultStyle = pointLayer.getDefaultStyle();
						// New points use the offset style while following the location or while
						// the point is added to the layer list; otherwise the layer's default
						// style is kept. The same rule holds for types 2 and 3.
						org.osmdroid.views.overlay.PathStyle style = (followingLocation || addToLayerList) 
						? NdviColorPalette
						.getInstance(
						getApplicationContext())
						.getOffsetPointStyle()
						: defaultStyle;
						placedPoint = pointLayer.setPoint(id, gp, addToLayerList,
						style);
					}
					break;
				case 2:
					if (polylineLayer != null) {
						org.osmdroid.views.overlay.PathStyle defaultStyle = polylineLayer.getDefaultStyle();
						org.osmdroid.views.overlay.PathStyle style = (followingLocation || addToLayerList) ? NdviColorPalette
						.getInstance(
						getApplicationContext())
						.getOffsetPolylineStyle()
						: defaultStyle;
						placedPoint = polylineLayer.addPoint(id, gp, addToLayerList,
						style);
					}
					break;
				case 3:
					if (polygonLayer != null) {
						org.osmdroid.views.overlay.PathStyle defaultStyle = polygonLayer.getStyle();
						org.osmdroid.views.overlay.PathStyle style = (followingLocation || addToLayerList) ? NdviColorPalette
						.getInstance(
						getApplicationContext())
						.getOffsetShapeStyle()
						: defaultStyle;
						placedPoint = polygonLayer.addPoint(id, gp, addToLayerList,
						style);
					}
					break;
				// Flags are added directly and leave placedPoint null, so the offset controller
				// never receives a flag's position.
				case 4:
					if (markerLayer != null) {
						markerLayer.addFlag(gp, Long.parseLong(id),
						OverlayItem.HotspotPlace.BOTTOM_CENTER);
					}
					break;
				default:
					break;
			}
			
			if (addToLayerList && placedPoint != null && offsetController != null) {
				offsetController.setOffsetPoint(placedPoint);
			}
		}
	}

	/**
	 * Builds the follow overlay on the GPS provider and writes it into overlay position 11 rather
	 * than appending it; readIntentExtras has already set the view's overlay size.
	 */
	protected void initFollowMeOverlay() {
		if (mapView != null) {
			
			GpsMyLocationProvider myLocationProvider = new GpsMyLocationProvider(
			this);
			
			followMeOverlay = new FollowLocationOverlay(myLocationProvider, mapView, locationProvider);
			
			// Updates arrive at most every 2000 ms and only after a move of at least 2 m.
			myLocationProvider.setLocationUpdateMinTime(2000L);
			myLocationProvider.setLocationUpdateMinDistance(2.0F);
			
			// When the overlay starts or stops following, the point layer is updated, the button
			// is synced, a toast shows the new state, and postInvalidate redraws the map from
			// whichever thread called.
			followMeOverlay.setFollowListener(new FollowLocationOverlay.FollowListener() {
				@Override
				public void onFollowChanged(boolean readyState) {

					updatePointLayer(false);
					
					if (followMeButton != null) {
						followMeButton.setChecked(readyState);
					}
					
					showFollowMeToast(readyState);
					mapView.postInvalidate();

				}
			});

			mapView.getOverlays().set(11, followMeOverlay);

		}
	}

	private void setFollowMeViewsVisibility(int visibility) {
		View button = findViewById(R.id.followme_button);
		View panel = findViewById(R.id.gps_signal_panel);

		if (null != button) {
			button.setVisibility(visibility);
		}

		if (null != panel) {
			panel.setVisibility(visibility);
		}

	}

	/**
	 * The layer button is hidden while the dialog is open; onLayersChanged makes it visible again.
	 */
	private void showLayerFragment() {
		FragmentManager manager = getSupportFragmentManager();
		LayerSelectFragment fragment = new LayerSelectFragment();
		fragment.show(manager, LAYER_FRAGMENT_TAG);
		((Button) findViewById(R.id.layer_button)).setVisibility(View.INVISIBLE);
		fragment.setLayersListener((LayerSelectFragment.OnLayersChangedListener) FarmMapActivity.this);

	}

	/**
	 * The marker move panel gets the click first; if it handles it, the map buttons do nothing.
	 */
	public void onClick(View view) {

		if (isMarkerMoveClick(view.getId())) {
			return;
		}

		switch (view.getId()) {

			case R.id.layer_button:

				showLayerFragment();

				showImagery(false);

				showHistory(false);
				showNewTaskFragment(false);

				menuController.closeOpenMenu();
				break;

			case R.id.txt_history:
				showHistory(true);
				break;
			case R.id.txt_imagery:

				showImagery(true);

				break;
			case R.id.done:
				
				confirmCloseJob();
				break;
			default:
				break;
		}
	}

	/**
	 * Confirm whether to close the current Job or not
	 */
	protected void confirmCloseJob() {
		// Posted to the UI thread so that callers off the main thread can use it; without a job no
		// dialog is shown.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (jobId != -1) {
					showDialog(DIALOG_ALERT);
				}
			}
		});

	}

	/**
	 * The numbers passed to showAlertDialogRes are request codes; the answers arrive in
	 * onActivityResult under 100, 97 and 94.
	 */
	public void showInvalidPointsDialog() {
		showAlertDialogRes(100,
		R.string.invalidFeat_points_msg_title,
		R.string.invalidFeat_points_msg, R.string.Yes, R.string.No);
	}

	public void showInsufficientDataDialog() {
		showAlertDialogRes(97,
		R.string.warning,
		R.string.warn_insufficient_data,
		R.string.Continue, R.string.Discard);
	}

	/**
	 * The auto-close question is asked only while recording data is active.
	 */
	protected void showAutoCloseDialog() {
		if (true == offsetController.isRecordingDataActive()) {

			showAlertDialogRes(94, R.string.warning,
			R.string.autoclosemsg, R.string.Yes, R.string.No);
		}
	}

	/**
	 * The tracker lives in the application object, so it is created once and shared with later
	 * instances of this activity.
	 */
	private void initJobSync() {
		if (((ScoutApplication) this.getApplication()).getLocationTracker() == null) {
			LocationTracker lt = new LocationTracker(this, null,
			(ScoutApplication) getApplication());
			((ScoutApplication) this.getApplication())
			.setLocationTracker(lt);
		}
	}

	/**
	 * Gives the tracker this activity's handler, suspends the global position provider, and starts
	 * the tracker; stopJobSync and pauseJobSync undo these steps in reverse.
	 */
	public void resumeJobSync() {
		LocationTracker jobSync = ((ScoutApplication) this.getApplication())
		.getLocationTracker();
		if (jobSync != null) {
			jobSync.setHandler(activityHandler);
			PositionProvider.getCurrentProvider().setSuspended(true);
			
			jobSync.start();
		}
	}

	private void stopJobSync() {
		LocationTracker jobSync = ((ScoutApplication) this.getApplication())
		.getLocationTracker();
		if (jobSync != null) {
			jobSync.stop();
			jobSync.setHandler((Handler) null);
			PositionProvider.getCurrentProvider().setSuspended(false);
		}
	}

	private void pauseJobSync() {
		LocationTracker jobSync = ((ScoutApplication) this.getApplication())
		.getLocationTracker();
		if (jobSync != null) {
			jobSync.stop();
			jobSync.setHandler((Handler) null);
			PositionProvider.getCurrentProvider().setSuspended(false);
		}
	}

	/**
	 * Converts a fix into a record point: degrees become the integer coordinate encoding, status
	 * is 1, the section is -1 and the offset mode comes from the offset controller. A null fix
	 * gives null.
	 */
	public GeoPoint2 createRecordPoint(PositionFix posFix) {
		GeoPoint2 geoPointFix = null;
		if (posFix == null) {
			geoPointFix = null;
		} else {
			geoPointFix = new GeoPoint2();

			int lon = (int) CoordinateFormatter.fromLongitudeDegrees(posFix
			.getLongitude());
			geoPointFix.longitude = lon;
			
			int lat = (int) CoordinateFormatter.fromLatitudeDegrees(posFix
			.getLatitude());
			geoPointFix.latitude = lat;
			
			geoPointFix.altitude = posFix.getAltitude();
			geoPointFix.speed = posFix.getSpeed();
			geoPointFix.status = 1;
			geoPointFix.sectionId = -1;
			// getCurrentProvider supplies the fix time in milliseconds; dividing by 1000
			// truncates, e.g. 12,345 ms becomes 12 s.
			geoPointFix.timeSeconds = (int) (posFix.getCurrentProvider() / 1000L); // timestamp in seconds
			geoPointFix.time = posFix.getCurrentProvider(); // timestamp in milliseconds
			new Date(posFix.getCurrentProvider());
			
			if (offsetController != null) {
				geoPointFix.offsetMode = offsetController.getOffsetValue();
			}
		}
		return geoPointFix;
	}

	/**
	 * Same conversion as createRecordPoint but static and always with offset mode 0, for callers
	 * that have no activity.
	 */
	public static GeoPoint2 createDefaultRecordPoint(PositionFix posFix) {
		GeoPoint2 geoPointFix = null;
		if (posFix == null) {
			geoPointFix = null;
		} else {
			geoPointFix = new GeoPoint2();

			int lon = (int) CoordinateFormatter.fromLongitudeDegrees(posFix
			.getLongitude());
			geoPointFix.longitude = lon;
			
			int lat = (int) CoordinateFormatter.fromLatitudeDegrees(posFix
			.getLatitude());
			geoPointFix.latitude = lat;
			
			geoPointFix.altitude = posFix.getAltitude();
			
			geoPointFix.speed = posFix.getSpeed();
			geoPointFix.status = 1;
			
			geoPointFix.sectionId = -1;
			geoPointFix.timeSeconds = (int) (posFix.getCurrentProvider() / 1000L); // timestamp in seconds

			geoPointFix.time = posFix.getCurrentProvider(); // timestamp in milliseconds

			
			geoPointFix.offsetMode = 0;
			
		}
		return geoPointFix;
	}

	public JobRecorder getJobManager() {
		return jobSession;
	}
	
	public NdviColorPalette getMapStyles() {
		return NdviColorPalette.getInstance(getApplicationContext());
	}

	// start new job
	private void startJob() {
		if (jobId == -1) {
			DbLog.debug(logTagMain, "startJob lJobID = -1");
		} else {
			if (jobType == 4) {
				DbLog.debug(logTagMain, "iJobType = 4");
			} else {
				{
					jobSession = new JobRecorder(jobId, orgStore, orgId);
					
					int gpsMode = ScoutSettingsActivity
					.getAutoCloseDistanceInt(this);
					
					jobSession.setCallback(jobSyncListener,
					gpsMode != 0,
					gpsMode);
					
					jobSession.onStart();
					
					initJobSync();
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------- Settings, prefs

	private void setMapType(int mapType) {
		this.mapType = mapType;
		ITileSource tileSource = null;
		
		try {
			tileSource = TileSourceFactory.getTileSource("TpaasMap");
		} catch (IllegalArgumentException iae) {
			
		}
		
		if (mapView != null && tileSource != null) {
			switch (mapType) {
				case MAP_TYPE_ROAD:
					((org.osmdroid.tileprovider.tilesource.BaseMapTileSource) tileSource).setStyle(Integer.valueOf(3));
					mapView.setTileSource(tileSource);
					break;
					
				case MAP_TYPE_HYBRID:
					((org.osmdroid.tileprovider.tilesource.BaseMapTileSource) tileSource).setStyle(Integer.valueOf(1));
					mapView.setTileSource(tileSource);
					break;
					
				case MAP_TYPE_SATELLITE:
					((org.osmdroid.tileprovider.tilesource.BaseMapTileSource) tileSource).setStyle(Integer.valueOf(2));
					mapView.setTileSource(tileSource);
					break;
				default:
					break;
			}
			// The signal panel is told the map mode only when the tile source was found and the
			// map exists.
			gpsSignalPanel.setMapMode(mapType);
		}
	}

	private void centerOnCurrentLocation() {
		if (mapView != null) {
			PositionFix curFix = PositionProvider.getCurrentProvider().getLastFix();
			if (curFix != null) {
				// The int casts treat any coordinate with an absolute value below 1 as missing; a
				// latitude of 0.7 truncates to 0 and leaves the map where it is.
				if ((int) curFix.getLatitude() != 0 && (int) curFix.getLongitude() != 0) {
					GeoPoint geo = new GeoPoint(curFix.getLatitude(), curFix.getLongitude());
					mapView.getController().setCenter(geo);
				}
			}
		}
	}

	/**
	 * Centres on an explicit point: follow mode is turned off first so that the next fix does not
	 * move the map away again.
	 */
	public void centerAt(double lat, double lon) {
		centerLat = lat;
		centerLon = lon;
		if (followMeOverlay != null) {
			followMeOverlay.disableFollowLocation();
		}
		setFollowMe(false);

		scrollToLocation(centerLat, centerLon);
	}

	private void zoomToCurrentLocation(int level) {
		PositionFix curFix = PositionProvider.getCurrentProvider().getLastFix();
		if (curFix != null) {
			if ((int) curFix.getLatitude() != 0 && (int) curFix.getLongitude() != 0) {
				mapView.getController().setZoom(level);
				GeoPoint geo = new GeoPoint(curFix.getLatitude(), curFix.getLongitude());
				mapView.getController().setCenter(geo);
			}
		}
	}

	/**
	 * Packs the feature's parameters into extras for the template editor; CLEAR_TOP with
	 * SINGLE_TOP reuses an editor already at the top of the stack. The result comes back under
	 * request code 15.
	 */
	public void openFeatureEditor(long featureId, double lat, double lon,
	boolean editMode, String imgPath, int featureType, long flagType,
	boolean fromTaskHistory, long[] featureIdList) {
		this.featureId = featureId;
		
		Bundle extras = new Bundle();
		extras.putLong("jobid", jobId);
		extras.putLong("featureid", featureId);
		extras.putDouble("lat", lat);
		extras.putDouble("lon", lon);
		extras.putBoolean("editmode", editMode);
		extras.putString("imguri", imgPath);
		extras.putInt(FEATURE_TYPE_KEY, featureType);
		extras.putBoolean("history", fromTaskHistory);
		extras.putLongArray("featureIdList",
		featureIdList);
		extras.putInt("jobtype", jobType);
		extras.putLong("flagtype", flagType);
		
		Intent editorIntent = new Intent(FarmMapActivity.this,
		XMLToUITemplatingActivity.class);
		editorIntent.putExtras(extras);
		editorIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivityForResult(editorIntent, 15);
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		DbLog.debug("test", "onResumeFragments");
		boolean fetchFieldImages = hasLayer(2);
		boolean fetchHistory = hasLayer(1);
		
		FragmentManager fm = getSupportFragmentManager();
		// Imagery fragment
		Fragment imageryFragment = fm
		.findFragmentByTag(IMAGERY_FRAGMENT_TAG);
		
		// History fragment
		Fragment historyFragment = fm
		.findFragmentByTag(HISTORY_FRAGMENT_TAG);
		
		
		if (pendingResume) {
			showFieldInfoFragment();
		}
		
		if (fetchFieldImages && pendingResume) {
			FieldImageryFragment imgFragment = (FieldImageryFragment) imageryFragment;
			if (imgFragment != null) {
				imgFragment.clearSelection();
			}
		}
		
		if (pendingResume && fetchFieldImages && imageryFragment != null) {
			if (!imageryFragment.isHidden()) {
				showImagery(true);
			}
		}

		if (pendingResume && fetchHistory && historyFragment != null) {
			if (!historyFragment.isHidden()) {
				showHistory(true);
			}
		}

		if (fetchHistory && pendingResume) {
			
			reloadHistory();
		}
		
		pendingResume = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	Intent intent) {

		switch (requestCode) {

			// The editor returned: a successful result updates the edited shape or flag on the
			// map, while a cancelled one may ask for the flag to be removed.
			case 15:
				if (resultCode == RESULT_OK) {
					// Got a valid result
					if (intent != null) {
						Bundle bundle = intent.getExtras();
						boolean IsFlag = bundle.getBoolean("flagmove", false);
						
						String featName = bundle.getString("flagname");
						long flagId = bundle.getLong("flagtype");
						String imgPath = bundle.getString("imguri");
						double lat = bundle.getDouble("lat");
						double lon = bundle.getDouble("lon");
						int featureType = bundle.getInt(FEATURE_TYPE_KEY);
						featureId = bundle.getLong("featureid");
						
						// Rebuilds the overlay record from the returned name, image, flag type and
						// position, so the layer shows the edited values without reloading.
						org.osmdroid.views.overlay.FlagRecord overlayItem = new org.osmdroid.views.overlay.FlagRecord(
						featName, imgPath, (int) flagId, featureId,
						featureType);
						
						overlayItem.latitude = (float) lat;
						overlayItem.longitude = (float) lon;
						
						switch (featureType) {
							
							case 2:
								if (polylineLayer != null) {
									polylineLayer.updateInfo(String.valueOf(featureId),
									overlayItem);
									if (boundaryLayer != null) {
										boundaryLayer
										.applyPathStyle(String
										.valueOf(featureId));
									}
								}
								break;
							case 3:
								if (polygonLayer != null) {
									polygonLayer.updatePath(String.valueOf(featureId),
									overlayItem);
									if (boundaryLayer != null) {
										boundaryLayer
										.applyPathStyle(String
										.valueOf(featureId));
									}
								}
								break;
							case 4:
								if (markerLayer != null) {
									markerLayer.updateFlagInfo(featureId, overlayItem);
									
									// onActivityResult runs before onResume, so restoringView
									// makes the following restoreMapState keep this centre instead
									// of the saved one.
									restoringView = true;
									centerAt(lat, lon);
								}
								break;
							default:
								break;
						}
						
						// This break leaves the outer switch, so after a flag move the pending
						// close dialog below is not shown.
						if (IsFlag) {
							handleFeatureResult(bundle);
							break;
						}
					}
				} else if (resultCode == RESULT_CANCELED && intent != null) {
					// Check if we need to delete the flag
					Bundle bundle = intent.getExtras();
					boolean next = bundle.getBoolean("removeflag");
					bundle.getInt(FEATURE_TYPE_KEY);
					featureId = bundle.getLong("featureid");
					
					if (next && jobSession != null) {
						markerLayer.removeFlag(featureId);
						
						new Thread(new Runnable() {
							@Override
							public void run() {
								jobSession.removeJob(featureId);
							}
						}).start();
					}
				}
				
				// The close dialog that request 93 deferred is shown now that the editor is
				// finished, after marking the recording data inactive.
				if (isDialogPending()) {
					setDialogPending(false);
					offsetController.setRecordingDataActive(false);
					showDialog(DIALOG_ALERT);
				}
				break;
			case REQUEST_FEATURE_EDIT:
				if (resultCode == 2) {
					markerMoveController.cancelEdit();
					markerMoveController.performDone();
				}
				break;
			case REQUEST_FEATURE_DELETE:
				if (resultCode == 2) {
					markerMoveController.cancelEdit();
					// Request code 2 here ends the screen after cancelling the edit and
					// unregistering the source.
					unregisterSource(logTagMain);
					finish();
				}
				break;
			case REQUEST_JOB_CLOSE:
				if (resultCode == 2) {
					deleteJob();
					
					// since new records may have been stored in the DB
					invalidateOptionsMenu();
					toggleDrawer();
				}
				break;
			// Code 2 defers the close dialog until the next editor result and resumes recording;
			// code 3 clears the recording data and shows the close dialog with sending disabled
			// once.
			case 93:
				if (resultCode == 2) {
					setDialogPending(true);
					offsetController.resumeRecording();
					break;
				}
				if (resultCode == 3) {
					sendEnabled = false;
					offsetController.resetRecordingData();
					showDialog(DIALOG_ALERT);
				}
				break;
			// Code 2 closes the shape, unless the recorder is empty, in which case the invalid
			// points dialog is shown instead; code 3 cancels the auto close.
			case 94:
				if (resultCode == 2) {
					if (true == jobSession.isEmpty()) {
						showInvalidPointsDialog();
						break;
					}
					offsetController.finishRecording(false);
					// The closed shape ends the recording, as the stop button does.
					refreshJobView();
					offsetController.resetRecordingData();
					break;
				}
				if (resultCode == 3) {
					jobSession.cancelAutoClose();
				}
				break;
			// Code 2 for request 95 pauses the recorder, stops the tracker and unregisters the
			// source.
			case 95:
				if (resultCode == 2) {
					jobSession.pause();
					setLocationTrackerState(false);
					unregisterSource(logTagMain);
				}
				break;
			// Code 3 discards the recording in progress and resets the recording UI; any other
			// code only clears the pending dialog.
			case 97:
				if (resultCode == 3) {
					jobSession.removeJob(offsetController.getRecordingId());
					showToast(getString(R.string.invalidFeat_delete_msg));
					offsetController.finishRecording(false);
					setDialogPending(false);
					hideBottomBar();
					offsetController.resetRecordingData();
					break;
				}
				setDialogPending(false);
				break;
			// Code 2 passes true to finishRecording and any other code passes false.
			case 100:
				if (resultCode == 2) {
					offsetController.finishRecording(true);
					break;
				}
				offsetController.finishRecording(false);
				break;
			
			case REQUEST_MINI_TOUR:
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}

	/**
	 * Only closes an open menu; onFieldSelectionUpdated calls it after every field change.
	 */
	void saveRecordingIfNeeded() {
		menuController.closeOpenMenu();
	}

	@Override
	protected void deleteJobData() {
		super.deleteJobData();
		
		// After the base class removes the data, the tracker is marked as stopped and paused.
		setLocationTrackerState(false);
	}
	
	public void setMarkerMode(int mode) {
		markerMoveController.setPanelVisibility(mode);
	}
	
	@Override
	public void resetJob() {
		super.resetJob();
		menuController.initialize(this);
		
		// reset some vars
		newTaskMode = false;
		
		clearLayers();
		
		menuController.setTemplateType(jobType);
		
		menuController.setAreaMode(false);
		offsetController.loadRecordingState();
		menuController.loadRepository();
		
		// remove the recording/boundary bars
		hideRecordingBar();
		
		setBottomBarVisibility(View.GONE);
		setFabVisibility(View.VISIBLE);
		
		// clearLayers set pointLayer to null, so this builds a fresh point layer.
		initPointLayer(true);
		updatePointLayer(false);
		pauseJobSync();
		offsetController.resetRecordingData();
		
		// reset the actionbar
		invalidateOptionsMenu();
	}
	
	public void openPhotoActivity() {
		Intent i = new Intent(this, PhotoActivity.class);
		
		// CLEAR_TOP with SINGLE_TOP reuses a photo screen that is already on top instead of
		// opening another.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(i);
		
	}
	
	// ---------------------------------------------------------------------------------- Settings, prefs 2

	public static double[] loadSavedCenter(Context context) {
		// Restore preferences
		SharedPreferences settings = PreferenceManager
		.getDefaultSharedPreferences(context);
		
		// The centre is stored as Mercator X/Y longs. Each missing key falls back to the default
		// coordinates, so an empty store returns the default point, and the values are converted
		// back to degrees.
		long storedMercatorCenterX = settings.getLong(CENTER_X_KEY,
		MercatorUtils.longitudeToX(DEFAULT_LONGITUDE));
		long storedMercatorCenterY = settings.getLong(
		CENTER_Y_KEY,
		MercatorUtils
		.latitudeToY(DEFAULT_LATITUDE));
		double centerLat = MercatorUtils
		.yToLatitude(storedMercatorCenterY);
		double centerLon = MercatorUtils
		.xToLongitude(storedMercatorCenterX);
		
		DbLog.debug(logTagMain, "lat = " + centerLat + " lon = " + centerLon);
		
		return (new double[] { centerLat, centerLon });
	}

	/**
	 * Example: flags 20 (16 + 4) give true for 4 and 16 and false for 1, 2 and 8; a flags argument
	 * with several bits is true if any of them is set.
	 */
	public boolean hasLayer(int flags) {
		return (layerFlags & flags) != 0;
	}

	/**
	 * Restores zoom, centre, map type, location mode and tabs from storage, unless a centre was
	 * just set on purpose, in which case the one-shot restoringView is cleared and nothing else
	 * happens.
	 */
	private void restoreMapState() {
		if (mapView != null) {
			if (restoringView) {
				restoringView = false;
			} else {
				// Bit 16 selects satellite tiles; without it the road map is used.
				int storedMapType = hasLayer(16) ? MAP_TYPE_SATELLITE
				: MAP_TYPE_ROAD;
				
				if (storedMapType == NOT_SET) {
					zoomPending = true;
					storedMapType = MAP_TYPE_SATELLITE;
				}
				
				// Zoom is applied before the scroll, because scrollToLocation turns the point into
				// pixels at the current zoom.
				applySavedZoom();
				double[] lastCenter = loadSavedCenter(this);
				
				scrollToLocation(lastCenter[0], lastCenter[1]);
				
				setMapType(storedMapType);
				setManualLocationMode(hasLayer(8));
				updateLayerTabs(layerFlags);
				
				if (zoomPending) {
					
					centerOnCurrentLocation();
					followMeOverlay.runOnFirstFix(new Runnable() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									centerOnCurrentLocation();
								}
							});
						}
					});
					zoomPending = false;
				}
			}
		}
	}

	public static String readSavedMapCache(Context context) {
		PreferenceManager
		.getDefaultSharedPreferences(context);
		
		return null;
	}

	/**
	 * apply the zoom level contained in the idle preferences
	 */
	private void applySavedZoom() {
		if (mapView != null) {
			SharedPreferences settings = PreferenceManager
			.getDefaultSharedPreferences(this);
			int storedZoomLevel = settings
			.getInt(ZOOM_LEVEL_KEY, DEFAULT_ZOOM_LEVEL);
			// A level that was never saved gives DEFAULT_ZOOM_LEVEL, 17.
			mapView.getController().setZoom(storedZoomLevel);
		}
	}

	/**
	 * Waits for the follow overlay's first fix and then, on the UI thread, hands it to the
	 * tracker; nothing is sent if either is missing by then.
	 */
	private void updateUserLocation() {
		if (followMeOverlay != null) {
			followMeOverlay.runOnFirstFix(new Runnable() {
				@Override
				public void run() {
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (followMeOverlay != null) {
								final Location gp = followMeOverlay.getLastFix();
								final LocationTracker t = ((ScoutApplication) getApplication())
								.getLocationTracker();
								
								if (gp != null && t != null) {
									t.pushFix(new GeoPoint(gp));
								}
							}
						}
					});
				}
			});
		}
	}

	private void noopInit() {
		
	}

	/**
	 * Saves only after the map has been laid out, so a map that was never measured cannot
	 * overwrite the stored centre. The centre goes in as Mercator X/Y together with the zoom and
	 * the map type.
	 */
	private void saveMapState() {
		if (mapView != null && mapView.getWidth() != 0
		&& mapView.getHeight() != 0) {
			SharedPreferences settings = PreferenceManager
			.getDefaultSharedPreferences(this);
			
			SharedPreferences.Editor editor = settings.edit();
			
			GeoPoint center = (GeoPoint) mapView.getMapCenter();
			
			editor.putLong(CENTER_X_KEY,
			MercatorUtils.longitudeToX(center
			.getLongitudeE6() / 1E6));
			editor.putLong(CENTER_Y_KEY,
			MercatorUtils.latitudeToY(center
			.getLatitudeE6() / 1E6));
			
			editor.putInt(ZOOM_LEVEL_KEY, mapView.getZoomLevel());
			
			editor.putInt(MAP_TYPE_KEY, mapType);
			
			// Commit all changes
			editor.apply();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inf = getMenuInflater();
		inf.inflate(R.menu.farm_action_menu, menu);
		// Get references to different menu items
		MenuItem back = menu.getItem(0);
		int textSize = (int) getResources().getDimension(
		R.dimen.action_bar_action_item_text_size);
		back.setIcon(createActionBarIcon(R.string.f_menu_layers,
		textSize));
		MenuItem save = menu.getItem(1);
		save.setIcon(createActionBarIcon(R.string.f_menu_add, textSize));
		return true;
	}

	/**
	 * Type 1 gets a title built from the boundary text and the current date, hides the FAB and
	 * shows the bottom bar before the job is set up.
	 */
	public void setJobType(int jobType) {
		this.jobType = jobType;
		if (jobType == 1) {
			taskName = buildJobTitle(this,
			getString(R.string.boundary), new Date());
			setFabVisibility(View.GONE);
			setBottomBarVisibility(View.VISIBLE);
			newTaskMode = true;
		}
		setUpJob(false);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home closes an open drawer first; with a job it asks whether to close the job
				// (REQUEST_JOB_CLOSE), and otherwise it opens the drawer.
				if (isDrawerOpen()) {
					navigationFragment.collapseDrawer();
				} else if (jobId != -1) {
					confirmCancelJob(REQUEST_JOB_CLOSE);
				} else {
					toggleDrawer();
				}
				break;
			case R.id.select_field:
				startCffeActivity(false, false, false);
				break;
			case R.id.done:
				
				showHistory(false);
				showImagery(false);
				menuController.closeOpenMenu();
				// Without a job the done item toggles the new task panel: it removes the fragment
				// if it is there and adds it otherwise.
				if (jobId == -1) {
					FragmentManager manager = getSupportFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					Fragment frag = manager.findFragmentByTag(NEW_TASK_FRAGMENT_TAG);
					
					if (frag != null) {
						transaction.remove(frag);
						transaction.commitAllowingStateLoss();
					} else {
						transaction.add(R.id.new_task, new NewTaskFragment(),
						NEW_TASK_FRAGMENT_TAG);
						transaction.commitAllowingStateLoss();
					}
				} else {
					confirmCloseJob();
				}
				break;
			default:
				break;
		}
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The done item shows an upload icon while a job is open and an add icon otherwise; the
		// title is refreshed at the same time.
		int resId = jobId != -1 ? R.string.f_menu_upload
		: R.string.f_menu_add;
		int textSize = (int) getResources().getDimension(
		R.dimen.action_bar_action_item_text_size);
		
		menu.findItem(R.id.done).setIcon(createActionBarIcon(resId, textSize));
		updateTitle();
		return true;
	}

	private void updateTitle() {
		
		String title = getString(R.string.Home);
		if (jobId != -1) {
			title = taskName;
		}

		getSupportActionBar().setTitle(title);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (gpsSignalPanel != null) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean bstate = (locationManager
			.isProviderEnabled(LocationManager.GPS_PROVIDER));
			if (!bstate) {
				gpsSignalPanel.setAccuracyValues(0);
			}
		}
		if (gpsSignalPanel != null) {
			MockLocationSource source = MockLocationSource.getInstance(
			this.getApplicationContext(), 0);
			source.setActivity(this);
			source.startUpdates(gpsSignalPanel, 0L, 0.0f);
			source.startSource();
		}
		// A map of size 0 x 0 has not been laid out, and restoreMapState's pixel math would use
		// zero dimensions, so setup is deferred until layout.
		if (mapView != null && mapView.getWidth() == 0
		&& mapView.getHeight() == 0) {
			waitForLayout();
		} else {
			onMapVisible();
		}
		DbLog.debug(logTag, "FarmMapActivity::onResume");
	}

	/**
	 * Runs onMapVisible once after the next layout pass; the listener removes itself first so
	 * later layouts do not call it again.
	 */
	private void waitForLayout() {
		if (mapView == null) {
			DbLog.warn(logTagMain, "mapview is null");
		} else {
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					mapView.getViewTreeObserver()
					.removeGlobalOnLayoutListener(this);
					
					int mWidth = mapView.getMeasuredWidth();
					int mHeight = mapView.getMeasuredHeight();
					onMapVisible();
				}
			});
		}
	}

	/**
	 * Starts the map session: restores state, enables my-location, makes sure the tracker exists
	 * and starts it, and forwards the first GPS fix.
	 */
	private void onMapVisible() {
		
		restoreMapState();
		if (followMeOverlay != null) {
			followMeOverlay.enableMyLocation();
		}
		initJobSync();
		
		resumeJobSync();
		
		updateUserLocation();
		// In manual mode the marker goes to the stored manual position, or to the last GPS fix if
		// there is none, and that fix is stored as the manual position only when a tracker exists.
		if (!isGpsLocationMode(this)) {
			PositionFix fix = null;
			LocationTracker jobSync = ((ScoutApplication) getApplication())
			.getLocationTracker();
			if (null != jobSync) {
				fix = ((ScoutApplication) this.getApplication()).getManualPosition();
			}
			GeoPoint center = null;
			
			if (fix == null) {
				fix = PositionProvider.getCurrentProvider().getLastFix();
				if (null != fix) {
					center = new GeoPoint(fix.getLatitude(), fix.getLongitude());
				}
			} else {
				center = new GeoPoint(fix.getLatitude(), fix.getLongitude());
			}
			centerOnPoint(center);
			if (fix != null) {
				if (null != jobSync) {
					((ScoutApplication) this.getApplication())
					.setManualPosition(fix);
				}
			}
		}
		
		// Registered once per visible period, guarded by the flag, so that onPause can unregister
		// exactly once.
		if ((shutdownReceiver != null) && (!shutdownReceiverRegistered)) {
			IntentFilter filter = new IntentFilter(
			"android.intent.action.ACTION_SHUTDOWN");
			this.registerReceiver(shutdownReceiver, filter);
			shutdownReceiverRegistered = true;
		}
		if (pointLayer != null) {
			pointLayer.onResume();
		}
		
		refreshMapOverlays(false);
		
	}

	/**
	 * Only for tasks opened from the pending list: the recorder's current feature is turned from
	 * microdegree edges into a box and the map zooms to it on the UI thread. If the feature is
	 * null, only a log line is written and the progress dialog stays open.
	 */
	private void fitTaskToScreen() {
		if (fromPendingTask && jobSession != null) {
			showProgressDialogRes(R.string.Loading);
			BackgroundTaskRunner.getInstance().runInBackground(
			"fitTaskToScreen", new BackgroundTaskRunner.TaskCallback() {
				BoundingBox box = null;
				
				@Override
				public void onPrepare() {
					
				}
				@Override
				public int onExecute() {
					
					com.welvavex.agmantra.geo.Feature boundingBox = jobSession.getCurrentFeature();
					
					if (boundingBox == null) {
						
						DbLog.debug(logTag, "job bounding box is null");
					} else {
						
						DbLog.debug(logTag, "Job bounding box = "
						+ boundingBox.toString());
						
						// Microdegrees to degrees, e.g. a north edge of 41533800 becomes 41.5338.
						box = new BoundingBox(boundingBox.northE6
						/ 1E6,
						boundingBox.southE6
						/ 1E6,
						boundingBox.eastE6
						/ 1E6,
						boundingBox.westE6
						/ 1E6);
						
						final BoundingBox jobBox = box;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setFollowMe(false);
								zoomToBoundingBox(jobBox, mapView.getController());
								dismissProgressDialog();
							}
						});
						
					}
					return 0;
				}
			});
		}
	}

	/**
	 * Scrolls so that the point sits in the centre of the view: with a 1080 x 1920 view and the
	 * point at Mercator pixel (50000, 80000), the scroll goes to (49460, 79040).
	 */
	public void scrollToLocation(double latitude, double longitude) {
		if (mapView != null) {
			GeoPoint gp = new GeoPoint(latitude, longitude);
			Point pt = mapView.getProjection().toPixels((IGeoPoint) gp, (Point) null);
			mapView.getProjection().toMercatorPixels(pt.x, pt.y, pt);
			
			DbLog.debug(logTagMain, "map  height ,width :"
			+ mapView.getWidth() + "," + mapView.getHeight());
			
			mapView.scrollTo(pt.x - mapView.getWidth() / 2, pt.y - mapView.getHeight() / 2);
			
			mapView.resetScroll();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		reenableKeyguard();
		saveMapState();
		if (followMeOverlay != null) {
			followMeOverlay.disableMyLocation();
		}
		pauseJobSync();
		
		if (offsetController != null) {
			offsetController.hideKeyboard();
		}
		
		if (pointLayer != null) {
			pointLayer.pause();
		}
		// unregisterReceiver throws for a receiver that is not registered, hence the flag check.
		if ((shutdownReceiver != null) && (shutdownReceiverRegistered)) {
			unregisterReceiver(shutdownReceiver);
			shutdownReceiverRegistered = false;
		}
		DbLog.debug(logTagMain, "FarmMapActivity::onPause");
	}

	@Override
	protected void onStop() {
		if (gpsSignalPanel != null) {
			MockLocationSource.getInstance(this.getApplicationContext(),
			0).removeListener(gpsSignalPanel);
		}
		
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DbLog.debug(logTag, "FarmMapActivity onDestroy()");
		if (mapView != null) {
			mapView.onDetach();
		}
		clearLayers();
		stopJobSync();
	}

	/**
	 * true, if a respective click event belongs to the marker move panel
	 */
	public boolean isMarkerMoveClick(int viewId) {
		return this.markerMoveController.handleDone(viewId);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean bGoBack = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
		&& (event.getRepeatCount() == 0)) {
			if (isDrawerOpen()) {
				navigationFragment.collapseDrawer();
				
			} else {
				if (licenseManager.isEditing()) {
					markerMoveController.cancelEdit();
				}
				
				if (jobId != -1) {
					// With no recording target and no active data, unsaved data asks for
					// confirmation (request 95); otherwise the job is deleted before the exit
					// prompt. Anything being recorded leads to the close dialog instead.
					if ((-1L == offsetController.getRecordingId())
					&& (true != offsetController.isRecordingDataActive())) {
						if (jobSession != null && jobSession.hasUnsavedData()) {
							confirmCancelJob(95);
						} else {
							deleteJob();
							confirmExit();
						}
					} else {
						confirmCloseJob();
					}
				} else {
					confirmExit();
				}
			}
		} else {
			bGoBack = false;
		}
		// Only the back key is consumed; every other key returns false.
		return bGoBack;
	}

	/*
	 * Event handler which prepares dialogs before they are shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 1 (the close job dialog) is prepared only while a recorder exists.
		switch (id) {
			case 1: // Close job dialog
				if (jobSession != null) {
					
					JobCloseDialog jcd = (JobCloseDialog) dialog;
					jcd.setJob(this);
					// Its buttons exist once it is created, which a host may do only when showing it.
					jcd.create();
					
					Button btnSend = (Button) jcd
					.findViewById(R.id.jobsend);
					
					// Uses and resets the one-shot sendEnabled switch, so the next time the dialog
					// is shown sending is enabled again.
					if (sendEnabled == false) {
						btnSend.setEnabled(false);
						sendEnabled = true;
					} else {
						btnSend.setEnabled(true);
					}
					
					boolean ls = jobSession.isLocked();
					
					// The send button shows only when the recorder reports the job complete or
					// locked.
					if ((jobSession.isComplete()) || (ls == true)) {
						btnSend.setVisibility(View.VISIBLE);
					} else {
						btnSend.setVisibility(View.GONE);
					}
					
				}
				break;
			
			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}
	
	/**
	 * Keeps the screen on while this window is visible; any failure is only printed, so the screen
	 * still opens.
	 */
	private void initKeyguard() {
		try {
			keyguardLock = ((KeyguardManager) getSystemService(Activity.KEYGUARD_SERVICE))
			.newKeyguardLock("keyguard");
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
		} catch (UnsupportedOperationException e) {
			
			e.printStackTrace();
		} catch (Throwable t) {
			
			t.printStackTrace();
		}
	}

	/**
	 * Called from onPause; failures are printed and ignored.
	 */
	private void reenableKeyguard() {
		try {
			if (keyguardLock != null) {
				
				keyguardLock.reenableKeyguard();
			}
		} catch (UnsupportedOperationException e) {
			
			e.printStackTrace();
		} catch (Throwable t) {
			
			t.printStackTrace();
		}
	}

	public long getJobId() {
		return jobId;
	}

	public boolean isSendEnabled() {
		return sendEnabled;
	}

	/**
	 * Clears the offset selection and hides its panel; without an offset controller nothing
	 * happens.
	 */
	private void hideRecordingBar() {
		if (offsetController != null) {
			offsetController.clearSelection();
			offsetController.offsetPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Empties each layer and sets it to null, so initLayers or initPointLayer build fresh layers
	 * for the next job.
	 */
	private void clearLayers() {
		if (pointLayer != null) {
			pointLayer.removeAllItems();
			pointLayer = null;
		}
		if (polylineLayer != null) {
			polylineLayer.clear();
			polylineLayer = null;
		}
		
		if (polygonLayer != null) {
			polygonLayer.clearPaths();
			polygonLayer = null;
		}
		if (boundaryLayer != null) {
			boundaryLayer.clearPaths();
			boundaryLayer = null;
		}
		if (markerLayer != null) {
			markerLayer.clearItems();
			markerLayer = null;
		}
	}

	public boolean isDialogPending() {
		return dialogPending;
	}

	public void setDialogPending(boolean newState) {
		this.dialogPending = newState;
	}
	
	@Override
	protected int getRootViewId() {
		return R.id.rootview;
	}

	private boolean isBoundaryVisible() {
		// Layer bit 4 decides boundary visibility.
		return hasLayer(4);
	}

	public boolean isGpsLocationMode(Context context) {
		// GPS mode means that the manual location bit (8) is not set; the context argument is not
		// used.
		return !hasLayer(8);
	}

	/**
	 * Picks the GPS or the manual fix depending on the mode and adds it to the job only if a
	 * previous fix exists and both coordinates differ from it.
	 */
	public void recordCurrentFix() {
		if (((ScoutApplication) getApplication()).getLocationTracker() != null) {
			PositionFix fix;
			if (isGpsLocationMode(this)) {
				fix = ((ScoutApplication) getApplication()).getGpsPosition();
			} else {
				fix = ((ScoutApplication) getApplication()).getManualPosition();
			}
			if (fix != null && lastFix != null && lastFix.getLatitude() != fix.getLatitude()
			&& lastFix.getLongitude() != fix.getLongitude()) {
				jobSession.addPointToJob(-1L, createRecordPoint(fix), true);
			}
		}
	}

	/**
	 * Runs on the UI thread. Showing needs a non-blank org id, which is parsed as a long, so a
	 * non-numeric id throws. The tile source and provider are made once and then reused, but the
	 * provider is detached and set up again each time so it uses the current ticket.
	 */
	private void showFieldTiles(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!show) {
					hideFieldOverlay();
				} else {
					String accountId = prefs.getOrgId();
					if (accountId != null && accountId.trim().length() != 0) {
						long parsedAccountId = Long.parseLong(accountId);
						String tileUrl = prefs.getHost().replace("clientsvcs", "tile")
						.replace("myconnectedfarm", "connectedfarm");
						String accessToken = prefs.getTicket();
						WelvavexMapView view = mapView;
						if (fieldTileSource == null) {
							fieldTileSource = new org.osmdroid.tileprovider.modules.BoundaryTileSource(null, FarmMapActivity.this, parsedAccountId,
							prefs.getScheme(), tileUrl, 1, 15);
							fieldTileProvider = new org.osmdroid.tileprovider.modules.AuthenticatedTileProvider(fieldTileSource,
							new SimpleRegisterReceiver(FarmMapActivity.this),
							getApplicationContext(), accessToken);
						}
						fieldTileProvider.detach();
						fieldTileProvider.setUpProviders(fieldTileSource,
						new SimpleRegisterReceiver(FarmMapActivity.this),
						getApplicationContext(), accessToken);
						fieldTileProvider.setTileRequestCompleteHandler(new SimpleInvalidationHandler(view));
						// The cache id is set to the account, so tiles cached for one account are
						// kept apart from another's.
						fieldTileSource.setCacheId(parsedAccountId);
						fieldTilesOverlay = view.addLayerOverlay(FarmMapActivity.this, fieldTileSource,
						fieldTileProvider, 127, 1);
						view.invalidate();
					}
				}
			}
		});
	}

	/**
	 * Detaches the provider, empties its tile cache, removes the overlay and drops the source, so
	 * the next showFieldTiles builds a new source and provider.
	 */
	private void hideFieldOverlay() {
		WelvavexMapView mapView = this.mapView;
		if (fieldTileProvider != null) {
			fieldTileProvider.detach();
			fieldTileProvider.clearTileCache();
		}
		if (fieldTilesOverlay != null) {
			mapView.detachOverlay(fieldTilesOverlay);
			mapView.invalidate();
		}
		fieldTileSource = null;
	}

	/**
	 * Last fix if there is one, otherwise the default coordinates.
	 */
	public static GeoPoint getDefaultGeoPoint() {
		PositionFix fix = PositionProvider.getCurrentProvider().getLastFix();
		return fix != null ? new GeoPoint(fix.getLatitude(), fix.getLongitude())
		: new GeoPoint(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
	}

	/**
	 * A null box centres on the last fix at zoom 14. A box spanning 10 microdegrees or less in
	 * either direction zooms to the span before scrolling; larger boxes scroll first and then
	 * zoom. Both end by centring on the box centre.
	 */
	public void zoomToBoundingBox(BoundingBox box, IMapController controller) {
		BoundingBoxE6 boxE6 = null;
		if (box != null) {
			boxE6 = new BoundingBoxE6(box.getNorth(), box.getEast(), box.getSouth(), box.getWest());
		}
		if (box == null) {
			PositionFix fix = PositionProvider.getCurrentProvider().getLastFix();
			// The int casts treat coordinates between -1 and 1 as missing, so such a fix leaves
			// the view unchanged.
			if (fix != null && (int) fix.getLatitude() != 0 && (int) fix.getLongitude() != 0) {
				controller.setCenter(new GeoPoint(fix.getLatitude(), fix.getLongitude()));
				controller.setZoom(14);
			}
		} else if (boxE6 != null && (boxE6.getLatitudeSpanE6() <= 10 || boxE6.getLongitudeSpanE6() <= 10)) {
			controller.zoomToSpan(boxE6.getLatitudeSpanE6(), boxE6.getLongitudeSpanE6());
			scrollToLocation(boxE6.getCenter().getLatitudeE6() / 1E06, boxE6.getCenter().getLongitudeE6() / 1E06);
			controller.setCenter(boxE6.getCenter());
		} else if (boxE6 != null) {
			GeoPoint center = boxE6.getCenter();
			scrollToLocation(center.getLatitudeE6() / 1E06, center.getLongitudeE6() / 1E06);
			controller.zoomToSpan(boxE6.getLatitudeSpanE6(), boxE6.getLongitudeSpanE6());
			controller.setCenter(center);
		}
	}

	public double getCenterLat() {
		return centerLat;
	}

	public double getCenterLon() {
		return centerLon;
	}

	public int getJobType() {
		return jobType;
	}

	/**
	 * Created lazily, then attached or detached as requested.
	 */
	private void showCenterOverlay(boolean show) {
		if (centerOverlay == null) {
			centerOverlay = new SnipperOverlay(this, null, mapView, this, false);
		}
		centerOverlay.setAttached(show);
	}

	/**
	 * A null point falls back to the follow overlay's location; if that is null too, no marker is
	 * placed.
	 */
	private void centerOnPoint(GeoPoint point) {
		if (centerOverlay != null) {
			if (point == null) {
				point = followMeOverlay.getMyLocation();
			}
			if (point != null) {
				centerOverlay.addSnipper(point, OverlayItem.HotspotPlace.CENTER);
			}
		}
	}

	@Override
	public void onUpdate() {
		if (!isFinishing()) {
			super.onUpdate();
			orgId = Session.getInstance(getApplicationContext()).getOrgId();
			updateFieldInfoFragment();
			refreshPointLayer();
			updatePointLayer(false);
			onLayersChanged(LayerSelectFragment.getSavedLayers(appContext));
			showImagery(false);
			showHistory(false);
			updateHistoryFragment();
		}
	}

	/**
	 * Updates the field panel in place when it exists; no new panel is added.
	 */
	private void updateFieldInfoFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(FIELD_INFO_FRAGMENT_TAG);
		if (fragment instanceof FieldDetailsFragment) {
			((FieldDetailsFragment) fragment).updateFieldInfo(fieldId, cropSeasonId, orgId);
		}
	}

	private void updateHistoryFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(HISTORY_FRAGMENT_TAG);
		if (fragment instanceof ScoutHistoryFragment) {
			((ScoutHistoryFragment) fragment).setFilterParams(fieldId, cropSeasonId, orgId);
		}
	}

	public boolean isAreaRecording() {
		return menuController.isAreaMode();
	}

	/**
	 * The FAB layout is required; the three menus are looked up and cast without a null check.
	 */
	public void setFabVisibility(int visibility) {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.fab_layout);
		if (layout != null) {
			layout.setVisibility(visibility);
			((FloatingActionsMenu) findViewById(R.id.multiple_actions_right)).setVisibility(visibility);
			((FloatingActionsMenu) findViewById(R.id.multiple_actions_left)).setVisibility(visibility);
			((FloatingActionsMenu) findViewById(R.id.multiple_actions_center)).setVisibility(visibility);
		}
	}

	/**
	 * Re-reads the moved feature from the store and adds its flag again at the stored position;
	 * afterwards the FAB is hidden and the marker panel is set to mode 0.
	 */
	private void handleFeatureResult(Bundle bundle) {
		if (bundle != null) {
			long id = bundle.getLong("featureid");
			Feature feature = orgStore.getFeature(id);
			double[] coordinates = licenseManager.getFeatureLatLon(feature);
			GeoPoint point = new GeoPoint(coordinates[0], coordinates[1]);
			markerLayer.removeFlag(id);
			markerLayer.addFlag(point, id, OverlayItem.HotspotPlace.LOWER_LEFT_CORNER);
			setFabVisibility(View.GONE);
			setMarkerMode(0);
		}
	}

	@Override
	public void onLayersChanged(int flags) {
		boolean historyOn = false;
		((Button) findViewById(R.id.layer_button)).setVisibility(View.VISIBLE);
		boolean wasManual = hasLayer(8);
		boolean wasImagery = hasLayer(2);
		boolean wasHistory = hasLayer(1);
		boolean wasBoundary = hasLayer(4);
		this.layerFlags = flags;
		boolean boundaryOn = hasLayer(4);
		int newMapType;
		if (hasLayer(16)) {
			newMapType = MAP_TYPE_SATELLITE;
		} else {
			newMapType = MAP_TYPE_ROAD;
		}
		boolean manualOn = hasLayer(8);
		boolean imageryOn = hasLayer(2);
		if ((flags & 1) != 0) {
			historyOn = true;
		}
		// setMapType also sets mapType, so the same type is not applied twice.
		if (mapType != newMapType) {
			setMapType(newMapType);
			trackEventRes(R.string.ScoutCategory_Map, R.string.CommonAction_Layer,
			newMapType == MAP_TYPE_ROAD ? R.string.Event_Map_Road
			: R.string.Event_Map_Satellite);
		}
		if (wasManual != manualOn) {
			setManualLocationMode(manualOn);
			trackEventRes(R.string.ScoutCategory_Map, R.string.CommonAction_Layer,
			R.string.Event_Map_ManualLocation);
		}
		// Turning imagery off hides the legend and detaches overlay 3. If the layout has no legend
		// view, the method returns here and the history and boundary checks below are skipped.
		if (wasImagery != imageryOn) {
			if (!imageryOn && mapView != null) {
				ImageView legend = (ImageView) findViewById(R.id.imgaery_map_legend);
				if (legend == null) {
					return;
				}
				legend.setVisibility(View.GONE);
				TilesOverlay imageryOverlay = mapView.findOverlayByIndex(3);
				if (imageryOverlay != null) {
					mapView.detachOverlay(imageryOverlay);
					mapView.invalidate();
				}
			}
			updateLayerTabs(flags);
			trackEventRes(R.string.ScoutCategory_Map, R.string.CommonAction_Layer,
			R.string.Event_Map_Imagery);
		}
		// historyOn is read from the new flags, so it matches hasLayer(1) after the assignment.
		if (wasHistory != historyOn) {
			showHistoryLayer(historyOn);
			updateLayerTabs(flags);
			trackEventRes(R.string.ScoutCategory_Map, R.string.CommonAction_Layer,
			R.string.Event_Map_History);
		}
		if (wasBoundary != boundaryOn) {
			setBoundaryLayerVisible(boundaryOn);
			trackEventRes(R.string.ScoutCategory_Map, R.string.CommonAction_Layer,
			R.string.Event_Map_Boundary);
		}
	}

	public int getLayerFlags() {
		return layerFlags;
	}

	/**
	 * Called with 0 while a side panel is open, which hides both tabs; the real flags bring them
	 * back. The imagery tab moves down by the history spacing when the history tab is hidden.
	 */
	private void updateLayerTabs(int flags) {
		boolean imageryEnabled = (flags & 2) != 0;
		boolean historyEnabled = (flags & 1) != 0;
		TextView historyTab = (TextView) findViewById(R.id.txt_history);
		if (historyTab != null) {
			historyTab.setTypeface(typeface);
			View imageryTab = findViewById(R.id.txt_imagery);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageryTab.getLayoutParams();
			if (!historyEnabled) {
				layoutParams.topMargin = appContext.getResources()
				.getDimensionPixelSize(R.dimen.history_space);
			} else {
				layoutParams.topMargin = 0;
			}
			imageryTab.setLayoutParams(layoutParams);
			placeLayerButtonBelow(R.id.imagery_scout_frame);
			setViewVisibility(R.id.txt_imagery, imageryEnabled && flags != 0 ? View.VISIBLE : View.GONE);
			setViewVisibility(R.id.txt_history, !historyEnabled || flags == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Shows or removes the boundary tiles and updates the point layer, which follows the same bit.
	 */
	private void setBoundaryLayerVisible(boolean visible) {
		if (visible) {
			showFieldTiles(visible);
		} else {
			hideFieldOverlay();
		}
		updatePointLayer(false);
		if (mapView != null) {
			mapView.invalidate();
		}
	}

	/**
	 * Manual mode installs the tap-to-place listener and shows the marker at the manual position.
	 * If none is stored, the last GPS fix is used, or the current map centre when there is no fix;
	 * that position is then stored as the manual position.
	 */
	private void setManualLocationMode(boolean manual) {
		if (mapView != null) {
			if (manual) {
				mapView.setTouchListener(mapTouchListener);
				showCenterOverlay(true);
				PositionFix manualFix = ((ScoutApplication) getApplication()).getManualPosition();
				GeoPoint point;
				if (manualFix == null) {
					PositionFix fix = PositionProvider.getCurrentProvider().getLastFix();
					if (fix != null) {
						point = new GeoPoint(fix.getLatitude(), fix.getLongitude());
					} else {
						mapView.resetScroll();
						point = (GeoPoint) mapView.getMapCenter();
						fix = PositionFix.createSpeedFix(point.getLatitude(), point.getLongitude(), point.getAltitude(), 0.0,
						System.currentTimeMillis());
					}
					((ScoutApplication) getApplication()).setManualPosition(fix);
				} else {
					point = new GeoPoint(manualFix.getLatitude(), manualFix.getLongitude());
				}
				centerOnPoint(point);
			} else {
				// In GPS mode a tap only closes the imagery and history panels, and the centre
				// marker is removed.
				mapView.setTouchListener(new org.osmdroid.views.OnMapTouchListener() {
					@Override
					public boolean onTap(GeoPoint point) {
						showImagery(false);
						onCloseRequested();
						return false;
					}

					@Override
					public boolean onDrag() {
						return false;
					}
				});
				if (centerOverlay != null) {
					centerOverlay.removeSnipper();
					showCenterOverlay(false);
				}
			}
		}
	}

	@Override
	public void saveJob() {
		showProgressDialogRes(R.string.Loading);
		BackgroundTaskRunner.getInstance().runInBackground("SaveTaskThread", new BackgroundTaskRunner.TaskCallback() {
			@Override
			public void onPrepare() {
			}

			@Override
			public int onExecute() {
				flushJobSession();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetJob();
						showToastRes(R.string.job_save_message);
						setLocationTrackerState(false);
						dismissProgressDialog();
					}
				});
				return 0;
			}
		});
	}

	@Override
	public void deleteJob() {
		showProgressDialogRes(R.string.Loading);
		BackgroundTaskRunner.getInstance().runInBackground("SetUpJob", new BackgroundTaskRunner.TaskCallback() {
			@Override
			public void onPrepare() {
			}

			@Override
			public int onExecute() {
				deleteJobData();
				DateFormatter.deleteFile(GeoImageUtils.getFlagsDirectoryForId(jobId, FarmMapActivity.this));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resetJob();
						dismissProgressDialog();
						showToastRes(R.string.job_delete_msg);
					}
				});
				return 0;
			}
		});
	}

	public boolean isNewTaskMode() {
		return newTaskMode;
	}

	public FarmMapMenuController getMenuController() {
		return menuController;
	}

	public void setFieldId(long fieldId) {
		this.fieldId = fieldId;
	}

	/**
	 * Sets the new task, stores the ids and reports to onJobResult whether the field or crop
	 * season differs from the previous one, then configures the boundary UI and sets up the job.
	 */
	public void startTask(int jobType, long jobId, String taskName, long fieldId, long cropSeasonId,
			long farmId, long clientId) {
		this.jobType = jobType;
		this.jobId = jobId;
		this.taskName = taskName;
		fromPendingTask = true;
		long previousFieldId = this.fieldId;
		long previousCropSeasonId = this.cropSeasonId;
		this.fieldId = fieldId;
		this.clientId = clientId;
		this.farmId = farmId;
		this.cropSeasonId = cropSeasonId;
		saveStoredIds();
		onJobResult(previousFieldId != fieldId, previousCropSeasonId != cropSeasonId, false, false);
		if (pendingResume) {
			showFieldInfoFragment();
		}
		if (isBoundaryJob()) {
			setFabVisibility(View.GONE);
			setBottomBarVisibility(View.VISIBLE);
			newTaskMode = true;
		}
		setUpJob(false);
	}

	public void hideBottomBar() {
		// Boundary jobs keep the bottom bar; for other jobs it is hidden and the FAB shown.
		if (!isBoundaryJob()) {
			((FrameLayout) findViewById(R.id.bottombar)).setVisibility(View.GONE);
			setFabVisibility(View.VISIBLE);
		}
	}

	private void setViewVisibility(int viewId, int visibility) {
		View view = findViewById(viewId);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Works out, on a separate thread, the box that covers all of the field's boundaries and zooms
	 * the map to it on the UI thread. A field without boundaries leaves the map as it is.
	 */
	public void fitToZoomForField(final long fieldId, final String orgId) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				List<Feature> boundaries = orgStore.getFieldBoundaries(orgId, fieldId);
				if (boundaries != null && boundaries.size() != 0) {
					double minLat = 0.0;
					double minLon = 0.0;
					double maxLat = 0.0;
					double maxLon = 0.0;
					for (Feature boundary : boundaries) {
						// Each boundary's edges are read from getFlags (min latitude),
						// getSortOrder (min longitude), getVersion (max latitude) and
						// getStatusCode (max longitude).
						double boundaryMinLat = CoordinateFormatter.toLatitude(boundary.getFlags().intValue());
						double boundaryMinLon = CoordinateFormatter.toLongitude(boundary.getSortOrder().intValue());
						double boundaryMaxLat = CoordinateFormatter.toLatitude(boundary.getVersion().intValue());
						double boundaryMaxLon = CoordinateFormatter.toLongitude(boundary.getStatusCode().intValue());
						// All-zero extents mark that nothing has been taken yet, so the first
						// boundary sets all four values. Example: boxes 40.0–40.1 / -85.0–-84.9
						// and 40.05–40.2 / -85.1–-84.95 give north 40.2, south 40.0, east -84.9,
						// west -85.1.
						if (minLat == 0.0 && maxLat == 0.0 && minLon == 0.0 && maxLon == 0.0) {
							maxLon = boundaryMaxLon;
							maxLat = boundaryMaxLat;
							minLon = boundaryMinLon;
							minLat = boundaryMinLat;
						}
						if (boundaryMinLat < minLat) {
							minLat = boundaryMinLat;
						}
						if (boundaryMaxLat > maxLat) {
							maxLat = boundaryMaxLat;
						}
						if (boundaryMinLon < minLon) {
							minLon = boundaryMinLon;
						}
						if (boundaryMaxLon > maxLon) {
							maxLon = boundaryMaxLon;
						}
					}
					final BoundingBox fieldBox = new BoundingBox(maxLat, minLat, maxLon, minLon);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setFollowMe(false);
							zoomToBoundingBox(fieldBox, mapView.getController());
						}
					});
				}
			}
		};
		thread.setName("fitToZoomForField");
		thread.start();
	}

	public boolean hasField() {
		return fieldId != -1L;
	}

	/**
	 * Adds the panel the first time it is shown, and afterwards only shows or hides the existing
	 * fragment; a transaction is committed only when the state actually changes.
	 */
	public void showNewTaskFragment(boolean show) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentByTag(NEW_TASK_FRAGMENT_TAG);
		if (show) {
			if (frag == null) {
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.grow_from_topleft_to_bottomright,
				R.anim.grow_from_bottomright_to_topleft);
				transaction.add(R.id.imagery_scout_frame, new NewTaskFragment(),
				NEW_TASK_FRAGMENT_TAG);
				transaction.commit();
			} else {
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.grow_from_topleft_to_bottomright,
				R.anim.grow_from_bottomright_to_topleft);
				if (frag.isHidden()) {
					transaction.show(frag);
					transaction.commit();
				}
			}
		} else if (frag != null) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setCustomAnimations(R.anim.grow_from_topleft_to_bottomright,
			R.anim.grow_from_bottomright_to_topleft);
			if (!frag.isHidden()) {
				transaction.hide(frag);
				transaction.commit();
			}
		}
	}

	/**
	 * The FAB returns only for jobs that are not boundary jobs and when no recording data is
	 * active.
	 */
	public void showFabIfIdle() {
		if (!isBoundaryJob() && !offsetController.isRecordingDataActive()) {
			setFabVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * On device shutdown, pauses the recorder if recording data is active, which keeps the
	 * recording in progress.
	 */
	private class ShutdownReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction() != null
			&& intent.getAction().equals(
			"android.intent.action.ACTION_SHUTDOWN")) {
				DbLog.debug(logTag,
				"FarmMapActivity::ShutdownReceiver --> Current feature recording not completed..");
				saveRecordingOnShutdown();
			}
		}
	}

	private void saveRecordingOnShutdown() {
		if (offsetController.isRecordingDataActive()) {
			if (jobSession != null) {
				jobSession.pause();
				DbLog.debug(logTag,
				"FarmMapActivity::Saving the current task");
			}
		}
	}

	/**
	 * Records the position fixes that the tracker posts while recording data is active and the
	 * recording type is not 0.
	 */
	private static class ActivityHandler extends Handler {
		private WeakReference<Activity> activityRef = null;
		
		public ActivityHandler() {
			
		}
		
		private void setActivity(Activity activity) {
			this.activityRef = new WeakReference<Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive before setActivity or after the activity is gone are ignored by
			// the instanceof check.
			Activity activity = this.activityRef.get();
			
			if (activity instanceof FarmMapActivity) {
				FarmMapActivity mActivity = (FarmMapActivity) activity;
				if (mActivity.offsetController.isRecordingDataActive()) {
					
					PositionFix posFix = (PositionFix) msg.obj;
					if (mActivity.offsetController.getRecordingType() != 0) {
						// The first fix is always added. Later fixes are added only while the
						// offset controller reports that recording is not active and both latitude
						// and longitude differ from the last added fix.
						if (mActivity.lastFix == null) {
							mActivity.jobSession
							.addPointToJob(
							-1L,
							mActivity.createRecordPoint(posFix),
							true);
							mActivity.lastFix = posFix;
						} else if (!mActivity.offsetController.isRecordingActive()) {
							if ((mActivity.lastFix.getLatitude() != posFix.getLatitude())
							&& (mActivity.lastFix.getLongitude() != posFix.getLongitude())) {
								mActivity.jobSession
								.addPointToJob(
								-1L,
								mActivity.createRecordPoint(posFix),
								true);
								mActivity.lastFix = posFix;
							}
						}
						// A shape back at its start within the set distance asks to be closed.
						if (mActivity.jobSession.isAutoCloseReached()) {
							mActivity.showAutoCloseDialog();
						}
					}
				}
			}
		}
		
		@Override
		protected void finalize() throws Throwable {
			
		}
	}

	@Override
	protected void refreshAfterSetUp(final boolean isFetchHistory) {
		initLayers();
		
		startJob();
		
		offsetController.loadRecordingState();
		menuController.setTemplateType(jobType);
		menuController.loadRepository();
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// resetJob paused the tracker of the task before; it runs again for this one, started
				// on this thread, whose looper takes the location updates.
				resumeJobSync();
				fitTaskToScreen();
				invalidateOptionsMenu();
				
				// A recording that was selected before setup starts now, with the bottom bar
				// showing instead of the FAB.
				if (jobSelectPending) {
					setFabVisibility(View.GONE);
					setBottomBarVisibility(View.VISIBLE);
					offsetController.startSelected();
				}
				
				// A new job closes the new task panel; a pending task ends the progress dialog,
				// while any other job goes to onNewJobReady.
				if (!isFetchHistory) {
					FragmentManager manager = getSupportFragmentManager();
					FragmentTransaction transaction = manager
					.beginTransaction();
					
					Fragment frag = manager.findFragmentByTag(NEW_TASK_FRAGMENT_TAG);
					if (frag != null) {
						transaction.remove(frag);
						transaction.commitAllowingStateLoss();
					}
					
					if (fromPendingTask) {
						dismissProgressDialog();
						
						// on first job creation without a field, show the field selection
						if (fieldId == -1) {
							startCffeActivity(false, false, true);
						}
					} else {
						onNewJobReady();
					}
					
				} else {
					dismissProgressDialog();
				}
			}

			
		});
	}

	/**
	 * Field and crop season come from storage, so the field panel shows the last selection when
	 * the screen opens.
	 */
	private void restoreStoredIds() {
		fieldId = getStoredLong("StoredFieldId", this);
		cropSeasonId = getStoredLong("StoredCropSeasonId", this);
		showFieldInfoFragment();
	}

	/**
	 * Adds the field panel once and afterwards only updates it with the current field, crop season
	 * and organisation.
	 */
	private void showFieldInfoFragment() {
		FragmentManager fm = getSupportFragmentManager();
		
		// Field info frag
		Fragment fieldInfoFragment = fm
		.findFragmentByTag(FIELD_INFO_FRAGMENT_TAG);
		
		if (fieldInfoFragment == null) {
			
			FieldDetailsFragment fieldDetailsFragment = FieldDetailsFragment
			.newInstance(fieldId, cropSeasonId, orgId);
			
			FragmentTransaction tr = fm.beginTransaction();
			tr.add(R.id.field_info_frame, fieldDetailsFragment,
			FIELD_INFO_FRAGMENT_TAG);
			
			tr.commit();
		} else {
			((FieldDetailsFragment) fieldInfoFragment).updateFieldInfo(fieldId,
			cropSeasonId, orgId);
		}
	}

	/**
	 * The map zooms to the field only when the field changed, the crop season is not the same and
	 * a field is set.
	 */
	public void onFieldSelectionUpdated(boolean res, boolean fieldChanged, boolean cropSeasonSame) {
		if (!cropSeasonSame && fieldChanged) {
			
			if ((!cropSeasonSame) && (fieldId != -1)) {
				fitToZoomForField(fieldId, orgId);
				trackEventRes(R.string.ScoutCategory_Map,
				R.string.Event_Map_ZoomField);
			}
		}
		
		saveRecordingIfNeeded();
	}

	@Override
	protected void onSelectionRestored() {
		super.onSelectionRestored();
		pendingResume = true;
		onFieldSelectionUpdated(true, true, true);
	}

	@Override
	protected void onJobResult(boolean fieldChanged, boolean cropSeasonChanged, boolean skipZoom,
	boolean zoomToField) {
		super.onJobResult(fieldChanged, cropSeasonChanged, skipZoom, zoomToField);
		if (fieldChanged || cropSeasonChanged) {
			pendingResume = true;
		}
		onFieldSelectionUpdated(false, zoomToField, skipZoom);
	}

	@Override
	public void refresh() {

	}

	@Override
	public void onUpdateComplete() {

	}

	/**
	 * Shows the map as the job now stands: its layers, and the actions its state offers.
	 */
	@Override
	public void refreshJobView() {
		refreshMapOverlays(false);
		invalidateOptionsMenu();
	}

	/** Stops following the GPS position (a recording being stopped is looked at where it is). */
	void stopTracking() {
		// Posted to the UI thread because the button is a view and callers may run off that
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setFollowMe(false);
			}
		});
	}

	/** True when the device has a camera to photograph a flag with. */
	public boolean isCameraEnabled() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	@Override
	public void onCloseRequested() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(HISTORY_FRAGMENT_TAG);
		if (f instanceof ScoutHistoryFragment) {
			ScoutHistoryFragment fragment = (ScoutHistoryFragment) f;
			if (!fragment.isHidden()) {
				fragment.submitSelection();
				showHistory(false);
				if (historyLayer != null) {
					historyLayer.disable();
				}
				showHistoryLayer(true);
			}
		}
	}

	
	/**
	 * Shows the imagery panel for the current field and crop season, falling back to the stored
	 * ids when they are -1; hiding a visible panel restores the tabs for the current layer flags.
	 */
	public void showImagery(boolean show) {
		FragmentManager fm = getSupportFragmentManager();
		placeLayerButtonBelow(R.id.imagery_scout_frame);
		Fragment frag = fm.findFragmentByTag(IMAGERY_FRAGMENT_TAG);
		long fieldId = this.fieldId;
		long cropSeasonId = this.cropSeasonId;
		
		if (show) {
			// if frag is null then add the imagery frag
			if (fieldId == -1) {
				fieldId = getStoredLong("StoredFieldId", this);
			}
			if (cropSeasonId == -1) {
				cropSeasonId = getStoredLong("StoredCropSeasonId", this);
			}
			
			if (frag == null) {
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.right_slide_in,
				R.anim.right_slide_out);
				transaction.add(
				R.id.imagery_scout_frame,
				FieldImageryFragment.newInstance(fieldId, cropSeasonId,
				orgId), IMAGERY_FRAGMENT_TAG);
				transaction.commitAllowingStateLoss();
			} else {
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.right_slide_in,
				R.anim.right_slide_out);
				
				if (frag.isHidden()) {
					transaction.show(frag);
					transaction.commitAllowingStateLoss();
				}
				((FieldImageryFragment) frag)
				.updateImagery(fieldId, cropSeasonId,
				orgId);
			}
			// With the panel open, the tabs are laid out as if no layers were selected, which
			// hides both tabs.
			updateLayerTabs(0);
		} else {
			if (frag != null) {
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.setCustomAnimations(R.anim.right_slide_in,
				R.anim.right_slide_out);
				
				if (!frag.isHidden()) {
					transaction.hide(frag);
					transaction.commitAllowingStateLoss();
				}
				updateLayerTabs(layerFlags);
			}
		}
	}

	/**
	 * Adds a BELOW rule to the layer button's layout params so it sits under the given view.
	 */
	private void placeLayerButtonBelow(int rid) {
		Button layerButton = (Button) findViewById(R.id.layer_button);
		
		if (layerButton != null) {
			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) layerButton
			.getLayoutParams();
			
			params.addRule(RelativeLayout.BELOW, rid);
		}
	}

	/**
	 * Works like showImagery, but hiding submits the panel's selection first; a panel that is
	 * already hidden is left alone.
	 */
	public void showHistory(boolean show) {
		FragmentManager fm = getSupportFragmentManager();
		placeLayerButtonBelow(R.id.imagery_scout_frame);
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setCustomAnimations(R.anim.right_slide_in, R.anim.right_slide_out);
		
		long fieldId = this.fieldId;
		long cropSeasonId = this.cropSeasonId;
		
		Fragment frag = fm.findFragmentByTag(HISTORY_FRAGMENT_TAG);
		if (show) {
			// if frag is null then add the history frag
			if (fieldId == -1) {
				fieldId = getStoredLong("StoredFieldId", this);
			}
			if (cropSeasonId == -1) {
				cropSeasonId = getStoredLong("StoredCropSeasonId", this);
			}
			if (frag == null) {
				transaction.add(
				R.id.imagery_scout_frame,
				ScoutHistoryFragment.newInstance(fieldId, cropSeasonId,
				orgId), HISTORY_FRAGMENT_TAG);
				transaction.commitAllowingStateLoss();
			} else {
				if (frag.isHidden()) {
					transaction.show(frag);
					transaction.commitAllowingStateLoss();
				}
				((ScoutHistoryFragment) frag).setFilterParams(fieldId,
				cropSeasonId, orgId);
				
			}
			
			updateLayerTabs(0);
		} else {
			if (frag != null && !frag.isHidden()) {
				((ScoutHistoryFragment) frag).submitSelection();
				transaction.hide(frag);
				transaction.commitAllowingStateLoss();
				updateLayerTabs(layerFlags);
				
			}
		}
	}

	/**
	 * Acts only when the layer is disabled or is being turned off, so enabling an enabled layer
	 * does nothing. On enable, the saved comma-separated ids (e.g. "12,40") load those flags, and
	 * no saved items reload all pins; a non-numeric entry throws.
	 */
	private void showHistoryLayer(boolean enabled) {
		if (historyLayer == null) {
			historyLayer = new HistoryFlags(this);
		}
		if (!historyLayer.isEnabled() || !enabled) {
			historyLayer.updateOverlays(enabled, mapView);
			if (enabled) {
				String st = ScoutHistoryFragment
				.loadSavedItems(getApplicationContext());
				
				if (st == null || st.trim().length() == 0) {
					reloadHistory();
				} else {
					String[] arr = st.split(",");
					long[] lArray = new long[arr.length];
					
					int index = 0;
					for (String s : arr) {
						lArray[index++] = Long.parseLong(s);
					}
					historyLayer.loadFlags(lArray);
				}
				
			} else {
				
				reloadHistory();
			}
			
		}
		
	}

	/*
	 * Reloads the history layer
	 */
	public void reloadHistory() {
		if (historyLayer != null) {
			historyLayer.refreshPins();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		menuController.closeOpenMenu();
		super.onSaveInstanceState(outState);
		outState.putInt("jobtype", jobType);
		outState.putLong("jobid", jobId);
		outState.putLong("featureid", featureId);
		
		outState.putBoolean(AREA_RECORDING_KEY,
		isAreaRecording());
		outState.putInt(BOTTOM_PANEL_KEY,
		((FrameLayout) findViewById(R.id.bottombar))
		.getVisibility());
		outState
		.putInt(FAB_MENU_KEY,
		((RelativeLayout) findViewById(R.id.fab_layout))
		.getVisibility());
		
		Fragment layerFragment = getSupportFragmentManager().findFragmentByTag(
		LAYER_FRAGMENT_TAG);
		outState.putBoolean(LAYER_VISIBILITY_KEY,
		layerFragment != null && !layerFragment.isHidden());
		
		if (offsetController.isRecordingDataActive()) {
			jobSession.pause();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		
		jobType = inState.getInt("jobtype");
		jobId = inState.getLong("jobid", -1);
		
		featureId = inState.getLong("featureid", -1);
		menuController.setAreaMode(inState.getBoolean(AREA_RECORDING_KEY,
		false));
		
		boolean isFromPendingTask = fieldId != -1;
		boolean isCropSeasonClicked = cropSeasonId != -1;
		if (isFromPendingTask || isCropSeasonClicked) {
			showFieldInfoFragment();
		}
		
		if (isBoundaryJob()) {
			setFabVisibility(View.GONE);
			setBottomBarVisibility(View.VISIBLE);
			newTaskMode = true;
		}
		
		// The saved visibilities are applied after the boundary-job defaults, so they win.
		setBottomBarVisibility(inState.getInt(BOTTOM_PANEL_KEY));
		setFabVisibility(inState.getInt(FAB_MENU_KEY));
		
		if (jobId != -1) {
			setUpJob(true);
			
		}
	}

	@Override
	public void onDataUpdated(final int source, final int type) {
		if (type == 1003) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (source == 1) {
						FragmentManager fm = getSupportFragmentManager();
						Fragment newTaskFragment = fm
						.findFragmentByTag(NEW_TASK_FRAGMENT_TAG);
						if (newTaskFragment instanceof NewTaskFragment) {
							((NewTaskFragment) newTaskFragment)
							.refreshPendingTasks();
						}
						Fragment historyFragment = fm
						.findFragmentByTag(HISTORY_FRAGMENT_TAG);
						if (historyFragment != null) {
							((ScoutHistoryFragment) historyFragment)
							.startLoadThread();
						}
						if (isBoundaryVisible()) {
							hideFieldOverlay();
							showFieldTiles(isBoundaryVisible());
							if (mapView != null) {
								mapView.invalidate();
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Resets the stored field, farm, client and crop season ids to -1, the value the rest of this
	 * class treats as none selected.
	 */
	public static void clearStoredIds(Context context) {
		
		putStoredLong(-1L, "StoredFieldId", context);
		putStoredLong(-1L, "StoredFarmId", context);
		putStoredLong(-1L, "StoredClientId", context);
		putStoredLong(-1L, "StoredCropSeasonId", context);
		
	}
	
	/**
	 * Called when the job has finished
	 */
	@Override
	public void finishJob() {
		// The recorder is closed and the tracker stopped before the base class finishes the job;
		// for boundary jobs the field name is then reported for analytics.
		jobSession.close();
		setLocationTrackerState(false);
		super.finishJob();
		
		if (isBoundaryJob()) {
			Fragment fieldInfoFragment = getSupportFragmentManager()
			.findFragmentByTag(FIELD_INFO_FRAGMENT_TAG);
			if (fieldInfoFragment instanceof FieldDetailsFragment) {
				FieldDetailsFragment frag = (FieldDetailsFragment) fieldInfoFragment;
				
				trackEvent(getString(R.string.ScoutCategory_Boundary),
				getString(R.string.CommonAction_Add),
				frag.getFieldName());
			}
		}
	}

	/**
	 * Started and paused are always set as opposites; without a tracker this does nothing.
	 */
	public void setLocationTrackerState(boolean flag) {
		LocationTracker jobSync = ((ScoutApplication) this.getApplication())
		.getLocationTracker();
		if (jobSync != null) {
			jobSync.setStarted(flag);
			jobSync.setPaused(!flag);
		}
	}
	

	/** Shows the loading progress, or ends it (the history layer's flags are loaded). */
	public void setLoading(boolean loading) {
		if (loading) {
			showProgressDialogRes(R.string.Loading);
		} else {
			dismissProgressDialog();
		}
	}

	/** Takes the history tasks' flags off the map (the history panel lists other tasks). */
	public void clearOverlays() {
		if (historyLayer != null) {
			historyLayer.clearFlags();
		}
	}
}
