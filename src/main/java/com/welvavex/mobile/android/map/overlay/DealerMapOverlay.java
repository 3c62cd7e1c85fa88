/*
 * Draws dealers as flag markers on an osmdroid map, keeps those markers in step with dealer
 * results from DealerManager, and opens a popup, then a details screen, when a marker is tapped.
 * loadDealersInBox registers DealerUpdateListener and schedules a fetch for a box; onBoxResults
 * feeds the dealers to setDealers, which rebuilds the marker list. When autoZoom is on, setDealers
 * and searchDealers post a message to the handler, which picks the dealers nearest the screen
 * centre and calls zoomToDealers. Taps go through OverlayGestureListener to notifyItemTapped,
 * which converts the marker position to screen pixels for DetailsTapListener and showDealerPopup.
 */
package com.welvavex.mobile.android.map.overlay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.welvavex.dealer.DealerManager;
import com.welvavex.dealer.NearbyDealer;
import com.welvavex.dealer.R;
import com.welvavex.dealer.activity.DealerDetailsActivity;
import com.welvavex.dealer.activity.DealerMapActivity;
import com.welvavex.dealer.fragment.DealerMapFragment;
import com.welvavex.dealer.model.DealerInfo;
import com.welvavex.dealer.popup.InfoPopup;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.util.MercatorUtils;
import com.welvavex.mobile.view.FontLoader;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.MapItem;

public class DealerMapOverlay extends AlignedMarkerOverlay<MapItem> {
    private static final int MSG_SEARCH = 1;
    private static final int MSG_UPDATE = 2;
    private static final int ANIMATION_DURATION = 1000;
    private static final int NO_DELAY = 0;
    private static final String LOG_TAG = "MapDealerOverlay";

    public static final int MAX_ZOOM_LEVEL = 8;
    public static final int MIN_ZOOM_LEVEL = 1;
    /**
     * Reused by notifyItemTapped to receive the projected marker position, so a tap needs no new
     * Point.
     */
    private transient Point scratchPoint = new Point();
    private transient ItemTapListener tapListener;
    private transient DealerUpdateListener dealersListener = null;
    private transient DealerMapActivity activity = null;
    private transient DealerMapFragment zoomController = null;
    private transient InfoPopup infoPopup = null;
    private transient Context context = null;
    private transient DealerManager dealerRepository = null;
    /**
     * Chooses the box used by loadDealersInBox and whether setDealers asks the handler to zoom.
     * onBoxResults clears it after an empty result.
     */
    private boolean autoZoom = false;

    /**
     * Zooms the map to fit the nearest dealers around the screen center.
     */
    private Handler handler = new Handler() {
        // Both message kinds take the same path; only MSG_SEARCH sets shouldAdjustBox to true for
        // zoomToDealers. The list in msg.obj is used only when DealerManager has no nearby dealers
        // for the current centre.
        @Override
        public void handleMessage(final Message msg) {
            List allDealers = (List) msg.obj;
            int whichMsg = msg.what;
            GeoPoint screenCenter = DealerMapActivity.hasScreenName();
            int currentLng = screenCenter.getLongitudeE6();
            int currentLat = screenCenter.getLatitudeE6();
            // The E6 integers are divided by 1E6 to give degrees; for example, 41533800 becomes
            // 41.5338.
            Location center = new Location("current");
            center.setLatitude(currentLat / 1E6);
            center.setLongitude(currentLng / 1E6);
            List<NearbyDealer> fitZoomList = dealerRepository.getNearbyDealers(center);
            // A null or empty nearby list falls back to the posted dealers, sorted by
            // DealerManager.
            if (fitZoomList == null || fitZoomList.size() == 0) {
                fitZoomList = dealerRepository.sortByDistanceFromMap(allDealers);
            }
            zoomToDealers(fitZoomList, whichMsg == MSG_SEARCH ? true : false);
        }
    };
    private transient String searchQuery = null;
    private transient Drawable normalMarker, favoriteMarker;
    protected transient MapView mapView;

