package com.welvavex.dealer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.dealer.NearbyDealer;
import com.welvavex.dealer.R;
import com.welvavex.dealer.activity.DealerDetailsActivity;
import com.welvavex.dealer.activity.DealerListAdapter;
import com.welvavex.dealer.activity.DealerMapActivity;
import com.welvavex.dealer.DealerManager.DealerListener;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.WelvavexBaseFragment;
import com.welvavex.mobile.android.util.BoundingBox;
import com.welvavex.mobile.position.PositionFix;
import com.welvavex.mobile.position.PositionProvider;
import com.welvavex.mobile.view.FontLoader;

import java.util.List;

public class DealerListFragment extends WelvavexBaseFragment implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, DealerListener {

    /**
     * TAG representing class name
     */
    private static final String TAG = DealerListFragment.class.getName();

    /**
     * State key for saved list position
     */
    private static final String LIST_STATE_KEY = "listState";

    /**
     * State key for favorites checked state
     */
    private static final String FAVORITE_STATE_KEY = "favoriteCheckedState";

    /**
     * Latitude value key
     */
    public static final String LAT_KEY = "lat";

    /**
     * Longitude value key
     */
    public static final String LONG_KEY = "long";

    /**
     * Default search radius
     */
    public static final int SEARCH_RADIUS = 321868;

    /**
     * Minimum number of chars before a search is allowed
     */
    public static final int MIN_QUERY_LENGTH = 3;

    /**
     * Key for saving the pressed item selection index
     */
    private static final String SELECTION_INDEX_KEY = "selection_index";

    private static final int MODE_DEFAULT = 1;

    /**
     * The most recent box search results
     */
    private List<NearbyDealer> dealers;

    /**
     * Separator characters
     */
    public static final String SEPARATOR = ", ";

    /**
     * The list adapter
     */
    private DealerListAdapter adapter = null;

    /**
     * The most recently obtained location value
     */
    private Location currentLocation = null;

    /**
     * The search input view
     */
    private transient EditText searchInput = null;

    /**
     * The favorites toggle button
     */
    private transient ToggleButton favoriteToggle = null;

    /**
     * The search text input watcher
     */
    private transient TextWatcher searchWatcher = null;

    /**
     * The current search text value
     */
    private transient String searchText = null;

    /**
     * The inflated root view
     */
    private transient View rootView = null;

    /**
     * Default listView for the defaultList
     */
    private transient ListView listView;

    /**
     * Latitude (e6 value) location from which to query the dealers
     */
    private transient int latitude = 0;

    /**
     * Longitude (e6 value) location from which to query the dealers
     */
    private transient int longitude = 0;

    /**
     * The search box query
     */
    private transient BoundingBox query;

    /**
     * The restored/saved list state
     */
    private Parcelable savedListState;

    /**
     * The details fragment panel
     */
    private transient DealerDetailsFragment detailsPanel = null;

    /**
     * The selected dealer's id
     */
    private transient long selectedDealerId = -1;

    /**
     * Mode indicator, true if in map mode
     */
    private transient boolean mapMode = false;

    /**
     * The selected item index
     */
    private int selectedIndex = -1;

    /**
     * Handler for search
     */
    private final Handler searchHandler = new Handler();

    /**
     * Runnable for search idle trigger
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            performSearch();
        }
    };

    /**
     * Base Constructor
     */
    public DealerListFragment() {
    }

    /**
     * Constructor
     *
     * @param latitude  Latitude to use when querying the dealers
     * @param longitude Longitude to use when querying the dealers
     */
    private DealerListFragment(int latitude, int longitude) {
        this.latitude = latitude;

        this.longitude = longitude;
    }

