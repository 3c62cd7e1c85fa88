/*
 * Shows past scouting tasks for one organization, crop season and field, filtered by a saved date
 * range and saved feature flags, in a horizontal list. The three ids come from the arguments, from
 * saved state or from setFilterParams, and a change to any of them clears the saved selection and
 * queries again. Queries and downloads run on named background threads, and only one of each name
 * runs at a time. Results go back to the UI thread to fill or update the adapter and resize the
 * list. Selected task ids are kept in preferences as a comma-joined string, so the selection
 * survives a new adapter. Date or filter results from the picker activities trigger a new
 * download.
 */
package com.welvavex.agmantra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welvavex.agmantra.DatePickerActivity;
import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.history.HistoryAdapter;
import com.welvavex.agmantra.history.HorizontalListView;
import com.welvavex.agmantra.history.filter.HistoryFeatureFilter;
import com.welvavex.agmantra.model.Task;
import com.welvavex.agmantra.api.Session;
import com.welvavex.mobile.DebugSettings;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.view.FontLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 *
 * Displays past scouting sessions.
 *
 */
public class ScoutHistoryFragment extends Fragment implements View.OnClickListener{

	
	/**
	 * Request codes that tell apart the two picker activities in onActivityResult.
	 */
	private static final int REQUEST_FILTER = 1001;
	private static final int REQUEST_DATE_PICKER = 1000;
	/**
	 * Zero and null until set by the constructor, the arguments, saved state or setFilterParams.
	 */
	private long fieldId = 0;
	private long pendingId = 0;
	private long cropSeasonId = 0;
	/**
	 * Flags loaded in setupViews and compared with the filter activity's result.
	 */
	private String filterFlags = null;
	/**
	 * Last known range; onActivityResult compares against these values to detect a change, and -1
	 * means not yet read.
	 */
	private long startTime = -1;
	private long stopTime = -1;
	private String org = null;
	private Typeface typeface = null;
	public static final String HISTORY_ITEMS_KEY = "history_list_items";
	public static final String DELIMITER = ",";
	private static final String SCOUT_THREAD_NAME = "scout_history_thread";
    private static final String NEW_DATA_THREAD_NAME = "new_data_scout_history_thread";

	
	private OnHistoryCloseListener closeListener = null;
	
	public interface OnHistoryCloseListener{
		void onCloseRequested();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException unless the host activity implements
		// OnHistoryCloseListener.
		closeListener = (OnHistoryCloseListener) activity;
	}
	
	/**
	 * Values go both into fields and into the argument bundle; onCreateView reads the same three
	 * keys back from getArguments().
	 */
	private ScoutHistoryFragment(long fieldId, long cropSeasonId, String org){
		super();
		this.fieldId = fieldId;
		this.org = org;
		this.cropSeasonId = cropSeasonId;
		
        Bundle args = new Bundle();
        args.putLong("imagery_field_id", fieldId);
        args.putLong("imagery_cropseason_id", cropSeasonId);
        args.putString("org", org);
        setArguments(args);
        
	}
	
	/**
	 * Android recreates fragments through this public no-argument constructor, so state must come
	 * back from the arguments or the saved bundle, not from constructor fields.
	 */
	public ScoutHistoryFragment(){
		super();
	}
	
	public static ScoutHistoryFragment newInstance(long id, long cropSeasonId, String org){
		return new ScoutHistoryFragment(id, cropSeasonId, org);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// getArguments() is null for a fragment made with the no-argument constructor, so these
		// reads need an instance built by newInstance.
		cropSeasonId = getArguments().getLong("imagery_cropseason_id");
		fieldId = getArguments().getLong("imagery_field_id");
		org = getArguments().getString("org");
		View view = inflater.inflate(R.layout.fragment_scouthistory, container, false);
		((WelvavexBaseActivity) getActivity()).sendScreenView(getString(R.string.ScoutScreen_History));
		return view;
	}
	
	/**
	 * reloadIfChanged runs before the fields are assigned, so it compares the new values with the
	 * old ones.
	 */
	public void setFilterParams(long id, long cropSeasonId, String org){
		reloadIfChanged(cropSeasonId, id, org);
		this.fieldId = id;
		this.org = org;
		this.cropSeasonId = cropSeasonId;
	}
	