    public DealerMapOverlay(final Context context, final List<MapItem> aList, final Drawable markerDefault,
            final org.osmdroid.views.overlay.MapItemOverlay.ItemGestureListener<MapItem> onItemGestureListener, final boolean isAdjustedToCenter) {
        super(context, aList, markerDefault, onItemGestureListener, isAdjustedToCenter);
    }

    public DealerMapOverlay(final List<MapItem> aList, final Drawable markerDefault, final org.osmdroid.views.overlay.MapItemOverlay.ItemGestureListener<MapItem> onItemGestureListener,
            final org.osmdroid.ResourceProxy resourceProxy, final boolean isAdjustedToCenter) {
        super(aList, markerDefault, onItemGestureListener, resourceProxy, isAdjustedToCenter);
        // Replaces the gesture listener given to the superclass, so the null passed by the
        // three-argument-map constructor is never used for taps.
        gestureListener = new OverlayGestureListener();
    }

    /**
     * @param context
     *            android context
     */
    public DealerMapOverlay(final Context context, final List<NearbyDealer> items, final MapView map, final DealerMapFragment zoomController,
            boolean autoZoom, final boolean alignBase) {
        // Chains with an empty list and the default marker drawable; the real dealer markers are
        // added by setDealers at the end of this constructor.
        this(new ArrayList(), context.getResources().getDrawable(R.drawable.marker_default), null, new org.osmdroid.DefaultResourceProxyImpl(context), alignBase);
        if (map == null) {
            throw new IllegalArgumentException("mapView should not be null");
        }
        this.context = context;
        final int width = (int) context.getResources().getDimension(R.dimen.flag_ballon_width);
        final int height = (int) context.getResources().getDimension(R.dimen.flag_ballon_height);
        final int mainTextSize = (int) context.getResources().getDimension(R.dimen.flag_ballon_text);
        final int innerTextSize = (int) context.getResources().getDimension(R.dimen.flag_ballon_inner_text);
        final Typeface tf = FontLoader.getTypeface(WelvavexBaseApplication.RESELLER_FONT_FILE, context);
        // The normal marker holds one label. The favourite marker holds a second, smaller label in
        // a second colour. Both share one size and the reseller typeface.
        normalMarker = createLabelDrawable(new String[] { context.getString(R.string.dealer_marker) }, context, width, height,
                new int[] { mainTextSize }, new int[] { context.getResources().getColor(R.color.welvavex_yellow) }, tf, new int[] { 0 });
        favoriteMarker = createLabelDrawable(new String[] { context.getString(R.string.dealer_marker), context.getString(R.string.dealer_favorite) },
                context, width, height, new int[] { mainTextSize, innerTextSize }, new int[] { context.getResources().getColor(R.color.welvavex_yellow),
                        context.getResources().getColor(R.color.welvavex_blue) }, tf, new int[] { 0, 2 });
        mapView = map;
        // The activity comes from the fragment, not from the context argument. Popups, dialogs and
        // the details intent all need it, so a null here fails at once.
        activity = ((DealerMapActivity) zoomController.getWelvavexActivity());
        if (activity == null) {
            throw new IllegalArgumentException("activity should not be null");
        }
        this.zoomController = zoomController;
        this.autoZoom = autoZoom;
        dealerRepository = DealerManager.getInstance(context);
        dealersListener = new DealerUpdateListener();
        setTapListener(new DetailsTapListener());
        // Runs last because it needs both marker drawables built above, and it also needs
        // dealerRepository when autoZoom is on.
        setDealers(true, items);
    }

    /**
     * A null or empty list leaves the current markers untouched, so a failed fetch does not wipe
     * the map.
     */
    public void setDealers(final boolean toTranslate, final List<NearbyDealer> items) {
        if (items != null && items.size() != 0) {
            // replace the current markers with the given dealers
            mItemList.clear();
            GeoPoint geoPoint;
            FlagMarker curItem;
            for (NearbyDealer w : items) {
                geoPoint = new GeoPoint(w.getLatitude().doubleValue(), w.getLongitude().doubleValue());
                // The dealer id is narrowed from long to int and stored as the marker kind.
                // removeDealer and DetailsTapListener later match dealers by that value.
                curItem = new FlagMarker(w.getFavorite().booleanValue() == true ? favoriteMarker : normalMarker, geoPoint, (int) w.getId().longValue(),
                        true, w.getFavorite().booleanValue());
                curItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
                mItemList.add(curItem);
            }
            populate();
            if (mapView != null) {
                mapView.postInvalidate();
            }
            // The zoom is posted to the handler rather than done inline, so it runs on a later
            // turn of the message loop, after populate and the redraw request.
            if (autoZoom) {
                Message handleMsg = new Message();
                handleMsg.obj = items;
                handleMsg.what = MSG_UPDATE;
                handler.sendMessage(handleMsg);
            }
        }
    }

