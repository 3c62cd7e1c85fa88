/*
 * Robolectric tests of the dealer screen with stub dealers and a GPS fix at 41.9, -84.7. setUp
 * installs the stub dealer source, grants location, injects that fix and sends a sticky
 * connectivity broadcast, so the first start downloads the dealers. tearDown forgets them again.
 * fromLogin waits for the download, taps the login screen's dealer button and waits until the list
 * has an adapter. The tests then check the list's order by distance, search, favourites, the
 * no-match dialog, the tablet details panel, and the map pins with their popups.
 */
package com.welvavex.agmantra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.ag.menu.MenuItem2;
import com.welvavex.dealer.DealerManager;
import com.welvavex.dealer.DealerUpdateTest;
import com.welvavex.dealer.NearbyDealer;
import com.welvavex.dealer.activity.DealerDetailsActivity;
import com.welvavex.mobile.android.dialog.AlertDialogActivity;
import com.welvavex.mobile.android.location.AndroidLocationProvider;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlay.DealerMapOverlay;
import com.welvavex.mobile.android.map.overlay.FlagMarker;
import com.welvavex.mobile.position.PositionProvider;
import com.welvavex.start.Host;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The dealer screen, reached from the login screen and from the drawer, with a GPS fix near Hillsdale. */
@RunWith(RobolectricTestRunner.class)
public class ScoutDealerActivityTest {
    /**
     * Each test instance gets Robolectric's fresh application, which setUp prepares before any
     * screen starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The stub dealers are installed before any start, since the start's dealer manager
        // downloads from that source.
        DealerUpdateTest.useStubDealers(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ((AndroidLocationProvider) PositionProvider.getCurrentProvider()).setMode(AndroidLocationProvider.MODE_HIGH_ACCURACY);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.9);
        fix.setLongitude(-84.7);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands this fix to the GPS provider's listeners. Every
        // distance in the list is measured from it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper runs the posted location callbacks before any test starts.
        shadowOf(Looper.getMainLooper()).idle();
        // As on a device, a connectivity receiver gets the network's state when it registers: the
        // dealer manager that the start makes downloads the dealers then.
        app.sendStickyBroadcast(Host.networkConnected());
    }

    @After
    public void tearDown() throws Exception {
        // The dealers are forgotten so the next test downloads them afresh through the sticky
        // broadcast.
        DealerUpdateTest.forgetDealers();
    }

    /** The login screen's dealer button, once the first start has downloaded the dealers. */
    private ScoutDealerActivity fromLogin(Host host) throws InterruptedException {
        // settleUntil returns the host, so the dealer button is clicked on the login screen only
        // once the dealer database reports that it was updated.
        host.settleUntil(() -> DealerManager.getInstance(app).isDbUpdated(app)).top().findViewById(R.id.reseller_loc).performClick();
        // The condition checks that the activity exists, that its list view exists and that the
        // list has an adapter, in that order, so no step reads through a null. Tests can then
        // count rows at once.
        return host.settleUntil(() -> host.find(ScoutDealerActivity.class) != null
                && host.find(ScoutDealerActivity.class).findViewById(R.id.listView1) != null
                && ((ListView) host.find(ScoutDealerActivity.class).findViewById(R.id.listView1)).getAdapter() != null).find(ScoutDealerActivity.class);
    }

    private static String name(ListView list, int row) {
        // Each list row's item is a NearbyDealer.
        return ((NearbyDealer) list.getAdapter().getItem(row)).getName();
    }

    private static void search(Host host, String text) {
        ((EditText) host.top().findViewById(R.id.search)).setText(text);
        host.settle();
    }