    /**
     * Static creation method
     *
     * @param lat     Latitude (e6 value) to use when querying dealers
     * @param lng     Longitude (e6 value) to use when querying dealers
     * @return new instance of DealerListFragment
     */
    public static DealerListFragment newInstance(final int lat, final int lng) {
        // The same coordinates go into the argument bundle, because onCreateView reads LAT_KEY and
        // LONG_KEY from the bundle rather than using the fields. A fragment rebuilt through the
        // no-argument constructor still gets them this way.
        DealerListFragment fragment = new DealerListFragment(lat, lng);
        Bundle args = new Bundle();

        // Save the latitude and longitude
        args.putInt(LAT_KEY, lat);
        args.putInt(LONG_KEY, lng);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflate the dealer list fragment
     *
     * @param inflater           Activity layout inflater
     * @param container          Fragment's view container
     * @param savedInstanceState Saved instance state
     * @return Inflated layout (view hierarchy)
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        // Read saved lat/lon from bundle
        Bundle args = getArguments();
        // Both default to 0 when the bundle lacks the keys.
        latitude = args.getInt(LAT_KEY, 0);
        longitude = args.getInt(LONG_KEY, 0);

        // Inflate view hierarchy
        rootView = inflater.inflate(R.layout.activity_dealer_list, container,
                false);
        // Determine map mode from the activity
        if (getActivity() instanceof DealerMapActivity) {

            mapMode = ((DealerMapActivity) getActivity()).isTablet();
        }

        // Configure search input
        searchInput = (EditText) rootView.findViewById(R.id.search);
        // The field must be assigned first, because setupSearchInput sets the touch listener on
        // the field, not on its parameter.
        setupSearchInput(searchInput);

        // Find the listView and set up the search location
        listView = (ListView) rootView.findViewById(R.id.listView1);
        currentLocation = new Location("current");
        // The stored values are degrees times 1e6; for example, 47123456 becomes 47.123456
        // degrees.
        currentLocation.setLatitude(latitude / 1e6);
        currentLocation.setLongitude(longitude / 1e6);
        // The box is built from the e6 integers, not from the degree values.
        query = BoundingBox.fromCenter(latitude, longitude, SEARCH_RADIUS);

        favoriteToggle = (ToggleButton) rootView
                .findViewById(R.id.list_favorite);

        // Restore state
        if (savedInstanceState != null) {
            savedListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            selectedIndex = savedInstanceState.getInt(SELECTION_INDEX_KEY);
            boolean checked = savedInstanceState
                    .getBoolean(FAVORITE_STATE_KEY);
            favoriteToggle.setChecked(checked);

        }
            // Runs on every view creation. The no-results text stays visible until a non-empty
            // result list hides it.
            setNoResultsVisible(View.VISIBLE);


        updateDetailsPanel();
        return rootView;
    }

    /**
     * Loads the dealers inside the search box unless favorites are shown
     */
    public void loadDealers() {
        // Search for dealers
        if (!favoriteToggle.isChecked()) {
            // While favorites are shown, the box search is skipped; the favorites list comes from
            // searchNearby in onCheckedChanged.
            DealerSearcher.searchInBox(query, this);
        }
    }

    /**
     * Creates a three-state drawable showing the given text: 1) Normal 2)
     * Active 3) Pressed
     *
     * @param markerText
     * @param width
     * @param height
     * @param font_size
     * @param typeface
     * @param backgroundColor
     * @param textColor
     * @return drawable
     */
    private Drawable createMarkerDrawable(int markerText, int width,
            int height, int font_size, Typeface typeface, int backgroundColor,
            int textColor) {
        // Get handle to the current map activity
        DealerMapActivity activity = (DealerMapActivity) getActivity();

        // The normal state uses textColor; the active and pressed states both use welvavex_yellow.
        return activity.createStateDrawable(activity.createTextDrawable(
                new String[] { getString(markerText) }, activity, width, height,
                new int[] { font_size },
                new int[] { textColor }, typeface,
                new int[] { 2 }, backgroundColor, -1, 0,
                false, 0, 0), activity.createTextDrawable(new String[] { getString(markerText) },
                activity, width, height, new int[] { font_size },
                new int[] { getResources().getColor(R.color.welvavex_yellow) },
                typeface, new int[] { 2 },
                backgroundColor, -1, 0, false, 0, 0), activity.createTextDrawable(new String[] { getString(markerText) },
                activity, width, height, new int[] { font_size },
                new int[] { getResources().getColor(R.color.welvavex_yellow) },
                typeface, new int[] { 2 },
                backgroundColor, -1, 0, false, 0, 0));
    }

