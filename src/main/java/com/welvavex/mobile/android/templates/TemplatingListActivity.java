/*
 * Shows a picklist and returns the user's choice to the calling activity through the result
 * intent. The intent picks the mode: for picklist types 1114 and 1003 the items are fetched from
 * dataStore and arrive in onPicklistResult, and otherwise the names and ids passed in the intent
 * are shown directly. In single selection a row click ends the activity with that row. In multiple
 * selection clicks collect in selectedItemsMap, and the done button, for type 1003 only, starts a
 * sync of the chosen ids that ends the activity in onStatus. The loading, clicking and result
 * paths share the items, itemIds, selectedIndex and selectedItemId fields, and the adapter reads
 * items directly.
 */
package com.welvavex.mobile.android.templates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.agmantra.CFFEActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.ScoutBaseActivity;
import com.welvavex.agmantra.dbutil.PicklistResult;
import com.welvavex.agmantra.picklist.Listener;
import com.welvavex.agmantra.picklist.PicklistResultListener;
import com.welvavex.agmantra.sync.crop.CropIdList;
import com.welvavex.agmantra.sync.SyncListener;
import com.welvavex.agmantra.sync.SyncTask;
import com.welvavex.agmantra.sync.receiver.DataUpdateListener;
import com.welvavex.agmantra.sync.service.SyncScheduler;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/*******************************************************************************
 *  
 * LOGIC
 *    Functioning of this activity depends on parameters passed to this in the 
 *    intent. 
 *    1. Single selection :
 *    					   We have to pass picklist title, item ids and items.
 *    					   onClick of any item in the list , the picklist item
 *    				       and its item id are added to the result intent,
 *    					   & same is returned to the parent activity.
 *    2. Multiple selection:
 *                           We have to pass title, multiSelect = true and 
 *                           picklist type.
 *                           Based on the picklist type corresponding service 
 *                           will be started which will download the picklist 
 *                           items into the sync DB and populate items into 
 *                           this view.
 ***************************************************************************** 
 */