    /**
     * Passing -1 is a no-op.
     */
    public void removeDealer(long dealerId) {
        if (dealerId == -1) {
            return;
        }
        int eachIndex = -1;
        FlagMarker eachMarker;
        for (Object w : mItemList) {
            eachMarker = (FlagMarker) w;
            eachIndex++;
            if (eachMarker.getKind() == dealerId) {
                // Removing inside the for-each is followed at once by break, so the iterator is
                // not advanced after the change.
                mItemList.remove(eachIndex);
                break;
            }
        }
        // eachIndex stays -1 only when the list was empty. Otherwise populate and the redraw run
        // whether or not a match was found.
        if (eachIndex == -1) {
            return;
        }
        populate();
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }

    public void addDealer(GeoPoint location, int id, final OverlayItem.HotspotPlace alignment, final boolean isFavorite) {
        if (location == null) {
            return;
        }
        // Unlike setDealers, the caller chooses the hotspot, and the kind is set again explicitly
        // from the id.
        FlagMarker curItem = new FlagMarker(isFavorite == true ? favoriteMarker : normalMarker, location, id, true, isFavorite);
        curItem.setMarkerHotspot(alignment);
        curItem.setKind(id);
        mItemList.add(curItem);
        populate();
        if (mapView != null) {
            mapView.postInvalidate();
        }
    }

    public void setTapListener(final ItemTapListener aListener) {
        tapListener = aListener;
    }

    /**
     * Matches by GeoPoint equality and notifies only the first marker at that point; a null point
     * or an empty list does nothing.
     */
    public void selectByPoint(GeoPoint location) {
        OverlayItem curItem;
        if (location == null) {
            return;
        }
        if (mItemList == null || mItemList.size() <= 0) {
            return;
        }
        for (Object w : mItemList) {
            curItem = (OverlayItem) w;
            if (location.equals(((FlagMarker) curItem).getPoint())) {
                notifyItemTapped(curItem);
                return;
            }
        }
    }

    /**
     * @param item
     *            item that was tapped
     */
    private void notifyItemTapped(final OverlayItem item) {
        // The popup is placed at the marker's top-left corner in screen coordinates. For a
        // projected point (200, 300), a map view at screen (0, 50) and a 40x60 drawable, x = 200 +
        // 0 - 20 = 180 and y = 300 + 50 - 60 = 290. This matches the bottom-centre hotspot that
        // setDealers gives each marker.
        final org.osmdroid.api.IGeoPoint geoPoint = ((FlagMarker) item).getPoint();
        int kind = ((FlagMarker) item).getKind();
        mapView.getProjection().toPixels(geoPoint, scratchPoint);
        int width = ((FlagMarker) item).getDrawable().getIntrinsicWidth();
        int height = ((FlagMarker) item).getDrawable().getIntrinsicHeight();
        int[] location = new int[2];
        mapView.getLocationOnScreen(location);
        int x = scratchPoint.x + location[0] - width / 2;
        int y = scratchPoint.y + location[1] - height;
        // tapListener is used without a null check here, so callers other than
        // OverlayGestureListener need one to be set.
        tapListener.onItemTap(kind, x, y, item);
    }

    /**
     * Removes all overlay items in the list representing locations.
     */
    public void clear() {
        // Focus is cleared before the markers are released, so no released item stays focused. The
        // list is emptied without calling populate.
        setFocus(null);
        if (mItemList != null) {
            for (Object w : mItemList) {
                FlagMarker m = (FlagMarker) w;
                if (m != null) {
                    m.release();
                }
            }
            mItemList.clear();
        }
    }