	/**
	 * Clears the saved selection and reloads the history if any of the arguments don't match the current ones
	 */
	private void reloadIfChanged(long cropSeasonId, long id, String org){
		// A null org never counts as a change. Example: stored org "A" with new org null and the
		// same ids causes no reload, but the fields are still overwritten.
		if(cropSeasonId != this.cropSeasonId || 
			id != this.fieldId || 
			(org != null && !org.equals(this.org))){
			this.fieldId = id;
			this.org = org;
			this.cropSeasonId = cropSeasonId;
			clearSavedItems(getActivity());
			startLoadThread();
		}
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		// The two ids and org are saved here and restored in setupViews.
		outState.putLong("imagery_field_id", fieldId);
		outState.putString("org", org);
		outState.putLong("imagery_cropseason_id", cropSeasonId);
		super.onSaveInstanceState(outState);
	}

    
    /**
     * Save is disabled, so restored instance state does not overwrite the label text set here.
     */
    private void setTextViewLabel(int id, int textId){
    	TextView txt = (TextView)getActivity().findViewById(id);
		txt.setTypeface(typeface);
		txt.setText(textId);
		txt.setSaveEnabled(false);
    }
	
	private void setButtonLabels() {
		setTextViewLabel(R.id.txt_filter_history, R.string.f_filters_btn);
		setTextViewLabel(R.id.txt_refresh_history, R.string.f_refresh_btn);
		setTextViewLabel(R.id.date_change, R.string.f_calender_btn);
		setTextViewLabel(R.id.filter_close_history, R.string.f_cancel_btn);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupViews(savedInstanceState);
	}

	private void setupViews(Bundle savedInstanceState) {
		
		typeface = FontLoader.getTypeface(WelvavexBaseApplication.FONT_ICONS_FILE, getActivity());
		
		TextView filterText = (TextView) getView().findViewById(R.id.txt_filter_txt_history);
		TextView filterButton = (TextView) getView().findViewById(R.id.txt_filter_history);
		TextView closeHistory = (TextView) getView().findViewById(R.id.filter_close_history);
		TextView refreshButton = (TextView) getView().findViewById(R.id.txt_refresh_history);
		
		// The refresh button, which forces a download, is hidden unless dev mode is on.
		boolean debug = DebugSettings.getInstance(getActivity().getApplicationContext()).isDevMode();
		if(!debug){
			refreshButton.setVisibility(View.GONE);
		}
		TextView dataButton = (TextView)getView().findViewById(R.id.date_change);

		// Shows the saved date range; the same saved values are then read into the startTime and
		// stopTime fields for later change checks.
		refreshDateRange();
		setButtonLabels();
		
		startTime = DatePickerActivity.getSavedTime(true, "start_time", getActivity());
		stopTime = DatePickerActivity.getSavedTime(false, "stop_time", getActivity());
		filterFlags = HistoryFeatureFilter.getSavedFilterFlags(getActivity());

		dataButton.setOnClickListener(this);
		filterText.setOnClickListener(this);
		filterButton.setOnClickListener(this);
		closeHistory.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		
		// Saved ids and org override those read from the arguments in onCreateView.
		if(savedInstanceState != null){
			fieldId = savedInstanceState.getLong("imagery_field_id");
			cropSeasonId = savedInstanceState.getLong("imagery_cropseason_id");
			org = savedInstanceState.getString("org");
		}

		startLoadThread();
	}
	
	/**
	 * The thread is named first, so DateFormatter.isThreadRunning can find a running query by that
	 * name; while one runs, this request is dropped.
	 */
	public void startLoadThread() {
		final WelvavexBaseActivity activity = (WelvavexBaseActivity) getActivity();
		Thread scoutThread = new Thread(){
			@Override
			public void run() {
				queryHistory();
			}
		};

		scoutThread.setName(SCOUT_THREAD_NAME);
		if(!DateFormatter.isThreadRunning(SCOUT_THREAD_NAME)){
			scoutThread.start();
		}
	}
	
	/**
	 * A request to download new data and display it.
	 */
	private void downloadAndReload() {
		
		Thread downloader = new Thread(){
			@Override
			public void run() {
				// getActivity() runs on the worker thread here, so it depends on the fragment
				// still being attached when the thread starts.
				Session session = Session.getInstance(getActivity().getApplicationContext());
				WelvavexBaseActivity activity = (WelvavexBaseActivity) getActivity();
		
				activity.showProgressDialogRes(R.string.Loading);
				try {
					
					// Any of the three caught exceptions shows the No_Network toast, and the
					// finally block then queries local data anyway.
					session.fetchHistory(org);
					
				} catch (IOException e) {
					activity.showToastRes(R.string.No_Network);
					e.printStackTrace();
				} catch (InterruptedException e) {
					activity.showToastRes(R.string.No_Network);
					e.printStackTrace();
				} catch (ExecutionException e) {
					activity.showToastRes(R.string.No_Network);
					e.printStackTrace();
				} finally {
					// Runs whether or not the fetch succeeded, so the list always shows whatever
					// the database holds.
					queryHistory();
					activity.dismissProgressDialog();
				}
			}
		
		};
		
		downloader.setName(NEW_DATA_THREAD_NAME);
		if(!DateFormatter.isThreadRunning(NEW_DATA_THREAD_NAME)){
			downloader.start();
		}
	}
	