public class TemplatingListActivity extends ScoutBaseActivity implements
    SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
    PicklistResultListener, SyncListener, DataUpdateListener {

  public static final String PICKLIST_MULTI_SELECT_KEY = "picklist_muti_select";

  public static final String PICKLIST_ITEM_ID_KEY = "picklist_item_id";

  /**
   * Built once, by the first showPicklist call that has items; later loads only swap its data.
   */
  private TemplatingListActivity.PicklistAdapter<String> picklistAdapter = null;

  private int selectedIndex = 0;

  /**
   * Row names, indexed like itemIds; the adapter reads this field directly, so replacing it
   * changes what the list shows.
   */
  private String[] items = null;

  private long[] itemIds = null;

  private String title = null;

  // States which picklist to load , depending on this corresponding service
  // will run and download latest picklist data into DB.
  private int pickListType = 1;

  private transient ViewStub noResultStub = null;

  private transient long selectedItemId = -1;

  private static final String SELECTED_ITEMS_MAP_KEY = "selected_items_map";

  private SwipeRefreshLayout swipeContainer = null;

  // To support pull to refresh when no items found in DB.
  private SwipeRefreshLayout noResultSwipeContainer = null;

  // Multiple selections keyed by their list position.
  private transient TreeMap<Integer, Long> selectedItemsMap = null;

  /**
   * When false, a row click finishes at once and the done and discard buttons are hidden.
   */
  private transient boolean multiSelect = false;

  public static final String SYNC_STATUS_CODE_KEY = "syncStatusCode";

  private static final String TAG = TemplatingListActivity.class
      .getSimpleName();

  @Override
  protected void onCreate(Bundle instance_) {
    // Called before super.onCreate, so the base activity sees the flag during its own setup.
    setRefreshPending(true);
    super.onCreate(instance_);
    setContentView(R.layout.template_picklist);
    noResultStub = (ViewStub)findViewById(R.id.no_result_inflate);
    View titleLayout = findViewById(com.welvavex.agcore.R.id.titlebar);

    Bundle customizationData_ = getIntent().getExtras();

    if (customizationData_ != null) {
      title = customizationData_.getString("picklist_title");
      // A missing type gives -1 here, but when there are no extras at all the field keeps its
      // initial 1.
      pickListType = customizationData_.getInt("picklist_type", -1);
      multiSelect = customizationData_.getBoolean(PICKLIST_MULTI_SELECT_KEY);
      selectedItemId = customizationData_.getLong(PICKLIST_ITEM_ID_KEY, -1);
      itemIds = customizationData_.getLongArray("picklist_arr_items_ids");
      items = customizationData_.getStringArray("picklist_arr_items");
      selectedIndex = customizationData_.getInt("selection_index", -1);
      View doneBtn = findViewById(com.welvavex.agcore.R.id.done_btn);
      View discardBtn = findViewById(R.id.discard_btn);
      // The buttons get listeners only when extras exist.
      doneBtn.setOnClickListener(this);
      discardBtn.setOnClickListener(this);
      if (!multiSelect) {
        doneBtn.setVisibility(View.GONE);
        discardBtn.setVisibility(View.GONE);
      }
    }

    // Saved state overrides the selection read from the intent.
    if (instance_ != null) {
      selectedIndex = instance_.getInt("selection_index");
      selectedItemId = instance_.getLong(PICKLIST_ITEM_ID_KEY);
      Serializable serializableObject_ = instance_
          .getSerializable(SELECTED_ITEMS_MAP_KEY);
      if (serializableObject_ != null) {
        // The saved map can come back as either a HashMap or a TreeMap, so both are accepted; a
        // HashMap is copied into a TreeMap so positions stay sorted for firstKey.
        if (serializableObject_ instanceof HashMap) {
          selectedItemsMap = new TreeMap<Integer, Long>(
              (HashMap<Integer, Long>)serializableObject_);
        } else if (serializableObject_ instanceof TreeMap) {
          selectedItemsMap = (TreeMap<Integer, Long>)serializableObject_;
        }
      }
    }

    showBackButton(true);
    showTitle();
    initSwipeContainer();
  }

  private void showBackButton(boolean show) {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(show);
    }
  }

  private void initSwipeContainer() {
    swipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
    setupSwipeLayout(swipeContainer);
  }

  @Override
  protected void onResume() {
    // Runs on every resume, so returning to the screen refetches background-sync lists.
    loadPicklistItems();
    super.onResume();
  }

  private boolean isBackgroundSyncType() {
    // Only these two types load through dataStore; every other type uses the intent's arrays.
    return pickListType == 1114
        || pickListType == 1003;
  }

  private void loadPicklistItems() {
    if (isBackgroundSyncType()) {
      // The listener is removed in onPause, so a result is only delivered while the screen is in
      // front.
      dataStore.addListener((Listener) this);
      showProgressDialogRes(com.welvavex.agcore.R.string.Loading);
      dataStore.fetchPicklist(pickListType, orgId);
    } else {
      showPicklist(items);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    dataStore.removeListener(this);
  }

  @Override
  public void onClick(View v_) {
    switch (v_.getId()) {
      case R.id.discard_btn: {
        setResult(Activity.RESULT_CANCELED);
        finish();
        break;
      }
      case com.welvavex.agcore.R.id.done_btn: {
        // In multiple selection the done button does nothing unless the type is 1003.
        if (multiSelect) {
          if (pickListType == 1003) {
            submitSelections();
          }
        } else {
          finishWithSelection(selectedIndex);
        }
        break;
      }
      default:
        break;
    }
  }

  private void showTitle() {
    TextView titleText_ = (TextView)findViewById(com.welvavex.agcore.R.id.titletext);
    titleText_.setText(title);
  }

  /**
   * show no result text is shown with a refresh option if no items available in
   * DB .Pull to refresh can be done in both states(list loaded or empty) layout
   * is different for both and pull to refresh is associated with respective
   * layouts.
   */
  private void updateEmptyState() {
    // The empty view has its own swipe layout, so pull to refresh still works when no rows exist.
    if (swipeContainer == null) {
      swipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
    }
    if (items == null || items.length == 0) {
      noResultStub.setVisibility(View.VISIBLE);

      TextView noResultText_ = (TextView)findViewById(R.id.no_results_label);
      noResultText_.setVisibility(View.VISIBLE);
      noResultSwipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipe_container_noresult);
      setupSwipeLayout(noResultSwipeContainer);
    } else {
      noResultStub.setVisibility(View.GONE);
      swipeContainer.setVisibility(View.VISIBLE);
    }
  }

  private void ensureSelectionMap() {
    if (selectedItemsMap == null) {
      selectedItemsMap = new TreeMap<Integer, Long>();
    }
  }

  private void setupSwipeLayout(SwipeRefreshLayout swipeContainer) {
    swipeContainer.setColorSchemeResources(R.color.holo_blue_bright,
        R.color.holo_green_dark, R.color.holo_orange_dark,
        R.color.holo_red_dark);
    swipeContainer.setOnRefreshListener(this);
  }

  private void showPicklist(final String[] pickListItems) {
    final ListView listView_ = (ListView)findViewById(R.id.lst_picklist);

    // The adapter is created only when items are present; a null array leaves no adapter until a
    // later load brings items.
    if (picklistAdapter == null && pickListItems != null) {
      int listItemLayout_ = R.layout.settingslvelem;
      int choiceMode = ListView.CHOICE_MODE_SINGLE;
      if (multiSelect) {
        listItemLayout_ = R.layout.multi_selection_list_item;
        choiceMode = ListView.CHOICE_MODE_MULTIPLE;
      }
      picklistAdapter = new PicklistAdapter<String>(this, listItemLayout_,
          pickListItems);
      listView_.setAdapter(picklistAdapter);
      listView_.setChoiceMode(choiceMode);
      listView_.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0_, View arg1_,
            int selectedIndex_, long arg3_) {
          if (multiSelect) {
            selectedIndex = selectedIndex_;
            // Clicks are mapped to ids by position, so itemIds must cover every row in
            // multi-select mode.
            selectedItemId = itemIds[selectedIndex];
            // isItemChecked creates the map if needed, so the put below always has a map to write
            // to.
            if (isItemChecked(selectedIndex_, listView_)) {
              selectedItemsMap.put(selectedIndex, selectedItemId);
            } else {
              ensureSelectionMap();
              selectedItemsMap.remove(selectedIndex);
              selectedItemId = -1L;
              selectedIndex = -1;
            }
          } else {
            selectedIndex = selectedIndex_;
            selectedItemId = -1L;
            // With no ids, the result carries -1 as the item id.
            if (itemIds != null && itemIds.length != 0
                && (selectedIndex != -1)) {
              selectedItemId = itemIds[selectedIndex];
            }

            finishWithSelection(selectedIndex);
          }

        }
      });
    } else if (picklistAdapter != null) {
      // Posted to the list's queue so the data swap happens on the UI thread after pending layout.
      listView_.post(new Runnable() {
        @Override
        public void run() {
          picklistAdapter.updateItems(pickListItems);
        }
      });
    }

    // check the selected item if we are able to identify the index.
    if (selectedIndex != -1 && pickListItems != null
        && selectedIndex < (pickListItems.length)) {
      listView_.setItemChecked(selectedIndex, true);
      if (multiSelect) {
        // Keeps the map consistent with the row checked above, so a restored selection is also
        // submitted.
        ensureSelectionMap();
        selectedItemsMap.put(selectedIndex, selectedItemId);
      }

      listView_.postDelayed(new Runnable() {
        @Override
        public void run() {
          listView_.setSelectionFromTop(selectedIndex, 10);
        }

      }, 500);
    }
    if (picklistAdapter != null) {
      picklistAdapter.notifyDataSetChanged();
    }
    updateEmptyState();

  }

  /**
   * We can have a common method to return checked value return true if multiple
   * items checked the status is notified n-times, so by comparing item positon
   * we can get corresponding checked value.
   */
  private boolean isItemChecked(int position_, ListView listView_) {
    boolean isChecked_ = false;
    if (listView_ != null) {
      ensureSelectionMap();
      SparseBooleanArray checkedItems_ = listView_.getCheckedItemPositions();
      if (checkedItems_ != null) {
        for (int i = 0; i < checkedItems_.size(); i++) {
          // This test does not depend on i, so it fires on the first pass whenever the position is
          // already mapped.
          if (selectedItemsMap.containsKey(position_)) {
            checkedItems_.delete(position_);
            Log.i(TAG, "getCheckedStatus delete:" + checkedItems_.size()
                + " Position:" + position_);
            break;
          }
          int pos_ = checkedItems_.keyAt(i);
          if (pos_ == position_) {
            isChecked_ = true;
            Log.i(TAG, "match :" + checkedItems_.size() + " Position:"
                + position_);
            break;
          }
        }
      }
    }

    return isChecked_;
  }

  /**
   * Because the map is a TreeMap, firstKey is the lowest selected row; with rows {7, 2} selected,
   * this gives 2.
   */
  private int getFirstSelectedPosition() {
    int position_ = -1;
    if (selectedItemsMap != null && selectedItemsMap.size() != 0) {
      position_ = selectedItemsMap.firstKey();
    }
    return position_;
  }

  private Class< ? > getResultActivityClass() {
    // The target class only fills the intent's component; the intent goes back through setResult.
    return pickListType == 1114 ? CFFEActivity.class
        : XMLToUITemplatingActivity.class;
  }

  private void finishWithSelection(int selectedIndex_) {

    Intent resultDataIntent_ = new Intent(this, getResultActivityClass());
    String selectedItem_ = null;
    long selectedItemId_ = -1L;
    // In multiple selection the argument is ignored and the lowest selected row is returned
    // instead.
    if (multiSelect) {
      selectedIndex_ = getFirstSelectedPosition();
    }
    if (selectedIndex_ != -1) {
      if (items != null && items.length != 0
          && (selectedIndex_ != -1)
          && (selectedIndex_ < items.length)) {
        // With no valid index, the result carries a null item and the id -1.
        selectedItem_ = items[selectedIndex_];
      }
      if (itemIds != null && itemIds.length != 0) {
        selectedItemId_ = itemIds[selectedIndex_];
      }
    }

    resultDataIntent_.putExtra("picklist_item", selectedItem_);
    resultDataIntent_.putExtra("picklist_item_id", selectedItemId_);
    resultDataIntent_.putExtra("picklist_type", pickListType);
    setResult(Activity.RESULT_OK, resultDataIntent_);
    finish();
  }

  private class PicklistAdapter<T> extends ArrayAdapter {

    @Override
    public Object getItem(int position_) {
      return getItemAt(position_);
    }

    public PicklistAdapter(Context context_, int layoutId_, String[] items) {
      super(context_, layoutId_, items);
      // Writes the constructor's array into the activity's field, so the field and the adapter
      // start from the same rows.
      TemplatingListActivity.this.items = items;
    }

    /**
     * Rows are recycled, so the check state is set again from the map on every render, which keeps
     * checks on the right positions while scrolling.
     */
    @Override
    public View getView(int position, View convertView_, ViewGroup parent_) {
      // We always do onItemClick on list view so we need to maintain list
      // selected items using the map & update the list view check status
      // here.
      if (multiSelect) {
        boolean checked_ = false;
        if (selectedItemsMap != null
            && selectedItemsMap.containsKey(position)) {
          checked_ = true;
        }
        ListView listView_ = (ListView)parent_;
        listView_.setItemChecked(position, checked_);
      }

      return super.getView(position, convertView_, parent_);
    }

    /**
     * Reads the activity's current array rather than the one given to the constructor, so
     * updateItems takes effect.
     */
    public String getItemAt(int position_) {
      return TemplatingListActivity.this.items == null ? null
          : items[position_];
    }

    @Override
    public int getCount() {
      return TemplatingListActivity.this.items == null ? 0 : items.length;
    }

    public void updateItems(String[] items_) {
      TemplatingListActivity.this.items = items_;
      this.notifyDataSetChanged();
    }

  }

  // Returns the index of the last matching id, or -1.
  public int indexOfItemId(long[] items_, String itemId_) {
    int index = -1;
    if (items_ != null && itemId_ != null && itemId_.trim().length() != 0) {
      long itemIdL_ = Long.parseLong(itemId_);
      for (int index_ = 0; index_ < items_.length; index_++) {
        if (itemIdL_ == items_[index_]) {
          index = index_;
        }
      }
    }
    return index;
  }

  @Override
  public void onPicklistResult(PicklistResult picklistResult_) {
    applyPicklistResult(picklistResult_);
  }

  @Override
  public void onRefresh() {
    if (!DateFormatter.isNetworkAvailable(getApplicationContext())) {
      showToastRes(com.welvavex.mobile.android.R.string.no_network_available);
      hideRefreshIndicators();
    } else {
      // For type 1114 the refresh runs service 1001, whose completion arrives in onDataUpdated.
      // Other types have nothing to refresh, so the spinner is just hidden after five seconds.
      SyncScheduler scheduler_ = SyncScheduler
          .getInstance(getApplicationContext());
      switch (pickListType) {
        case 1114:
          scheduler_.scheduleServiceAlarm(1001,
              true);
          break;
        default:
          scheduleRefreshStop();
          break;
      }
    }
  }

  private void scheduleRefreshStop() {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        hideRefreshIndicators();
      }
    }, 5000);
  }

  private void hideRefreshIndicators() {
    stopRefreshing(swipeContainer);
    stopRefreshing(noResultSwipeContainer);
  }

  private void stopRefreshing(SwipeRefreshLayout refreshLayout_) {
    if (refreshLayout_ != null) {
      refreshLayout_.setRefreshing(false);
    }
  }

  @Override
  public void onUpdateComplete() {
    // We are not watching list changes!
  }

  @Override
  public void onDataUpdated(
      final int dataStatus,
      final int serviceId) {
    // The update may come from another thread, so view work is moved to the UI thread. A status of
    // 1 reloads the list from dataStore.
    switch (serviceId) {
      case 1001:
        if (pickListType == 1114) {
          Log.i(TAG, "Picklist background service id:" + serviceId
              + " ,PickList id:" + pickListType);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              hideRefreshIndicators();
              if (dataStatus == 1) {
                loadPicklistItems();
              }
            }
          });
        }
        break;
      default:
        Log.d(TAG, "Picklist receive not supported background service id:"
            + serviceId);
        break;
    }

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // These three values are read back in onCreate when the activity is recreated.
    outState.putLong(PICKLIST_ITEM_ID_KEY, selectedItemId);
    outState.putInt("selection_index", selectedIndex);
    outState.putSerializable(SELECTED_ITEMS_MAP_KEY, this.selectedItemsMap);
  }

  private void applyPicklistResult(PicklistResult picklistResult_) {
    if (picklistResult_ != null) {
      // A null result keeps the previous arrays; only the selection is recomputed.
      items = picklistResult_.getNames();
      itemIds = picklistResult_.getIds();
    }
    // Finds the previous selection in the new ids. For example, selectedItemId 42 and ids [10, 42]
    // give index 1. If the id is absent, the index is -1 and no row is checked.
    selectedIndex = indexOfItemId(itemIds, String.valueOf(selectedItemId));
    if (!(selectedIndex == -1 || itemIds == null || itemIds.length == 0)) {
      selectedItemId = itemIds[selectedIndex];
    }
    // The result may arrive off the UI thread, so the dialog and list updates are posted to it.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        dismissProgressDialog();
        showPicklist(items);
      }
    });
  }

  @Override
  public void onObjectLoaded(Object entity_) {
  }

  private void submitSelections() {

    // With nothing selected, only a warning toast is shown and the activity stays open.
    if (selectedItemsMap == null || selectedItemsMap.size() == 0) {
      showToastRes(R.string.Add_Crops_Warning);
    } else {
      // TreeMap values come in row order, so ids are submitted in list order.
      ArrayList<Long> selctedIds = new ArrayList<Long>(
          selectedItemsMap.values());
      // The listener is registered before the task starts, so onStatus can receive the outcome.
      syncManager.addListener((SyncListener) this);
      showProgressDialogRes(com.welvavex.agcore.R.string.Processing);
      try {
        CropIdList cropIdList_ = new CropIdList(selctedIds, orgId, this);
        SyncTask syncTask_ = new SyncTask(syncManager, cropIdList_, orgId);
        syncTask_.start(true);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onSyncComplete() {
    // we will be updating UI when status is notified.
  }

  @Override
  public void onStatus(boolean isError_, int statusCode) {
    // Every status, error or not, removes the listener and finishes with RESULT_OK; the caller
    // reads the outcome from syncStatusCode, since the error flag is not passed on.
    syncManager.removeListener(this);
    dismissProgressDialog();
    Intent resultIntent = new Intent();
    resultIntent.putExtra(SYNC_STATUS_CODE_KEY, statusCode);
    setResult(Activity.RESULT_OK, resultIntent);
    finish();
  }

  @Override
  public void onResult(Object result_, int statusCode_) {
  }

}
