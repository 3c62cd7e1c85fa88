/*
 * Puts WelvavexMapView's boundary tile layer on a 256 by 256 map and checks tile loading against
 * StubServer. A signed-in session lets the tile at the map's centre load, a wrong token gets a
 * failure, and a detached overlay leaves its slot empty. Tile results from
 * AuthenticatedTileProvider reach the test through a handler on its own thread. That handler adds
 * each message's what code to a blocking queue, which the tests poll with a timeout.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import com.welvavex.agmantra.api.Session;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.modules.BoundaryTileSource;
import org.osmdroid.tileprovider.modules.AuthenticatedTileProvider;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;
import stubserver.TestServer;

@RunWith(RobolectricTestRunner.class)
public class WelvavexMapViewTest {
    private Application app;
    private StubServer server;
    private WelvavexMapView mapView;
    /**
     * Filled on the tile handler's thread and read on the test thread, so a blocking, thread-safe
     * queue is used.
     */
    private final LinkedBlockingQueue<Integer> tileResults = new LinkedBlockingQueue<Integer>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.use(app);
        // Reports external storage as mounted for code that checks it before using files, such as
        // the disk cache the first test reads tiles from.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mapView = new WelvavexMapView(Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                Robolectric.buildAttributeSet().build());
        mapView.setOverlaySize(13);
    }

    /** The boundary tile layer in slot 1, as the map shows it; returns the tile at the map's centre. */
    private MapTile showBoundaryTiles(AuthenticatedTileProvider provider, BoundaryTileSource source) throws Exception {
        // The handler gets a looper of its own, so completion messages are handled without idling
        // the main looper.
        HandlerThread thread = new HandlerThread("tiles");
        thread.start();
        provider.setTileRequestCompleteHandler(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                tileResults.add(msg.what);
            }
        });
        assertSame(mapView.addLayerOverlay(app, source, provider, 127, 1), mapView.findOverlayByIndex(1));
        // The view needs a measured size and a layout before drawing. Drawing the laid-out map
        // then asks the provider for the visible tiles.
        mapView.measure(View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 256, 256);
        mapView.getController().setZoom(15);
        mapView.getController().setCenter(new GeoPoint(41.5338, -84.912827));
        mapView.draw(new Canvas(Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));
        android.graphics.Point pixel = org.osmdroid.util.TileSystem.LatLongToPixelXY(41.5338, -84.912827, 15, null);
        // Dividing pixel coordinates by the 256-pixel tile size gives the tile index; for example,
        // a pixel x of 1000 falls in tile column 3.
        return new MapTile(15, pixel.x / 256, pixel.y / 256);
    }

    @Test
    public void boundaryTilesComeFromTheStubServerWithTheSessionTicket() throws Exception {
        Session session = Session.getInstance(app);
        session.setCredentials("scout@farm.example", "scout-2015", null);
        assertTrue(session.refreshSession(false).success);
        BoundaryTileSource source = new BoundaryTileSource(null, app, 101, "http", "127.0.0.1:" + server.port(), 1, 15);
        // a loader made before the login takes the session's ticket once a request is refused
        AuthenticatedTileProvider provider = new AuthenticatedTileProvider(source, new SimpleRegisterReceiver(app), app, null);
        MapTile tile = showBoundaryTiles(provider, source);
        // downloaded into the disk cache, then read from it
        for (int i = 0; i < 20 && provider.getMapTile(tile) == null; i++) {
            tileResults.poll(1, TimeUnit.SECONDS);
        }
        assertNotNull(provider.getMapTile(tile));
    }

    @Test
    public void aWrongTokenGetsNoTile() throws Exception {
        BoundaryTileSource source = new BoundaryTileSource(null, app, 102, "http", "127.0.0.1:" + server.port(), 1, 15);
        // The last constructor argument was null in the first test; here it carries a token the
        // server does not accept.
        AuthenticatedTileProvider provider = new AuthenticatedTileProvider(source, new SimpleRegisterReceiver(app), app, "not-a-ticket");
        MapTile tile = showBoundaryTiles(provider, source);
        // The first tile result must be the failure code, and the provider then has nothing for
        // that tile.
        assertEquals(Integer.valueOf(MapTile.MAPTILE_FAIL_ID), tileResults.poll(20, TimeUnit.SECONDS));
        assertNull(provider.getMapTile(tile));
    }

    @Test
    public void aDetachedLayerIsNoLongerFoundAtItsSlot() {
        TilesOverlay first = mapView.addLayerOverlay(app, null, new AuthenticatedTileProvider(new BoundaryTileSource(null, app, 1, "http", "h", 1, 15),
                new SimpleRegisterReceiver(app), app, null), 127, 3);
        // The overlay was added at slot 3, so detaching it should empty that slot.
        mapView.detachOverlay(first);
        assertNull(mapView.findOverlayByIndex(3));
        // The overlay list keeps the slot after detaching: get(3) returns null instead of
        // throwing.
        assertNull(mapView.getOverlays().get(3));
    }
}
