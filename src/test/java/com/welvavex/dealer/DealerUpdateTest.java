/*
 * Drives the daily dealer update against StubServer's dealer data. The Robolectric alarm shadow
 * fires the scheduled alarm, the started DealerUpdateService is run directly, and the named fetch
 * thread is joined before DealerDataCache is read. The static helpers reset the dealers map and
 * the DealerManager and DealerDataCache singletons, and DealerDetailsTest calls them too.
 * useStubDealers must run before forgetDealers, which reads the static map it sets.
 */
package com.welvavex.dealer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welvavex.dealer.service.DealerUpdateService;
import com.welvavex.dealer.store.DealerDataCache;
import com.welvavex.mobile.android.util.DateFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;
import stubserver.TestServer;

@RunWith(RobolectricTestRunner.class)
public class DealerUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by useStubDealers and kept across tests, so forgetDealers resets the same StubServer
     * data map that the updates read.
     */
    private static Map<String, Object> dealers;

    @Before
    public void setUp() throws Exception {
        useStubDealers(app);
    }

    @After
    public void tearDown() throws Exception {
        forgetDealers();
    }

    /**
     * The stub server's dealer data, as seeded (version 3 with three dealers), and this test's
     * application's own dealer manager and store (other tests' screens may have made theirs).
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> useStubDealers(Application app) throws Exception {
        forgetDealerSingletons();
        StubServer server = TestServer.use(app);
        dealers = (Map<String, Object>) server.data.get("dealers");
        forgetDealers(); // screens of earlier tests made the dealer singletons for their application
        // Returns the first reseller entry so that a test can raise its version and force a
        // download.
        return StubServer.list(dealers, "resellers").get(0);
    }

    /** Back to the seed's dealer data. */
    @SuppressWarnings("unchecked")
    public static void forgetDealers() throws Exception {
        // Restoring version 3 and keeping only the first three entries of agdealers.json undoes
        // both changes a test makes: a version bump and appended dealers. With one dealer added
        // the list has four entries, and subList(3, 4) removes just that one.
        StubServer.list(dealers, "resellers").get(0).put("version", 3L);
        List<Object> list = (List<Object>) ((Map<String, Object>) dealers.get("files")).get("agdealers.json");
        list.subList(3, list.size()).clear();
        forgetDealerSingletons();
    }

    private static void forgetDealerSingletons() throws Exception {
        // Clearing each static instance field by reflection makes the next getInstance build a new
        // object. getDeclaredField throws if a class has no field of that name.
        for (Class<?> type : new Class<?>[] { DealerManager.class, DealerDataCache.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** A day later: the alarm fires, its receiver starts the update service, which fetches. */
    public static void runDailyUpdate(Application app) throws InterruptedException {
        // Removing the stored dealer_update_time before the alarm fires is how this helper makes
        // the run count as a day later.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("dealer_update_time").commit();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Needs an alarm already scheduled, which DealerManager.getInstance sets up when it has no
        // data. Without one, peekNextScheduledAlarm has nothing to hand to fireAlarm.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        // Idling the main looper delivers the alarm's broadcast, whose receiver then asks for the
        // service to start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DealerUpdateService.class.getName(), service.getComponent().getClassName());
        // Runs the service's intent handling on the test thread. The fetch it starts runs on a
        // thread found by name and is joined for up to 20 seconds.
        Robolectric.buildIntentService(DealerUpdateService.class, service).create().handleIntent();
        Thread fetch = DateFormatter.getThread("dealer fetcher thread");
        if (fetch != null) {
            fetch.join(20000);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void dailyUpdateTakesOnlyANewerVersion() throws Exception {
        DealerManager.getInstance(app); // no data yet: schedules the daily alarm
        runDailyUpdate(app);
        DealerDataCache cache = DealerDataCache.getInstance(app);
        assertEquals(3, cache.getAllDealers().size());
        assertEquals("+1 260 555 0103", cache.searchDealers("Angola", false).get(0).getHours());

        Map<String, Object> added = new LinkedHashMap<>();
        added.put("name", "Coldwater Implement");
        added.put("latitude", 41.94);
        added.put("longitude", -85.0);
        ((List<Object>) ((Map<String, Object>) dealers.get("files")).get("agdealers.json")).add(added);
        // An added dealer with the version still at 3 leaves the cache at three entries, because
        // the update takes only a newer version.
        runDailyUpdate(app); // the same version 3: not downloaded
        assertEquals(3, cache.getAllDealers().size());

        StubServer.list(dealers, "resellers").get(0).put("version", 4L);
        runDailyUpdate(app);
        assertEquals(4, cache.getAllDealers().size());
        // The added dealer has only a name and coordinates, so its city comes out as an empty
        // string.
        assertEquals("", cache.searchDealers("Coldwater", false).get(0).getCity());
    }
}