    /**
     * The flag adds this overlay to the map's overlays when true and removes it when false. The
     * contains check keeps the overlay from being added twice.
     */
    public void setRegistered(final boolean location) {
        if (location) {
            if (!mapView.getOverlays().contains(this)) {
                mapView.getOverlays().add(this);
            }
        } else {
            mapView.getOverlays().remove(this);
        }
    }

    /**
     * Search for dealers matching the current search query
     */
    private void searchDealers() {
        // Uses the searchQuery field as the query. A non-empty result is zoomed to through the
        // handler. An empty or null result shows a Yes/No warning dialog through the activity.
        List<NearbyDealer> searchedList = dealerRepository.searchDealers(searchQuery);
        if (searchedList != null && searchedList.size() > 0) {
            Message handleMsg = new Message();
            handleMsg.what = MSG_SEARCH;
            handleMsg.obj = searchedList;
            handler.sendMessage(handleMsg);
        } else {
            int searchWarningText = R.string.dealer_search_warning;
            activity.showAlertDialogRes(102, R.string.warning, searchWarningText, 
            		R.string.Yes, R.string.No);
        }
    }


    /**
     * Auto zoom logic
     * 
     * @param searchedList
     * @param shouldAdjustBox
     */
    private void zoomToDealers(final List<NearbyDealer> searchedList, boolean shouldAdjustBox) {
        // The box spans only the screen centre and the first dealer in the list, which the handler
        // supplies as the nearest. For example, a centre at latitude 41.50 and a dealer at 41.70
        // gives south 41.50 and north 41.70. The longitudes are widened the same way.
        GeoPoint mapCenter = DealerMapActivity.hasScreenName();
        if (searchedList != null && searchedList.size() > 0) {
            NearbyDealer oneDealer = searchedList.get(0);
            Log.i(LOG_TAG, "dealer fit to zoom size:" + searchedList.size());
            com.welvavex.mobile.geo.BoundingBox box = null;
            double south = mapCenter.getLatitudeE6() / 1E6;
            double north = mapCenter.getLatitudeE6() / 1E6;
            double west = mapCenter.getLongitudeE6() / 1E6;
            double east = mapCenter.getLongitudeE6() / 1E6;
            if (oneDealer.getLatitude() < south) {
                south = oneDealer.getLatitude();
            }
            if (oneDealer.getLatitude() > north) {
                north = oneDealer.getLatitude();
            }
            if (oneDealer.getLongitude() < west) {
                west = oneDealer.getLongitude();
            }
            if (oneDealer.getLongitude() > east) {
                east = oneDealer.getLongitude();
            }
            if (box == null) {
                box = new com.welvavex.mobile.geo.BoundingBox(north, south, east, west);
            }
            // Until the fragment reports the map ready, nothing is zoomed. Otherwise follow-me is
            // turned off first, so the fitted view is not pulled back to the user's location.
            if (zoomController.isMapReady()) {
                zoomController.setFollowMe(false, false);
                zoomController.fitBounds(box, mapView.getController(), shouldAdjustBox);
            }
        }
    }

    /**
     * @return current map view box in Geopoints
     */
    private com.welvavex.mobile.android.util.BoundingBox currentMapBox(final MapView map, final DealerMapActivity activity) {
        final int height = map.getHeight();
        final int width = map.getWidth();
        GeoPoint p1, p2;
        // Both sizes are zero before the map view has been laid out. The box is then rebuilt from
        // the display size and from the centre and zoom saved in shared preferences, using fixed
        // fallback coordinates and zoom 1 when nothing is saved.
        if (width == 0 && height == 0) {
            Log.i(LOG_TAG, "Map width,height" + width + "," + height);
            Display currentDisplay = activity.getWindowManager().getDefaultDisplay();
            int dw = currentDisplay.getWidth();
            int dh = currentDisplay.getHeight();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            long centerX = prefs.getLong("dealer_M_CENTER_X", MercatorUtils.longitudeToX(-84.912827));
            long centerY = prefs.getLong("dealer_M_CENTER_Y", MercatorUtils.latitudeToY(41.5338));
            int zoom = prefs.getInt("delaer_ZOOM_LEVEL", 1);
            // The top-left and bottom-right display corners give the two opposite points of the
            // box.
            p1 = toGeoPoint(0, 0, centerX, centerY, zoom, dw, dh, map);
            p2 = toGeoPoint(dw, dh, centerX, centerY, zoom, dw, dh, map);
        } else {
            Log.i(LOG_TAG, "Map width,height" + width + "," + height);
            // Once the view has a size, the projection maps the view's top-left and bottom-right
            // pixels straight to geographic points.
            p1 = (GeoPoint) map.getProjection().fromPixels(0, 0);
            p2 = (GeoPoint) map.getProjection().fromPixels(width, height);
        }
        com.welvavex.mobile.android.util.BoundingBox box = new com.welvavex.mobile.android.util.BoundingBox(p1.getLongitudeE6(), p1.getLatitudeE6(), p2.getLongitudeE6(), p2.getLatitudeE6());
        Log.i(LOG_TAG, "getMapViewBox - Returned box = " + box.toString());
        return box;
    }

