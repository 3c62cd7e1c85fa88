package com.welvavex.dealer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welvavex.dealer.model.DealerInfo;
import com.welvavex.dealer.service.DealerUpdateService;
import com.welvavex.dealer.store.DealerDataCache;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.util.DateFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;
import stubserver.TestServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = OutdoorsApplication.class)
public class DealerUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Map<String, Object> dealers;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        StubServer server = TestServer.use(app);
        dealers = (Map<String, Object>) server.data.get("dealers");
        reset(dealers);
        forgetDealerSingletons(); // screens of earlier tests made them for their application
    }

    @After
    public void tearDown() throws Exception {
        reset(dealers);
        forgetDealerSingletons();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> reseller(Map<String, Object> dealers) {
        return StubServer.list(dealers, "resellers").get(0);
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> dealers) {
        return (List<Object>) ((Map<String, Object>) dealers.get("files")).get("agdealers.json");
    }

    /** Back to the seed's dealer data: version 3 with its three dealers. */
    static void reset(Map<String, Object> dealers) {
        reseller(dealers).put("version", 3L);
        list(dealers).subList(3, list(dealers).size()).clear();
    }

    /** The next test's application gets its own dealer manager and store. */
    static void forgetDealerSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] { DealerManager.class, DealerDataCache.class }) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** A day later: the alarm fires, its receiver starts the update service, which fetches. */
    static void runDailyUpdate(Application app) throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("dealer_update_time").commit();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DealerUpdateService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(DealerUpdateService.class, service).create().handleIntent();
        Thread fetch = DateFormatter.getThread("dealer fetcher thread");
        if (fetch != null) {
            fetch.join(20000);
        }
    }

    private static DealerInfo find(List<DealerInfo> list, String name) {
        for (DealerInfo dealer : list) {
            if (dealer.getName().equals(name)) {
                return dealer;
            }
        }
        return null;
    }

    @Test
    public void dailyUpdateTakesOnlyANewerVersionAndKeepsFavorites() throws Exception {
        DealerManager.getInstance(app); // no data yet: schedules the daily alarm
        runDailyUpdate(app);
        DealerDataCache cache = DealerDataCache.getInstance(app);
        assertEquals(3, cache.getAllDealers().size());
        DealerInfo angola = find(cache.getAllDealers(), "Angola Ag Center");
        assertEquals("+1 260 555 0103", angola.getHours());
        assertEquals(41.6345, angola.getLatitude(), 1e-9);
        cache.toggleFavorite(angola.getId());

        Map<String, Object> added = new LinkedHashMap<>();
        added.put("name", "Coldwater Implement");
        added.put("latitude", 41.94);
        added.put("longitude", -85.0);
        list(dealers).add(added);
        runDailyUpdate(app); // same version 3: not downloaded
        assertEquals(3, cache.getAllDealers().size());

        reseller(dealers).put("version", 4L);
        runDailyUpdate(app);
        List<DealerInfo> all = cache.getAllDealers();
        assertEquals(4, all.size());
        assertEquals("", find(all, "Coldwater Implement").getCity());
        assertTrue(find(all, "Angola Ag Center").getFavorite());
        assertEquals(1, cache.getFavorites().size());
    }
}