    @Test
    public void fromLoginTheDealersListByDistanceFromTheFixWithSearchAndFavorites() throws Exception {
        Host host = Host.toLogin(app);
        ScoutDealerActivity activity = fromLogin(host);
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        // All three stub dealers are listed nearest first from the fix.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Hillsdale Precision Ag", name(list, 0));
        assertEquals("Angola Ag Center", name(list, 1));
        assertEquals("Bryan Farm Supply", name(list, 2));
        TextView distance = (TextView) list.getChildAt(0).findViewById(R.id.distance);
        // The nearest dealer's distance shows two decimals and "km" with no space, such as
        // "6.12km".
        assertTrue(distance.getText().toString().matches("6\\.\\d\\dkm")); // metric units by default

        search(host, "Angola");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Angola Ag Center", name(list, 0));

        // Clearing the search brings back all three rows, so row 1 is Angola again for the star.
        search(host, "");
        list.getChildAt(1).findViewById(R.id.btn_favorite).performClick(); // Angola's star
        host.settle();
        activity.findViewById(R.id.list_favorite).performClick(); // the favorites only
        host.settle();
        // With the favourites filter on, only the starred Angola row is left.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Angola Ag Center", name(list, 0));
        // A second click turns the favourites filter off, so the next search covers all dealers
        // again.
        activity.findViewById(R.id.list_favorite).performClick();
        host.settle();

        search(host, "tractorland");
        assertEquals(0, list.getAdapter().getCount());
        // A search with no match leaves the list empty and opens the warning dialog activity on
        // top.
        assertTrue(host.top() instanceof AlertDialogActivity); // no match: the call-us warning
    }

    @Test
    public void noDealerMatchesAndYesDialsTheHelpNumber() throws Exception {
        Host host = Host.toLogin(app);
        fromLogin(host);
        search(host, "tractorland");
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // host.external collects the intents that left the app. The last one is the dial request
        // made by the positive button.
        Intent dial = host.settle().external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part of the tel: URI is the help number as dialled.
        assertEquals("+1(555)010-0100", dial.getData().getSchemeSpecificPart());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletThePanelShowsTheNearestDealer() throws Exception {
        ScoutDealerActivity activity = fromLogin(Host.toLogin(app));
        // Before any tap, the panel shows the nearest dealer.
        TextView name = (TextView) activity.findViewById(R.id.dealerDetailsframe).findViewById(R.id.dealer_name);
        assertEquals("Hillsdale Precision Ag", name.getText().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletAPickedDealerShowsInThePanel() throws Exception {
        Host host = Host.toLogin(app);
        ScoutDealerActivity activity = fromLogin(host);
        ListView list = (ListView) activity.findViewById(R.id.listView1);
        // A click on row 1, with its view, position and item id, picks Angola.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        host.settle();
        assertEquals(activity, host.top()); // no details screen over the map
        TextView name = (TextView) activity.findViewById(R.id.dealerDetailsframe).findViewById(R.id.dealer_name);
        assertEquals("Angola Ag Center", name.getText().toString());
    }

    @Test
    public void fromTheDrawerAPinShowsItsPopupWhichOpensTheDetails() throws Exception {
        Host host = Host.toLogin(app);
        // Finishing the dealer screen returns to login with the dealers already downloaded, so the
        // drawer path below needs no wait.
        fromLogin(host).finish(); // the dealers are downloaded
        host.settle();
        host.top().findViewById(R.id.settings_btn).performClick();
        host.settle();
        ListView menu = (ListView) host.top().findViewById(R.id.left_drawer);
        // Row 0 is the drawer's header, so the scan starts at 1 and clicks each row whose target
        // is the dealer screen.
        for (int row = 1; row < menu.getCount(); row++) {
            if (((MenuItem2) menu.getItemAtPosition(row)).getTargetClass() == ScoutDealerActivity.class) {
                menu.performItemClick(null, row, row);
            }
        }
        ScoutDealerActivity activity = host.settle().find(ScoutDealerActivity.class);

        WelvavexMapView map = (WelvavexMapView) activity.findViewById(R.id.mapview);
        DealerMapOverlay pins = null;
        // When the list holds more than one DealerMapOverlay, the last one is kept. If there is
        // none, pins stays null and the size check throws.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof DealerMapOverlay) {
                pins = (DealerMapOverlay) overlay;
            }
        }
        assertEquals(3, pins.size());
        // One draw onto an offscreen bitmap comes before projecting, so the pixel below is
        // computed for a drawn map.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point at = map.getProjection().toPixels(pins.getItem(0).getPoint(), null);
        long now = SystemClock.uptimeMillis();
        // The down and the up 50 ms later, both 10 px above the pin's point, make a tap on the
        // pin's marker.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 10, 0));
        // Idling the looper for 1 s runs the delayed work that shows the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // A click on the popup's content opens the dealer details screen.
        popup.getContentView().performClick();
        DealerDetailsActivity details = host.settle().find(DealerDetailsActivity.class);
        // The details screen's dealerID extra equals the pin's FlagMarker kind.
        assertEquals(((FlagMarker) pins.getItem(0)).getKind(), details.getIntent().getLongExtra("dealerID", -1));
    }
}