    /**
     * Creates a four-state drawable showing the given text.
     *
     * @param textId
     * @param width
     * @param height
     * @param font_size
     * @param typeface  typeface of the text
     * @param backgroundColor
     * @param textColor
     * @return drawable
     */
    private Drawable createGroupDrawable(int textId, int width, int height,
                                         int font_size, Typeface typeface, int backgroundColor, int textColor) {
        // Get handle to the current map activity
        DealerMapActivity activity = (DealerMapActivity) getActivity();

        // The first state uses textColor, the second uses welvavex_yellow, and the last two use
        // fixed colour values.
        return activity.createStateDrawable(
                activity.createTextDrawable(new String[]{getString(textId)}, activity, width, height,
                        new int[]{font_size}, new int[]{textColor},
                        typeface, new int[]{2},
                        backgroundColor, 0, -1, false, 0, 0),
                activity.createTextDrawable(new String[]{getString(textId)}, activity, width, height,
                        new int[]{font_size}, new int[]{getResources()
                                .getColor(R.color.welvavex_yellow)}, typeface,
                        new int[]{2}, backgroundColor, 0, -1,
                        false, 0, 0),
                activity.createTextDrawable(new String[]{getString(textId)}, activity, width, height,
                        new int[]{font_size}, new int[]{-1258431},
                        typeface, new int[]{2},
                        backgroundColor, 0, -1, false, 0, 0),
                activity.createTextDrawable(new String[]{getString(textId)}, activity, width, height,
                        new int[]{font_size}, new int[]{-4232448},
                        typeface, new int[]{2},
                        backgroundColor, 0, -1, false, 0, 0));
    }

    /**
     * Updates the last known location from the position module.
     */
    private void updateLocation() {
        PositionFix fix = PositionProvider.getCurrentProvider().getLastFix();
        if (fix != null) {
            // Without a fix, the previous location is kept; at first that is the coordinate passed
            // in the arguments.
            currentLocation.setLatitude(fix.getLatitude());
            currentLocation.setLongitude(fix.getLongitude());
        }
    }

