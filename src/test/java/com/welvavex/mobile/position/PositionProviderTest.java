/*
 * Drives the Android position provider that DeviceHelper selects and checks what reaches a
 * listener. Fixes fed straight to processFix pass its filter chain, and GPS locations simulated
 * through the LocationManager shadow become fixes or a no-fix. The listener collects each fix in a
 * list; it is added before each test and removed after it.
 */
package com.welvavex.mobile.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.welvavex.mobile.android.DeviceHelper;
import com.welvavex.mobile.android.location.AndroidLocationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PositionProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<PositionFix> fixes = new ArrayList<>();
    private final PositionListener listener = new PositionListener() {
        @Override public void onStateChanged(int state, long time) {}
        @Override public void onPositionChanged(PositionFix fix) { fixes.add(fix); }
    };
    private PositionProvider provider;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new DeviceHelper(app); // selects the Android provider with the Speed, Hold and Null filters
        provider = PositionProvider.getCurrentProvider();
        PositionProvider.addListener(listener);
    }

    @After
    public void tearDown() {
        // Listeners are registered statically, so without this removal this listener would keep
        // collecting fixes in later tests.
        PositionProvider.removeListener(listener);
    }

    /**
     * Builds a fix at the given place and time; dilution is the fifth argument and reads back
     * through stop().
     */
    private static PositionFix fix(double lat, double lon, int dilution, long time) {
        return PositionFix.create(lat, lon, 0, 5000, dilution, 0, 4, 0, 0, time, (short) 80,
                true, true, true, false, false, time);
    }

    @Test
    public void deviceHelperFiltersDropNullIslandAndSpikesAndHoldDilution() {
        provider.processFix(fix(0, 0, 0, 0), 1); // NullFilter: no fix
        assertTrue(fixes.isEmpty());
        // Dropping the null-island fix sends nothing and leaves the provider in state -2.
        assertEquals(-2, provider.getState());
        provider.processFix(fix(45, -93, 2, 10000), 1); // SpeedFilter: too far from the last fix seen
        provider.processFix(fix(45.0005, -93, 2, 20000), 1); // 55 m in 10 s: passes
        provider.processFix(fix(45.5, -93, 0, 30000), 1); // 55 km in 10 s: spike
        // The speed check compares against the last fix that passed, at 20000, not the spike:
        // 45.001 minus 45.0005 is 0.0005 degrees, about 55 m in 20 s.
        provider.processFix(fix(45.001, -93, 0, 40000), 1); // 55 m in 20 s: passes
        assertEquals(2, fixes.size());
        assertEquals(45.001, fixes.get(1).getLatitude(), 1e-9);
        assertEquals(2, fixes.get(1).stop()); // HoldFilter: a zero dilution takes the last one
        // Once a fix gets through, the state becomes 1.
        assertEquals(1, provider.getState());
    }

    @Test
    public void gpsFixesReachListenersThroughLocationManager() {
        ((AndroidLocationProvider) provider).setMode(AndroidLocationProvider.MODE_HIGH_ACCURACY);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.5338);
        location.setLongitude(-84.912827);
        location.setAltitude(262);
        location.setAccuracy(12.5f);
        location.setSpeed(10);
        location.setTime(System.currentTimeMillis());
        // The shadow hands the location to the registered listeners, and idling the main looper
        // then runs any work queued on it before the checks.
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fixes.size());
        assertEquals(-84.912827, fixes.get(0).getLongitude(), 1e-9);
        // An accuracy of 12.5 m becomes 12500, a factor of 1000.
        assertEquals(12500, fixes.get(0).getLatLonAccuracy());
        // 10 m/s times 3.6 is 36.
        assertEquals(36, fixes.get(0).getSpeed(), 1e-6); // km/h
        assertEquals(262, fixes.get(0).getAltitude()); // metres above sea level, not -262

        location.setAccuracy(100); // above 64 m: no fix
        // The elapsed time moves on by 2 s, so the second location is later than the first.
        location.setElapsedRealtimeNanos(location.getElapsedRealtimeNanos() + 2000000000L);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // A rejected location still reaches the listener, as the NO_FIX instance itself.
        assertSame(PositionFix.NO_FIX, fixes.get(1));
        assertEquals(-2, provider.getState());
    }
}
