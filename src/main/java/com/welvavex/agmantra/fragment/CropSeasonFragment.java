/*
 * Shows a form for adding a crop season and submits it through the sync manager. The crop and
 * harvest year come back from a crop-year picker, and the start and stop dates come back from a
 * date picker. Each result is stored in the fields below and rendered into the form. Saving builds
 * a CropSeasonModel from those fields and starts a SyncTask with this fragment registered as
 * listener. The sync callbacks remove the listener, hide the progress dialog, and on a result
 * finish the host activity with the new season's id and label.
 */
package com.welvavex.agmantra.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvavex.agmantra.CropYearPickerActivity;
import com.welvavex.agmantra.DatePickerActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.ScoutBaseActivity;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.sync.crop.CropSeasonModel;
import com.welvavex.agmantra.sync.SyncListener;
import com.welvavex.agmantra.sync.SyncTask;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.templates.TemplatingListActivity;
import com.welvavex.mobile.android.util.DateFormatter;

import java.util.Calendar;
import java.util.Date;

public class CropSeasonFragment extends BaseServiceFragment implements View.OnClickListener, SyncListener {

	/**
	 * Request codes that let onActivityResult tell the crop-year, date and add-crops pickers
	 * apart.
	 */
	private static final int REQUEST_SEASON_TIME = 1;
	private static final int REQUEST_CROP_YEAR = 2;
	private static final int REQUEST_ADD_CROPS = 3;
	/**
	 * Passed to the date picker as "year_count".
	 */
	private static final int MAX_YEAR_COUNT = 11;

	/**
	 * -1 marks a time or year as unset. initDefaultDates fills in only unset times, and cropLabel
	 * stays null until a crop is picked, which makes saveSeason refuse to save.
	 */
	private transient long cropId = -1;
	private transient String cropLabel = null;
	private transient long startTime = -1;
	private transient long stopTime = -1;
	private transient int harvestYear = -1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_crop_season, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every tappable view routes to onClick, which switches on the view id.
		getView().findViewById(R.id.done_btn).setOnClickListener(this);
		getView().findViewById(R.id.discard_btn).setOnClickListener(this);
		getView().findViewById(R.id.start_seasontime).setOnClickListener(this);
		getView().findViewById(R.id.stop_seasontime).setOnClickListener(this);
		getView().findViewById(R.id.crop_season_value).setOnClickListener(this);
		getView().findViewById(R.id.add_crops_label).setOnClickListener(this);
		getView().findViewById(R.id.add_crops_layout).setOnClickListener(this);
		getView().findViewById(R.id.btn_add_crop_indicator).setOnClickListener(this);
		((TextView) getView().findViewById(R.id.titletext)).setText(R.string.Crop_Season_Add);
		getView().findViewById(R.id.titlebar).setPadding(0, getResources().getDimensionPixelSize(R.dimen.app_bar_top_padding), 0, 0);
		
