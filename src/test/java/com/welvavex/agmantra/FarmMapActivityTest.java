/*
 * Robolectric tests of the farm map screen, driven through Host from a signed-in start that lands
 * on FarmMapActivity. Each test acts on the screen by clicking views, dispatching touches, feeding
 * simulated GPS fixes or syncing data from the stub server, then reads back the map's centre and
 * zoom, its overlays, panel text or drawn pixels. setUp runs before every test and grants fine
 * location and mounts external storage. The helpers shownAt, switchLayers, pickField and gpsFix
 * are shared by the tests. Host.settle is called after each step so posted work and loads finish
 * before anything is asserted.
 */
package com.welvavex.agmantra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.fragment.LayerSelectFragment;
import com.welvavex.mobile.android.ScoutApplication;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlay.BoundaryOverlay;
import com.welvavex.mobile.android.map.overlay.FlagOverlay;
import com.welvavex.mobile.android.templates.XMLToUITemplatingActivity;
import com.welvavex.mobile.position.PositionFix;
import com.welvavex.start.Host;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MapItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FarmMapActivityTest {
    /**
     * Compared with assertEquals against the full ARGB pixel, so the drawn colour must match it
     * exactly, with no blending from another layer.
     */
    private static final int ROAD_TILE = 0xFFEEEEE0; // the stub server's
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets Robolectric's fresh application, so preferences and the database start
        // empty before sign-in.
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so the location code's permission checks pass in
        // every test without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the tile cache's card
    }

    /** The colour at (x, y) of the map as the user sees it once its tiles have come in. */
    private static int shownAt(Host host, int x, int y) {
        // The pixel is read from the whole window, because the map view's own draw would leave out
        // anything laid over it.
        View root = host.top().getWindow().getDecorView();
        int[] at = new int[2];
        ((FarmMapActivity) host.top()).getMapView().getLocationInWindow(at);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // A draw asks for the tiles in sight, and settling lets their asynchronous loads finish
        // and post. Three rounds give tiles requested in a later draw time to arrive.
        for (int i = 0; i < 3; i++) {
            root.draw(new Canvas(bitmap));
            host.settle();
        }
        // The last draw, with no settle after it, captures the map with every loaded tile.
        root.draw(new Canvas(bitmap));
        return bitmap.getPixel(at[0] + x, at[1] + y);
    }

    /** Switches the layers of the tags (0 history, 1 imagery, 2 boundaries, 3 manual location, 4 satellite) in the layers dialog. */
    static void switchLayers(Host host, String... tags) {
        FarmMapActivity map = (FarmMapActivity) host.top();
        // The layer button shows LayerSelectFragment as a dialog under the tag looked up below.
        map.findViewById(R.id.layer_button).performClick();
        map.getSupportFragmentManager().executePendingTransactions(); // the dialog places itself anew before each draw: no settling while it shows
        // "layer_fargment" must match the tag the activity shows the fragment under, or this
        // lookup returns null.
        View dialog = ((LayerSelectFragment) map.getSupportFragmentManager().findFragmentByTag("layer_fargment")).getView();
        // performClick flips a ToggleButton, so a tag whose layer is already on is switched off.
        for (String tag : tags) {
            ((ToggleButton) dialog.findViewWithTag(tag)).performClick();
        }
        // The dialog's layers view is clicked after all the toggles, and settling afterwards lets
        // the map apply the new set.
        dialog.findViewById(R.id.layers).performClick();
        host.settle();
    }

    /** Field 1 (North 40, Corn 2015) of organization 101 picked for the map on the field picker. */
    private void pickField(Host host) throws Exception {
        Session session = Session.getInstance(app); // the organization's fields and seasons, as the CFF sync brings them
        // The && short-circuits, so a failed sync skips the ones after it and the assertion fails.
        // The picker needs all three data sets.
        assertTrue(session.syncFields("101") && session.syncCropSeasons("101") && session.syncOrgCrops("101"));
        // The options menu's select_field item opens the field picker over the map.
        shadowOf(host.top()).clickMenuItem(R.id.select_field);
        host.settle();
        Activity picker = host.top();
        // Every id is 1, so the map gets field 1, crop season 1, farm 1 and client 1 through the
        // result extras.
        picker.setResult(Activity.RESULT_OK, new Intent().putExtra("fieldid", 1L).putExtra("cropSeasonId", 1L)
                .putExtra("farmid", 1L).putExtra("clientid", 1L));
        // Finishing the picker delivers the result to the map, which is on top again once the host
        // settles.
        picker.finish();
        host.settle();
    }

    @Test
    public void theMapOpensAtTheSavedCentreWithTheOrgsFieldTilesAndKeepsPanAndZoom() throws Exception {
        // Signing in ends on the map, so host.top() is the FarmMapActivity.
        Host host = Host.signIn(app);
        WelvavexMapView view = ((FarmMapActivity) host.top()).getMapView();
        // Zoom 17 at 41.5338, -84.912827 is what a first start opens with. The 1e-4 tolerance
        // allows for the map's projection rounding.
        assertEquals(17, view.getZoomLevel());
        assertEquals(41.5338, view.getMapCenter().getLatitude(), 1e-4);
        assertEquals(-84.912827, view.getMapCenter().getLongitude(), 1e-4);
        int shown = shownAt(host, 20, 200); // the field tiles at alpha 127 over the satellite tiles
        // Each channel gets a tolerance of 2 to absorb rounding when the half-transparent field
        // tiles are blended over the satellite tiles.
        assertEquals(0x9A, Color.red(shown), 2);
        assertEquals(0x74, Color.green(shown), 2);
        assertEquals(0x34, Color.blue(shown), 2);

        // Zoom and centre are changed by hand before the map is finished, so the next start can
        // show whether they were saved.
        view.getController().setZoom(15);
        view.getController().setCenter(new GeoPoint(41.6, -84.8));
        host.top().finish();
        host.settle();
        // A new Host built from the launcher intent starts the app again. Reading 15 and 41.6,
        // -84.8 back shows that pan and zoom outlive the finished activity.
        Host again = new Host(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        view = ((FarmMapActivity) again.top()).getMapView();
        assertEquals(15, view.getZoomLevel());
        assertEquals(41.6, view.getMapCenter().getLatitude(), 1e-4);
        assertEquals(-84.8, view.getMapCenter().getLongitude(), 1e-4);
    }

    @Test
    public void theLayersDialogSwitchesTheMapsLayersAndATapSetsTheManualPosition() throws Exception {
        Host host = Host.signIn(app);
        FarmMapActivity map = (FarmMapActivity) host.top();
        switchLayers(host, "2", "3", "4"); // boundaries, manual location, satellite
        // The saved layer setting is read back from the app's preferences as a single int, which
        // after these three toggles is 8.
        assertEquals(8, LayerSelectFragment.getSavedLayers(app));
        // At the probe point the pixel is now exactly the stub server's road tile, with nothing
        // blended over it.
        assertEquals(ROAD_TILE, shownAt(host, 20, 200));
        // With the manual location layer on, the map is no longer in GPS location mode.
        assertFalse(map.isGpsLocationMode(app));
        View view = map.getMapView();
        // The expected point comes from the same projection the tap is converted with, so the
        // check holds wherever the map is scrolled.
        GeoPoint tapped = (GeoPoint) map.getMapView().getProjection().fromPixels(40, 60);
        // A down and an up at the same pixel with equal times make a tap that the map handles as a
        // click.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 40, 60, 0));
        }
        // The tap is stored as the application's manual position, which must match the tapped
        // point to within 1e-5 degrees.
        PositionFix manual = ((ScoutApplication) app).getManualPosition();
        assertEquals(tapped.getLatitude(), manual.getLatitude(), 1e-5);
        assertEquals(tapped.getLongitude(), manual.getLongitude(), 1e-5);
    }

    /**
     * second moves the fix into the future by that many seconds. Fixes at 10 and 12 are therefore
     * 2 s apart on both the wall clock and the elapsed-realtime clock.
     */
    private static void gpsFix(double lat, double lon, float accuracy, int second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() + second * 1000L);
        // Both clocks carry the same offset, so code that reads either one sees the same spacing
        // between fixes.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + second * 1000000000L);
        // The shadow LocationManager hands the fix to the listeners registered for the GPS
        // provider.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void followMeCentresOnGpsFixesAndThePanelShowsTheirAccuracyButNotASpikes() throws Exception {
        Host host = Host.signIn(app);
        FarmMapActivity map = (FarmMapActivity) host.top();
        // Follow-me is switched on before the fix arrives, so that fix moves the map.
        map.findViewById(R.id.followme_button).performClick();
        gpsFix(41.4770, -84.5500, 8, 10); // in North 40
        shownAt(host, 0, 0); // the map scrolls as it is drawn
        assertEquals(41.4770, map.getMapView().getMapCenter().getLatitude(), 1e-4);
        assertEquals(-84.5500, map.getMapView().getMapCenter().getLongitude(), 1e-4);
        TextView accuracy = (TextView) map.findViewById(R.id.txt_accuracy); // 8 m in the default units
        // 8 m is 8 / 0.3048 ≈ 26.2 ft, shown rounded to whole feet.
        assertEquals("26 ft", accuracy.getText().toString());

        gpsFix(42.4770, -84.5500, 4, 12); // 111 km in 2 s
        // The second fix is 111 km from the first after 2 s. The accuracy text stays at the first
        // fix's value and the GPS position stays exactly at 41.4770, so the jump is dropped.
        host.settle();
        assertEquals("26 ft", accuracy.getText().toString());
        assertEquals(41.4770, ((ScoutApplication) app).getGpsPosition().getLatitude(), 1e-9);
    }

    @Test
    public void withNoTaskTheFollowButtonSitsAboveTheFlagMenuUnderTheGpsPanel() throws Exception {
        FarmMapActivity map = (FarmMapActivity) Host.signIn(app).top();
        View follow = map.findViewById(R.id.followme_button);
        // Equal edges mean the follow button sits with no gap between the flag menu below it and
        // the GPS panel above it.
        assertEquals(map.findViewById(R.id.multiple_actions_right).getTop(), follow.getBottom());
        assertEquals(follow.getTop(), map.findViewById(R.id.gps_signal_panel).getBottom());
        // A positive height shows that the signal-strength text is laid out, not gone.
        assertTrue(map.findViewById(R.id.txt_gps_strength).getHeight() > 0);
    }

    @Test
    public void theFieldPanelShowsTheFieldAndCropYearPickedForTheMap() throws Exception {
        Host host = Host.signIn(app);
        pickField(host);
        // The panel joins the field name and the crop season with " - ".
        assertEquals("North 40 - Corn 2015", ((TextView) host.top().findViewById(R.id.txt_fieldname)).getText().toString());
    }

    @Test
    public void aTasksFlagsInTheDatabaseAppearOnTheMap() throws Exception {
        Host host = Host.signIn(app);
        FarmMapActivity map = (FarmMapActivity) host.top();
        AgDatabase db = AgDatabase.getInstance(app);
        // A job is created for organization 101, and its id ties the feature below to that task.
        long job = db.createAgJob(2, "101", "Scouting", 0).getJobId();
        // createFeature returns an id, and getFeature reads the stored entity back so it can be
        // changed and written again with updateFeature.
        Feature flag = db.getFeature(db.createFeature(job, 4, false, "101"));
        flag.setFlags(41533800);
        flag.setVersion(41533800);
        flag.setSortOrder(-84912827);
        flag.setStatusCode(-84912827);
        db.updateFeature(flag);
        map.startTask(2, job, "Scouting", -1, -1, -1, -1); // as the pending task list opens it
        // A zoom change followed by settling makes the overlays reload what is in sight.
        map.getMapView().getController().zoomOut();
        host.settle();
        // The flag overlay is expected at index 10 of the map's overlay list. A different overlay
        // order breaks this cast.
        FlagOverlay flags = (FlagOverlay) map.getMapView().getOverlays().get(10);
        assertEquals(1, flags.size());
    }

    /** The map left for another screen (the field picker) leaves the device's lock screen on. */
    @Test
    public void leavingTheMapLeavesTheLockScreenOn() throws Exception {
        Host host = Host.signIn(app);
        shadowOf(host.top()).clickMenuItem(R.id.select_field); // the map is paused under the picker
        host.settle();
        // The picker now covers the map, which has been paused.
        assertFalse(host.top() instanceof FarmMapActivity);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // isEnabled true means the keyguard was not left disabled when the map was paused.
        assertTrue(shadowOf(keyguard.newKeyguardLock("test")).isEnabled()); // the shadow's locks share the device's one state
    }

    /** A tap on a field's boundary in the map's point layer opens that boundary in the feature editor. */
    @Test
    public void aTapOnAFieldBoundaryOpensItInTheFeatureEditor() throws Exception {
        Host host = Host.signIn(app);
        // The synced fields give the boundary layer a boundary to show near North 40.
        assertTrue(Session.getInstance(app).syncFields("101"));
        WelvavexMapView view = ((FarmMapActivity) host.top()).getMapView();
        view.getController().setCenter(new GeoPoint(41.477, -84.55)); // North 40
        view.getController().zoomOut(); // the point layer fetches the boundaries in sight
        host.settle();
        // The boundary overlay is expected at index 2 of the overlay list, and item 0 is the only
        // boundary near the centre.
        MapItem boundary = ((BoundaryOverlay) view.getOverlays().get(2)).getItem(0);
        // The boundary's tap point is projected to screen pixels so the touches below land on its
        // marker.
        Point at = view.getProjection().toPixels(boundary.getTapPoint(), null);
        for (int tap = 0; tap < 2; tap++) { // the marker gets its hit box in the first tap (osmdroid's ItemizedOverlay): the second hits
            for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
                // Each touch lands 5 px above the tap point.
                view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x, at.y - 5, 0));
            }
            host.settle();
        }
        // The top screen is now the feature editor, and its featureid extra equals the boundary's
        // uid parsed as a long.
        assertEquals(XMLToUITemplatingActivity.class, host.top().getClass());
        assertEquals(Long.parseLong(boundary.getUid()), host.top().getIntent().getLongExtra("featureid", -1));
    }
}
