/*
 * Shows satellite or drone imagery for one field and crop season in a panel next to the farm map.
 * When the activity is created, it styles the icon text views, restores the saved order-item and
 * map-type choices from default shared preferences, and starts a background thread. That thread
 * refreshes order items from the server, then asks LookupManager to resolve the selected imagery
 * item. The lookup result arrives in onStatus, which reads related database rows and moves to the
 * UI thread to show either an error state or the imagery view with four thumbnails, a legend and a
 * map overlay for the saved map type. Tapping a layer button toggles the map type and redraws the
 * overlay. The filter link opens a single-choice dialog whose OK stores the picked order item and
 * resolves it again.
 */
package com.welvavex.agmantra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvavex.ag.imagecache.ImageLoader;
import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Crop;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.WorkItem;
import com.welvavex.agmantra.lookup.LookupManager;
import com.welvavex.agmantra.sync.orderitem.OrderItemFetcher;
import com.welvavex.agmantra.ui.adapter.JobItem;
import com.welvavex.agmantra.ui.adapter.JobListAdapter;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.view.FontLoader;

import java.io.IOException;
import java.util.List;

import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Serves as the click listener for every control it styles or binds, and as the LookupCallback
 * that receives the item list in onItems and the resolved item in onStatus.
 */
public class FieldImageryFragment extends Fragment implements View.OnClickListener,
		LookupManager.LookupCallback {
	/**
	 * The same key is used in the arguments bundle and in the saved instance state.
	 */
	public static final String IMAGERY_FIELD_ID_KEY = "imagery_field_id";
	/**
	 * The nine placeholders are filled in order: scheme, tile host, layer type, work item id,
	 * order item id, filter type, crop id, crop season year and thumbnail width.
	 */
	private static final String THUMBNAIL_URL_FORMAT = "%s://%s/%s/thumbnail.png?a=id:%s,it:%s,t:%s,f:%s,cs:%s&s=%s";
	/**
	 * The m placeholder gets the imperial boolean, which %s prints as true or false. The last
	 * placeholder gets the legend size index computed in showLegend.
	 */
	private static final String LEGEND_URL_FORMAT = "%s://%s/%s/legend.png?m=%s&v=false&a=id:%s,it:%s,t:%s,f:%s,cs:%s&s=%s";
	/**
	 * Natural thumbnails and natural legends use VALUE_ABS as the filter type; cluster ones use
	 * VALUE_PER.
	 */
	private static final String VALUE_ABS = "abs";
	private static final String VALUE_VIGOR = "vigor";
	private static final String VALUE_NDVI = "ndvi";
	public static final String IMAGERY_CROPSEASON_ID_KEY = "imagery_cropseason_id";
	public static final String IMAGERY_MAP_TYPE_KEY = "imagery_map_type";
	public static final String ORG_KEY = "org";
	/**
	 * Default shared preferences key; clearSavedSelection writes -1 to it, and restoreSelection
	 * also treats -1 as no saved choice.
	 */
	public static final String IMAGERY_SELECTED_ORDER_ITEM_ID_KEY = "imagery_selected_order_item_id";
	/**
	 * The four map type values 1 to 4 must match the 1-based position of the layer buttons in
	 * updateButtonHighlights, which compares i + 1 with the selection.
	 */
	public static final int MAP_TYPE_VEGETATION_CLUSTER = 1;
	public static final int MAP_TYPE_CHLOROPHYLL_CLUSTER = 2;
	public static final int MAP_TYPE_VEGETATION_NATURAL = 3;
	public static final int MAP_TYPE_CHLOROPHYLL_NATURAL = 4;
	private static final String VALUE_PER = "per";
	private static final String VALUE_CHLOROPHYLL = "chlorophyll";
	private static final String VALUE_CIR = "cir"; // color infrared

	private static final String LOG_TAG = FieldImageryFragment.class
			.getSimpleName();

	private long fieldId = 0;
	private long boundaryId = 0;
	/**
	 * Filled from the arguments or saved state in onCreateView and replaced by updateImagery.
	 */
	private long cropSeasonId = 0; // cropseasonId
	/**
	 * Set in fetchSingleImagery from the season's getFieldId(); it keeps its previous value (0 at
	 * first) when the season row is missing. It is sent as the cs parameter of thumbnail and
	 * legend URLs and to the tile source.
	 */
	private long cropSeasonYear = 0; // cropseason year
	private String org = null;
	/**
	 * -1 means no chosen item. The value is handed to LookupManager, replaced by the displayed
	 * item's id in showSelectedImagery, and persisted when the dialog's OK commits a pick.
	 */
	private long selectedOrderItemId = -1;
	/**
	 * -1 means no overlay; otherwise it holds one of the MAP_TYPE values. It is persisted under
	 * IMAGERY_MAP_TYPE_KEY whenever it is toggled.
	 */
	private int mapType = -1;

	/**
	 * Assigned in onStatus from the lookup result. While it is null, showSelectedImagery and
	 * drawMapOverlay do nothing.
	 */
	private transient WorkItem selectedImagery = null;
	/**
	 * Crop row looked up in onStatus from the season's crop id and the org.
	 */
	private transient Crop field = null;

	private Typeface typeface = null;
	/**
	 * 0 means nothing picked in the open dialog; the OK handler ignores 0, and buildOrderDialog
	 * resets it for every new dialog.
	 */
	private transient long pendingOrderItemId = 0;// used to store pending
													// selection from the
													// filter by date dialogues

	public FieldImageryFragment() {

	}

	/**
	 * The values also go into the arguments bundle. Android rebuilds fragments with the public
	 * no-arg constructor, and onCreateView reads the ids and org back from the saved state or,
	 * without one, from the arguments.
	 */
	private FieldImageryFragment(long fieldId, long cropseasonId, String org) {
		super();
		this.fieldId = fieldId;
		this.org = org;
		this.cropSeasonId = cropseasonId;
		Bundle args = new Bundle();
		args.putLong(IMAGERY_FIELD_ID_KEY, fieldId);
		args.putLong(IMAGERY_CROPSEASON_ID_KEY, cropseasonId);
		args.putString(ORG_KEY, org);
		setArguments(args);
	}

	/**
	 * Static so that clearSavedSelection can call it with any context. commit() writes
	 * synchronously before returning.
	 */
	private static void saveLongPreference(long id, String key, Context ctx) {
		SharedPreferences prefManager = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = prefManager.edit();
		editor.putLong(key, id);
		editor.commit();
	}

	/**
	 * Reads through getActivity(), so it only works while the fragment is attached. It returns
	 * defaultValue when the key was never written.
	 */
	private long getLongPreference(String key, long defaultValue) {
		SharedPreferences prefManager = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		return prefManager.getLong(key, defaultValue);
	}

	/**
	 * FieldImagery panel
	 * 
	 * @param fieldId
	 *            db id of the field
	 * @param cropSeasonId
	 *            db id of the crop Season
	 * @param org
	 *            org of the account
	 */
	public static FieldImageryFragment newInstance(long fieldId,
			long cropSeasonId, String org) {
		// Goes through the private constructor so the ids and org land in both the fields and the
		// arguments bundle.
		return new FieldImageryFragment(fieldId, cropSeasonId, org);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The ids and org are taken from the saved state if there is one, else from the arguments,
		// so the fields are set again after the fragment is recreated.
		Bundle ids = savedInstanceState != null ? savedInstanceState : getArguments();
		// A key that is absent reads as 0 for the ids and null for the org.
		cropSeasonId = ids.getLong(IMAGERY_CROPSEASON_ID_KEY);
		fieldId = ids.getLong(IMAGERY_FIELD_ID_KEY);
		org = ids.getString(ORG_KEY);
		((WelvavexBaseActivity) getActivity())
				.sendScreenView(getString(R.string.ScoutScreen_Imagery));
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_fieldimagery, container,
				false);
	}

	/**
	 * update the filter imagery display
	 */
	public void updateImagery(long fieldId, long cropSeasonId, String org) {
		// This must run before the fields are overwritten, because restoreSelection compares the
		// new ids with the current ones. For example, moving from field 12 to field 15 clears the
		// saved order item and map type to -1, while calling it again with the same ids keeps
		// them.
		restoreSelection(cropSeasonId, fieldId);
		this.fieldId = fieldId;
		this.org = org;
		this.cropSeasonId = cropSeasonId;
		// Network and database work happen off the UI thread; results come back through the
		// LookupCallback methods.
		startFetchThread();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the ids and org are saved here; the order-item and map-type choices persist
		// separately in shared preferences.
		outState.putLong(IMAGERY_FIELD_ID_KEY, fieldId);
		outState.putLong(IMAGERY_CROPSEASON_ID_KEY, cropSeasonId);
		outState.putString(ORG_KEY, org);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Hides the legend first so that a legend for the previous item stays hidden until
	 * showSelectedImagery rebuilds it.
	 */
	private void restoreSelection(long cropSeasonId2, long fieldId2) {
		selectedOrderItemId = getLongPreference(
				IMAGERY_SELECTED_ORDER_ITEM_ID_KEY, -1L);
		hideLegend();
		if (cropSeasonId2 != cropSeasonId || fieldId2 != fieldId) {
			clearSavedSelection(getActivity());
			selectedOrderItemId = -1;
		}
		// The map type is read after any clearing, so a field or season change also yields -1
		// here. It is stored as a long and narrowed to int.
		mapType = (int) getLongPreference(FieldImageryFragment.IMAGERY_MAP_TYPE_KEY,
	    		-1);
	}

	/**
	 * Public and static so that other code can reset both saved choices to -1 without a fragment
	 * instance.
	 */
	public static void clearSavedSelection(Context ctx) {
		saveLongPreference(-1, IMAGERY_MAP_TYPE_KEY, ctx);
		saveLongPreference(-1, IMAGERY_SELECTED_ORDER_ITEM_ID_KEY, ctx);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// By this point the fragment's layout is attached to the activity, which styleTextView
		// needs because it searches through the activity's views.
		typeface = FontLoader.getTypeface(
				WelvavexBaseApplication.FONT_ICONS_FILE,
				getActivity());
		styleTextView(R.id.txt_filter_imagery, R.string.f_filters_btn, typeface);
		styleTextView(R.id.img_close_imagery, R.string.f_cancel_btn, typeface);
		styleTextView(R.id.txt_market_msg_close, R.string.f_cancel_btn,
				typeface);
		styleTextView(R.id.txt_field_selection, R.string.f_menu_layers,
				typeface);
		// The crop icon font is loaded from the app's assets on every activity creation.
		Typeface typefaceCrops = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/Crops.ttf");
		styleTextView(R.id.txt_cropseason_selection,
				R.string.f_corn, typefaceCrops);
		styleTextView(R.id.error_img_close, R.string.f_cancel_btn, typeface);
		// The fragment passes its own fields, so restoreSelection sees no change and keeps the
		// saved choices; this is what restores the previous selection after recreation.
		updateImagery(fieldId, cropSeasonId, org);
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * bind font to control, set text and set click listener
	 * 
	 * @param txtViewId
	 *            id of the control
	 * @param resId
	 *            desc of the control
	 * @param typeface
	 *            typeface to use (optional)
	 */
	private void styleTextView(int txtViewId, int resId, Typeface typeface) {
		// Looks the control up through the activity, not getView(), so the id must exist in the
		// attached layout.
		TextView txtCtrl = (TextView) getActivity().findViewById(txtViewId);
		txtCtrl.setTypeface(typeface);
		txtCtrl.setText(resId);
		txtCtrl.setOnClickListener(this);
	}

	/**
	 * The download and the lookup run one after the other on the same thread, so the lookup starts
	 * only after the download has returned or failed.
	 */
	private void startFetchThread() {
		Thread fetchThread = new Thread() {
			@Override
			public void run() {
				downloadOrderItems();
				fetchSingleImagery();
			}
		};
		fetchThread.setName("fetch imagery info thread");
		fetchThread.start();
	}

	/** Brings the imagery order items from the server; without a network the stored ones stay. */
	private void downloadOrderItems() {
		final Activity activity = getActivity();
		// The thread can run after the fragment is detached; in that case nothing is fetched.
		if (activity == null)
			return;
		Context context = activity.getApplicationContext();
		try {
			// The field id is sent as its decimal string.
			new OrderItemFetcher(context).fetchOrderItems(Session.getInstance(context), String.valueOf(fieldId));
		} catch (IOException e) {
			// A network failure is only logged, and the caller still goes on to
			// fetchSingleImagery.
			Log.w(LOG_TAG, "No order items", e);
		}
	}

	/**
	 * Called from background threads: startFetchThread and the dialog's OK handler. It passes this
	 * fragment as the callback, together with selectedOrderItemId, so the lookup can resolve that
	 * item.
	 */
	private void fetchSingleImagery() {
		final Activity activity = getActivity();
		if (activity == null)
			return;
		LookupManager lookup = LookupManager
				.getInstance(activity.getApplicationContext());
		Log.i(LOG_TAG, "fetchSingleImageryData:"
				+ fieldId + "," + cropSeasonId);
		AgDatabase db = AgDatabase.getInstance(activity
				.getApplicationContext());
		// A missing season leaves cropSeasonYear unchanged.
		CropSeason season = db.getCropSeason(cropSeasonId);
		if (season != null)
			cropSeasonYear = season.getFieldId();
		// fetch the initially selected item
		lookup.resolveItem(this, fieldId, cropSeasonId, org,
				selectedOrderItemId);
	}

	/**
	 * Runs on the thread started in onClick; the list comes back in onItems together with the
	 * index to preselect.
	 */
	private void fetchFieldImageryList() {
		final Activity activity = getActivity();
		if (activity == null)
			return;
		LookupManager lookup = LookupManager
				.getInstance(activity.getApplicationContext());
		Log.i(LOG_TAG, "fetchFieldImageryList:"
				+ fieldId + "," + cropSeasonId);
		lookup.fetchItems(this, fieldId, cropSeasonId, org, selectedOrderItemId);
	}

	@Override
	public void onItems(final List<JobItem> list, final int selectedItem) {
		// The callback may arrive after the fragment is removed; then no dialog is shown.
		if (isAdded())
			showImageryDialog(list, selectedItem);
	}

	private void showImageryDialog(final List<JobItem> list,
			final int selectedItem) {
		// The adapter is built on the calling thread, but the dialog must be created and shown on
		// the UI thread. isAdded is checked again inside the runnable because the fragment can
		// detach between posting and running.
		final JobListAdapter adapter = new JobListAdapter(list, getActivity());
		Runnable showDialog = new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					Dialog importDialog = buildOrderDialog(adapter,
							selectedItem);
					importDialog.show();
				}
			}
		};
		getActivity().runOnUiThread(showDialog);
	}

	/**
	 * State 0 shows the banner message with the logo. States 1 to 4 all show the same selection
	 * warning through showErrorState. Any other value shows the imagery layout and then fills it
	 * in showSelectedImagery.
	 */
	private void updateViewsForState(int state) {
		if (isAdded()) {
			LinearLayout txtErrorPanel = (LinearLayout) getView()
					.findViewById(R.id.txt_error_panel);
			LinearLayout layoutImagery = (LinearLayout) getView()
					.findViewById(R.id.imagery_info);
			TextView txtMsgClose = (TextView) getView().findViewById(
					R.id.txt_market_msg_close);

			TextView txtError = (TextView) getView().findViewById(
					R.id.txt_error_imagery);
			TextView txtVisit = (TextView) getView().findViewById(
					R.id.txt_imagery_visit);
			TextView filterLink = (TextView) getView().findViewById(
					R.id.txt_filter_imagery);
			// The filter controls get their listeners here, so the filter link works in every
			// state, including error states.
			filterLink.setOnClickListener(this);
			TextView filterLinkText = (TextView) getView().findViewById(
					R.id.txt_filter_txt_imagery);
			filterLinkText.setOnClickListener(this);
			getView().findViewById(R.id.ll_filter).setOnClickListener(this);
			View layoutNoImagery = getView().findViewById(
					R.id.ll_selection_no_imagery);
			RelativeLayout layoutLogo = (RelativeLayout) getView()
					.findViewById(R.id.logoLayout);

			switch (state) {
			case 0:
				txtError.setText(R.string.imagery_ad_banner_message);
				txtVisit
				.setText(R.string.imagery_ad_banner_subtext);
				txtVisit.setLinkTextColor(Color.BLUE);
				txtVisit.setVisibility(View.VISIBLE);
				layoutImagery.setVisibility(View.GONE);
				layoutLogo.setVisibility(View.VISIBLE);
				layoutNoImagery.setVisibility(View.GONE);
				break;

			case 1:
				showErrorState(txtError, txtVisit,
						R.string.imagery_selection_warning, layoutImagery,
						txtMsgClose, layoutLogo, layoutNoImagery);
				break;
			case 2:
				showErrorState(txtError, txtVisit,
						R.string.imagery_selection_warning, layoutImagery,
						txtMsgClose, layoutLogo, layoutNoImagery);
				break;
			case 3:
				showErrorState(txtError, txtVisit,
						R.string.imagery_selection_warning, layoutImagery,
						txtMsgClose, layoutLogo, layoutNoImagery);
				break;
			case 4:
				showErrorState(txtError, txtVisit,
						R.string.imagery_selection_warning, layoutImagery,
						txtMsgClose, layoutLogo, layoutNoImagery);
				break;
			default:

				// Only these two views are null-checked; the remaining lookups assume the layout
				// contains them.
				if (txtErrorPanel != null)
					txtErrorPanel.setVisibility(View.GONE);
				if (txtMsgClose != null)
					txtMsgClose.setVisibility(View.GONE);
				txtError.setVisibility(View.GONE);
				txtVisit.setVisibility(View.GONE);
				layoutImagery.setVisibility(View.VISIBLE);
				layoutLogo.setVisibility(View.GONE);
				layoutNoImagery.setVisibility(View.GONE);
				showSelectedImagery();
				break;
			}
		}
	}

	/**
	 * Uses getView(), unlike styleTextView, so the id must be inside this fragment's own layout.
	 */
	private void bindClickableText(int id) {
		TextView txtCtrl = (TextView) getView().findViewById(id);
		txtCtrl.setTypeface(typeface);
		txtCtrl.setOnClickListener(this);
	}

	private void showSelectedImagery() {

		// instanceof is also false for null, so nothing happens before the lookup has delivered an
		// item.
		if (selectedImagery instanceof WorkItem) {
			hideLegend();
			// Records the displayed item's id, so later lookups and list fetches are passed it.
			selectedOrderItemId = selectedImagery.getOrderItemId();
			TextView txtFilter = (TextView) getView().findViewById(
					R.id.txt_filter_imagery);
			txtFilter.setTypeface(typeface);
			TextView txtFilterTxt = (TextView) getView().findViewById(
					R.id.txt_filter_txt_imagery);
			// Builds the filter label as the formatted start date, " - ", the formatted area and a
			// trailing M.
			StringBuilder areaStr = new StringBuilder(DateFormatter.formatDate(
					selectedImagery.getStartDate(), getActivity()));
			areaStr.append(" - ")
					.append(DateFormatter.formatArea(selectedImagery.getArea()
							.toString())).append("M");
			txtFilterTxt.setText(areaStr.toString());

			bindClickableText(R.id.txt_market_msg_close);
			bindClickableText(R.id.img_close_imagery);

			ImageView imgVegCluster = (ImageView) getView().findViewById(
					R.id.img_vegetation_cluster);
			ImageView imgChlorophyllCluster = (ImageView) getView()
					.findViewById(R.id.img_chlorophyll_cluster);
			ImageView imgVegNatural = (ImageView) getView().findViewById(
					R.id.img_vegetation_netural);
			ImageView imgChlorophyllNatural = (ImageView) getView()
					.findViewById(R.id.img_chlorophyll_netural);
			Session session = Session.getInstance(getActivity()
					.getApplicationContext());
			ImageLoader loader = ImageLoader.getInstance(getActivity()
					.getApplicationContext(), session.getTicket());
			// The tile host is derived from the session host by substring replacement; a host
			// containing neither substring is used unchanged.
			String host = session.getHost().replace("clientsvcs", "tile");
			host = host.replace("appportal", "mapportal");
			String protocol = session.getScheme();
			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			int width = 0;
			int height = 0;
			// Display.getSize exists from API 13; older devices fall back to the deprecated
			// getters.
			if (android.os.Build.VERSION.SDK_INT >= 13) {
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				height = size.y;
			} else {
				width = display.getWidth(); // deprecated
				height = display.getHeight(); // deprecated
			}
			Resources resources = getActivity().getResources();
			// The margin's pixel size is passed to applyDimension as a dip value, so it is scaled
			// by the density once more. For example, 8 px at density 2.0 gives 16.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					resources
					.getDimensionPixelSize(R.dimen.imagery_icon_margin),
					resources.getDisplayMetrics());
			// Roughly a quarter of the screen width per thumbnail. For example, a 1080-pixel width
			// with px = 16 gives 270 - 16 = 254, sent as the s parameter.
			int thumbnailWidth = width / 4 - (int) px;

			// -1 is sent as the f parameter when the item has no crop data.
			long cropId = -1;
			Field2 cropData = selectedImagery.getCrop();
			if (cropData != null) {
				cropId = cropData.getSeasonId();
			}
			// Vegetation natural thumbnail: ndvi for drone imagery, vigor otherwise, with the abs
			// filter.
			loader.load(
					String.format(THUMBNAIL_URL_FORMAT, protocol, host,
							selectedImagery.isUav() ? VALUE_NDVI : VALUE_VIGOR,
									selectedImagery.getId(),
									selectedImagery.getOrderItemId(), VALUE_ABS,
									cropId, cropSeasonYear, thumbnailWidth),
									imgVegNatural, 70, null, R.drawable.icon, null);
			// This URL is built unconditionally but loaded only for non-drone imagery below.
			String url = String.format(THUMBNAIL_URL_FORMAT, protocol, host,
					VALUE_CHLOROPHYLL, selectedImagery.getId(),
					selectedImagery.getOrderItemId(), VALUE_ABS, cropId, cropSeasonYear,
					thumbnailWidth);
			// hide chlorophyll natural layer for drone imagery
			View imgNeuturalchlorophyll = getView().findViewById(
					R.id.ll_chlorophyll_netural);
			if (!selectedImagery.isUav()) {
				imgNeuturalchlorophyll.setVisibility(View.VISIBLE);
				loader.load(url, imgChlorophyllNatural, 70, null,
						R.drawable.icon, null);
			} else {
				imgNeuturalchlorophyll.setVisibility(View.GONE);
			}
			// Vegetation cluster thumbnail: the same layer choice as the natural one, but with the
			// per filter.
			loader.load(
					String.format(THUMBNAIL_URL_FORMAT, protocol, host,
							selectedImagery.isUav() ? VALUE_NDVI : VALUE_VIGOR,
									selectedImagery.getId(),
									selectedImagery.getOrderItemId(), VALUE_PER,
									cropId, cropSeasonYear, thumbnailWidth),
									imgVegCluster, 70, null, R.drawable.icon, null);
			// Chlorophyll cluster thumbnail: color infrared for drone imagery, chlorophyll
			// otherwise.
			loader.load(
					String.format(THUMBNAIL_URL_FORMAT, protocol, host,
							selectedImagery.isUav() ? VALUE_CIR : VALUE_CHLOROPHYLL,
									selectedImagery.getId(),
									selectedImagery.getOrderItemId(), VALUE_PER,
									cropId, cropSeasonYear, thumbnailWidth),
									imgChlorophyllCluster, 70, null, R.drawable.icon,
									null);

			// The container, image and label of each layer all get this listener, and onClick maps
			// all three to the same toggleMapType call.
			int ids[] = { R.id.ll_vegetation_cluster,
					R.id.ll_chlorophyll_cluster, R.id.ll_vegetation_netural,
					R.id.ll_chlorophyll_netural };
			setClickListeners(ids);

			int imageIds[] = { R.id.img_vegetation_cluster,
					R.id.img_chlorophyll_cluster, R.id.img_vegetation_netural,
					R.id.img_chlorophyll_netural };
			setClickListeners(imageIds);

			int textIds[] = { R.id.txt_vegetation_cluster,
					R.id.txt_chlorophyll_cluster, R.id.txt_vegetation_netural,
					R.id.txt_chlorophyll_netural };
			int resourceIds[] = { R.string.vegetation_cluster,
					R.string.chlorophyll_cluster, R.string.vegetation_natural,
					R.string.chlorophyll_natural };
			// The drone labels replace the normal ones index for index, so both arrays must stay
			// in the same order as textIds.
			int droneResourceIds[] = { R.string.ndvi_cluster,
					R.string.Color_Infrared, R.string.ndvi_natural,
					R.string.chlorophyll_natural };
			if (selectedImagery.isUav()) {
				resourceIds = droneResourceIds;
			}
			for (int i = 0; i < textIds.length; i++) {
				TextView textControl = (TextView) getView().findViewById(
						textIds[i]);
				textControl.setText(resourceIds[i]);
			}
			setClickListeners(textIds);

			// Redraws the legend, the highlights and the overlay for the restored or current map
			// type. updateButtonHighlights also calls showLegend for the matching button.
			showLegend(mapType);
			updateButtonHighlights(mapType);
			drawMapOverlay(mapType);
		}
	}

	private void setClickListeners(int[] ids) {

		for (int layer : ids) {
			View item = getView().findViewById(layer);
			item.setOnClickListener(this);
		}
	}

	/**
	 * Any value other than -1 reaches the else branch; an unknown map type leaves layerIdx at 0
	 * and the layer and filter types at null.
	 */
	private void showLegend(long mapType) {
		// no legend for the chlorophyll cluster of drone imagery
		if ((mapType == -1)
				|| (selectedImagery.isUav() && mapType == MAP_TYPE_CHLOROPHYLL_CLUSTER)) {
			hideLegend();
		} else {

			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			Field2 cropData = selectedImagery.getCrop();
			long cropId = -1;

			if (cropData != null) {
				cropId = cropData.getSeasonId().longValue();
			}
			int width = 0;
			int height = 0;
			if (android.os.Build.VERSION.SDK_INT >= 13) {
				// sends value in px
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				height = size.y;
			} else {
				width = display.getWidth(); // deprecated
				height = display.getHeight(); // deprecated
			}

			Session session = Session.getInstance(getActivity()
					.getApplicationContext());
			ImageLoader loader = ImageLoader.getInstance(getActivity()
					.getApplicationContext(), session.getTicket());
			String host = session.getHost().replace("clientsvcs", "tile");
			host = host.replace("appportal", "mapportal");
			String protocol = session.getScheme();
			String layerType = null;
			int layerIdx = 0;
			String filterType = null;
			switch ((int) mapType) {
			case MAP_TYPE_VEGETATION_CLUSTER:
				// Integer division comes first. For example, a width of 1080 gives 1080 / 204 = 5,
				// then 50 for clusters; natural types give 1080 / 153 = 7, then 70.
				layerIdx = width / 204 * 10;
				filterType = VALUE_PER;
				layerType = VALUE_VIGOR;
				break;
			case MAP_TYPE_CHLOROPHYLL_CLUSTER:
				layerIdx = width / 204 * 10;
				filterType = VALUE_PER;
				layerType = VALUE_CHLOROPHYLL;
				break;
			case MAP_TYPE_VEGETATION_NATURAL:
				layerIdx = width / 153 * 10;
				filterType = VALUE_ABS;
				layerType = VALUE_VIGOR;
				break;
			case MAP_TYPE_CHLOROPHYLL_NATURAL:
				layerIdx = width / 153 * 10;
				filterType = VALUE_ABS;
				layerType = VALUE_CHLOROPHYLL;
				break;
			}

			// The application's unit setting becomes the m parameter of the legend URL.
			boolean imperial = !((WelvavexBaseApplication) getActivity()
					.getApplication()).isMetricUnits();
			// Drone imagery always requests the ndvi legend, whatever the map type.
			final String stLegendURL = String.format(LEGEND_URL_FORMAT,
					protocol, host, selectedImagery.isUav() ? VALUE_NDVI
							: layerType, imperial, selectedImagery.getId(),
							selectedImagery.getOrderItemId(), filterType, cropId,
							cropSeasonYear, layerIdx);

			final WelvavexBaseActivity tbaseActivity = ((WelvavexBaseActivity) getActivity());
			final ImageView legendImage = (ImageView) getActivity()
					.findViewById(R.id.imgaery_map_legend);

			// Builds the placeholder image shown while the legend loads or when it fails: an alert
			// glyph drawn in the icon typeface. The same drawable is used for every state of the
			// selector.
			Drawable roundHighlightedButton = tbaseActivity.createTextDrawable(
					new String[] { getString(R.string.f_alert) },
					getActivity(), (int) getResources().getDimension(
							R.dimen.dealer_mapme_button_width), // width
							(int) getResources().getDimension(
									R.dimen.dealer_mapme_button_width), // height
									new int[] { (int) getResources().getDimension(
											R.dimen.dealer_circle_txt) }, // font
											// size
											new int[] { Color.GRAY },
											typeface,
											new int[] { 2 },
											0,
											0,
											Color.WHITE,
											false,
											-1,
											-1);
			Drawable legendStateSelector = tbaseActivity
					.createStateDrawable(roundHighlightedButton,
							roundHighlightedButton, roundHighlightedButton);

			// The callback restyles the view: a loaded legend is stretched over black, and a
			// failure centres the placeholder on a transparent background.
			loader.load(stLegendURL, legendImage, -1, null, legendStateSelector,
					new ImageLoader.LoadCallback() {

				@Override
				public void onLoaded(String source, boolean loaded,
						int contentError) {

					if (loaded) {
						legendImage.setBackgroundColor(Color.BLACK);
						legendImage.setScaleType(ImageView.ScaleType.FIT_XY);
					} else {
						legendImage.setScaleType(ImageView.ScaleType.CENTER);
						legendImage.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			});

			// The legend is made visible right away, so the placeholder shows until loading
			// finishes.
			setLegendVisibility(View.VISIBLE);
			Log.i(LOG_TAG, "stLegendURL:" + stLegendURL);
		}
	}

	/**
	 * Hide or display the legend.
	 */
	private void setLegendVisibility(int visibility) {
		// The legend view is found through the activity, not the fragment's own view.
		ImageView legendImage = (ImageView) getActivity().findViewById(
				R.id.imgaery_map_legend);
		legendImage.setVisibility(visibility);
	}

	/**
	 * Display an error state in layout.
	 * 
	 * @param msgResourceId
	 *            message resource id
	 */
	private void showErrorState(TextView txtError, TextView txtVisit,
			final int msgResourceId, LinearLayout layoutImagery,
			TextView txtMsgClose, RelativeLayout layoutLogo,
			View layoutNoImagery) {
		// Also removes the imagery overlay from the map, so an error state never leaves a previous
		// item's tiles visible.
		txtError.setText(msgResourceId);
		txtMsgClose.setVisibility(View.VISIBLE);
		txtError.setVisibility(View.VISIBLE);
		layoutNoImagery.setVisibility(View.VISIBLE);
		clearMapOverlay();

		txtVisit.setVisibility(View.GONE);
		layoutImagery.setVisibility(View.GONE);
		layoutLogo.setVisibility(View.GONE);
	}

	/**
	 * Handle the result of the lookup and update the views on the UI thread.
	 */
	@Override
	public void onStatus(Object item, final int state) {
		// May be called off the UI thread. The database reads run on the caller's thread, and only
		// the view update is posted to the UI thread.
		final Activity activity = getActivity();
		if (activity == null)
			return;

		// A null item keeps field and boundaryId from the previous item.
		selectedImagery = (WorkItem) item;
		if (selectedImagery != null) {
			CropSeason season = selectedImagery.getField();
			AgDatabase database = AgDatabase.getInstance(activity
					.getApplicationContext());
			field = database.getCrop(season.getCropId(), org);
			Field2 f = database.getField(selectedImagery
					.getFieldId());
			if (f != null) {
				// The field row's getSeasonId() becomes the boundary id handed to the tile source
				// in drawMapOverlay.
				boundaryId = f.getSeasonId();
			}
		}

		Runnable stateChanged = new Runnable() {

			@Override
			public void run() {
				// The fragment may be detached by the time the runnable runs.
				if (isAdded())
					updateViewsForState(state);
			}
		};

		activity.runOnUiThread(stateChanged);
	}

	private void hideLegend() {
		setLegendVisibility(View.GONE);
	}

	private boolean isMapTypeSelected(int mapType) {
		return this.mapType == mapType;
	}

	/**
	 * Choosing the already selected type turns the overlay off; choosing another one selects it,
	 * records an analytics event and zooms the map to the field. Both paths persist the new value.
	 * For example, with mapType 3, tapping vegetation natural stores -1, removes the overlay and
	 * highlights nothing.
	 */
	private void toggleMapType(int ctrlId, int mapType) {
		int newSelection = ctrlId;
		// clear overlays if filter is selected again
		if (isMapTypeSelected(mapType)) {
			this.mapType = -1;
			newSelection = -1;
			saveLongPreference(this.mapType, IMAGERY_MAP_TYPE_KEY,
					getActivity());
		} else {
			this.mapType = mapType;
			trackMapTypeEvent(mapType);
			((FarmMapActivity) getActivity()).fitToZoomForField(fieldId, org);
			saveLongPreference(this.mapType, IMAGERY_MAP_TYPE_KEY,
					getActivity());
		}
		// The legend is hidden before redrawing. For a new selection, updateButtonHighlights shows
		// it again through the matching button; after deselection it stays hidden.
		hideLegend();
		drawMapOverlay(this.mapType);
		updateButtonHighlights(newSelection);
	}

	private void trackMapTypeEvent(int mapType2) {
		// Vegetation clustered is also the event for any value outside the four map types.
		int eventName = R.string.Event_Imagery_PPVI_Clustered;
		switch (mapType2) {
		case MAP_TYPE_VEGETATION_CLUSTER:
			eventName = R.string.Event_Imagery_PPVI_Clustered;
			break;
		case MAP_TYPE_CHLOROPHYLL_CLUSTER:
			eventName = R.string.Event_Imagery_PPCI_Clustered;
			break;
		case MAP_TYPE_VEGETATION_NATURAL:
			eventName = R.string.Event_Imagery_PPVI_Natural;
			break;
		case MAP_TYPE_CHLOROPHYLL_NATURAL:
			eventName = R.string.Event_Imagery_PPCI_Natural;
			break;
		}

		((WelvavexBaseActivity) getActivity()).trackEventRes(
				R.string.ScoutCategory_Imagery,
				R.string.CommonAction_Selection, eventName);
	}

	/**
	 * Public reset for the host: clears both saved choices and the fields, hides the legend and
	 * removes the overlay. drawMapOverlay does that only when an item is loaded; selectedImagery
	 * itself is kept.
	 */
	public void clearSelection() {
		FieldImageryFragment.clearSavedSelection(getActivity());
		selectedOrderItemId = -1;
		mapType = -1;
		hideLegend();
		drawMapOverlay(mapType);
	}

	/**
	 * Button click listener for button clicks like cancel
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {


		case R.id.ll_filter:
		case R.id.txt_filter_imagery:
		case R.id.txt_filter_txt_imagery:
			// The item list is fetched on a new thread; the dialog appears later through onItems.
			new Thread() {
				@Override
				public void run() {
					fetchFieldImageryList();
				}
			}.start();
			break;
			
		case R.id.img_close_imagery:
		case R.id.txt_market_msg_close:
		case R.id.error_img_close:
			((FarmMapActivity) getActivity()).showImagery(false);
			break;

		case R.id.ll_vegetation_cluster:
		case R.id.img_vegetation_cluster:
		case R.id.txt_vegetation_cluster:
		    // The container's id is passed, not the tapped view's, so updateButtonHighlights
		    // always matches the container.
		    toggleMapType(R.id.ll_vegetation_cluster,
					FieldImageryFragment.MAP_TYPE_VEGETATION_CLUSTER);
		    break;

		case R.id.ll_vegetation_netural:
		case R.id.img_vegetation_netural:
		case R.id.txt_vegetation_netural:
		    toggleMapType(R.id.ll_vegetation_netural,
					FieldImageryFragment.MAP_TYPE_VEGETATION_NATURAL);
		    break;

		case R.id.ll_chlorophyll_cluster:
		case R.id.img_chlorophyll_cluster:
		case R.id.txt_chlorophyll_cluster:
		    toggleMapType(R.id.ll_chlorophyll_cluster,
					FieldImageryFragment.MAP_TYPE_CHLOROPHYLL_CLUSTER);
		    break;

		case R.id.ll_chlorophyll_netural:
		case R.id.img_chlorophyll_netural:
		case R.id.txt_chlorophyll_netural:
		    toggleMapType(R.id.ll_chlorophyll_netural,
					FieldImageryFragment.MAP_TYPE_CHLOROPHYLL_NATURAL);
		    break;
		}
	}

	/**
	 * Replace the imagery overlay on the map with the one for the map type.
	 */
	private void drawMapOverlay(int mapType) {

		// With no item loaded, the existing overlay is left as it is.
		if (selectedImagery != null) {

			long orderItemId = selectedImagery.getOrderItemId();
			long workItemId = selectedImagery.getId();
			Session session = Session.getInstance(getActivity()
					.getApplicationContext());
			String host = session.getHost().replace("clientsvcs", "tile");
			host = host.replace("appportal", "mapportal");
			String protocol = session.getScheme();
			WelvavexMapView mapView = ((FarmMapActivity) getActivity())
					.getMapView();
			// For drone imagery, the vegetation and chlorophyll cluster types and vegetation
			// natural switch to other layer indexes and to type values 5, 7 and 6. Only the local
			// parameter changes; the mapType field keeps its value. Chlorophyll natural is never
			// remapped.
			int layerIndex = 3;
			boolean isNatural = false;
			boolean disabledEvt;
			switch (mapType) {
			case MAP_TYPE_VEGETATION_CLUSTER:
				layerIndex = 2;
				if (selectedImagery.isUav()) {
					layerIndex = 0;
					mapType = 5;
				}
				isNatural = false;
				disabledEvt = false;
				break;
			case MAP_TYPE_CHLOROPHYLL_CLUSTER:
				layerIndex = 3;
				if (selectedImagery.isUav()) {
					layerIndex = 1;
					mapType = 7;
				}
				isNatural = false;
				disabledEvt = false;
				break;
			case MAP_TYPE_VEGETATION_NATURAL:
				layerIndex = 2;
				if (selectedImagery.isUav()) {
					layerIndex = 0;
					mapType = 6;
				}
				isNatural = true;
				disabledEvt = false;
				break;
			case MAP_TYPE_CHLOROPHYLL_NATURAL:
				isNatural = true;
				layerIndex = 3;
				disabledEvt = false;
				break;
			default:
				// For -1 or any unknown type, the overlay is only cleared below and nothing new is
				// added.
				disabledEvt = true;
				break;
			}

			// Clearing first keeps at most one imagery overlay on the map.
			clearMapOverlay();

			if (!disabledEvt) {
				// isNatural is true for natural state mapType 3 and 4
				org.osmdroid.tileprovider.modules.ImageryTileSource provider = new org.osmdroid.tileprovider.modules.ImageryTileSource(null, getActivity(),
						workItemId, orderItemId, boundaryId, layerIndex,
						cropSeasonYear, isNatural, protocol, host, mapType);
				SimpleRegisterReceiver cache = new SimpleRegisterReceiver(getActivity());

				org.osmdroid.tileprovider.modules.AuthenticatedTileProvider tms_overlay = new org.osmdroid.tileprovider.modules.AuthenticatedTileProvider(
						provider, cache, getActivity().getApplicationContext(), session.getTicket());
				// Redraws the map view when a tile request completes, so tiles appear as they
				// arrive.
				SimpleInvalidationHandler hTileReciever = new SimpleInvalidationHandler(mapView);
				tms_overlay.setTileRequestCompleteHandler(hTileReciever);

				// Added with index 3, the same index clearMapOverlay looks up, so the next redraw
				// or error state removes it.
				mapView.addLayerOverlay(getActivity(), provider, tms_overlay,
						127, 3);
				mapView.invalidate();
			}

		}
	}

	/**
	 * clear any visible overlays
	 */
	private void clearMapOverlay() {
		// Nothing happens when the host has no map view yet, or when no overlay sits at index 3.
		WelvavexMapView mapView = ((FarmMapActivity) getActivity()).getMapView();
		if (mapView != null) {
			TilesOverlay overlay = mapView.findOverlayByIndex(3);

			if (overlay != null) {
				mapView.detachOverlay(overlay);
				mapView.invalidate();
			}
		}
	}

	/**
	 * Accepts either a layer container id (from toggleMapType) or a map type 1 to 4 (from
	 * showSelectedImagery), so one check covers both callers. -1 matches no button. Each match is
	 * highlighted and gets its legend.
	 */
	private void updateButtonHighlights(int selected) {
		int[] ids = { R.id.ll_vegetation_cluster,
				R.id.ll_chlorophyll_cluster, R.id.ll_vegetation_netural,
				R.id.ll_chlorophyll_netural };
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			View v = getView().findViewById(id);
			if (selected == id || i + 1 == selected) {
				showLegend(i + 1);
				v.setBackgroundResource(R.drawable.blue_round_rect);
			} else {
				v.setBackgroundResource(R.drawable.grey_round_rect);
			}
		}
	}

	private Dialog buildOrderDialog(final JobListAdapter adapter,
			int selectedIndex) {
		// Reset so that a pick made in an earlier dialog is not committed by this one.
		pendingOrderItemId = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.Imagery)
				.setSingleChoiceItems(adapter, selectedIndex,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// Tapping a row only records the pick; nothing is saved until OK.
						JobItem jobItem = adapter.getJobItem(which);
						if (jobItem != null) {
							pendingOrderItemId = jobItem.getId();
						}
					}
				}).setPositiveButton(R.string.Ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						// Pressing OK without tapping a row leaves the value at 0, so nothing
						// changes, even though the row passed as selectedIndex is shown as
						// checked.
						if (pendingOrderItemId != 0) {
							selectedOrderItemId = pendingOrderItemId;
							saveLongPreference(
									selectedOrderItemId,
									IMAGERY_SELECTED_ORDER_ITEM_ID_KEY,
									getActivity());
							WelvavexBaseActivity act = (WelvavexBaseActivity) getActivity();
							if (act != null)
								act.trackEvent(
										getString(R.string.ScoutCategory_Imagery),
										getString(R.string.CommonAction_FilterByDate));
							// The lookup runs on a new thread and updates the panel through
							// onStatus.
							new Thread() {
								@Override
								public void run() {
									fetchSingleImagery();
								}
							}.start();
						}
					}
				}).setNegativeButton(R.string.Cancel,
						new DialogInterface.OnClickListener() {
					// Cancel discards the pick; pendingOrderItemId is cleared when the next dialog
					// is built.
					public void onClick(DialogInterface dialog,
							int which) {
					}
				});
		return builder.create();
	}
}