    /**
     * Converts one screen pixel to a GeoPoint. It uses a saved Mercator centre and the view size
     * instead of the live projection, so it works before layout.
     */
    private GeoPoint toGeoPoint(final int pointX, final int pointY, final long mCenterX, final long mCenterY, final int mZoom, final int viewW,
            final int viewH, final MapView map) {
        // The saved zoom is offset from the maximum zoom level before projecting.
        Point aScreenPoint = com.welvavex.mobile.android.util.MercatorUtils.screenToMercator(pointX, pointY, map.getMaxZoomLevel() - mZoom, (int) mCenterX, (int) mCenterY, viewW, viewH, 0);
        final double latitude = com.welvavex.mobile.android.util.MercatorUtils.yToLatitude(aScreenPoint.y);
        final double longitude = com.welvavex.mobile.android.util.MercatorUtils.xToLongitude(aScreenPoint.x);
        return new GeoPoint(latitude, longitude);
    }

    /**
     * @param aAnimate
     *            whether to delay the fetch
     */
    public void loadDealersInBox(boolean aAnimate) {
        com.welvavex.mobile.android.util.BoundingBox box;
        // In auto-zoom mode the box is built around the screen centre with a fixed radius
        // argument; otherwise it is the visible map area.
        if (autoZoom) {
            GeoPoint screenCenter = DealerMapActivity.hasScreenName();
            int lngE6 = screenCenter.getLongitudeE6();
            box = com.welvavex.mobile.android.util.BoundingBox.fromCenter(screenCenter.getLatitudeE6(), lngE6, 321868);

        } else {
            box = currentMapBox(mapView, activity);
        }
        // The listener is registered before the fetch is scheduled, so the result can reach
        // onBoxResults.
        dealerRepository.addListener(dealersListener);
        // aAnimate delays the fetch by ANIMATION_DURATION; otherwise NO_DELAY fetches at once.
        dealerRepository.scheduleFetch(activity, box, aAnimate ? DealerMapOverlay.ANIMATION_DURATION : DealerMapOverlay.NO_DELAY);

    }