    /**
     * Update the state of the details panel when in map mode
     */
    private void updateDetailsPanel() {
        if (mapMode) {

            // Instantiate if needed
            if (detailsPanel == null) {
                // The panel is created with the dealer id selected at this moment; later calls
                // only update its id.
                detailsPanel = DealerDetailsFragment
                        .newInstance(selectedDealerId);

                // Start a transaction with slide animations
                FragmentTransaction fragmentTransaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_up_dialog_anim,
                        R.anim.slide_out_down_anim);
                fragmentTransaction.add(R.id.dealerDetailsframe, detailsPanel);
                fragmentTransaction.commit();
            } else {
                detailsPanel.setDealerId(selectedDealerId);
            }
        }
    }

    /**
     * Reads the text of the search box and schedules a search.
     */
    public void onSearchInputChanged() {
        searchText = searchInput.getText().toString();
        scheduleSearch(searchText);
    }

    /**
     * kick off the search after predetermined time interval
     *
     * @param searchText1
     */
    private void scheduleSearch(final String searchText1) {
        // Blank or whitespace-only text schedules nothing, and an already pending search is left
        // in place.
        if (searchText1 != null && searchText1.trim().length() > 0) {
            searchHandler.removeCallbacks(searchRunnable);
            int searchDelay = 1000;
            searchHandler.postDelayed(searchRunnable, searchDelay);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list view state
     */
    @Override
    public void onPause() {
        super.onPause();
        // This captured state is what onSaveInstanceState writes under LIST_STATE_KEY.
        savedListState = listView.onSaveInstanceState();
    }

    /**
     * Save current state information
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Skipped when no state was captured, so a restore then reads null for LIST_STATE_KEY.
        if (savedListState != null) {
            outState.putParcelable(LIST_STATE_KEY, savedListState);
        }

        outState.putInt(SELECTION_INDEX_KEY, selectedIndex);
        outState.putBoolean(FAVORITE_STATE_KEY, favoriteToggle.isChecked());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on the UI thread
     *
     * @param dealers
     *            Dealers to be displayed in the list view
     */

    private void showDealers(final List<NearbyDealer> dealers) {
        // Only update while attached to an activity
        if (isAdded()) {
            // Grab references
            final Activity activity = getActivity();
             // The existing adapter is reused only while the list still holds an adapter;
             // otherwise a new adapter and click listener are installed.
             if (adapter != null
                    && listView.getAdapter() != null) {

                 adapter.setDealers(dealers);
                // Notify list of modification
                adapter.notifyDataSetChanged();
            } else {
                // Configure adapter
                adapter = new DealerListAdapter(dealers, activity);
                listView.setAdapter(adapter);
                listView.setClickable(true);
                // If user selects a result, show the dealer's details
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            final android.widget.AdapterView<?> parent,
                            final View view, final int position, final long id) {
                        // The index is recorded even when the item is not a NearbyDealer.
                        selectedIndex = position;
                        Object item = listView.getItemAtPosition(position);
                        if (item instanceof NearbyDealer) {
                            NearbyDealer dealer = (NearbyDealer) item;

                            if (mapMode) {
                                // if in the map mode show the details panel
                                selectedDealerId = dealer.getId();
                                updateDetailsPanel();

                            } else {
                                // if not on the map mode go back to the map
                                // and display the results
                                clearSearchText();
                                // Unchecking the toggle runs onCheckedChanged(false), which
                                // focuses the search box and reloads the box results.
                                favoriteToggle.setChecked(false);
                                listView.setVisibility(View.GONE); //hide the list
                            }

                            // center the map object to selected dealer
                            if (activity instanceof DealerMapActivity) {
                                ((DealerMapActivity) activity).centerMap(
                                        dealer.getLatitude(),
                                        dealer.getLongitude());

                            }

                            if (mapMode) {
                                return;
                            }

                            // launch the dealer details activity
                            Intent dealerIntent = new Intent(activity,
                                    DealerDetailsActivity.class);
                            dealerIntent.putExtra("dealerID", dealer.getId());
                            dealerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            dealerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // FLAG_ACTIVITY_CLEAR_TOP with FLAG_ACTIVITY_SINGLE_TOP reuses a
                            // details activity already on top instead of stacking another.
                            getActivity().startActivityForResult(dealerIntent, DealerMapActivity.REQUEST_DEALER_DETAILS);
                        }
                    }

                });

            }
            if (savedListState != null) {
                // Only after a restore; selectedIndex may still be -1 here.
                listView.setSelection(selectedIndex);
            }
            // Null and empty lists are handled the same way.
            if (dealers == null || dealers.size() == 0) {
                // show the no results text only when no search warning applies
                if (!showSearchWarning(activity)) {
                    //set no search result visible
                    setNoResultsVisible(View.VISIBLE);
                }
                // -1 means no dealer is selected for the details panel.
                selectedDealerId = -1;
            } else {
                //hide the no search result text
                setNoResultsVisible(View.GONE);
                if (dealers != null && dealers.size() > 0) {
                    // The first result becomes the dealer shown in the details panel.
                    selectedDealerId = dealers.get(0).getId();
                }
            }

            updateDetailsPanel();
        }
    }

    private boolean showSearchWarning(final Activity activity) {
        //if favourite is not selected && search box does not contain any text then don't display the sorry alert
        if (!favoriteToggle.isChecked()) {
            // The warning dialog needs non-empty search text, and the activity must be a
            // DealerMapActivity or the cast fails.
            if (!(searchText == null || searchText.length() == 0)) {
                    int msgId = R.string.dealer_search_warning;
                    ((DealerMapActivity) activity).showAlertDialogRes(102,
                            R.string.warning, msgId, R.string.Yes, R.string.No);
                    // Returns true only when the dialog is shown.
                    return true;
                }
        }
        return false;
    }

    /**
     *
     * @param visibility     toggles the visibility of the 'no search results'
     *                       text view
     *
     */
    private void setNoResultsVisible(int visibility) { 
        ((TextView) rootView.findViewById(R.id.tv_no_result))
                .setVisibility(visibility);

    }

    /**
     *Triggers the item click at the specified position
     */
    private void clickSelectedItem() {
        // selectedIndex must be a valid position in the current adapter.
        listView.performItemClick(listView.getAdapter().getView(selectedIndex,
                null, null), selectedIndex, listView.getAdapter().getItemId(
                selectedIndex));
    }



    /**
     *
     * @param input
     *            The search input to be configured
     */
    public void setupSearchInput(final EditText input) {
        // Guard
        if (input == null) {
            return;
        }

        // Instantiate listener delegate
        if (searchWatcher == null) {
            // The touch listener and the watcher are created only once, but the watcher is added
            // on every call. Duplicate watchers still cause only one search, because each one
            // removes the pending runnable before posting.
            searchInput.setOnTouchListener(new View.OnTouchListener() {

                /**
                 * Uncheck the favourite toggle if it is checked when onTouch gets
                 * called on the searchInput box
                 */
                @Override
                public boolean onTouch(final View view, final MotionEvent event) {
                    if (favoriteToggle.isChecked()) {
                        setSearchFocused(true);
                        // This change runs onCheckedChanged(false), which calls
                        // setSearchFocused(true) again and reloads the box results.
                        favoriteToggle.setChecked(false);

                    }
                    // Returning false lets the EditText handle the touch as usual, so focus and
                    // the cursor still work.
                    return false;
                }
            });

            // Format the text
            searchWatcher = new TextWatcher() {
                public void onTextChanged(final CharSequence s,
                        final int start, final int before, final int count) {
                }

                public void beforeTextChanged(final CharSequence s,
                        final int start, final int count, final int after) {
                }

                /**
                 * kick off the search after predetermined time interval
                 */
                @Override
                public void afterTextChanged(Editable s) {
                    // Text typed here is stored lowercased; onSearchInputChanged stores the text
                    // as it is without lowercasing.
                    searchText = s.toString().toLowerCase();
                    // Postpone action by the search delay. Multiple calls will
                    // merge

                    searchHandler.removeCallbacks(searchRunnable);
                    int searchDelay = 1000;
                    searchHandler.postDelayed(searchRunnable, searchDelay);
                }
            };
        }

        // Establish listener
        input.addTextChangedListener(searchWatcher);
    }

    /**
     * Perform an asynchronous search using the current search text value if
     * the fragment is added and the favoriteToggle is not checked. An empty
     * search text shows the last box results again.
     */
    private void performSearch() {
        if (isAdded()) {
            if (!favoriteToggle.isChecked()) {
                if (searchText != null && searchText.length() != 0) {
                    // With 1 or 2 characters, nothing happens and the list keeps its current
                    // contents.
                    if (searchText.length() >= MIN_QUERY_LENGTH) {//minimum 3 character should type
                        showList();

                        WelvavexBaseActivity activity = (WelvavexBaseActivity) getActivity();
                        if (activity != null) {
                            //call default tracking method
                            activity.trackEventRes(R.string.ResellerCategory_Reseller,
                                    R.string.CommonAction_Search);

                            //call default welvavex search
                            DealerSearcher.searchByText(searchText, currentLocation,
                                    favoriteToggle.isChecked(), this);
                        }
                    }
                } else {
                    // Empty text shows the cached box results again; this may be null before any
                    // box search has returned.
                    showDealers(this.dealers);
                }
               
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int imageSize = (int) getResources().getDimension(R.dimen.action_outer_icon);
        int fontSize = (int) getResources()
                .getDimension(R.dimen.dealer_circle_txt);

        int searchCircle = (int) getResources().getDimension(R.dimen.dealer_favorite);

        Typeface typeface = FontLoader.getTypeface(WelvavexBaseApplication.RESELLER_FONT_FILE, getActivity());

        // Grab buttons and the text input
        ImageView clearButton = (ImageView) getView().findViewById(
                R.id.dealer_clear);

        // Configure favorite toggle button check listener
        favoriteToggle = (ToggleButton) getView().findViewById(
                R.id.list_favorite);
        favoriteToggle.setTypeface(FontLoader.getTypeface(WelvavexBaseApplication.RESELLER_FONT_FILE,
                getActivity()));
        // The listener is attached after onCreateView has restored the checked state, so that
        // restore does not run onCheckedChanged.
        favoriteToggle.setOnCheckedChangeListener(this);
        // The view system does not save the toggle state; it is saved and restored only through
        // FAVORITE_STATE_KEY.
        favoriteToggle.setSaveEnabled(false);

        // Configure clear button listener
        clearButton.setOnClickListener(this);

        int dealerGroupTextSize = (int) getResources().getDimension(
                R.dimen.dealer_search_clear_width);
        
        int dealerTextSize = (int) getResources().getDimension(R.dimen.dealer_search_clear_txt);

        // Set the clear button image
        clearButton.setImageDrawable(createMarkerDrawable(
                R.string.dealer_close, dealerGroupTextSize,
                dealerGroupTextSize, dealerTextSize, typeface,
                getResources().getColor(android.R.color.transparent), getResources().getColor(R.color.grey_thick)));

        // Runs after the toggle state has been restored, so a restored favorites view skips the
        // box search.
        loadDealers();
        if (favoriteToggle.isChecked()) {
            DealerSearcher.searchNearby(currentLocation, true, this);
        }
        
        
       

        if (getActivity() instanceof DealerMapActivity) {
            final DealerMapActivity mapActivity = (DealerMapActivity) getActivity();
  
            // Map mode is recomputed here in the same way as in onCreateView.
            mapMode = mapActivity.isTablet();
            if (!mapMode) { 

                final LinearLayout searchbar = (LinearLayout) getView().findViewById(R.id.searchbar_id);
                  ViewTreeObserver observer = searchbar.getViewTreeObserver();
                  observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                  @Override
                public void onGlobalLayout() {
                	  // Remove the listener before doing any work so it runs only once. Each run
                	  // adds the search bar height to topMargin, so repeated layout passes would
                	  // push the layer button further down every time.
                	  searchbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                      int width = searchbar.getMeasuredWidth();
                      int height = searchbar.getMeasuredHeight();
                   
                      Button layerButton = (Button) mapActivity.findViewById(R.id.layer_button);
                      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layerButton.getLayoutParams();
                      params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                      //added the under lines to position the button exactly below the search bar
                      int [] sp = new int[2];
                      searchbar.getLocationOnScreen(sp);
                      searchbar.getLocationInWindow(sp);
                      // The button is pushed down by the measured bar height on top of its
                      // existing margin; for example, a 120 px bar and a 16 px margin give a 136
                      // px top margin.
                      params.topMargin = height + params.topMargin;
                      layerButton.setLayoutParams(params);

                     }
                 });
            }
        }
    }

    /**
     * when an activity launched from this fragment returns
     */

    @Override
    public void onActivityResult(final int reqCode, final int resultCode,
            final Intent data) {

    }

    /**
     * Receives the dealers found inside the search box and stores them
     * before passing them to the result handler.
     */

    @Override
    public void onBoxResults(final List<NearbyDealer> dealers1) {
        // Only box results are cached here. performSearch shows this cached list again when the
        // search text is empty, while text search results are never cached.
        dealers = dealers1;
        // The results pass through resultHandler so that showDealers runs on the looper thread
        // where the handler was created, whatever thread the searcher calls back on.
        Message msg = new Message();
        msg.obj = dealers1;
        resultHandler.sendMessage(msg);
    }

    /**
     * when called it adds the results to the resulthandler.
     *
     *
     */
    @Override
    public void onSearchResults(final List<NearbyDealer> dealers2) {
        Message msg = new Message();
        msg.obj = dealers2;
        resultHandler.sendMessage(msg);
    }

    /**
     * handler for receiving dealers
     *
     */
    private Handler resultHandler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(final Message msg) {
            showDealers((List<NearbyDealer>) msg.obj);
        }
    };

    public void onServerDataChanged() {
        Log.i(TAG, "onServerChangeDataUpdate ");
        //read whether favourite is selected or not. if yes no search otherwise updated the list from the server.
        if (!favoriteToggle.isChecked()) {
            // A blank field reloads the box results; otherwise the text search runs again with the
            // unlowercased field text.
            if (this.searchInput.getText().toString().trim().length() == 0) {
                this.loadDealers();
            } else {
                this.onSearchInputChanged();
            }
        }
    }

    /**
     * Clear the current selection state
     *
     * @param isFavorite     Whether or not the associated dealer is a
     *                       favorite or not. Allows for optimized updates of a favorite state
     */
    public void clearSelection(final boolean isFavorite) {
        if (listView != null) {
            listView.clearChoices();
            NearbyDealer dealer = (NearbyDealer) listView
                    .getItemAtPosition(selectedIndex);
            if (dealer != null) {
                // The row's favorite flag is updated in place so the list reflects it without a
                // reload.
                dealer.setFavorite(isFavorite);
            }
            listView.setItemChecked(selectedIndex, false);
            listView.invalidateViews();
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Both values go back to -1, meaning nothing is selected.
        selectedIndex = -1;
        selectedDealerId = -1;
    }

    /**
     * Clears the current search text value
     *
     *
     */
    private void clearSearchText() {
        searchText = null;
        // Setting the text fires the text watcher, so searchText becomes an empty string again and
        // a search is posted for 1000 ms later.
        searchInput.setText(null);

    }

    /**
     * Configure the search input for a focused state
     *
     * @param focused
     *            When true, configure for focus. When false, unfocus.
     */
    private void setSearchFocused(final boolean focused) {
        searchInput.setBackgroundResource(focused ? R.drawable.white_square
                : R.drawable.gray_square);
        searchInput.setFocusableInTouchMode(focused);
        // Hide keyboard
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        // The text is cleared whether focusing or unfocusing, and that clearing fires the text
        // watcher.
        ImageView clearButton = (ImageView) rootView
                .findViewById(R.id.dealer_clear);

        // Clear searchText
        searchInput.setText(null);

        // Show or hide the clear button
        clearButton.setVisibility(focused ? View.VISIBLE : View.GONE);
        searchInput.setCursorVisible(focused);
    }

    /**
     * Shows the list view
     */

    private void showList() {
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * Fired when the toggle state changes. Set the list for showing only
     * favorites if true.
     *
     * @param buttonView
     *            The toggle button's reference
     * @param isChecked
     *            Enabled state
     */
    @SuppressWarnings("synthetic-access")
    public void onCheckedChanged(final CompoundButton buttonView,
            final boolean isChecked) {
        if (!mapMode) {
        showList();
        }
        
        if (isChecked) {
            // Clearing the text posts a delayed search, but performSearch ignores it while the
            // toggle is checked.
            clearSearchText();
        	setSearchFocused(false);
            DealerSearcher.searchNearby(currentLocation, isChecked, this);
            

        } else {
            // if favorite toggle is not checked then show the no result text and focus the search box
            setNoResultsVisible(View.VISIBLE);
        	setSearchFocused(true);
            loadDealers();

        }

    }

    public boolean clearResultsIfShown() {
        // Only in list mode, with favorites off and a non-empty adapter. It returns true so the
        // caller knows results were cleared.
        if (!mapMode && !favoriteToggle.isChecked() && adapter != null && adapter.getCount()!=0) {
            // Passing null empties the list and clears the selected dealer id.
            showDealers(null);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The clear button does nothing while the field is blank or holds only whitespace.
        if (searchInput.getText().toString().trim().length() != 0) {
            // Clearing the text fires the text watcher. The list empties now, and about 1000 ms
            // later performSearch sees the empty text and shows the cached box results again.
            searchInput.setText(null);
            showDealers(null);
        }

    }

}