		// Defaults are filled before the labels are rendered, so the labels never format a -1
		// time.
		initDefaultDates();
		refreshTimeLabels();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SEASON_TIME:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle extra = data.getExtras();
				// Both bounds are overwritten together, because the picker edits the range as a
				// pair.
				startTime = extra.getLong("start_time");
				stopTime = extra.getLong("stop_time");
				refreshTimeLabels();
			}
			break;
		case REQUEST_CROP_YEAR:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle extra = data.getExtras();
				cropId = extra.getLong("cropId");
				harvestYear = extra.getInt("harvestYear");
				String cropName = extra.getString("cropName");
				// The label is the harvest year and the crop name joined by one space, and it is
				// shown in the crop field.
				cropLabel = String.valueOf(harvestYear) + " " + cropName;
				((TextView) getView().findViewById(R.id.crop_season_value)).setText(cropLabel);
				// Both times are cleared so initDefaultDates rebuilds 1 January to 31 December of
				// the newly picked harvest year, instead of keeping the previous crop's dates.
				startTime = -1;
				stopTime = -1;
				initDefaultDates();
				refreshTimeLabels();
			}
			break;
		case REQUEST_ADD_CROPS:
			if (resultCode == Activity.RESULT_OK && data != null) {
				Bundle bundle = data.getExtras();
				// Only codes 0, 1 and 2 produce a message; any other value shows nothing and
				// leaves the form unchanged.
				int canResult = bundle.getInt("syncStatusCode");
				if(canResult == 0){
					showMessage(R.string.resource_sucessfully_added);
				}else if(canResult == 2){
					showMessage(R.string.error_getting_response);
				}
				else if(canResult == 1)
					showMessage(R.string.resource_locally_updated);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * These label texts are read back by saveSeason as its validity check, so they must be
	 * refreshed whenever the times change.
	 */
	private void refreshTimeLabels() {		
		((TextView) getView().findViewById(R.id.start_seasontime)).setText(DateFormatter.formatDate(
				new Date(startTime), getActivity()));
		((TextView) getView().findViewById(R.id.stop_seasontime)).setText(DateFormatter.formatDate(
				new Date(stopTime), getActivity()));
	}

	/**
	 * Returns the position of the last option whose trimmed text equals value. For example, {"a",
	 * " b ", "b"} with "b" matches at 1 and then at 2, giving 2. It also returns 0 when nothing
	 * matches or when the input is null or blank.
	 */
	private int indexOfValue(String[] valueOptions, String value) {
		int retValue = 0;
		if (valueOptions == null || value == null || value.trim().length() == 0)
			return retValue;
		int index = 0;
		for (String type : valueOptions) {
			type = type.trim();
			if (value != null && type != null && value.equals(type))
				retValue = index;
			index++;
		}
		return retValue;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done_btn:
			// Any exception from saveSeason is printed and dropped, so the form stays open.
			try {
				saveSeason();
			} catch (Exception e) {
				e.printStackTrace();
			}	
			break;
		case R.id.discard_btn:
			// Discarding cancels the host activity without result data.
			ScoutBaseActivity act = ((ScoutBaseActivity) getActivity());
			act.setResult(Activity.RESULT_CANCELED);
			act.finish();			
			break;
		// Both date labels open the same picker, which edits start and stop together.
		case R.id.start_seasontime:
		case R.id.stop_seasontime:
			openDatePicker();
			break;
		case R.id.crop_season_value:
			Intent intent = new Intent(getActivity(), CropYearPickerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The current selection is passed along; it is -1 for both when nothing has been
			// picked yet.
			intent.putExtra("cropId", cropId);
			intent.putExtra("harvestYear", harvestYear);
			startActivityForResult(intent, REQUEST_CROP_YEAR);
			break;
		case R.id.add_crops_layout:
		case R.id.add_crops_label:
		case R.id.btn_add_crop_indicator:
			// All three views open the same multi-select picklist. Its result only triggers a
			// message in onActivityResult and changes no form field.
			intent = new Intent(getActivity(), TemplatingListActivity.class);			
			intent.putExtra("picklist_type", 1003);
			intent.putExtra("picklist_title", getString(R.string.Add_Crops));
			intent.putExtra("picklist_muti_select", true);
			startActivityForResult(intent, REQUEST_ADD_CROPS);
			break;
		}
	}
	
	/**
	 * Works on a clone, so the caller's calendar keeps its value while its time zone is reused.
	 * The result is local midnight at the start of the given day; the month is a zero-based
	 * Calendar constant.
	 */
	private long toMillis(int day, int month, int year, Calendar defaultCal) {
		Calendar cal = (Calendar) defaultCal.clone();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.YEAR, year);
		return cal.getTimeInMillis();
	}

	private void initDefaultDates() {	
		Calendar now = Calendar.getInstance();	// today
		int year = now.get(Calendar.YEAR);	// this year
		// Once a crop is picked, its harvest year replaces the current year.
		if(harvestYear != -1)
			year = harvestYear;
		// Only unset times are filled, so dates picked by the user survive later calls.
		if (startTime == -1)
			startTime = toMillis(1, Calendar.JANUARY, year, now);
		if (stopTime == -1)
			stopTime = toMillis(31, Calendar.DECEMBER, year, now);
	}

	private void openDatePicker() {
		Intent intent = new Intent(getActivity(), DatePickerActivity.class);
		intent.putExtra("year_count", MAX_YEAR_COUNT);
		intent.putExtra("year_display", true);
		intent.putExtra("time_display", false);
		intent.putExtra("start_time", startTime);
		intent.putExtra("stop_time", stopTime);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_SEASON_TIME);
	}
	
	private void saveSeason() throws Exception {
		// Validity is judged from the rendered label text, not from the stored millis.
		String startTimeStr = ((TextView) getView().findViewById(R.id.start_seasontime)).getText().toString();
		String stopTimeStr = ((TextView) getView().findViewById(R.id.stop_seasontime)).getText().toString();
		ScoutBaseActivity act = (ScoutBaseActivity) getActivity();
		if ((!isBlank(cropLabel)) && (!isBlank(startTimeStr)) && (!isBlank(stopTimeStr))) {
			CropSeasonModel cropSeason = new CropSeasonModel(cropId, startTime, stopTime, harvestYear, -1L, act.getOrgId());
			// The listener is registered before the task starts so that onResult or onSyncComplete
			// reach this fragment; both of those callbacks remove it again.
			syncManager.addListener(this);
			SyncTask task = new SyncTask(syncManager, cropSeason, act.getOrgId());
			// The progress dialog opened here is closed by hideProgress in the sync callbacks.
			act.showProgressDialogRes(R.string.Processing);
			task.start(true);
			((WelvavexBaseActivity) getActivity()).trackEventRes(R.string.ScoutCategory_Resource, R.string.CommonAction_Add, R.string.Event_Resource_NewCropSeason);
		} else {
			act.showToastRes(R.string.Enter_Valid_Details);
		}
	}
	
	private boolean isBlank(String value) {
		return value == null || value.trim().length() == 0; 
	}
	
	@Override
	public void onStatus(boolean isSyncInProgress, int queueSize) {
		
	}

	@Override
	public void onResult(Object obj, int statusCode) {
		syncManager.removeListener(this);
		hideProgress();
		if(obj != null && statusCode == 0){
			showMessage(R.string.resource_sucessfully_added);
		}else if(statusCode == 2){
			showMessage(R.string.error_getting_response);
		}
		else if(statusCode == 1)
			showMessage(R.string.resource_locally_updated);
		CropSeason season = (CropSeason) obj;
		long createCropSessionId = -1;
		if (obj != null)
			createCropSessionId = season.getId();
		// The returned label is rebuilt from the stored season and replaces the one made from the
		// picker result.
		cropLabel = dataManager.getCropSeasonName(season,
				((ScoutBaseActivity) getActivity()).getOrgId());
		ScoutBaseActivity act = (ScoutBaseActivity) getActivity();
		Intent intent = new Intent();
		intent.putExtra("picklist_item_id", createCropSessionId);
		intent.putExtra("picklist_item", cropLabel);
		act.setResult(Activity.RESULT_OK, intent);
		act.finish();
	}

	@Override
	public void onSyncComplete() {
		syncManager.removeListener(this);
		hideProgress();
		showMessage(R.string.resource_already_exists);
	}
	
	/**
	 * The dismissal is posted to the UI thread, because the sync callbacks call this method.
	 */
	private void hideProgress(){
		final ScoutBaseActivity activity = (ScoutBaseActivity) getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.dismissProgressDialog();
			}
		});
	}
}