    /**
     * Show the pop up for a dealer
     * 
     * @param dealer
     * @param x
     * @param y
     */
    private void showDealerPopup(final DealerInfo dealer, final int x, final int y) {
        // A new popup replaces the field on every tap, and the click listener below reads that
        // field.
        infoPopup = new InfoPopup(activity, dealer, activity);
        infoPopup.setContentClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup target is only checked for null; the intent carries the id of the
                // dealer passed to this method.
                DealerInfo whichDealer = (DealerInfo) infoPopup.getTarget();
                if (whichDealer != null) {
                    infoPopup.dismiss();
                    Intent intent = new Intent(activity, DealerDetailsActivity.class);
                    // SINGLE_TOP with CLEAR_TOP reuses a details activity already on top of the
                    // stack instead of stacking another one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("dealerID", dealer.getId());
                    activity.startActivityForResult(intent, DealerMapActivity.REQUEST_DEALER_DETAILS);
                }
            }
        });
        infoPopup.show(mapView, x, y);
    }

    /**
     * 
     * Implementation of a simple tap listener mechanism for this overlay.
     */
    private class DetailsTapListener implements ItemTapListener {
        /**
         * The kind arrives boxed from the marker's int id. Going through its string form converts
         * it to the Long that getDealerById takes.
         */
        @Override
        public void onItemTap(final Object kind, final int x, final int y, final OverlayItem item) {
            // show the dealer's popup at the marker; a click on it shows the details page
            final Long dealerId = Long.parseLong(String.valueOf(kind));
            showDealerPopup(dealerRepository.getDealerById(dealerId), x, y);
        }
    }

    /**
     * Refreshes the markers when dealer results are available
     * 
     */
    private class DealerUpdateListener implements com.welvavex.dealer.DealerManager.DealerListener {
        @Override
        public void onSearchResults(List<NearbyDealer> dealers) {

        }

        /**
         * Runs the replacement under the overlay's lock and drops focus first, so no stale focused
         * item is kept across the rebuild.
         */
        @Override
        public void onBoxResults(List<NearbyDealer> dealers) {
            if (dealers != null && dealers.size() != 0) {
                synchronized (DealerMapOverlay.this.getLock()) {
                    setFocus(null);
                    DealerMapOverlay.this.setDealers(true, dealers);
                }
            } else {
                // With auto zoom on, an empty result switches it off, hides the dealer list and
                // fetches the visible map area at once. Because autoZoom is now false, that second
                // fetch cannot repeat this branch a second time.
                if (autoZoom) {
                    Log.i(LOG_TAG, "on dealers update with empty");
                    autoZoom = false;
                    zoomController.hideDealerList();
                    loadDealersInBox(false);
                }
            }
        }
    }

    /**
     * 
     * Implementation of a simple gesture to tell a listener an item has been
     * tapped
     */
    protected class OverlayGestureListener implements org.osmdroid.views.overlay.MapItemOverlay.ItemGestureListener {
        /**
         * Each callback is forwarded to a typed helper. Only onItemTap can report that the gesture
         * was handled; onItemMoved, b and c always return false.
         */
        @Override
        public boolean onItemMoved(int index, Object item) {
            return onDoubleTapIgnored(index, (MapItem) item);
        }

        @Override
        public boolean b(int index, Object item) {
            return onSingleTapIgnored(index, (MapItem) item);
        }

        @Override
        public boolean c(int index, Object item) {
            return onLongPressIgnored(index, (MapItem) item);
        }

        @Override
        public boolean onItemTap(int index, Object item) {
            return onItemTapped(index, (MapItem) item);
        }

        public boolean onLongPressIgnored(int v, MapItem w) {
            return false;
        }

        /**
         * Notifies item has been gestured.
         * 
         * @param aIndex
         *            item that was gestured
         * @return true if some action was taken, false otherwise
         */
        public boolean onItemTapped(final int aIndex, final MapItem item) {
            // Ignore if we have no tap listeners
            boolean result = false;
            // Without a tap listener the tap is reported as unhandled, which lets the map process
            // it further.
            if (tapListener == null) {
                result = false;
            } else {
                notifyItemTapped((OverlayItem) item);
                result = true;
            }
            return result;
        }

        public boolean onSingleTapIgnored(int index, MapItem w) {
            return false;
        }

        public boolean onDoubleTapIgnored(int index, MapItem w) {
            return false;
        }
    }

    public void setAutoZoom(boolean autoZoom) {
        this.autoZoom = autoZoom;
    }

    /**
     * Returns DealerManager's result of adding the shared DealerUpdateListener. loadDealersInBox
     * also adds that same listener on every call.
     */
    public boolean startListening() {
        return dealerRepository.addListener(dealersListener);
    }

    /**
     * Removes the same listener instance that startListening and loadDealersInBox add.
     */
    public boolean stopListening() {
        return dealerRepository.removeListener(dealersListener);
    }

    /**
     * 
     * The map item gesture listener interface for this class.
     */
    public interface ItemTapListener {
        /**
         * The given item has been tapped.
         * 
         * @param v
         *            the kind of the tapped item
         */
        public void onItemTap(final Object v, int x, int y, final OverlayItem item);
    }
}