	private void queryHistory() {
		
		// The query runs on a background thread, so it stops if isAdded() is false or no activity is
		// returned.
		if(!isAdded()){
			return;
		}

		Activity activity = getActivity();
		
		if(activity == null){
			return;
		}
		
		AgDatabase db = AgDatabase.getInstance(activity.getApplicationContext());
		// Times are read fresh from the saved preferences instead of the fields, so a query always
		// uses the latest stored range.
		long startTime = DatePickerActivity.getSavedTime(true, "start_time", getActivity());
		long stopTime = DatePickerActivity.getSavedTime(false, "stop_time", getActivity());

        postResults(db.queryHistory(org, cropSeasonId, fieldId, startTime, stopTime,
                HistoryFeatureFilter.getSelectedFlags(activity)));
	}
	
	private void postResults(final List<Task> items) {
		
		// The activity is read before the isAdded check; once not added, nothing is posted.
		final WelvavexBaseActivity activity = (WelvavexBaseActivity) getActivity();
		
		if(!isAdded()){
			return;
		}
		
		// displayList touches views, so it runs on the UI thread; isAdded() is checked again because it
		// can change before the runnable executes.
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				
				if(isAdded()){
                    displayList(items);
                    activity.dismissProgressDialog();
				}
			}
		});
	}

	/**
	 * On first display it creates the adapter and reapplies the saved selection; after that it
	 * only swaps the items, and the saved selection is not reapplied.
	 */
	private void displayList(List<Task> items) {
		
		if(!isAdded()){
			return;
		}
		
		TextView noResult = (TextView) getView().findViewById(R.id.no_result_history);
		final HorizontalListView listView = (HorizontalListView) getActivity().findViewById(R.id.listview);
		FarmMapActivity farmMapActivity = ((FarmMapActivity)getActivity());
		farmMapActivity.clearOverlays();

		if(listView.getListAdapter() == null){
			
			// The saved string is comma-joined task ids, for example "12,40".
			String savedSelection = loadSavedItems(getActivity());
			
			if(savedSelection != null && savedSelection.trim().length() != 0){
				String[] strs = savedSelection.split(DELIMITER);
				
				List<Long> savedSelectionList = new ArrayList<Long>(strs.length);
				
				for(String str : strs){
					// A piece that is not a number makes parseLong throw NumberFormatException.
					savedSelectionList.add(Long.parseLong(str));
				}
				
				if(items != null){
					for(Task task : items){
						if(savedSelectionList.contains(task.getId())){
							task.selected = true;
							// Each matched id is removed, so one saved id marks at most one task.
							savedSelectionList.remove(Long.valueOf(task.getId()));
						}
					}
				}
			}
			
            listView.setAdapter(new HistoryAdapter(farmMapActivity, items, listView));
		
		} else {
			((HistoryAdapter)listView.getListAdapter()).setItems(items);
		}
		
		// A null or empty result shows the no-result text and hides the list.
		if(items == null || items.size() == 0) {
			noResult.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			resizeListHeight(listView);
			noResult.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the list height to the tallest item's unconstrained measured height. Example: items
	 * measuring 80, 120 and 100 give 120. Returns false only when there is no adapter.
	 */
	private boolean resizeListHeight(HorizontalListView list) {
		ListAdapter myListAdapter = list.getListAdapter();
		if (myListAdapter == null) {
		    return false;
		}
		// use the height of the tallest item
		int totalHeight = 0;
		int count = myListAdapter.getCount();
		
		for (int size = 0; size < count; size++) {
		    View listItem = myListAdapter.getView(size, null, list);
		    // measure(0, 0) passes UNSPECIFIED for both sides, so each item reports its natural
		    // size.
		    listItem.measure(0, 0);
		    if(listItem.getMeasuredHeight() > totalHeight)
		    	totalHeight = listItem.getMeasuredHeight();
		}
		

		ViewGroup.LayoutParams params = list.getLayoutParams();
		params.height = totalHeight;
		list.setLayoutParams(params);
		list.requestLayout();
		return true;
	} 
	

    @Override
    public void onClick(View v) {
    	Intent intent = null;
    	
        switch(v.getId()){
	        // Tapping the date-range text and tapping the calendar button both open the date
	        // picker.
	        case  R.id.txt_filter_txt_history:
	        case  R.id.date_change:
	            intent = new Intent(getActivity(), DatePickerActivity.class);
	            intent.putExtra("store_date", true);
	    		intent.putExtra("year_count", 10);
	    		intent.putExtra("time_display", false);
	    		intent.putExtra("year_display", true);
	    		intent.putExtra("disable_feature", true);
	    		startActivityForResult(intent, REQUEST_DATE_PICKER);
	    		break;
	        case R.id.txt_filter_history:
	        	intent = new Intent(getActivity(), HistoryFeatureFilter.class);
	        	startActivityForResult(intent, REQUEST_FILTER);
	        	break;
	        case R.id.txt_refresh_history:
	        	downloadAndReload();
	        	break;
	        case R.id.filter_close_history:
	        	notifyClose();
	        	break;
        }
	}
    
    public void notifyClose(){
    	closeListener.onCloseRequested();
    }

	/**
	 * Builds a comma-joined string of selected task ids, for example "12,40", logs the count and
	 * stores the string. Nothing is stored when the list has no adapter; when nothing is selected,
	 * an empty string is stored, which displayList treats as no saved selection.
	 */
	public void submitSelection() {
		StringBuilder builder = new StringBuilder();
		final HorizontalListView listView = (HorizontalListView) getActivity().findViewById(R.id.listview);
		
		WelvavexBaseActivity activity = (WelvavexBaseActivity)getActivity();
		int count = 0;
		
		if(listView.getListAdapter() != null){
			for(int x = 0; x < listView.getListAdapter().getCount(); x++){
				Task tmpTask = (Task)listView.getListAdapter().getItem(x);
				if(tmpTask != null && tmpTask.selected){
					if(builder.length() > 0){
						builder.append(DELIMITER);
					}
					builder.append(tmpTask.getId());
					count++;
				}
			}
			
			activity.trackTimingEvent(getString(R.string.ScoutCategory_FieldHistory), 
					getString(R.string.CommonAction_Selection), getString(R.string.Event_History_TasksSelected), count);
			saveItems(builder.toString(), getActivity());
		}
	}
	
	public static String loadSavedItems(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when nothing is stored, including after clearSavedItems.
		String allItems = prefs.getString(HISTORY_ITEMS_KEY, null);
		
		return allItems;
	}
	

	public static void clearSavedItems(Context context) {
		// Putting a null string into SharedPreferences removes the key.
		saveItems(null, context);
	}
	
	private static void saveItems(String fieldsStr, Context context){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(HISTORY_ITEMS_KEY, fieldsStr);
		// apply writes in the background, unlike the commit used in LayerSelectFragment.
		editor.apply();
	}
	
	private void refreshDateRange(){
		long startTime = DatePickerActivity.getSavedTime(true, "start_time", getActivity());
		long stopTime = DatePickerActivity.getSavedTime(false, "stop_time", getActivity());
		setDateRangeText(startTime, stopTime);
	}
	
	private void setDateRangeText(long startTime, long stopTime){
		String dateRange = DateFormatter.formatDate(new Date(startTime), getActivity()) + " - " + 
				DateFormatter.formatDate(new Date(stopTime), getActivity());
		TextView beforeText = (TextView) getView().findViewById(R.id.txt_filter_txt_history);
		beforeText.setText(dateRange);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		WelvavexBaseActivity activity = (WelvavexBaseActivity)getActivity();
		
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == REQUEST_DATE_PICKER){
				if(data != null){
					Bundle bundle = data.getExtras();
					long startTime = bundle.getLong("start_time");
					long stopTime = bundle.getLong("stop_time");
					
					// A new range is logged with its length in whole days; example: a 7-day span
					// gives 604800000 / 86400000 = 7. It then clears the saved selection and
					// downloads again.
					if(this.startTime != startTime || this.stopTime != stopTime){
						this.startTime = startTime;
						this.stopTime = stopTime;

						activity.trackTimingEvent(getString(R.string.ScoutCategory_FieldHistory), 
								getString(R.string.CommonAction_FilterByDate), new Date(startTime) + " to " + new Date(stopTime), 
								(stopTime - startTime) / (1000 * 60 * 60 * 24));
						
						saveItems(null, getActivity());
						downloadAndReload();
					}
					
				 	// The label is refreshed even when the range did not change.
				 	setDateRangeText(startTime, stopTime);
				}
			}
			else if(requestCode == REQUEST_FILTER){
				
				// data is used without a null check on this path, unlike the date picker path.
				String flags = data.getStringExtra("filter_flags");
				
				if(!filterFlags.equals(flags)){
					
					String templateNames = HistoryFeatureFilter.describeFlags(flags);
					
					if(templateNames != null && templateNames.trim().length() != 0){
						// The count is the number of comma-separated template names; example:
						// "A,B" gives 2.
						int count = templateNames.split(DELIMITER).length;
						activity.trackTimingEvent(getString(R.string.ScoutCategory_FieldHistory), 
								getString(R.string.CommonAction_FilterByTemplate), templateNames, count);
					}
					
					this.filterFlags = flags;
					// As with a date change, the old selection is cleared before the new download
					// and query.
					saveItems(null, getActivity());
					downloadAndReload();
				}
			}
		}
	}
	
}
