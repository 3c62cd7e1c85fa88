/*
 * Shows a picklist of fields, clients or farms, chosen by the mode extra and fetched from the
 * shared dataStore, and returns the user's pick to the caller. onResume registers for data-store
 * callbacks and requests the list; onItemsLoaded rebuilds the adapter on the UI thread, restores
 * the earlier selection by id and wires row clicks. A row or radio tap stores the id in the field
 * that matches the mode and requests a range picklist, and onPicklistResult returns that result
 * with setResult and finishes. Pull-to-refresh schedules the picklist sync, and onDataUpdated
 * reloads the list when that sync reports success.
 */
package com.welvavex.agmantra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvavex.ag.imagecache.DiskCache;
import com.welvavex.ag.imagecache.ImageLoader;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.dbutil.DbLog;
import com.welvavex.agmantra.dbutil.PicklistResult;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.picklist.Listener;
import com.welvavex.agmantra.picklist.PicklistItem;
import com.welvavex.agmantra.picklist.PicklistItemListener;
import com.welvavex.agmantra.sync.receiver.DataUpdateListener;
import com.welvavex.agmantra.sync.service.SyncScheduler;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.File;
import java.util.Vector;

/**
 * Activity for inputs for CFFE activity.
 */
public class CFFEListActivity extends ScoutBaseActivity implements
		SwipeRefreshLayout.OnRefreshListener, PicklistItemListener,
		// Add this interface for handling background service result
		DataUpdateListener {

    /**
     * Intent key under which finishWithResult stores the PicklistResult for the caller.
     */
    public static final String CFF_PICKLIST_KEY = "cff_picklist";
	private static final int REQUEST_CODE = 1;
	public static final String EXTRA_CFFE_MODE = "cffemode";
	public static final String EXTRA_CLIENT_FARM_VISIBLE = "clientfarmvisiable";
	private static final String TAG = CFFEListActivity.class.getSimpleName();
	public static final boolean ENABLE_FLAG = false;
	// 0 = fields, 1 = clients, 2 = farms
	private int entryMode = 0;

	private TextView titleView = null;
	/**
	 * All three ids start at -1; the one matching entryMode holds the current selection, and all
	 * three are sent to fetchPicklistForRange.
	 */
	private Long clientId = -1L;
	private Long farmId = -1L;
	private Long fieldId = -1L;
	
	/**
	 * Read from "cf_on_off"; in field mode it makes refreshItems start from farmId, and it is
	 * passed through to fetchPicklistForDate.
	 */
	private boolean cfOnOff = false;
	private SwipeRefreshLayout swipeContainer = null;
	private transient ViewStub noResultStub = null;
	private SwipeRefreshLayout noResultSwipeContainer = null;

	/**
	 * Position in items of the selected row; INVALID_POSITION means nothing is selected.
	 */
	private transient int selectedIndex = AdapterView.INVALID_POSITION;

	private ListView listView = null;
	private Vector<PicklistItem> items = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setRefreshPending(true);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cffe_entry);
		listView = (ListView) findViewById(R.id.cffelist);
		
		findViewById(R.id.ll_cffe_headertoolbar);
		setHeaderToolbarEnabled(true); 

		// noresult layout
		noResultStub = (ViewStub) findViewById(R.id.no_result_inflate);
		// After inflating, the stub forwards setVisibility to the inflated layout, so showNoResult
		// can toggle that layout through noResultStub.
		noResultStub.inflate();
		noResultStub.setVisibility(View.GONE);
		
		
		// Without extras, entryMode stays 0, the ids stay -1 and the title is never set.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			
			entryMode = extras.getInt(EXTRA_CFFE_MODE);
			// Bundle.getLong returns 0 for a missing key, so an absent id becomes 0 rather than
			// -1.
			fieldId = extras.getLong("fieldid");
			farmId = extras.getLong("farmid");
			clientId = extras.getLong("clientid");
			cfOnOff = extras.getBoolean("cf_on_off");
			titleView = (TextView) findViewById(R.id.tv_cffe_titletext);
			switch (entryMode) {
			
			case 0:
				titleView.setText(getString(R.string.Fields));
				break;
				
			case 1:
				titleView.setText(getString(R.string.Clients));
				break;
				
			case 2:
				titleView.setText(getString(R.string.Farms));
				
				break;
			default:
				break;
			}
		}
		initSwipeContainer();
	}

	private void setHeaderToolbarEnabled(boolean enabled) {
		findViewById(R.id.ll_cffe_headertoolbar).setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	private void initSwipeContainer() {
		// swipe layout
		swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		configureRefresh(swipeContainer);
	}

	private void configureRefresh(SwipeRefreshLayout refresh) {
		refresh.setColorSchemeResources(R.color.holo_blue_bright,
				R.color.holo_green_dark,
				R.color.holo_orange_dark,
				R.color.holo_red_dark);
		refresh.setOnRefreshListener(this);
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    // Paired with removeListener in onPause so callbacks stop while the screen is paused.
	    dataStore.addListener((Listener) this);
        refreshItems();
        // This dialog is dismissed in onItemsLoaded or onPicklistResult.
        showProgressDialogRes(R.string.Loading);
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    dataStore.removeListener(this);
	}

	private void refreshItems() {
		// Example: field mode with cfOnOff true and farmId 12 fetches from 12; client mode, or
		// field mode with cfOnOff false, fetches from -1; farm mode starts from clientId.
		long startId = -1;
		switch (entryMode) {
			case 0 :
			if(true == cfOnOff) startId = farmId;		
				break;
			case 2 :
				startId = clientId;
				break;			
			default :
				break;
		}
		dataStore.fetchPicklistForDate(entryMode, orgId, startId, cfOnOff);
	}

	private void submitSelection() {
	    showProgressDialogRes(R.string.Processing);
        // Sends the ids as they stand after selectItem; a deselected mode field is -1. The answer
        // comes back through onPicklistResult.
        dataStore.fetchPicklistForRange(entryMode, orgId, clientId.longValue(), farmId.longValue(), fieldId.longValue(), true);
	}

	private void finishWithResult(PicklistResult result) {
		// Set up the return intent for the calling activity
		Intent returnIntent = new Intent(this, CFFEActivity.class);
		// The caller reads back both "entry_mode" and CFF_PICKLIST_KEY.
		returnIntent.putExtra("entry_mode", entryMode);
		returnIntent.putExtra(CFF_PICKLIST_KEY, result);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * noResultSwipeContainer is only assigned the first time this is shown, which is why
	 * stopRefreshing accepts null.
	 */
	private void showNoResult(boolean show) {
		noResultStub.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			TextView resultText = (TextView) findViewById(R.id.no_results_label);
			resultText.setVisibility(View.VISIBLE);
			noResultSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container_noresult);
			configureRefresh(noResultSwipeContainer);
		}
	}

	/**
	 * Deselect the current selection.
	 */
	private void clearSelection() {

		// Radio buttons are found by the position tag set in getView; a row scrolled off screen
		// yields null, so only the log line runs.
		if (selectedIndex != AdapterView.INVALID_POSITION) {
			RadioButton radio = (RadioButton) listView
					.findViewWithTag(selectedIndex);
			if (radio == null) {
				DbLog.debug(TAG, "last selected radio button null");
			} else {
				radio.setChecked(false);
			}
		}
	}

	/**
	 * Returns the id field that belongs to the current entryMode, or -1 for an unknown mode.
	 */
	private long getSelectedId() {
		long id = -1;
		switch (entryMode) {
			case 0 :
				id = fieldId;
				break;

			case 1 :
				id = clientId;
				break;

			case 2 :
				id = farmId;
				break;
			default:
				break;
		}
		return id;
	}

	/**
	 * Keeps selectedIndex pointing at the stored id after a reload: if the row at selectedIndex
	 * now holds a different id, it steps back one. Example: selectedIndex 3, items[3].id 40,
	 * stored id 41 gives index 2, and storeSelectedId then adopts items[2].id.
	 */
	private void adjustSelection() {
		// Otherwise see if they have already selected a field and adjust the
		// index accordingly;
		if (items == null || items.size() == 0 || selectedIndex == AdapterView.INVALID_POSITION) return;
		if(selectedIndex >= items.size()) return;
		if (items.get(selectedIndex).id.longValue() != getSelectedId()) {
			if (selectedIndex != 0) selectedIndex --;
		}
		storeSelectedId();
	}

	/**
	 * Writes the id at selectedIndex into the mode's id field; callers are expected to have
	 * bounds-checked selectedIndex first.
	 */
	private void storeSelectedId()
	{
		if(items == null || items.size() == 0) return;
		PicklistItem item = items.get(selectedIndex);
		long id = item.id;
		switch (entryMode) {
			case 0 :
				fieldId = id;
				break;

			case 1 :
				clientId = id;
				break;

			case 2 :
				farmId = id;
				break;
			default:
				break;
		}
	}

	/**
	 * Scans every item and keeps the last position whose id matches; with no match selectedIndex
	 * is left as it was.
	 */
	private void findSelectedIndex() {
		long id = getSelectedId();
		if (items == null || items.size() == 0) return;
		int index = 0;
		for (PicklistItem item : items) {
			if (item.id.longValue() == id) {
				selectedIndex = index;
			}
			
			index++;
		}
	}

	/**
	 * The old vector is cleared before being replaced. A null or empty list hides the list and
	 * shows the no-result layout, and the adapter stays null so the list is emptied.
	 */
	private void setItems(Vector<PicklistItem> newItems) {
		if (items != null) items.clear();
		items = newItems;

		if (items == null || items.size() == 0) {
			swipeContainer.setVisibility(View.GONE);
			showNoResult(true);
		}
		PicklistAdapter arrayAdapter = null;

		if (items != null  && items.size() != 0)
		{
			arrayAdapter = new PicklistAdapter(this, items);
			showNoResult(false);
			swipeContainer.setVisibility(View.VISIBLE);
		}
		if (listView == null) return;

		// Selection is resolved before the adapter is set so bindView checks the right radio
		// button when rows are first drawn.
		findSelectedIndex();
		adjustSelection();

		listView.setAdapter(arrayAdapter);

		if (isProVersion(this)) {
			registerForContextMenu(listView);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				clearSelection();
				// Tapping the selected row clears the selection: selectItem receives
				// INVALID_POSITION and stores -1, and the range fetch is still sent.
				if (isSelected(position)) {
					position = AdapterView.INVALID_POSITION;
				} else {
					RadioButton radio = (RadioButton) view
							.findViewById(R.id.radioBtn);
					radio.setChecked(true);
				}
				selectItem(position);
				submitSelection();
			}
		});
	}

	private boolean isSelected(int index) {
		return (index == selectedIndex);
	}
	@Override
	public void onUpdateComplete() {
	}

	/**
	 * Example: in farm mode, index 2 with items[2].id 55 sets farmId to 55; INVALID_POSITION sets
	 * it to -1.
	 */
	private void selectItem(int index) {
		selectedIndex = index;
		long id = -1;
		if (index != AdapterView.INVALID_POSITION) id = items.get(index).id;

		switch (entryMode) {
			case 0 :
				fieldId = id;
				DbLog.debug("CFFEListActivity", "selected item" + fieldId);
				break;
	
			case 1 :
				clientId = id;
				DbLog.debug("CFFEListActivity", "selected item" + clientId);
				break;
	
			case 2 :
				farmId = id;
				DbLog.debug("CFFEListActivity", "selected item" + farmId);
				break;
			default:
				break;
		}
		
	}

	private class PicklistAdapter extends BaseAdapter {

		private Vector<PicklistItem> items = null;
		private LayoutInflater inflater;
		private File iconDir = null;
		private Context context = null;

		/**
		 * Placeholders in order: scheme, host, path segment, id, two colour values and icon size
		 * in pixels.
		 */
		private static final String URL_TEMPLATE = "%s://%s/%s/thumbnail.png?a=id:%s,fc:%s,oc:%s&s=%s";

		final Typeface typeface;
		final Session appConfig;
		final ImageLoader imageLoader;
		final int iconSize;
		final String thumbnailUrlFormat;

		public PicklistAdapter(Context applicationContext,
				Vector<PicklistItem> items) {
			inflater = LayoutInflater.from(applicationContext);
			this.items = items;
			typeface = getAppTypeface();

			// Used by Image cache
			iconDir = DiskCache.getCacheDirectory(
					applicationContext, "Field");

			// Used to build thumbnail url from template.
			appConfig = Session.getInstance(applicationContext
					.getApplicationContext());
			imageLoader = ImageLoader.getInstance(
					applicationContext.getApplicationContext(),
					appConfig.getTicket());
			// Tile host is derived from the session host by two substring replacements; the scheme
			// comes from the session unchanged.
			String host = appConfig.getHost().replace("clientsvcs",
					"tile").replace("myconnectedfarm", "connectedfarm");
			String scheme = appConfig.getScheme();
			iconSize = getResources().getDimensionPixelSize(
					R.dimen.field_icon_size);
			// The id argument is a literal "%s", so the result still holds exactly one
			// placeholder, which bindView fills with item.parentId.
			thumbnailUrlFormat = String.format(URL_TEMPLATE, scheme, host,
					"field", "%s", "FF24A234", "FF00007F", iconSize);
			context = applicationContext;
		}

		@Override
		public int getCount() {
			return (items != null) ? items.size() : 0;
		}

		@Override
		public Object getItem(int index) {
			return (items == null) ? null : items.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Every row reports id 0; the click handlers work from positions and items instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.cffelistitem, null);
				holder = new ViewHolder();
				holder.titleText = (TextView) convertView
						.findViewById(R.id.tv_cffe_list_entry);
				holder.areaText = (TextView) convertView
						.findViewById(R.id.tv_cffe_list_areaentry);
				holder.radioButton = (RadioButton) convertView
						.findViewById(R.id.radioBtn);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.img_field);

				// The tag is also refreshed for recycled rows, so the listener always reads the
				// position the row currently shows.
				holder.radioButton.setTag(position);
				convertView.setTag(holder);
				holder.radioButton.setOnClickListener(new View.OnClickListener() 
				{
                    @Override
                    public void onClick(View v)
                    {
                        // Same toggle rule as the list's item click: tapping the selected position
                        // deselects it, any other position selects it, and a range fetch follows.
                        int clickedPostion = (Integer) v.getTag();
                        clearSelection();

                        int index = clickedPostion;
                        if (isSelected(clickedPostion))
                        {
                            index = AdapterView.INVALID_POSITION;
                        }
                        selectItem(index);

                        submitSelection();
                    }
                });
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.radioButton.setTag(position);
			}

			bindView(holder, position);

			return convertView;
		}

		private void bindView(ViewHolder holder, int position) {
			if (items == null || items.size() < position)
				return;
			PicklistItem item = items.get(position);
			if (item != null) {
				String text = item.text;
				// The typeface is reset in the else branch because rows are recycled and could
				// otherwise keep the italic style.
				if (isNotAssigned(text))
				{
					text = getString(R.string.Not_Assigned);
					// Set font to italic
					holder.titleText.setTypeface(null, Typeface.ITALIC);
				} else {
					holder.titleText.setTypeface(null, Typeface.NORMAL);
				}
				holder.titleText.setText(text);
				holder.areaText.setText(item.displayValue);
				// The icon comes from parentId; the cache file in the "Field" directory is named
				// after parentId, and the drawable is cleared first so a recycled row does not
				// briefly show an old icon.
				if (item.parentId != null) {
					String url = String.format(thumbnailUrlFormat,
							item.parentId);

					holder.iconView.setImageDrawable(null);
					imageLoader.load(
							url,
							holder.iconView,
							iconSize,
							new File(iconDir.getAbsolutePath()
									+ File.separator + item.parentId), null,
							null);
					holder.iconView.setVisibility(View.VISIBLE);
				} else {
					holder.iconView.setImageDrawable(null);
					holder.iconView.setVisibility(View.GONE);
				}
				// Recycled rows are unchecked here, so only the row at selectedIndex shows a
				// checked radio.
				if (position == selectedIndex) {
					holder.radioButton.setChecked(true);
					selectedIndex = position;
				} else {
					holder.radioButton.setChecked(false);
				}

			}
		}

		private boolean isNotAssigned(String text) {
			if (text != null && text.equals("Not Assigned"))
				return true;
			return false;
		}
	}

	private class ViewHolder {
		private TextView titleText = null;
		private TextView areaText = null;
		private RadioButton radioButton = null;
		private ImageView iconView = null;
	}

	@Override
	protected int getRootViewId() {
		return R.id.rootview;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onFieldSelected(Client client, Farm farm, Field2 field) {
	}

	/**
	 * Data-store callbacks may come on another thread, so the dialog and list are updated through
	 * runOnUiThread.
	 */
	@Override
	public void onItemsLoaded(final Vector<PicklistItem> loadedItems)
	{
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dismissProgressDialog();
                setItems(loadedItems);
            }
        });
	}

	@Override
	public void onPicklistResult(final PicklistResult result, boolean shouldExit)
	{
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dismissProgressDialog();
            }
        });
		finishWithResult(result);
	}
	

	@Override
	public void onRefresh() {
		// Without a network the spinners stop at once. Otherwise the picklist sync (service 1002)
		// is scheduled, and onDataUpdated stops the spinners.
		if(!DateFormatter.isNetworkAvailable(this.getApplicationContext()))
		{
			showToastRes(R.string.no_network_available);
			refreshAllSwipes();
		}
		else
		{
		SyncScheduler.getInstance(this.getApplicationContext()).scheduleServiceAlarm(1002, true);
		}
	}
	
	private void refreshAllSwipes() {
		
		stopRefreshing(swipeContainer);
		stopRefreshing(noResultSwipeContainer);
	}

	/**
	 * Null is accepted because the no-result container exists only after showNoResult(true).
	 */
	private void stopRefreshing(SwipeRefreshLayout refreshIndicator) {
		if (refreshIndicator != null) {
			refreshIndicator.setRefreshing(false);
		}
	}

	@Override
	public void onDataUpdated(final int status, final int serviceId) {
		// Only service 1002 is handled; spinners stop on any status and the list reloads only when
		// status is 1.
		switch (serviceId) {
			// picklist service
			case 1002 :

				if(entryMode == 1 || entryMode == 2 ||
				   entryMode == 0 ) {
				DbLog.debug(TAG, "background service id:"+serviceId+" ,EntryMode:"+entryMode);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						refreshAllSwipes();
						if (status == 1) {
							refreshItems();
						}
					}
				});
				}
				break;
			default :
				DbLog.warn(TAG, "Picklist receive not supported background service id:" + serviceId);
				break;
		}
	}	
}
