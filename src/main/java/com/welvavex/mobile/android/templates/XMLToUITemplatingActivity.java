/*
 * Shows a bottom-anchored popup form for one map feature, built from a template picked by
 * flagType, and returns the edited feature to the caller as an activity result. onCreate hands the
 * extras to restoreState, which starts loadTemplateAttributes on a background task; that task
 * configures the shared TemplateManager, loads templates and calls refreshUi, which posts
 * populateTemplateFields to the UI thread to inflate a layout and bind each required TemplateItem
 * to its view by tag. Edits flow back through readUiElementsFromViews (views to items) and
 * saveUiElementsToTemplate (items to manager), and then commitValues saves the fields and
 * finishWithResult sets the result. For flagType 6 the NDVI inputs are validated and fed to
 * NitrogenModel, and the chart is saved as a JPEG that stands in for the photo. The
 * suppressWarnings flag is shared by every validator and decides whether a failed check opens an
 * alert dialog or fails silently.
 */
package com.welvavex.mobile.android.templates;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.ag.imagecache.DiskCache;
import com.welvavex.ag.imagecache.ImageLoader;
import com.welvavex.agmantra.BackgroundTaskRunner;
import com.welvavex.agmantra.BackgroundTaskRunner.TaskCallback;
import com.welvavex.agmantra.PhotoActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.ScoutBaseActivity;
import com.welvavex.agmantra.ScoutSettingsActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.codec.GeoImageUtils;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.dbutil.DataTables;
import com.welvavex.agmantra.dbutil.DbLog;
import com.welvavex.agmantra.entity.AttributeInfo;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.JobTransaction;
import com.welvavex.agmantra.picklist.PicklistFetcher;
import com.welvavex.agmantra.view.KeyboardDetectorEditText;
import com.welvavex.agmantra.view.KeyboardDetectorListener;
import com.welvavex.mobile.android.templates.algo.NDVIResult;
import com.welvavex.mobile.android.templates.algo.NitrogenModel;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**Activity class to show content in the screen */
public class XMLToUITemplatingActivity extends ScoutBaseActivity implements
		View.OnClickListener, View.OnKeyListener, AbsListView.OnScrollListener {

	/**Lat String extra Name */
	public static final String LAT_EXTRA = "lat";
	/**Lon String extra Name */
	public static final String LON_EXTRA = "lon";
	/**Field ID extra */
	public static final String FEATURE_ID_EXTRA = "featureid";
	/**Flag Name */
	public static final String FLAG_NAME_EXTRA = "flagname";
	/**FLAG Image */
	public static final String IMAGE_URI_EXTRA = "imguri";
	/**Flag Type  */
	public static final String FLAG_TYPE_EXTRA = "flagtype";
	/**Edit Mode Extra*/
	public static final String EDIT_MODE_EXTRA = "editmode";
	/**Remove Flag Extra*/
	public static final String REMOVE_FLAG_EXTRA = "removeflag";
	/**feature type Extra */
	public static final String FEATURE_TYPE_EXTRA = "featuretype";
	
	/**History Extra */
	public static final String HISTORY_EXTRA = "history";
	
	/**Feature ID list Extra */
	public static final String FEATURE_ID_LIST_EXTRA = "featureIdList";
	
	
	/**Picklist Extra */
	public static final String PICKLIST_ITEM_EXTRA = "picklist_item";
	/**Picklist Extra */
	public static final String PICKLIST_ARR_ITEMS_EXTRA = "picklist_arr_items";
	/**Picklist Title Extra */
	public static final String PICKLIST_TITLE_EXTRA = "picklist_title";
	/**Picklist Type Extra */
	public static final String PICKLIST_TYPE_EXTRA = "picklist_type";
	/**Selection Index Extra */
	public static final String SELECTION_INDEX_EXTRA = "selection_index";
	/**Non refrence NDVI picklist items */
	public static final String PICKLIST_NPER_ITEMS_EXTRA = "picklist_nper_items";
	/**Non refrence NDVI picklist items ID */
	public static final String PICKLIST_NPER_ITEMS_ID_EXTRA = "picklist_nper_items_id";
	/**Non refrence NDVI picklist selected ID */
	public static final String PICKLIST_NPER_SELECTED_ID_EXTRA = "picklist_nper_selected_id";	
	/**Picklist arry ids*/
	public static final String PICKLIST_ARR_ITEMS_IDS_EXTRA = "picklist_arr_items_ids";
	/**Option type Extra */
	public static final String OPTION_EXTRA = "option";
	/**Flag move extra */
	public static final String FLAG_MOVE_EXTRA = "flagmove";

	/**
	 * Request codes for startActivityForResult. onActivityResult also switches on 99 and on
	 * DIALOG_EIGHTH to DIALOG_TWELFTH, the same ids that are passed to the alert helpers, so those
	 * values reach the same switch.
	 */
	private static final int REQUEST_PHOTO = 1;
	private static final int REQUEST_PICKLIST = 2;
	private static final int REQUEST_THIRD = 3;

	/**
	 * Alert ids passed to showAlertDialog and showAlertDialogRes. For NDVI errors the id chosen
	 * tells onActivityResult which input field to reset to its default.
	 */
	private static final int DIALOG_PICKLIST = 2;
	private static final int DIALOG_THIRD = 3;
	private static final int DIALOG_FOURTH = 4;
	private static final int DIALOG_FIFTH = 5;
	private static final int DIALOG_SIXTH = 6;
	private static final int DIALOG_SEVENTH = 7;
	private static final int DIALOG_EIGHTH = 8;
	private static final int DIALOG_NINTH = 9;
	private static final int DIALOG_TENTH = 10;
	private static final int DIALOG_ELEVENTH = 11;
	private static final int DIALOG_TWELFTH = 12;
	private static final int DIALOG_THIRTEENTH = 13;
	private static final int DIALOG_FOURTEENTH = 14;
	private static final int DIALOG_FIFTEENTH = 15;
	/**Feature type of a flag*/
	private static final int DEFAULT_FEATURE_TYPE = 4;
	/**
	 * Task name used as the key for DateFormatter.isThreadRunning, so a second template load is
	 * not started while one is still running.
	 */
	private static final String SET_TEMPLATE_ATTRIBUTES_TASK = "SetTemplateAttributes";
	public static final int REQUEST_CODE_PICK = 7;
	private static final String TAG = XMLToUITemplatingActivity.class
			.getSimpleName();
	
	

	/**
	 * Created lazily in populateTemplateFields, once the camera ImageView exists in the inflated
	 * layout, and reused by loadPhotoBitmap.
	 */
	private PhotoBitmapLoader photoLoader;
	
	/**
	 * Singleton that holds the loaded fields, the attribute records and the ids. Every read and
	 * write of a form value in this activity goes through it.
	 */
	private TemplateManager templateManager = null;
	/**
	 * Set from loadTemplateId on the background thread and forced to true for history. It decides
	 * whether saveFields gets true (new) or false (existing), whether a flag name is generated,
	 * and whether views show stored values or template defaults.
	 */
	private boolean isExistingFeature = false;
	
	/**
	 * Set by saveValues. While it is true, onPause skips its own copy of view values, and
	 * finishWithResult builds an OK result only when it is true.
	 */
	private boolean isSaving = false;
	/**
	 * When true during a save, finishWithResult returns a removal result instead of the saved
	 * feature.
	 */
	private boolean isRemoveRequested = false;
	/**true if activity is in edit mode*/
	private boolean isEditMode = false;
	/**
	 * Taken from the "jobid" extra. It is passed to the template manager, the flag label
	 * generator, the chart file name and the job transaction lookup.
	 */
	private long jobId = 0;
	/**
	 * Picklist contents. setPickListValues replaces each list with the items of the matching
	 * TemplateItem, and onClick copies them into arrays for the picklist screens.
	 */
	ArrayList<String> tagNames = new ArrayList<String>();
	ArrayList<String> severityItems = new ArrayList<String>();
	ArrayList<String> detailItems = new ArrayList<String>();
	ArrayList<String> cropItems = new ArrayList<String>();
	ArrayList<String> growthStageItems = new ArrayList<String>();
	ArrayList<String> conditionItems = new ArrayList<String>();
	ArrayList<String> ndviNperItems = new ArrayList<String>();
	
	/**
	 * Photo location: a local path or URI for new photos, the saved chart JPEG for flagType 6, and
	 * for history the server-side path that getImageUrlAndCachePath turns into a download URL.
	 */
	private String photoUri = null;
	/**
	 * Feature kind, 1 to 4 as mapped by getFeatureTypeName. A value of 4 (a flag) hides the
	 * area/perimeter row and enables the direction and move buttons.
	 */
	private int featureType = 0;

	private double latitude = 0;
	private double longitude = 0;
	private TextView flagNameView = null;
	private long featureId = -1;
	
	/**
	 * Template id, 1 to 7. It selects the layout in applyTemplateLayout. Value 6 switches on the
	 * NDVI calculation and chart, and value 7 the reference NDVI checks. -1 in the saved state
	 * makes restoreState finish the activity.
	 */
	private long flagType = -1;
	/**
	 * Set by the back key before the delete dialog opens. The keyboard listener reads it to keep
	 * warnings suppressed for one validation and then clears it.
	 */
	private transient boolean isDiscarding = false;
	private boolean isHistory = false;

	/**
	 * Passed to loadTemplates. restoreState forces it to 2 for history views.
	 */
	private int jobType = -1;
	/**
	 * Flag ids for previous/next navigation. featureIndex points into this array, and the forward
	 * and back buttons are shown only when it is non-empty.
	 */
	private transient long[] featureIds = null;
	private transient int featureIndex = 0;
	/**Default icon used for loading history photos */
	private transient Drawable cameraDrawable = null;
	/**
	 * Last EditText that gained focus, remembered so onPause can hide the soft keyboard from its
	 * window token.
	 */
	private EditText focusedEditText = null;
	/**
	 * While true, every validator returns false without opening a dialog. It is set true during
	 * binding and programmatic recalculation, and calculateNdvi's finally block sets it back to
	 * false.
	 */
	private boolean suppressWarnings = false;
	/**
	 * File URI of the local cache copy of a history photo, which is opened in place of photoUri
	 * for history views.
	 */
	private String historyImageUri = null;
	/**
	 * Stays -1 until applyTemplateLayout sets a layout. releaseViewMemory recycles views only when
	 * it is positive.
	 */
	private int rootViewId = -1;
	/**
	 * Last NitrogenModel result. The camera button passes it to the chart activity for flagType 6.
	 */
	private NDVIResult ndviResult = null;

	private Handler handler = new Handler();
	/**
	 * Text watchers remove this runnable and post it again 1000 ms later, so it runs at most once
	 * for a burst of typing, one second after the last change.
	 */
	private Runnable autoSaveRunnable = new Runnable() {

		@Override
		public void run() {

		}

	};
	/**
	 * Computed on the background thread by loadPerimeterText and shown later by updatePerimeterRow
	 * on the UI thread.
	 */
	private String areaPerimeterText = null;





	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Docks the popup at the bottom, sized to 40% of the screen height. For example, a 1920 px
		// tall display gives (int)(0.4 * 1920) = 768 px. applyTemplateLayout later switches the
		// height to WRAP_CONTENT.
		getWindow().setGravity(Gravity.BOTTOM);
		Display display = getWindowManager().getDefaultDisplay();
		int height;
		// Display.getSize exists from API 13; older devices fall back to the deprecated
		// getWidth/getHeight. Only the height is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			height = size.y;
		} else {
			int width = display.getWidth(); // Deprecated
			height = display.getHeight(); // Deprecated
		}
		int screenHeight = (int) (0.4 * height);
		getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, screenHeight);

		// Asks to be told about touches outside the window. dispatchTouchEvent treats such
		// touch-downs as a request to discard or close.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		templateManager = TemplateManager
				.getInstance(getApplicationContext());

		// Without a manager nothing can load. isSaving is still false here, so finishWithResult
		// ends with RESULT_CANCELED.
		if (templateManager == null) {
			Toast.makeText(getBaseContext(), "Activity can't be started",
					Toast.LENGTH_SHORT).show();
			finishWithResult(false);
		} else {
			Bundle extras = getIntent().getExtras();

			// The caller must supply extras; without them there is no flag type or feature to
			// show.
			if (extras == null) {
				finish();
				return;
			}

			
			
			
			// The same path runs in onRestoreInstanceState, so the extras and a saved state are
			// read with the same keys.
			restoreState(extras);
		}


	
	}

	/**return effective feature type. 
	 * featureType is 4 for history features */
	public int getEffectiveFeatureType(){
		int tempFeatureType = featureType;
		if(isHistory){
			tempFeatureType = DEFAULT_FEATURE_TYPE;
		}
		
		return tempFeatureType;
	}

	private void loadTemplateAttributes() {
		
		// The load is skipped while a previous load with the same task name is still running.
		if(!DateFormatter.isThreadRunning(SET_TEMPLATE_ATTRIBUTES_TASK)){
			
			showProgressDialogRes(com.welvavex.agcore.R.string.Loading);
			
			BackgroundTaskRunner.getInstance().runInBackground(SET_TEMPLATE_ATTRIBUTES_TASK, new TaskCallback() {
				
				@Override
				public void onPrepare() {
					
				}
				
				@Override
				public int onExecute() {
					// Falls back to "en" when the device language has no template translation.
					String userLanguage = Locale.getDefault().getLanguage();
					if (templateManager.isLanguageSupported(userLanguage) == false)
						userLanguage = "en";
					
					templateManager.setFieldId(jobId);
					templateManager.setJobId(featureId);
					
					// The boolean returned here becomes isExistingFeature and drives the rest of
					// this task: the stage is set only for new non-flag features, and "Add" or
					// "Edit" analytics is chosen from it.
					isExistingFeature = templateManager.loadTemplateId();
					
					if(isHistory){
						isExistingFeature = true;
					}
					
					// Only a new feature that is not a flag (featureType other than 4) gets its
					// stage set from flagType.
					if( featureType != DEFAULT_FEATURE_TYPE && !isExistingFeature ){
						templateManager.setStage( flagType );
					}
					
					loadPerimeterText( featureType, featureId );
					
					// freshStart comes from the base class. It limits the "Add" event to a first
					// start rather than a re-creation.
					if (isExistingFeature == false && freshStart) {
						trackEvent(getString(R.string.ScoutCategory_FieldFeature), 
								getString(com.welvavex.agcore.R.string.CommonAction_Add), getFeatureKey(featureType, (int)flagType));
					}
					
					templateManager.setLatitude(latitude);
					templateManager.setLongitude(longitude);
											
					// New features load templates for their own feature type. Existing ones use
					// getEffectiveFeatureType, which maps history entries to the flag type 4.
					int effectiveFeatureType = featureType;
					if(isExistingFeature){
						
						trackEvent(getString(R.string.ScoutCategory_FieldFeature), 
								getString(com.welvavex.agcore.R.string.CommonAction_Edit), getFeatureKey(featureType, (int)flagType));
						effectiveFeatureType = getEffectiveFeatureType();
					}
					
					templateManager.loadTemplates(effectiveFeatureType, jobType, userLanguage);

					
					// Runs on this background thread; refreshUi itself hands UI work to the main
					// thread.
					refreshUi();
					
					return 0;
				}
			});
			
		}
		
		
		

	}
	
	
	
	/**
	 * Runs on a background thread. loadFields reports whether the fields loaded, applyDbValues
	 * fills stored values (history variant when isHistory), and the UI thread then rebuilds the
	 * form. The progress dialog is dismissed even when loading failed and the form is left as it
	 * was.
	 */
	private void refreshUi(){
		final boolean loaded = templateManager.loadFields(flagType);
		templateManager.applyDbValues(isHistory);

		// a new feature gets a generated flag name
		TemplateItem flagNameItem = templateManager
				.findField(getString(R.string.tag_flagname));
		if (flagNameItem != null) {
			// Only new features get a generated label from the job and flag type; existing ones
			// keep their stored name.
			if (isExistingFeature == false) {
				flagNameItem.setValue(templateManager.getFlagLabel(jobId, flagType));
			}
		}
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				if (loaded) {
					populateTemplateFields();
				} 
				dismissProgressDialog();
			}
		});
	
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Copies edits into the manager when leaving, except in read-only history or while a save
		// is already under way, which has read the views itself.
		if (!isHistory && !isSaving) {
			readUiElementsFromViews();
			saveUiElementsToTemplate();
		}
		// Focus changes during pause would otherwise fire validation dialogs on a screen that is
		// going away.
		suppressWarnings = true;
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager imm = (InputMethodManager) getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		if(focusedEditText != null){
			imm.hideSoftInputFromWindow(focusedEditText.getWindowToken(), 0);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();


		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter on the plant count or notes box copies its text into the TemplateItem at once and
		// consumes the key. Any other key or view returns false so default handling continues.
		boolean bHandled = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {

				int viewId = v.getId();
				TemplateItem templateItem = null;
				switch (viewId) {
				case R.id.txt_plantcount:
					templateItem = templateManager.findField( getString(R.string.tag_plantcount) );
					break;
				case R.id.txt_notes:
					templateItem = templateManager.findField( getString(R.string.tag_notes) );
					break;
				}

				if (templateItem != null) {
					EditText textBox = (EditText) findViewById(viewId);
					String text = textBox.getText().toString();
					templateItem.setValue(text);
					bHandled = true;
				}
			}
		}

		return bHandled;
	}
	
	/**
	 * Reference NDVI flags (7) must pass the range check with warnings shown, or the save stops
	 * here. NDVI calculation flags (6) are recalculated silently. For any other flag
	 * updateNdviChart does nothing.
	 */
	private void saveValues( final boolean needNavigation ){
		
		isSaving = true;
		
		// Check for refernece NDVI values if the popup is for NDVI refernce
		if ( 7 == flagType ) {
			suppressWarnings = false;
			if ( !validateRefNdvi(null) ) {
				return;
			}
		} else if(6 == flagType){
			suppressWarnings = true;
			calculateNdvi();
			
		}
		
		updateNdviChart();
		
		// Views are read after the NDVI steps so the saved items hold the final text, including
		// values set by those steps.
		readUiElementsFromViews();
		commitValues(needNavigation);

	}
	
	/**
	 * The save runs in the background under its own task name, so repeated Done taps while it runs
	 * do not queue a second save. isDirectionRequired is passed to finishWithResult as the
	 * move-request flag.
	 */
	private void commitValues( final boolean isDirectionRequired ){
		
		if(!DateFormatter.isThreadRunning("saveValuesAndCommunicateResult")){
			showProgressDialogRes(com.welvavex.agcore.R.string.Loading);
			BackgroundTaskRunner.getInstance().runInBackground("saveValuesAndCommunicateResult", new TaskCallback() {
				
				@Override
				public void onPrepare() {
					
				}
				
				@Override
				public int onExecute() {
										
					saveUiElementsToTemplate();
					
					// saveFields receives true for a new feature and false for an existing one,
					// with the current flag type.
					if(isExistingFeature == false){
						templateManager.saveFields(true,flagType);
					}else{
						templateManager.saveFields(false, flagType);
					}
			
					// Called from the background thread. The result is set and finish requested
					// before the progress dialog is dismissed on the UI thread.
					finishWithResult(isDirectionRequired);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dismissProgressDialog();
							
						}
					});
					
					return 0;
				}

				
			});			
		}
		
		
	}

	@Override
	public void onClick(View pressedView) {


		
		
		
		
		int viewId = pressedView.getId();
		

		switch (viewId) {
			
		case R.id.img_camera: {
			DbLog.debug(TAG, "Inside - onClick() for imageView");
			// In history with no photo there is nothing to show, so the tap is ignored.
			if(isHistory && photoUri == null){
				break;
			}
			
				
			
			Intent intent;
			int requestCode;
		
			// For flagType 6 the camera slot shows the chart, so the tap opens the chart screen
			// with the last NitrogenModel result instead of the photo screen.
			if(flagType == 6){
				intent = new Intent(this, NDVIChartActivity.class);
				intent.putExtra("ndviresult", ndviResult);
				requestCode = REQUEST_THIRD;
			} else{
				intent = new Intent(this, PhotoActivity.class);
				intent.putExtra("fromtemplate", true);
				intent.putExtra(HISTORY_EXTRA, isHistory);
				// History views open the local cache copy, since photoUri holds only the server
				// path.
				if(isHistory){
					intent.putExtra(IMAGE_URI_EXTRA, historyImageUri);
				} else{
					intent.putExtra(IMAGE_URI_EXTRA, photoUri);
				}
				intent.putExtra("jobid", jobId);
				requestCode = REQUEST_PHOTO;
			}

			
			startActivityForResult(intent, requestCode);
		}
			break;

		case R.id.rl_lst_detail:
		case R.id.txt_detail_val: {
			DbLog.debug(TAG, "Inside - Click() for detail");
			Intent intent = new Intent(this, TemplatingListActivity.class);
			// Each picklist case copies its list into a trimmed array and preselects the entry
			// equal to the current text. For example, items "Low " and "High" with the text "High"
			// give selIndex 1; with no match selIndex stays 0. The PICKLIST_TYPE value (2 detail,
			// 3 severity, 4 crop, 5 growth stage, 6 condition, 7 NDVI crop) tells onActivityResult
			// which field to update.
			String[] detailArray = new String[detailItems.size()];
			int index = 0;
			int selIndex = 0;

			TextView detailsView = (TextView) findViewById(R.id.txt_detail_val);
			String curr = detailsView.getText().toString().trim();
			String item = null;

			for (String s : detailItems) {
				item = s.trim();

				if (curr != null && item != null && curr.equals(item))
					selIndex = index;

				detailArray[index++] = item;
			}

			intent.putExtra(PICKLIST_TYPE_EXTRA, 2);
			intent.putExtra(PICKLIST_TITLE_EXTRA,
					getString(com.welvavex.agcore.R.string.Details));
			intent.putExtra(PICKLIST_ARR_ITEMS_EXTRA, detailArray);
			intent.putExtra(SELECTION_INDEX_EXTRA, selIndex);

			startActivityForResult(intent, REQUEST_PICKLIST);
		}
			break;
		case R.id.rl_lst_severity:
		case R.id.txt_severity_val: {
			DbLog.debug(TAG, "Inside - Click() for severity");
			Intent intent = new Intent(this, TemplatingListActivity.class);
			String[] severityArray = new String[severityItems.size()];
			int index = 0;
			int selIndex = 0;
			TextView severityView = (TextView) findViewById(R.id.txt_severity_val);
			String curr = severityView.getText().toString().trim();
			String item = null;

			for (String s : severityItems) {
				item = s.trim();

				if (curr != null && item != null && curr.equals(item))
					selIndex = index;
				severityArray[index++] = item;
			}

			intent.putExtra(PICKLIST_TYPE_EXTRA, 3);
			intent.putExtra(PICKLIST_TITLE_EXTRA,
					getString(R.string.Severity));
			intent.putExtra(PICKLIST_ARR_ITEMS_EXTRA, severityArray);
			intent.putExtra(SELECTION_INDEX_EXTRA, selIndex);

			startActivityForResult(intent, REQUEST_PICKLIST);
		}
			break;
		case R.id.rl_lst_crop:
		case R.id.txt_crop_val: {
			DbLog.debug(TAG, "Inside - Click() for crop");
			// For flagType 6 the crop picker also carries the Nper item names and their ids, so
			// onActivityResult can update the Nper and conversion fields together with the crop.
			boolean isNdvi = (6 == flagType) ? true : false;
			Intent intent;
			String[] cropArray = new String[cropItems.size()];
			int index = 0;
			int selIndex = 0;
			TextView cropView = (TextView) findViewById(R.id.txt_crop_val);
			String curr = cropView.getText().toString().trim();
			String item = null;
			for (String s : cropItems) {
				item = s.trim();
				if (curr != null && item != null && curr.equals(item))
					selIndex = index;
				cropArray[index++] = item;
			}
			
			if(isNdvi){
				intent = new Intent(this, NDVIPickListActivity.class);
				intent.putExtra(PICKLIST_TYPE_EXTRA, 7);
				intent.putExtra(PICKLIST_TITLE_EXTRA, getString(R.string.Crop));
				intent.putExtra(PICKLIST_ARR_ITEMS_EXTRA, cropArray);
				intent.putExtra(PICKLIST_NPER_ITEMS_EXTRA, ndviNperItems.toArray(new String[ndviNperItems.size()]));
				
				TemplateItem templateNperItem = templateManager.findField( getString(R.string.tag_ndvi_nper) );
				// Intent extras take a primitive long array, so the Long list of item ids is
				// unboxed element by element.
				Long[] arrLong = templateNperItem.getItemIds().toArray(new Long[templateNperItem.getItemIds().size()]);
				long[] arrLongPrimitive = new long[arrLong.length];
				int i=0;
				for (Long l : arrLong) {
				    arrLongPrimitive[i++] = l.longValue();
				}
			
				intent.putExtra(PICKLIST_NPER_ITEMS_ID_EXTRA, arrLongPrimitive);
				intent.putExtra(SELECTION_INDEX_EXTRA, selIndex );
				startActivityForResult(intent, REQUEST_PICKLIST);
				
				
			} else{
				intent = new Intent(this, TemplatingListActivity.class);
				intent.putExtra(PICKLIST_TYPE_EXTRA, 4);
				intent.putExtra(PICKLIST_TITLE_EXTRA, getString(R.string.Crop));
				intent.putExtra(PICKLIST_ARR_ITEMS_EXTRA, cropArray);
				intent.putExtra(SELECTION_INDEX_EXTRA, selIndex);

				startActivityForResult(intent, REQUEST_PICKLIST);
			}

			
			
		}
			break;
		case R.id.rl_lst_growthstage:
		case R.id.txt_growthstage_val: {
			DbLog.debug(TAG, "Inside - Click() for Growthstage");
			Intent intent = new Intent(this, TemplatingListActivity.class);
			String[] stageArray = new String[growthStageItems.size()];
			int index = 0;
			int selIndex = 0;
			TextView stageView = (TextView) findViewById(R.id.txt_growthstage_val);
			String curr = stageView.getText().toString().trim();
			String item = null;
			for (String s : growthStageItems) {
				item = s.trim();
				if (curr != null && item != null && curr.equals(item))
					selIndex = index;
				stageArray[index++] = item;
			}

			intent.putExtra(PICKLIST_TYPE_EXTRA, 5);
			intent.putExtra(PICKLIST_TITLE_EXTRA, getString(R.string.growth_stage));
			intent.putExtra(PICKLIST_ARR_ITEMS_EXTRA, stageArray);
			intent.putExtra(SELECTION_INDEX_EXTRA, selIndex);
			startActivityForResult(intent, REQUEST_PICKLIST);
		}
			break;
		case R.id.rl_lst_condition:
		case R.id.txt_condition_val: {
			DbLog.debug(TAG, "Inside - Click() for condition");
			Intent intent = new Intent(this, TemplatingListActivity.class);
			String[] conditionArray = new String[conditionItems.size()];
			int index = 0;
			int selIndex = 0;
			TextView conditionView = (TextView) findViewById(R.id.txt_condition_val);
			String curr = conditionView.getText().toString().trim();
			String item = null;
			for (String s : conditionItems) {
				item = s.trim();
				if (curr != null && item != null && curr.equals(item))
					selIndex = index;
				conditionArray[index++] = item;
			}

			intent.putExtra(PICKLIST_TYPE_EXTRA, 6);
			intent.putExtra(PICKLIST_TITLE_EXTRA,
					getString(R.string.condition));
			intent.putExtra(PICKLIST_ARR_ITEMS_EXTRA, conditionArray);
			intent.putExtra(SELECTION_INDEX_EXTRA, selIndex);
			startActivityForResult(intent, REQUEST_PICKLIST);
		}
			break;
		case R.id.discard_btn:
	
			hideKeyboard();
			finish();
			break;
		case com.welvavex.agcore.R.id.done_btn:
					

			// saveValues(false) validates, saves in the background and finishes without a move
			// request.
			saveValues( false );
			hideKeyboard();
			break;

		case R.id.backward_btn:
			showPreviousFeature();
			hideKeyboard();
			break;
		case R.id.forward_btn:
		
			showNextFeature();
			hideKeyboard();
			break;
		case com.welvavex.agcore.R.id.btn_direction:
			if( isHistory ){
				trackEvent(getString(R.string.ScoutCategory_FieldHistory), 
						getString(com.welvavex.agcore.R.string.CommonAction_Navigate), getFeatureKey(featureType, (int)flagType));	
			} else{
				trackEvent(getString(R.string.ScoutCategory_FieldFeature), 
						getString(com.welvavex.agcore.R.string.CommonAction_Navigate), getFeatureKey(featureType, (int)flagType));	
			}
			
			// Opens turn-by-turn navigation to the coordinates held by the template manager.
			// FLAG_ACTIVITY_NEW_TASK starts it outside this popup's task.
			final Intent dirIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("google.navigation:q="
							+ templateManager.getLatitude() + ","
							+ templateManager.getLongitude()));
			dirIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			boolean bHandled = (templateManager != null) ? true : false;
			if (bHandled) {
				startActivity(dirIntent);
			}
			break;

		case R.id.btn_delete:
			// Asks for confirmation. A Yes reaches onActivityResult as request 99 with result code
			// 2, which deletes the feature.
			showAlertDialogRes(99,
					R.string.attr_pg_feat_del,
					R.string.attr_pg_feat_del_msg, R.string.Yes,
					R.string.No);
			break;
		case R.id.btn_move:{
			// Warns when another feature is already being edited.
			if(licenseManager.isEditing()){
				showAlertDialogRes(DIALOG_FOURTH,
						R.string.warning, R.string.Cancel_Flag_Move,
						R.string.Yes, R.string.No);
			}
			
			// A new feature has nothing stored to move, so it is saved first with the move flag
			// set; an existing one returns the move request at once.
			if(isExistingFeature == false){
				saveValues(true);

			} else{
				moveFlag();
			}
			
		}
			break;
		
		default: {
			DbLog.debug(TAG, "Inside - onClick() for otherViews");
		}
			break;

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// In edit mode, back returns RESULT_CANCELED without removal. Otherwise the delete
			// confirmation opens with warnings suppressed, so focus loss on an NDVI field does not
			// stack an error dialog on top of it.
			if(isEditMode){
				finishWithRemoveFlag(false, featureType);
			} else {
				isDiscarding = true;
				suppressWarnings = true;
				showAlertDialogRes(99,
						R.string.attr_pg_feat_del,
						R.string.attr_pg_feat_del_msg, R.string.Yes,
						R.string.No);
			} 
		}

		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Returns RESULT_CANCELED with the removal choice, feature type and id, so the caller can drop
	 * or keep a feature that was placed on the map.
	 */
	private void finishWithRemoveFlag(boolean remove, int featureType){
		Intent intent = new Intent();
		intent.putExtra(REMOVE_FLAG_EXTRA, remove);
		intent.putExtra(FEATURE_TYPE_EXTRA, featureType);
		intent.putExtra(FEATURE_ID_EXTRA, featureId);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	private void deleteTempPhoto() {
		if (photoUri != null) {
			File photoFile = new File(photoUri);
			if (photoFile.exists()) {
				photoFile.delete();
			} else {
				photoFile = new File(Uri.parse(photoUri).getPath());
				if (photoFile.exists()) {
					photoFile.delete();
				}
			}
			photoUri = null;
		}
	}

	/**
	 * Maps feature types 1 to 4 to analytics names; any other value gives null.
	 */
	public static String getFeatureTypeName(int featureType) {
		String tableName = null;

		switch (featureType) {
		case 1:
			tableName = "Boundary";
			break;
		case 2:
			tableName = "Area";
			break;
		case 3:
			tableName = "Line";
			break;
		case 4:
			tableName = "Flag";
			break;
		}
		return tableName;
	}

	/**
	 * Maps flag types 1 to 7 to entries of DataTables.dt by position, so 6 gives dt[5]. Other
	 * values give null.
	 */
	public static String getDataTableName(int flagType) {
		String name = null;
		switch (flagType) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			name = DataTables.dt[flagType - 1];
			break;

		}

		return name;
	}

	/**
	 * Builds the analytics key as "<feature type name>_<data table name>", for example featureType
	 * 4 and flagType 6 give "Flag_" followed by dt[5]. A null part appears as "null" through
	 * string concatenation.
	 */
	private String getFeatureKey(int featureType, int flagType) {

		String featureTypeName = getFeatureTypeName(featureType);
		String dataTableName = getDataTableName( flagType );
		
		String featureKey = featureTypeName + "_" + dataTableName; 
		
		return featureKey;
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_PHOTO:
			// Photo results are ignored in history. A new photo is resized in place; on any
			// failure photoUri is cleared, a toast is shown, and loadPhotoBitmap then shows the
			// placeholder.
			if (!isHistory && resultCode == RESULT_OK && data != null) {
				Bundle extras = data.getExtras();
				photoUri = extras.getString("photouri");

				try {
					if (photoUri != null) {
						GeoImageUtils.resizeImageFile(Uri.parse(photoUri), this);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					onPhotoError();
				} catch (IOException e) {
					e.printStackTrace();
					onPhotoError();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					onPhotoError();
				}

				loadPhotoBitmap();
			}
			break;
		case REQUEST_PICKLIST: {
			// The picked text is written both to the visible label and to the TemplateItem, so a
			// later readUiElementsFromViews reads the same value back.
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					String strPickListItem = extras
							.getString(PICKLIST_ITEM_EXTRA);
					TemplateItem templateItem;

					switch (extras.getInt(PICKLIST_TYPE_EXTRA)) {
					case 2:
						TextView txtDetailView = (TextView) findViewById(R.id.txt_detail_val);
						txtDetailView.setText(strPickListItem);
						templateItem = templateManager
								.findField( getString(R.string.tag_detail) );
						if (templateItem != null) {
							templateItem.setValue(strPickListItem);
						}
						break;
					case 3:
						TextView severityDetailView = (TextView) findViewById(R.id.txt_severity_val);
						severityDetailView.setText(strPickListItem);
						templateItem = templateManager
								.findField( getString(R.string.tag_severity) );
						if (templateItem != null) {
							templateItem.setValue(strPickListItem);
						}
						break;
					case 4:
						TextView cropDetailView = (TextView) findViewById(R.id.txt_crop_val);
						cropDetailView.setText(strPickListItem);
						templateItem = templateManager
								.findField( getString(R.string.tag_crop) );
						if (templateItem != null) {
							templateItem.setValue(strPickListItem);
						}
						
						// When the crop attribute has a default value, the chosen crop becomes its
						// format and the form is rebuilt, since other fields depend on it.
						// Existing features are saved at once; new ones keep the value until Done.
						AttributeInfo attributeInfo = findElementByTag(getString(R.string.tag_crop));
						String defaultValue = attributeInfo.getDefaultValue();
						
						if(defaultValue == null || defaultValue.length() == 0){
							break;
						}
						
						attributeInfo.setFormat(strPickListItem);
						saveUiElementsToTemplate();
						
						if (isExistingFeature == true) {
							TemplateItem templateItemTmp = templateManager
									.findField( getString(R.string.tag_crop) );
							templateItemTmp.setValue(strPickListItem);
							
							templateManager.saveFields(false, flagType);
						}
						
						refreshAfterUpdate();
						
					
						
						
						break;
					case 5:
						TextView growthStageDetailView = (TextView) findViewById(R.id.txt_growthstage_val);
						growthStageDetailView.setText(strPickListItem);
						templateItem = templateManager
								.findField( getString(R.string.tag_growthstage) );
						if (templateItem != null) {
							templateItem.setValue(strPickListItem);
						}
						break;
					case 6:
						TextView conditionDetailView = (TextView) findViewById(R.id.txt_condition_val);
						conditionDetailView.setText(strPickListItem);
						templateItem = templateManager
								.findField( getString(R.string.tag_condition) );
						if (templateItem != null) {
							templateItem.setValue(strPickListItem);
						}
						break;
					case 7:
						TextView txtCropView = (TextView) findViewById(R.id.txt_crop_val);
						txtCropView.setText(strPickListItem);
						templateItem = templateManager.findField( getString(R.string.tag_crop) );
						if (templateItem != null) {
							templateItem.setValue(strPickListItem);
						}
						
						// The NDVI picker returns the Nper list it showed. The selected id is used
						// as a position in that list, so 2 picks the third entry.
						String[] nperItemArray = extras.getStringArray(PICKLIST_NPER_ITEMS_EXTRA);
						
						ndviNperItems = new ArrayList<String>(Arrays.asList(nperItemArray));
						int selectedNperId = extras.getInt(PICKLIST_NPER_SELECTED_ID_EXTRA);
						
						TemplateItem templateNperItem = templateManager.findField( getString(R.string.tag_ndvi_nper) );
						if(templateNperItem != null){
							templateNperItem.setDataSource(ndviNperItems.get(selectedNperId));
							templateNperItem.setValue(ndviNperItems.get(selectedNperId));
							
							templateNperItem.getItems().clear();
							templateNperItem.setItems( ndviNperItems );
							
						}
						
						AttributeInfo attributeInfo1 = findElementByTag(getString(R.string.tag_ndvi_nper));
						String defaultValue1 = attributeInfo1.getDefaultValue();
						
						if(defaultValue1 == null || defaultValue1.length() == 0){
							break;
						}
						
						attributeInfo1.setFormat(ndviNperItems.get(selectedNperId));
						saveUiElementsToTemplate();
						
						if (isExistingFeature == true) {
							TemplateItem templateItemTmp = templateManager
									.findField( getString(R.string.tag_ndvi_nper) );
							templateItemTmp.setValue(ndviNperItems.get(selectedNperId));
							TemplateItem conversionItem = templateManager.findField(getString(R.string.tag_ndvi_conv));
							// The conversion item's values line up with the Nper entries by
							// position, so the same index picks the conversion value for the
							// chosen Nper.
							conversionItem.setValue(conversionItem.getItems().get(selectedNperId));
							
							templateManager.saveFields(false, flagType);
						}
						
						refreshAfterUpdate();
						break;
					}
				}
			}
		}
			break;
		case 99: {
			// Result code 2 is the Yes of the delete confirmation; the removal is tracked and
			// returned to the caller.
			if (resultCode == 2) {
				trackEvent(getString(R.string.ScoutCategory_FieldFeature), 
						getString(com.welvavex.agcore.R.string.CommonAction_Delete), getFeatureKey(featureType, (int)flagType));
				finishWithRemoveFlag(true, featureType);
			}
		}
			break;

		case DIALOG_EIGHTH: {
			// After an NDVI error dialog closes, the field it belonged to is reset to its default
			// and the results recalculated.
			updateNdviField(R.string.tag_ndvi_ref, R.id.txt_ndvi_ref);
		}
			break;
		case DIALOG_NINTH: {
			updateNdviField(R.string.tag_ndvi_non, R.id.txt_ndvi_nonref);
		}
			break;
		case DIALOG_TENTH: {
			updateNdviField(R.string.tag_ndvi_soil, R.id.txt_navi_soil);
		}
			break;
		case DIALOG_ELEVENTH: {
			updateNdviField(R.string.tag_ndvi_nue, R.id.txt_navi_nue);
		}
			break;
		case DIALOG_TWELFTH: {
			updateNdviField(R.string.tag_ndvi_max_yield, R.id.txt_navi_max_yield);
		}
			break;

		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Clears the photo so loadPhotoBitmap shows the placeholder and the image field is saved
	 * empty.
	 */
	private void onPhotoError(){
		photoUri = null;
		showToastRes(R.string.photo_error );
	}
	
	/**
	 * Writes the item's localized default back into the box and recalculates with warnings
	 * suppressed, so the calculation does not reopen the dialog that was just closed.
	 */
	private void updateNdviField(int tagResource, int layoutId){

		if (templateManager == null) {
			return;
		}
				
		TemplateItem templateItem = templateManager.findField(getString(tagResource));
		
		if(templateItem != null){
			EditText editText = (EditText) findViewById(layoutId);
			if (editText != null) {
				editText.setText(DateFormatter.localizeDecimal(templateItem.getDefaultValue()));
			}
		}
		suppressWarnings = true;
		calculateNdvi();
		
				
	}

	@Override
	public void onScroll(AbsListView listView, int arg1, int arg2, int arg3) {

	}

	@Override
	public void onScrollStateChanged(AbsListView listView, int scrollState) {

	}

	/**
	 * Maps a picklist tag to its table row and item list. The Nper tag only stores its list,
	 * because that picklist has no row of its own. In history the row shows the stored value and
	 * is disabled; otherwise an empty value is replaced by the layout's hint and taps open the
	 * picker through onClick.
	 */
	private void setPickListValues(String tag, ArrayList<String> items,
			String curValue) {
		TableRow rlParent = null;
		if (tag.equals(getString(R.string.tag_detail))) {
			rlParent = (TableRow) findViewById(R.id.rl_lst_detail);
			detailItems = items;
		} else if (tag.equals(getString(R.string.tag_severity))) {
			rlParent = (TableRow) findViewById(R.id.rl_lst_severity);
			severityItems = items;
		} else if (tag.equals(getString(R.string.tag_crop))) {
			rlParent = (TableRow) findViewById(R.id.rl_lst_crop);
			cropItems = items;
		} else if (tag.equals(getString(R.string.tag_growthstage))) {
			rlParent = (TableRow) findViewById(R.id.rl_lst_growthstage);
			growthStageItems = items;
		} else if (tag.equals(getString(R.string.tag_condition))) {
			rlParent = (TableRow) findViewById(R.id.rl_lst_condition);
			conditionItems = items;
		}else if (tag.equals(getString(R.string.tag_ndvi_nper))) {
			ndviNperItems = items;
			return;
		}

		if (rlParent == null) {
			DbLog.debug("test", "rlParent null");
			return;
		}

		TextView txtItems = (TextView) rlParent.findViewWithTag(tag);

		if (txtItems != null) {
			if ( isHistory ) {
				txtItems.setText(curValue);
				txtItems.setTextColor(getResources().getColor(
						R.color.ButtonTextColor));
				txtItems.setEnabled(false);
				rlParent.setEnabled(false);
				txtItems.setClickable(false);
			} else {
				if (txtItems.getHint() != null) {
					String hint = txtItems.getHint().toString();
					if (hint != null && hint.length() != 0
							&& (curValue == null || curValue.trim().length() == 0)) {
						curValue = hint;
					}
				}
				txtItems.setText(curValue);
				txtItems.setOnClickListener(this);
			}
		}

	}

	/**
	 * Binds any text field found by tag; the local name refers to plant count but serves every
	 * text tag. hint is the item's data source (its default text). attachEditListeners runs first
	 * and only adds listeners for flag types 6 and 7.
	 */
	@SuppressWarnings("deprecation")
	private void bindTextField(String tag, String curValue, String hint, double format) {

			
			LinearLayout rootViewParent = (LinearLayout) findViewById(R.id.template_root_view);
			attachEditListeners(rootViewParent, tag);
			TextView txtPlantcount = (TextView) rootViewParent.findViewWithTag(tag);

			if (txtPlantcount != null) {
				if ( isHistory ) {
					txtPlantcount.setText( DateFormatter.localizeDecimal( curValue) );
					if ( txtPlantcount instanceof EditText ) {
						((EditText) txtPlantcount).setEnabled(false);
						txtPlantcount.setBackgroundColor(Color.TRANSPARENT);
					}
				} else {
					// Input limits passed to KeyboardDetectorEditText as a string and a digit
					// count. The default is "8.2" with 3, MaxYield and PlantCount get "5.0" with
					// 2, and NUEPer gets "2.0" with 2, since String.valueOf(2d) is "2.0".
					double maxValue = 8.200d;
					int digitsToTrim = 3;
										
					if( tag.equals("MaxYield") || tag.equals("PlantCount") ){
						digitsToTrim = 2;
						maxValue = 5.000d;
					} else if(tag.equals("NUEPer")){
						digitsToTrim = 2;
						maxValue = 2d;
					}
					
					
					if (txtPlantcount instanceof KeyboardDetectorEditText) {
						((KeyboardDetectorEditText) txtPlantcount).setMaxAllowedCharacter(
								String.valueOf(maxValue), digitsToTrim);
					}
								
					// Applies only on API level 10 and only to the notes field.
					if (android.os.Build.VERSION.SDK_INT >= 10 ) {
						if( android.os.Build.VERSION.SDK_INT < 11 ){
							if(tag != null && tag.equals( getString(R.string.tag_notes) ) ){
								txtPlantcount.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS + InputType.TYPE_TEXT_FLAG_MULTI_LINE);

							}
						}
					}

					txtPlantcount.setOnKeyListener(this);
					
					// NDVI defaults are stored in one decimal format and localized before display,
					// so a device using a comma separator shows "0,85" rather than "0.85".
					if ((tag.equals("NDVIRef") || tag.equals("NDVIFp") || tag.equals("NDVISoil") || tag.equals("NRate") || 
							tag.equals("RespIndex")) && hint != null && hint.trim().length() != 0) {

						hint = DateFormatter.localizeDecimal(hint);
					}

					// Existing features show their localized stored value, falling back to the
					// default text when blank. New features keep the layout's own hint when the
					// default is blank, and otherwise show the default as text.
					if ( true == isExistingFeature ) {
						curValue = DateFormatter.localizeDecimal(curValue);
						if (curValue != null && curValue.trim().length() == 0) {
							curValue = hint;
						}
						txtPlantcount.setText(curValue);
					} else if ( txtPlantcount.getHint() != null &&
							hint != null && hint.trim().length() == 0 ) {
						String viewHint = txtPlantcount.getHint().toString().trim();
						if ( viewHint.length() != 0 ) {
							txtPlantcount.setHint(viewHint);
						}
					} else {
						txtPlantcount.setText(hint);
					}
				}
			}

	}

	/**
	 * Any tapped image opens the photo or chart screen. An existing feature whose value differs
	 * from the template default has a photo to load.
	 */
	private void bindImageField(String tag, String curValue, String hint) {
		LinearLayout rootViewParent = (LinearLayout) findViewById(R.id.template_root_view);
		ImageView imageView = (ImageView) rootViewParent.findViewWithTag(tag);

		if (imageView != null) {
			imageView.setOnClickListener(this);
			if (true == isExistingFeature && !curValue.equals(hint) ) {
			
				loadPhotoBitmap();
				
			}
		}

	}

	private void bindScrollList(String tag) {
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_1_2);
		// Lists are looked up inside RelativeLayout_1_2 only; a missing list is logged and
		// skipped.
		ListView scrollListView = (ListView) relativeLayout.findViewWithTag(tag);
		if (scrollListView != null) {
			scrollListView.setOnScrollListener(this);
		} else {
			DbLog.debug(TAG, "ListView - returned null for sElemTag:" + tag);
		}
	}
	private void setButtonIcon(int buttonId, int labelId){
		ImageView imgView = (ImageView)findViewById(buttonId);
		if(imgView != null){
			Drawable icon = createButtonDrawable(labelId);
			if(buttonId == R.id.img_camera){
				// The camera icon is kept as the placeholder that ImageLoader shows while a
				// history photo downloads.
				cameraDrawable = icon;
			}
			imgView.setImageDrawable(icon);
		}
		
		// Disables move and delete in history, direction and move on non-flag features, and the
		// camera on reference NDVI forms, which have no photo.
		boolean isDisable = (isHistory && (buttonId == R.id.btn_move || buttonId == R.id.btn_delete)) ||
				(featureType != DEFAULT_FEATURE_TYPE && (buttonId == com.welvavex.agcore.R.id.btn_direction || buttonId == R.id.btn_move)) ||
				(buttonId == R.id.img_camera && flagType == 7);
		if(isDisable){
			imgView.setEnabled(false);
		}
	}
	
	private void styleTextButton(int buttonId, int labelId){

		TextView txtView = (TextView)findViewById(buttonId);
		
		// History is read-only, so Done and Cancel are removed from the layout.
		if( isHistory ){
			txtView.setVisibility(View.GONE);
			
		} else{
			
			if( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){
				txtView.setTextColor( getResources().getColor(R.color.welvavex_blue) );
			} else{
				txtView.setTextColor( getResources().getColor(R.color.welvavex_blue, null) );
			}
			

			// A new feature has nothing to cancel back to; the button is made invisible but keeps
			// its space so the header does not shift.
			if( !isExistingFeature && buttonId == R.id.discard_btn ){
				txtView.setVisibility( View.INVISIBLE );
			}
			
		}
	}

	private void applyTemplateLayout(long templateId) {
		// Templates 1 to 3 share the insect/weed/disease layout; 4 is crop condition, 6 the NDVI
		// form, 7 the NDVI reference form, and 5 or any other id the generic layout.
		int layoutId = R.layout.insect_weed_disease;
		switch ((int) templateId) {
		case 1:
		case 2:
		case 3:
			break;
		case 4:
			layoutId = R.layout.crop_condition_template;
			break;
		case 5:
			layoutId = R.layout.other_template;
			break;
		case 6:
			layoutId = R.layout.ndvi_template;
			break;
		case 7:
			layoutId = R.layout.ndviref_template;
			break;
		default:
			layoutId = R.layout.other_template;
			break;

		}
		// The previous layout's views are recycled before the new one replaces them, because each
		// navigation rebuilds the whole content view.
		releaseViewMemory();
		setContentView(layoutId);
		rootViewId = R.id.template_root_view;
		View layout = findViewById(rootViewId);
		
		layout.setBackgroundColor(getResources().getColor(com.welvavex.agcore.R.color.popup_body_bg));
		setupSwipeGesture();
		// Replaces the 40% height set in onCreate with WRAP_CONTENT, so the popup fits the
		// inflated template.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.copyFrom(getWindow().getAttributes()); 
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT; 
		getWindow().setAttributes( params );
		
	
			
		styleTextButton(com.welvavex.agcore.R.id.done_btn, com.welvavex.agcore.R.string.f_done_btn);
		styleTextButton(R.id.discard_btn, com.welvavex.agcore.R.string.f_cancel_btn);
		
		// With three ids and featureIndex 2 the forward button is disabled; at index 0 the back
		// button is. A single id disables both.
		if (featureIds != null && featureIds.length > 0) {
			((TextView) findViewById(R.id.backward_btn)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.backward_btn)).setOnClickListener(this);
			((TextView) findViewById(R.id.forward_btn)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.forward_btn)).setOnClickListener(this);
			if (featureIndex == (featureIds.length - 1)) {
				((TextView) findViewById(R.id.forward_btn)).setEnabled(false);
			}
			if (featureIndex == 0) {
				((TextView) findViewById(R.id.backward_btn)).setEnabled(false);
			}
		}

		flagNameView = (TextView) findViewById(R.id.txt_flagname);
		TemplateItem templateItem = templateManager.findField( getString( R.string.tag_flagname ) );
		if(templateItem != null){
			// The flag name is shown in the header rather than bound as a text field, which is why
			// populateTemplateFields skips that tag.
			flagNameView.setText(templateItem.getValue().toCharArray(), 0, templateItem.getValue().length());
		}
		
		
		
	}
	private void enableCameraButton(boolean enable){
		ImageView imgView = (ImageView)findViewById(R.id.img_camera);
		if(imgView == null){
			DbLog.debug("test", "enableCameraBtn");
		} else{
			imgView.setEnabled(enable);
		}
	}
	private int getCameraButtonLabel(){
		// The camera slot shows a graph label for NDVI forms and a camera label otherwise.
		return flagType == 6 ? com.welvavex.agcore.R.string.f_graph : com.welvavex.agcore.R.string.f_camera_btn;
	}

	/**
	 * Runs on the UI thread after refreshUi. Warnings are suppressed while views are filled, so
	 * intermediate values do not raise NDVI dialogs. Only items marked required are bound, each by
	 * its type. flagType 6 gets one calculation at the end, and warnings are enabled again last.
	 */
	private void populateTemplateFields() {
		
		suppressWarnings = true;
		applyTemplateLayout(flagType);

		LinearLayout header = (LinearLayout)findViewById(R.id.header_bar);
		header.setBackgroundResource( com.welvavex.agcore.R.color.popup_title_grey );
		
		TextView titleTextView = (TextView) findViewById(com.welvavex.agcore.R.id.titletext);
		titleTextView.setText(templateManager.getNameForFlag(flagType));
		titleTextView.setTextColor(getResources().getColor(R.color.welvavex_blue) );


		setButtonIcon(R.id.btn_delete, com.welvavex.agcore.R.string.f_delete_btn);
		setButtonIcon(com.welvavex.agcore.R.id.btn_direction, com.welvavex.agcore.R.string.f_direction_btn);
		setButtonIcon(R.id.btn_move, com.welvavex.agcore.R.string.f_move_flag);
		int labelId = getCameraButtonLabel();
		
		setButtonIcon(R.id.img_camera, labelId);

		if(isHistory && photoUri == null){
			enableCameraButton(false);
		}
		ImageView imgViewCamera = (ImageView) findViewById(R.id.img_camera);		
		if (photoLoader == null && imgViewCamera != null) {
			ContentResolver cr = getContentResolver();
			photoLoader = new PhotoBitmapLoader(getResources(),
					imgViewCamera, cr);
		}
		if(imgViewCamera != null){
			loadPhotoBitmap();	
		}

		updateNdviLabels();
		
		tagNames = templateManager.getFieldNames();
		if (tagNames.size() == 0) {
			return;
		}
		Vector<TemplateItem> items = templateManager.getFields();
				
		TemplateItem templateItem = null;
		for (int elementCounter = 0; elementCounter < items.size(); elementCounter++) {
			templateItem = items.elementAt(elementCounter);
			if (!templateItem.isRequired()) {
				continue;
			}
			String tag = templateItem.getTag();
			String dataSource;
			switch (templateItem.getType()) {
			case kImage:
				bindImageField(tag, templateItem.getValue(), templateItem.getDefaultValue() );
				break;
			case kSingleLineText:
			case kMultiLineText:
				if(!tag.equalsIgnoreCase( getString(R.string.tag_flagname) )){
					bindTextField(tag, templateItem.getValue(), 
							templateItem.getDataSource(), templateItem.getSortOrder());
				}

				break;
			case kPickList:
				// Existing features show their stored value; new ones show the template's default
				// data source.
				if (true == isExistingFeature) {
					dataSource = templateItem.getValue();
				} else {
					dataSource = templateItem.getDataSource();
				}
				setPickListValues(tag, templateItem.getItems(), dataSource);
				break;
			default:
				break;
			}

		}

		// With every field filled, the NDVI result and chart are computed once so an opened form
		// shows current results.
		if(flagType == 6){
			calculateNdvi();
		}
		
		updatePerimeterRow( featureType );
		
		suppressWarnings = false;


	}
	private void refreshAfterUpdate(){
		
		// Only refreshUi runs here, so fields and stored values are reloaded and the layout
		// rebuilt without reloading the templates.
		showProgressDialogRes(com.welvavex.agcore.R.string.Loading);
		// This reuses the load task name but does not check isThreadRunning, so it always schedules
		// a refresh.
		BackgroundTaskRunner.getInstance().runInBackground(SET_TEMPLATE_ATTRIBUTES_TASK, new TaskCallback() {
			
			@Override
			public void onPrepare() {
				
			}
			
			@Override
			public int onExecute() {
				refreshUi();
				return 0;
			}
		});
	}
	
	/**
	 * Reads the last flag type from the default shared preferences, with 5 when none was stored.
	 */
	public static long getSavedFlagType(Context context){
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		long id = prefs.getLong(FLAG_TYPE_EXTRA, 5);
		return id;
	}

	/**
	 * Sets the OK result for a save. A new feature's template is saved first. The extras carry the
	 * name, type, id, photo and position. A move request also records the feature as being edited
	 * and adds FLAG_MOVE_EXTRA.
	 */
	private void buildResultIntent(boolean isMoveRequest) {
		
		if(isExistingFeature == false){
			templateManager.saveTemplate(flagType);
		}
		
		
		Intent intent = new Intent();

		TemplateItem templateItem = templateManager
				.findField( getString(R.string.tag_flagname) );

		if (templateItem != null) {
			intent.putExtra(FLAG_NAME_EXTRA, templateItem.getValue());
		}
		intent.putExtra(FLAG_TYPE_EXTRA, flagType);
		if(isMoveRequest){
			licenseManager.storeEditFeature(featureId);
			intent.putExtra(FLAG_MOVE_EXTRA, true);
		}

		intent.putExtra(FEATURE_ID_EXTRA, featureId);
		intent.putExtra(IMAGE_URI_EXTRA, photoUri);
		intent.putExtra(FEATURE_TYPE_EXTRA, featureType);
		intent.putExtra(LAT_EXTRA, latitude);
		intent.putExtra(LON_EXTRA, longitude);			

		setResult(RESULT_OK, intent);
	}
	/**
	 * Three outcomes: a saved feature (OK with data), a removal requested during the save
	 * (CANCELED with remove=true), or no save at all (CANCELED without data).
	 */
	private void finishWithResult( final boolean isMoveRequest ){

		if (true == isSaving) {
			
			if (false == isRemoveRequested) {
				buildResultIntent( isMoveRequest );
			} else {
				Intent intent = new Intent();
				intent.putExtra(REMOVE_FLAG_EXTRA, true);
				intent.putExtra(FEATURE_TYPE_EXTRA, featureType);
				intent.putExtra(FEATURE_ID_EXTRA, featureId);
	
				setResult(RESULT_CANCELED, intent);
			}
		} else {
			setResult(RESULT_CANCELED, null);
		}

		finish();
	}
	/**
	 * Returns two entries: the feature image URL on the session's scheme and host, and a cache
	 * file in the "Flags" directory named by the URL's decimal hashCode, which can be negative,
	 * such as "-12345".
	 */
	public static String[] getImageUrlAndCachePath(Session session, Context context, String photoPath) {
		String imageURI = String.format(
				"%s://%s/FarmResources/v1/FieldFeatures/%s/FeatureImage",
				session.getScheme(), session.getHost(), photoPath);
				
		String[] urlAndPath = new String[2];
		urlAndPath[0] = imageURI;
		final File dir = DiskCache.getCacheDirectory(context, "Flags");
		String flagId = String.valueOf( imageURI.hashCode() );
		File imgPath = new File(dir, flagId);

		urlAndPath[1] = imgPath.getAbsolutePath();

		return urlAndPath;
	}
	
	private void downloadImageIfNeeded(){
		// Only history photos that are not NDVI charts are fetched from the server.
		// historyImageUri is set even when the file is already cached, and the download starts
		// only when it is missing, with the camera icon as placeholder.
		if (isHistory && photoUri != null && photoUri.trim().length() != 0
				&& flagType != 6) {
			String[] urlAndPath = getImageUrlAndCachePath(prefs, this, photoUri);
			String imageURI = urlAndPath[0];
			String imgAbsolutePath = urlAndPath[1];
			File imgPath = new File(imgAbsolutePath);
			historyImageUri = Uri.fromFile(imgPath).toString();

			final File dir = DiskCache.getCacheDirectory(this, "Flags");
			
			if (!imgPath.exists()) {
				ImageLoader.getInstance(getApplicationContext(),
						prefs.getTicket()).load(imageURI,
						(ImageView) findViewById(R.id.img_camera), -1, dir,
						cameraDrawable, null);
					
				
				}
		}
	}

	private void loadPhotoBitmap() {

		InputStream is = null;
		TemplateItem templateItem = templateManager.findField( 
				getString(R.string.tag_image) );

		if (photoUri != null) {
			enableCameraButton(true);
			downloadImageIfNeeded();
			if (templateItem != null) {
				templateItem.setValue(photoUri);
			}
			Bitmap bitmap;

			try {
				String path = photoUri;
				if (isHistory && flagType != 6) {
					path = historyImageUri;
				}

				Uri imageUri = Uri.parse(path);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes every eighth pixel in each direction, so a 4000x3000 photo becomes
				// 500x375 (1/64 of the memory) for the thumbnail.
				options.inSampleSize = 8;
				is = getContentResolver().openInputStream(imageUri);
				// The orientation is read from the file path and applied after decoding, so
				// portrait shots do not appear sideways.
				int orientation = PhotoBitmapLoader.getOrientation(imageUri.getPath());
				Bitmap photoBitmap = BitmapFactory.decodeStream(is, null,
						options);

				bitmap = PhotoBitmapLoader.rotate(photoBitmap, orientation);
				
				photoLoader
						.setImageView((ImageView) findViewById(R.id.img_camera));
				photoLoader.setImage(imageUri, bitmap);
				photoLoader.display();
				
				
			} catch (Exception e) {
				clearCameraIcon();
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				showToastRes(R.string.photo_error);
				clearCameraIcon();
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Without a photo the placeholder is shown and the image field is emptied, so the
			// saved value stays in step with the screen.
			clearCameraIcon();
			
			if (templateItem != null) {
				templateItem.setValue("");
			}
		}
	}
	private void clearCameraIcon(){
		ImageView imgView = (ImageView)findViewById(R.id.img_camera);
		if(imgView != null){
			Drawable icon = createButtonDrawable(getCameraButtonLabel());
			imgView.setImageDrawable(icon);
			// History and NDVI forms have nothing to open behind the placeholder, so the button is
			// disabled.
			if(isHistory || flagType == 6){
				imgView.setEnabled(false);
			}
		}
	}

	@Override
	public int getRootViewId() {
		return rootViewId;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseViewMemory();
	}

	private void releaseViewMemory() {
		// Recycling needs a layout; the garbage collector is requested either way.
		if (getRootViewId() > 0) {
			View rootView = findViewById(getRootViewId());
			if (rootView != null) {
				recycleView(rootView);
			}
			System.gc();
		}
		System.gc();
		System.runFinalization();
		System.gc();
	}

	/**
	 * Walks the tree depth-first, detaching background drawable callbacks so drawables do not keep
	 * views alive, then empties each group. AdapterView subclasses throw
	 * UnsupportedOperationException from removeAllViews, so that exception is caught and ignored.
	 */
	private void recycleView(View v) {
		if (v.getBackground() != null) {
			v.getBackground().setCallback(null);
			v.setBackgroundDrawable(null);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				recycleView(((ViewGroup) v).getChildAt(i));
			try {
				((ViewGroup) v).removeAllViews();
			} catch (UnsupportedOperationException e) {
			}

		}
	}

	/**
	 * Pushes each item's tag and current value into the manager, walking from the last item to the
	 * first. The reference NDVI value is then handed to setNdviRef as well.
	 */
	private void saveUiElementsToTemplate() {


		if(templateManager == null){
			return;
		}
		
		Vector<TemplateItem> vecUiElements = templateManager.getFields();
		if ( vecUiElements == null ){
			DbLog.debug(TAG, "vecUiElements null");
			return;
		}
		int nCount = vecUiElements.size();
		if ( nCount <= 0 ){
			DbLog.debug(TAG, "vecUiElements size <= 0");
			return;
		}

		TemplateItem templateItem = null;


		for(int i = nCount-1; i >= 0; i--)
		{
			templateItem = vecUiElements.get(i);
			
			if(templateItem != null){

				String uiElemName = templateItem.getTag();
				String value = templateItem.getValue();

				templateManager.updateField(uiElemName, value, templateItem);
				
			}

		}
		
		TemplateItem templateItem1 = templateManager.findField( getString(R.string.tag_ndvi_ref) );
		if(null != templateItem1){
			templateManager.setNdviRef(templateItem1.getValue());
		}

	}

	/**
	 * For each item, finds the view with the item's tag under the template root and copies its
	 * trimmed text into the item. Items without a matching view keep their value. EditText is
	 * checked first, although it is also a TextView.
	 */
	private void readUiElementsFromViews() {

		if(templateManager == null){
			return;
		}
		
		Vector<TemplateItem> vecUiElements = templateManager.getFields();
		if ( vecUiElements == null ){
			return;
		}

		
		
		TemplateItem templateItem = null;
		Iterator<TemplateItem> iVec = vecUiElements.iterator();
		while(iVec.hasNext())
		{
			templateItem = iVec.next();
			
			if(templateItem == null){

				continue;
			}

			String uiElemName = templateItem.getTag();
			LinearLayout rootViewParent = (LinearLayout) findViewById(R.id.template_root_view);
			if(rootViewParent == null){
				continue;
			}
			
			View v = rootViewParent.findViewWithTag(uiElemName);
			if (v instanceof EditText) {
				EditText etView = (EditText)v;
				String value = etView.getText().toString().trim();
				templateItem.setValue(value);

			} else if (v != null && v instanceof TextView) {
				TextView txtView = (TextView)v;
				String value = txtView.getText().toString().trim();
				templateItem.setValue(value);
			}
		

		}
		
	}
	
	/**
	 * Clears old results (which also deletes the previous chart file), then validates reference,
	 * non-reference, soil, NUE and max yield in that order; the first failure returns false. Nper
	 * is parsed as a decimal and conversion as an integer, each 0 when blank. A NaN flat yield or
	 * a non-positive rate clears the results. The finally block re-enables warnings, so only the
	 * next user edit can show dialogs.
	 */
	private boolean calculateNdvi(){
		boolean status = false; 
		try{
			
			clearNdviResults();
	
			double[] refArr = new double[1];
			if(!validateRefNdvi(refArr)){
				return status;
			}
			double ndviRef = refArr[0];
			if(!validateNonRefNdvi()){
				return status;
			}
			double ndviNonRef = getDoubleFromField(R.id.txt_ndvi_nonref);
			if(!validateSoilNdvi()){
				return status;
			}
			double ndviSoil = getDoubleFromField(R.id.txt_navi_soil);
			if(!validateNueNdvi()){
				return status;
			}
			double ndviNue = getDoubleFromField(R.id.txt_navi_nue);
			if(!validateMaxYield()){
				return status;
			}
			double ndviMaxYield = getDoubleFromField(R.id.txt_navi_max_yield);
			
			TemplateItem templateNperItem = templateManager.findField(getString(R.string.tag_ndvi_nper));
			
			double ndviNPer = 0;
					
			if(templateNperItem == null || templateNperItem.getValue() == null || templateNperItem.getValue().length() == 0){
				
			} else{
				ndviNPer = Double.parseDouble(DateFormatter.normalizeDecimal(templateNperItem.getValue()));
			}
			
			TemplateItem conversionTemplateItem = templateManager.findField(getString(R.string.tag_ndvi_conv));
			
			int ndviConv = 0;
					
			if(conversionTemplateItem == null || conversionTemplateItem.getValue() == null || conversionTemplateItem.getValue().length() == 0){
				
			} else{
				ndviConv = Integer.parseInt(conversionTemplateItem.getValue());
			}
			

			NitrogenModel model = new NitrogenModel(ndviRef, ndviNonRef, ndviSoil, ndviNue, ndviMaxYield, ndviConv, ndviNPer);
			ndviResult = model.calculate();
			
			if(Double.isNaN(model.flatYield)){
				clearNdviResults();
				return status;
			}
			
			cancelToast() ;
			DbLog.debug("UI", model.toString());
			if(ndviResult == null || ndviResult.rate <= 0){
				
				clearNdviResults();
				return status;
			}
	
			TextView textView = (TextView) findViewById(R.id.txtresponseindex);
			if (textView != null) {
				// Ratio shown with up to two decimals, for example 1.236 becomes "1.24" and 2.0
				// becomes "2".
				DecimalFormat decimalFormat = new DecimalFormat("#.##");
				textView.setText(decimalFormat.format(ndviResult.ratio));
				
			}
			TextView textView2 = (TextView) findViewById(R.id.txtnrate);
	
			if (textView2 != null) {

				// Rate shown with one decimal under DecimalFormat's default half-even rounding, so
				// 87.25 becomes "87.2".
				DecimalFormat decimalFormat1 = new DecimalFormat("###.#");
				textView2.setText(decimalFormat1.format(ndviResult.rate));
				
				DbLog.debug("UI", " txtnrate :" + textView2.getText().toString());
			}
			String curType = null;
	
			TextView txtUnit = (TextView)findViewById(R.id.unitdisplay); 
			
			if(txtUnit != null){
				txtUnit.setVisibility(View.VISIBLE);
				curType = txtUnit.getText().toString();
	
			}
	
	
			// The N rate unit and the yield unit items both receive the unit label text shown on
			// screen.
			TemplateItem nrateUnitItem = templateManager.findField( getString(R.string.tag_ndvi_nrateunit) );
			if(nrateUnitItem != null){
				nrateUnitItem.setValue(curType);
			}
			TemplateItem yieldUnitItem = templateManager.findField( getString(R.string.tag_ndvi_yieldunit) );
			if(yieldUnitItem != null){
				yieldUnitItem.setValue(curType);
			}
			
			NDVIChartsView chart1 = (NDVIChartsView)findViewById(R.id.charts);
			
	
	
			if (chart1 != null) {
				
				// The chart is drawn, saved as a JPEG that becomes photoUri, and shown in the
				// camera slot.
				chart1.setData(ndviResult, ndviNonRef, model.flatYield);
				
				// drawing bitmap and getting chart in imageview
				
				updateNdviChart();
	
				loadPhotoBitmap();
	
			}
			status = true;
			
		} finally{
			
			if(suppressWarnings){
				suppressWarnings = false;
			}
		}
		return status;
	}
	
	

	
	/**
	 * Blanks the index and rate views and hides the unit, then deletes the chart file and reloads
	 * the camera slot, which shows the placeholder because photoUri is now null.
	 */
	private void clearNdviResults(){
		
		TextView textView = (TextView) findViewById(R.id.txtresponseindex);

		if (textView != null) {
			textView.setText("");
		}

		TextView textView2 = (TextView) findViewById(R.id.txtnrate);
		if (textView2 != null) {
			textView2.setText("");
		}

		TextView txtUnit = (TextView) findViewById(R.id.unitdisplay);
		if (txtUnit != null) {
			txtUnit.setVisibility(View.GONE);
		}

		deleteTempPhoto();
		loadPhotoBitmap();
	}

	
	/**
	 * Linear search of the manager's attribute records by name. Returns null when there is no
	 * manager, no record list, or no match.
	 */
	private AttributeInfo findElementByTag(String tagValue) {
		if (templateManager == null) {
			return null;
		}

		List<AttributeInfo> attributesArr = templateManager
				.getRecords();
		if (attributesArr == null) {
			return null;
		}

		for (AttributeInfo attributeInfo : attributesArr) {
			if (attributeInfo == null) {
				continue;
			}

			String name = attributeInfo.getName();
			if (name.equals(tagValue)) {
				return attributeInfo;
			}
		}

		return null;
	}
	
	private void attachEditListeners(LinearLayout rootViewParent, String tag) {
		
		long flag_id = flagType;
		
		if (rootViewParent == null || templateManager == null) {
			return;
		}
		
		// Listeners are attached only on NDVI forms (flag types 6 and 7); reference forms show
		// warnings from the start.
		if(flag_id > 7 || flag_id < 6){
			return;
		}
		
		if(flag_id == 7){
			suppressWarnings = false;
		}
		
		View v = rootViewParent.findViewWithTag(tag);
		if(v == null){
			return;
		}
		if (v instanceof EditText) {
			EditText etView = (EditText)v;
			if(etView != null){
				// Each change reposts the debounced runnable, so only the last edit within a
				// second leads to a run.
				etView.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						
					}
					
					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
						
					}
					
					@Override
					public void afterTextChanged(final Editable s) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
									handler.removeCallbacks(autoSaveRunnable);
									handler.postDelayed(autoSaveRunnable, 1000);	
								

							}
						});
						
					}
				});
				
				etView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Leaving a field validates it with its tag; gaining focus records the box
						// so the keyboard can be hidden on pause.
						if(hasFocus == false){
							validateField(v.getTag());
						} else{
							focusedEditText = (EditText)v;
						}
					}
				});
				
				if(etView instanceof KeyboardDetectorEditText){
					((KeyboardDetectorEditText)etView).setKeyboardDetectorListener(new KeyboardDetectorListener() {
						
						@Override
						public void onValueChanged(Object tag) {
							if(tag != null){
								// Warnings are shown for keyboard-confirmed values unless a
								// discard is in progress. That one validation stays silent and the
								// discard flag is cleared afterwards.
								if(isDiscarding == false){
									suppressWarnings = false;
								}
								
								
								validateField(tag);
								
								if(isDiscarding){
									isDiscarding = false;
								}
							}
							
							
						}

						@Override
						public void onCancel() {
							
						}
					});
					
					etView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if(actionId == EditorInfo.IME_ACTION_DONE ){
								validateField(v.getTag());
							}
							// Returning false keeps the default Done handling, such as closing the
							// keyboard, after validation.
							return false;
						}

					
					});			
					
				}
			}
		
		}

	}
	
	/**
	 * On NDVI forms, deletes the previous chart file, then renders the chart at its computed size
	 * and saves it as a JPEG named with jobId. Its file URI becomes photoUri and the image field's
	 * value.
	 */
	private void updateNdviChart(){

		if (flagType == 6) {
			NDVIChartsView chart1 = (NDVIChartsView) findViewById(R.id.charts);

			deleteTempPhoto();
			if (chart1 == null) {
				DbLog.warn(TAG, " NDVIChartsView is null");
			} else {

				chart1.setCharWidthHeight(this);

				String imagePath = chart1.saveChartAsJpeg(jobId);

				photoUri = Uri.fromFile(new File(imagePath)).toString();

				TemplateItem templateItem = templateManager
						.findField( getString(R.string.tag_image) );

				if (photoUri != null) {
					if (templateItem != null) {
						templateItem.setValue(photoUri);
					}
				} else {

					if (templateItem != null) {
						templateItem.setValue("");
					}
				}
			}
		}
	}
	/**
	 * The max yield label and the unit text follow the units chosen in settings.
	 */
	private void updateNdviLabels(){
		
		if(flagType == 6){
			
			TextView txtView = (TextView)findViewById(R.id.lbl_ndvi_max_yield);
			if(txtView != null){
				txtView.setText(String.format(getString(R.string.ndvi_max_yield), ScoutSettingsActivity.getBushelsPerAcreLabel(this)));
			}

		    TextView txtDisplayUnit = (TextView)findViewById(R.id.unitdisplay);
				
				if(txtDisplayUnit != null){
					txtDisplayUnit.setText(ScoutSettingsActivity.getPoundsPerAcreLabel(this));
			}
			
		}
	}
	
	
	/**
	 * Reads the reference NDVI box. When ndviRefArr is given, its first slot receives the parsed
	 * value. The allowed range comes from the attribute record, with the minimum in its
	 * description and the maximum in its unit. With "0.6" and "0.95" there, an entry of 0.5 fails
	 * and the message shows "0.6" and "0.95". Without a record both limits are 0. A missing box
	 * counts as valid.
	 */
	private boolean validateRefNdvi(double[] ndviRefArr) {
		double minValue = 0;
		double maxValue = 0;
		EditText ndviRefEditView = (EditText) findViewById(R.id.txt_ndvi_ref);
		if (ndviRefEditView != null) {

			String ndviRef = ndviRefEditView.getText().toString().trim();

			if (ndviRef.length() == 0 || !isNumeric(ndviRef)) {
				if (!suppressWarnings) {
					showAlertDialogRes(DIALOG_EIGHTH,
							com.welvavex.mobile.android.R.string.error,
							R.string.ndvi_warning_ref_enter,
							com.welvavex.mobile.android.R.string.ok);
				}
				return false;
			}
			ndviRef = DateFormatter.normalizeDecimal(ndviRef);
			double doubleRef = Double.parseDouble(ndviRef);
			
			if(ndviRefArr != null && ndviRefArr.length != 0){
				ndviRefArr[0] = doubleRef;
			}

			AttributeInfo attributeInfo = findElementByTag(getString(R.string.tag_ndvi_ref));

			if (attributeInfo != null) {
				minValue = Double.parseDouble(attributeInfo.getDescription());

				maxValue = Double.parseDouble(attributeInfo.getUnit());

			}

			if (doubleRef < minValue || doubleRef > maxValue) {

				String message = String.format(getString(R.string.ndvi_warning_ref), formatNumber(minValue),
						formatNumber(maxValue));
				
				if(!suppressWarnings){
					showAlertDialog(DIALOG_EIGHTH,
							com.welvavex.mobile.android.R.string.error, message,
							com.welvavex.mobile.android.R.string.ok);	
				}
				
				return false;

			}


		}
		return true;
	}
	
	/**
	 * Formats a limit with up to two decimals and no trailing zeros: 0.950 becomes "0.95", 1.0
	 * becomes "1".
	 */
	private String formatNumber(double value){
		return new DecimalFormat("#.##").format(value);
	}

	private boolean isNumeric(String text) {

		if (text.length() == 1) {
			return Character.isDigit(text.charAt(0));
		}
		return true;
	}
	
	/**
	 * Same range check as the reference value, plus a rule that the reference must exceed the
	 * non-reference value. Equal values such as 0.8 and 0.8 fail. A reference of -1 means it could
	 * not be read, and then the order check is skipped.
	 */
	private boolean validateNonRefNdvi() {

		
		double minValue = 0;
		double maxValue = 0;

		double refValue = getDoubleFromField(R.id.txt_ndvi_ref);

		EditText nonRefEditView = (EditText) findViewById(R.id.txt_ndvi_nonref);

		if (nonRefEditView != null) {

			String nonRef = nonRefEditView.getText().toString().trim();

			if (nonRef.length() == 0 || !isNumeric(nonRef)) {
				if (!suppressWarnings) {
					showAlertDialogRes(DIALOG_NINTH,
							com.welvavex.mobile.android.R.string.error,
							R.string.ndvi_warning_non_enter,
							com.welvavex.mobile.android.R.string.ok);

				}
				return false;
			}

			nonRef = DateFormatter.normalizeDecimal(nonRef);
			double doubleNonRef = Double.parseDouble(nonRef);
			AttributeInfo attributeInfo = findElementByTag(getString(R.string.tag_ndvi_non));

			if (attributeInfo != null) {
				minValue = Double.parseDouble(attributeInfo.getDescription());

				maxValue = Double.parseDouble(attributeInfo.getUnit());

			}

			if (doubleNonRef < minValue || doubleNonRef > maxValue) {

				String message = String.format(getString(R.string.ndvi_warning_non), formatNumber(minValue),
						formatNumber(maxValue));
				
				if(!suppressWarnings){
					showAlertDialog(DIALOG_NINTH,
							com.welvavex.mobile.android.R.string.error, message,
							com.welvavex.mobile.android.R.string.ok);
				}
				
				return false;

			}
			

			// getDoubleFromField returns -1 for a missing or blank reference box, which is why -1
			// skips this comparison.
			if ( refValue != -1 && refValue <= doubleNonRef) {
				if (!suppressWarnings) {
					showAlertDialogRes(DIALOG_FOURTEENTH,
							com.welvavex.mobile.android.R.string.error,
							R.string.ndvi_fp_less, com.welvavex.mobile.android.R.string.ok);

				}
				return false;
			}

		}
		return true;
	}
	/**
	 * Range check as above, plus a rule that soil must be below the non-reference value, which is
	 * skipped when that value is -1.
	 */
	private boolean validateSoilNdvi() {

		
		double minValue = 0;
		double maxValue = 0;

		double nonRefValue = getDoubleFromField(R.id.txt_ndvi_nonref);

		EditText soilEditView = (EditText) findViewById(R.id.txt_navi_soil);

		if (soilEditView != null) {

			String soil = soilEditView.getText().toString().trim();

			if (soil.length() == 0 || !isNumeric(soil)) {
				if (!suppressWarnings) {
					showAlertDialogRes(DIALOG_TENTH,
							com.welvavex.mobile.android.R.string.error,
							R.string.ndvi_warning_soil_enter,
							com.welvavex.mobile.android.R.string.ok);

				}
				return false;
			}

			soil = DateFormatter.normalizeDecimal(soil);

			double doubleSoil = Double.parseDouble(soil);
			
			AttributeInfo attributeInfo = findElementByTag(getString(R.string.tag_ndvi_soil));

			if (attributeInfo != null) {
				minValue = Double.parseDouble(attributeInfo.getDescription());

				maxValue = Double.parseDouble(attributeInfo.getUnit());

			}

			if (doubleSoil < minValue || doubleSoil > maxValue) {

				String message = String.format(getString(R.string.ndvi_warning_sail), formatNumber(minValue),
						formatNumber(maxValue));
				
				if(!suppressWarnings){
					showAlertDialog(DIALOG_TENTH,
							com.welvavex.mobile.android.R.string.error, message,
							com.welvavex.mobile.android.R.string.ok);
				}
				
				return false;

			}
			
			

			if ( nonRefValue != -1 && nonRefValue <= doubleSoil) {
				if (!suppressWarnings) {
					showAlertDialogRes(DIALOG_FIFTEENTH,
							com.welvavex.mobile.android.R.string.error,
							R.string.ndvi_soil_less, com.welvavex.mobile.android.R.string.ok);

				}
				return false;
			}


		}
		return true;
	}
	
	/**
	 * The text is normalized to the decimal format used for parsing before the empty check.
	 */
	private boolean validateNueNdvi() {

	
		double minValue = 0;
		double maxValue = 0;
		EditText nue_NdviEditView = (EditText) findViewById(R.id.txt_navi_nue);
		if (nue_NdviEditView != null) {

			String nue_Ndvi = nue_NdviEditView.getText().toString().trim();

			nue_Ndvi = DateFormatter.normalizeDecimal(nue_Ndvi);
			if (nue_Ndvi.length() == 0 || !isNumeric(nue_Ndvi)) {
				if (!suppressWarnings) {
					showAlertDialogRes(DIALOG_ELEVENTH,
							com.welvavex.mobile.android.R.string.error,
							R.string.ndvi_warning_nue_enter,
							com.welvavex.mobile.android.R.string.ok);

				}
				return false;
			}

			double doubleNueNDVI = Double.parseDouble(nue_Ndvi);

			AttributeInfo attributeInfo = findElementByTag(getString(R.string.tag_ndvi_nue));

			if (attributeInfo != null) {
				minValue = Double.parseDouble(attributeInfo.getDescription());

				maxValue = Double.parseDouble(attributeInfo.getUnit());

			}

			if (doubleNueNDVI < minValue || doubleNueNDVI > maxValue) {

				String message = String.format(getString(R.string.ndvi_warning_nue), formatNumber(minValue),
						formatNumber(maxValue));
				
				if(!suppressWarnings){
					showAlertDialog(DIALOG_ELEVENTH,
							com.welvavex.mobile.android.R.string.error, message,
							com.welvavex.mobile.android.R.string.ok);
				}
				
				return false;

			}

		}
		return true;
	}
	
	/**
	 * Accepts only a value greater than zero; there is no upper bound here.
	 */
	private boolean validateMaxYield() {

	
		EditText maxYieldEditView = (EditText) findViewById(R.id.txt_navi_max_yield);
		if (maxYieldEditView != null) {

			String maxYield = maxYieldEditView.getText().toString().trim();

			maxYield = DateFormatter.normalizeDecimal(maxYield);
			
			if (maxYield.length() == 0 ||
					!(Double.parseDouble(maxYield) > 0) || !isNumeric(maxYield)) {
				if (!suppressWarnings) {
					showAlertDialogRes(DIALOG_TWELFTH,
							com.welvavex.mobile.android.R.string.error,
							R.string.ndvi_warning_maxyeild,
							com.welvavex.mobile.android.R.string.ok);

				}
				return false;
			}

			double doubleMaxYield = Double.parseDouble(maxYield);


		}
		return true;
	}
	
	

	/**
	 * Returns the parsed number, or -1 when the box is missing, blank or not parseable. Callers
	 * use -1 as "no value" and compare against it.
	 */
	private double getDoubleFromField(int editFieldId){
		
		double doubleVal = -1;
		
		try{
			EditText number_Ndvi_EditView = (EditText) findViewById(editFieldId);
			if (number_Ndvi_EditView != null) {
	
				String nonRef = number_Ndvi_EditView.getText().toString().trim();
	
				if (nonRef.length() != 0 && isNumeric(nonRef)) {
					doubleVal = Double.parseDouble(DateFormatter.normalizeDecimal(nonRef));
	
				}
	
			}
		} catch(NumberFormatException e){
			e.printStackTrace();
		}
		
		return doubleVal;
	}
	
	/**
	 * Validates one field by its tag. Reference and non-reference fields also check the order
	 * against the next field down, where 0 for that field means not yet entered. A valid field
	 * recalculates silently; an invalid one clears the results. Tags with no branch count as
	 * invalid.
	 */
	private boolean validateField(Object tag){
		
		boolean isValid = false;
		
		if(tag != null){

			if(tag.equals(getString(R.string.tag_ndvi_ref))){
				
				if(templateManager != null){
					// Reference NDVI forms always show warnings for this field.
					if(flagType == 7){
						suppressWarnings = false;
					}
				}
				
				isValid = validateRefNdvi(null);
				
				if(isValid){
					double nonRefValue = getDoubleFromField(R.id.txt_ndvi_nonref);
					double refValue = getDoubleFromField(R.id.txt_ndvi_ref);
					
					if (nonRefValue != 0 && refValue != -1 && refValue < nonRefValue) {
						isValid = false;
						if(!suppressWarnings){
							showAlertDialogRes(DIALOG_THIRTEENTH,
									com.welvavex.mobile.android.R.string.error,
									R.string.ndvi_ref_great, com.welvavex.mobile.android.R.string.ok);
							return isValid;	
						}
						
				
					}
				}
				
				
			} else if(tag.equals(getString(R.string.tag_ndvi_non))){
				
				isValid = validateNonRefNdvi();
				
				if(isValid){
					
					double soilValue = getDoubleFromField(R.id.txt_navi_soil);
					double nonRefValue = getDoubleFromField(R.id.txt_ndvi_nonref);
					
					if (soilValue != 0 && nonRefValue != -1 && nonRefValue < soilValue) {
						isValid = false;
						if(!suppressWarnings){
							showAlertDialogRes(DIALOG_FOURTEENTH,
									com.welvavex.mobile.android.R.string.error,
									R.string.ndvi_nref_great, com.welvavex.mobile.android.R.string.ok);
							return isValid;
						}
										
					}
				}
				
			} else if(tag.equals(getString(R.string.tag_ndvi_soil))){
				isValid = validateSoilNdvi();
			} else if(tag.equals(getString(R.string.tag_ndvi_nue))){
				isValid = validateNueNdvi();
			} else if(tag.equals(getString(R.string.tag_ndvi_max_yield))){
				isValid = validateMaxYield();
			}
	
		}
		
		if(isValid){
			suppressWarnings = true;
			calculateNdvi(); 
		} else{
			clearNdviResults();
		}
		
		return isValid;
	}
	

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The decor view's hit rectangle is the popup's bounds. A touch-down outside it asks to
		// delete an unsaved or new entry and consumes the touch; in edit mode it just closes the
		// popup.
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);

		if (!dialogBounds.contains((int) event.getX(), (int) event.getY())
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			
			if(!isEditMode){

				showAlertDialogRes(99,
						R.string.attr_pg_feat_del,
						R.string.attr_pg_feat_del_msg, R.string.Yes,
						R.string.No);
				return true;
				
			} else{
				finish();
			}
		}

		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Returns OK with the feature id and the move flag, and records the feature as being edited,
	 * so the caller can start dragging it on the map.
	 */
	private void moveFlag(){
		trackEvent(getString(R.string.ScoutCategory_FieldFeature), 
				getString(com.welvavex.agcore.R.string.CommonAction_Move),
				getFeatureKey(featureType, (int) flagType));
		Intent intent = new Intent();
		intent.putExtra(FEATURE_ID_EXTRA, featureId);
		licenseManager.storeEditFeature(featureId);
		intent.putExtra(FLAG_MOVE_EXTRA, true);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private Drawable createButtonDrawable(int labelId){
		
		// All buttons share the outer size. The label text size depends on the label: camera and
		// graph, delete, or the default for all other labels.
		int outer = (int) getResources().getDimension(com.welvavex.agcore.R.dimen.action_outer_icon);
		int inner;
		switch (labelId) {
		case com.welvavex.agcore.R.string.f_camera_btn:
		case com.welvavex.agcore.R.string.f_graph:
			inner = (int) getResources().getDimension(R.dimen.photo_txt_size);
			break;
		case com.welvavex.agcore.R.string.f_delete_btn:
			inner = (int)getResources().getDimension(R.dimen.delete_circle_txt);
			break;
		default:
			inner = (int) getResources().getDimension(com.welvavex.agcore.R.dimen.dealer_circle_txt);
			break;
		} 
		int border = (int)getResources().getDimension(com.welvavex.agcore.R.dimen.circle_border_width);
		return createButtonDrawable(labelId, outer, outer, inner, getAppTypeface(), 
				getResources().getColor(R.color.welvavex_blue), 
				getResources().getColor(android.R.color.white), 
				Color.TRANSPARENT,
				true, border, 0, 2, getResources().getColor(R.color.welvavex_yellow), 
				getResources().getColor(R.color.others_blue), getResources().getColor(com.welvavex.agcore.R.color.grey_03), 0);
	}
	
	/**
	 * Loads the flag record for the id as feature type 4, overwrites type, id, position and photo
	 * from it, and reloads the form. loadTemplateAttributes then runs from this background task
	 * and is skipped if a load is still running.
	 */
	private void fetchFlagInfo(final long flagId) {
		BackgroundTaskRunner.getInstance().runReplacing(
				"Flag  info fetcher", new TaskCallback() {

					@Override
					public void onPrepare() {

					}

					@Override
					public int onExecute() {
						// It's Flag
						final org.osmdroid.views.overlay.FlagRecord flagInfo = AgDatabase
								.getInstance(getApplicationContext()).getFlagInfo(
										flagId, 4);
						
						
						flagType = flagInfo.flagType;
						featureId = flagInfo.featureId;
						latitude = flagInfo.latitude;
						longitude = flagInfo.longitude;
						photoUri = flagInfo.photoPath;
						

						loadTemplateAttributes();

						return 0;
					}
				}, true);
	}
	
	private void setupSwipeGesture(){
		View root = findViewById(R.id.template_root_view);
		final GestureDetectorCompat detector = new GestureDetectorCompat(this, new SwipeGestureListener(this));
		root.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Returns the inverse of the detector's answer, so events the detector reports as
				// unhandled are marked consumed by the root view.
				boolean result = !detector.onTouchEvent(event);
				
				return result;
			}
		});
	}
	
	@Override
	protected String getScreenName() {
		return isHistory ? 
				getString(R.string.ScoutScreen_ScoutHistoryView) : 
					getString(R.string.ScoutScreen_ScoutDataView);
	}
	private void showPreviousFeature(){
		// Stops at the first entry; the index changes before the fetch, so the buttons reflect it
		// after the layout is rebuilt.
		if (featureIndex > 0) {
			// Previous
			featureIndex--;
			long flagId = featureIds[featureIndex];
			fetchFlagInfo(flagId);
		}
	}
	private void showNextFeature(){
		// Stops at the last entry of featureIds.
		if (featureIndex != (featureIds.length - 1)) {
			// Next
			featureIndex++;
			long flagId = featureIds[featureIndex];
			fetchFlagInfo(flagId);
		}
	}
	
	/**Gesture detector that triggers move to previous or next flag when swiped left or right */
	private static class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_LIMIT = 250;
		/**
		 * A fling counts when it moves more than 60 px horizontally at more than 100 px/s. For
		 * example, from x 300 to x 200 is 100 px leftward and shows the next flag; the reverse
		 * shows the previous one.
		 */
		private static final int SWIPE_DISTANCE = 60;
		private static final int SWIPE_VELOCITY = 100;
		final XMLToUITemplatingActivity activity;
		 
	    public SwipeGestureListener(XMLToUITemplatingActivity activity) {
	    	this.activity = activity;
	    }
	 
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        // Any exception, such as a missing start event, is swallowed so a bad fling cannot
	        // crash the popup. Returning false leaves the event unconsumed.
	        try {
	        	DbLog.debug("test", "onFling");
	            if (e1.getX() - e2.getX() > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
	                // Swipe from right to left
	            	activity.showNextFeature();
	            } else if (e2.getX() - e1.getX() > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
	                // Swipe from left to right
	            	activity.showPreviousFeature();
	            }
	            
	        } catch (Exception e) {
	        }
	        return false;
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys match the ones restoreState reads, so a saved state restores exactly like the
		// launch extras.
		outState.putLong("jobid", jobId);
		outState.putBoolean(HISTORY_EXTRA, isHistory);
		outState.putLong(FLAG_TYPE_EXTRA, flagType);
		outState.putInt("jobtype", jobType);
		outState.putLong(FEATURE_ID_EXTRA, featureId);
		outState.putDouble(LAT_EXTRA, latitude);
		outState.putDouble(LON_EXTRA, longitude);
		outState.putBoolean(EDIT_MODE_EXTRA, isEditMode);
		outState.putString(IMAGE_URI_EXTRA, photoUri);
		outState.putInt(FEATURE_TYPE_EXTRA, featureType);
		outState.putLongArray(FEATURE_ID_LIST_EXTRA, featureIds);

	}
	
	@Override
	public void onRestoreInstanceState(Bundle bundle){
		super.onRestoreInstanceState(bundle);
		restoreState(bundle);
		DbLog.debug("test", "onRestoreInstanceState-dLat = " + latitude);
	}
	
	private void restoreState(Bundle bundle){
		jobId = bundle.getLong("jobid");
		isHistory = bundle.getBoolean(HISTORY_EXTRA);
		// Bundle.getLong returns 0 for a missing key, so only an explicit -1 ends the activity
		// here.
		flagType = bundle.getLong(FLAG_TYPE_EXTRA);
		if (flagType == -1) {
			DbLog.debug(TAG, "lFabTemplateId = " + flagType);
			finish();
		} else{
			jobType = bundle.getInt("jobtype");
			featureId = bundle.getLong(FEATURE_ID_EXTRA);
			latitude = bundle.getDouble(LAT_EXTRA);
			longitude = bundle.getDouble(LON_EXTRA);
			isEditMode = bundle.getBoolean(EDIT_MODE_EXTRA);
			photoUri = bundle.getString(IMAGE_URI_EXTRA);
			featureType = bundle.getInt(FEATURE_TYPE_EXTRA);
			// History always loads templates for job type 2, whatever the extras say.
			if(isHistory){
				jobType = 2;
			}
			featureIds = bundle.getLongArray(FEATURE_ID_LIST_EXTRA);
			// Called from both onCreate and onRestoreInstanceState; the task-name guard in
			// loadTemplateAttributes skips the second load while the first is still running.
			loadTemplateAttributes();
		}
		
	}

	/**
	 * Runs on the load thread for non-flag features. Boundaries and areas (1, 2) format the
	 * feature's site id as an amount; lines (3) format its area id as a distance. A null id counts
	 * as 0, and a missing transaction leaves the text unchanged.
	 */
	private void loadPerimeterText( int featureType, long featureId ) {
		if( DEFAULT_FEATURE_TYPE != featureType ) {
			JobTransaction trans = orgStore.getJobTransaction(jobId, featureId);
			if( trans != null ){
				long value = 0;
				areaPerimeterText = null;
				Feature feature = trans.getFeature();
				if( feature != null ){
					
					switch ( featureType ) {
					case 1:
					case 2:
						value = 
							null != feature.getSiteId() ? feature.getSiteId()
									.longValue() : 0;
						areaPerimeterText = PicklistFetcher.formatAmount(
								String.valueOf( value ), this);
						break;
					case 3: 
						value = 
							null != feature.getAreaId() ? feature.getAreaId()
									.longValue() :0;
						areaPerimeterText = ScoutSettingsActivity.formatDistance(this, value);
						break;
					default:
						break;
					}
					
				}
			}
		}
	}
	
	private void updatePerimeterRow( final int featureType ) {
		
		TextView areaPerimeterLabelView = (TextView) findViewById(R.id.area_perimeter_label);
		TextView areaPerimeterValueView = (TextView) findViewById(R.id.area_perimeter_value);
		View container = findViewById(R.id.perimeter_area_label);
		// Flags have no area or length, so the row is hidden.
		if ( DEFAULT_FEATURE_TYPE == featureType ) {
			container.setVisibility( View.GONE );
		} else {
			container.setVisibility( View.VISIBLE );
			setPerimeterLabels( areaPerimeterLabelView, areaPerimeterValueView,
					areaPerimeterText, featureType );
		}		
	}
	
	private void setPerimeterLabels( TextView areaPerimeterLabelView,
			TextView areaPerimeterValueView, String areaPerimeterText,
			int featureType ) {
		String areaLabel = null;

		// Types 1 and 2 are labelled Area and type 3 Length; any other type leaves the label
		// empty.
		switch ( featureType ) {
		case 1:
		case 2:
			areaLabel = getResources().getString(com.welvavex.agcore.R.string.Area);
			break;
		case 3:
			areaLabel = getResources().getString(com.welvavex.agcore.R.string.Length);
			break;
		default:
			break;
		}

		areaPerimeterLabelView.setText( areaLabel );

		areaPerimeterValueView.setText( areaPerimeterText );
	}
}
