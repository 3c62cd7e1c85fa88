package com.welvavex.agmantra.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.Job;
import com.welvavex.agmantra.sync.receiver.DataBackgroundReceiever;
import com.welvavex.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stubserver.StubServer;
import stubserver.TestServer;

@RunWith(RobolectricTestRunner.class)
public class SyncBackgroundServiceTest {
    private Application app;
    private StubServer server;
    private Session session;
    private AgDatabase db;
    private String org;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the scheduler is kept for the process: one made for an earlier test's application would send there
        java.lang.reflect.Field scheduler = SyncScheduler.class.getDeclaredField("instance");
        scheduler.setAccessible(true);
        scheduler.set(null, null);
        Host.signIn(app); // the first start
        server = TestServer.use(app);
        session = Session.getInstance(app);
        org = session.getOrgId();
        db = AgDatabase.getInstance(app);
        IntentFilter filter = new IntentFilter(DataBackgroundReceiever.ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    /** The next start of the app, signed in: it schedules the hourly sync and opens the map. */
    private FarmMapActivity nextStart() {
        return new Host(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).find(FarmMapActivity.class);
    }

    /** Fires the alarms set: an hour has passed. */
    private void fireAlarms() throws Exception {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            alarm.operation.send();
        }
    }

    /**
     * Delivers the broadcasts, runs each service they start as the system would, and waits for
     * count sync results (or the time out).
     */
    private void runSyncs(int count, long timeoutMs) throws Exception {
        for (long end = System.currentTimeMillis() + timeoutMs; results.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (started.getComponent().getClassName().equals(SyncBackgroundService.class.getName())) {
                    Robolectric.buildService(SyncBackgroundService.class, started).create().startCommand(0, 1);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addServerTask(String task, int daysAgo) {
        StubServer.list(server.data, "fieldFeatures").add((Map<String, Object>) StubServer.parse("{\"iD\": \"" + task
                + "-1\", \"task\": \"" + task + "\", \"org\": 101, \"fieldID\": 1, \"cropSeasonID\": 1, \"hasImageData\": false,"
                + " \"collectedUTC\": \"" + Instant.now().minus(daysAgo, ChronoUnit.DAYS) + "\", \"featureType\": \"Point\","
                + " \"geometry\": {\"type\": \"Point\", \"coordinates\": [-84.55, 41.477]}, \"templateType\": \"Weeds\","
                + " \"templateData\": {\"templateType\": \"Weeds\", \"FlagName\": \"Foxtail\"}}"));
        server.modified("fieldFeatures");
    }

    /** The names of the organization's clients on the server, and in the database. */
    private void assertClientsSynced() {
        Set<Object> names = new TreeSet<>(), stored = new TreeSet<>();
        for (Map<String, Object> client : StubServer.list(server.data, "clients")) {
            if (String.valueOf(client.get("org")).equals(org) && !Boolean.TRUE.equals(client.get("isRetired"))) {
                names.add(client.get("name"));
            }
        }
        for (Client client : db.getClients(org)) {
            stored.add(client.getName());
        }
        assertEquals(names, stored);
    }

    @Test
    public void anAlarmBringsTheOrganizationsDataToTheOpenMapAndSendsItsChanges() throws Exception {
        addServerTask("Weed scouting", 5);
        addServerTask("Spring scouting", 40);
        Client parker = new Client();
        parker.setName("Parker");
        parker.setStatus(1); // added on the device
        parker.setRegionCode(org);
        db.insertClient(parker);
        FarmMapActivity map = nextStart();
        String ticket = session.getTicket();
        server.advanceClock(2 * 3600 * 1000L); // the ticket has expired
        Object fieldTiles = map.getMapView().getOverlays().get(1);

        fireAlarms();
        runSyncs(3, 30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(fieldTiles, map.getMapView().getOverlays().get(1)); // the map redrew the field tiles

        assertEquals(3, results.size());
        for (Intent result : results) {
            assertEquals(DataBackgroundReceiever.STATUS_OK, result.getIntExtra(DataBackgroundReceiever.EXTRA_SUCCESS_STATUS, 0));
        }
        assertNotEquals(ticket, session.getTicket());
        assertNotNull(StubServer.find(StubServer.list(server.data, "clients"), "name", "Parker"));
        assertClientsSynced();
        Field2 field = db.findField(1, org);
        assertEquals("Home Farm", field.getCrop().getName());
        assertEquals(1, db.getFieldBoundaries(org, field.getFieldId()).size());
        assertEquals(StubServer.list(server.data, "crops").size(), db.getCrops(org).size());
        assertNotNull(db.getCropSeason(1, org));
        assertNotNull(db.getColoredCrop(1, org));
        Set<String> tasks = new TreeSet<>();
        for (Job job : db.getJobs(org)) {
            tasks.add(job.getJobName());
        }
        assertTrue(tasks.contains("Weed scouting"));
        assertFalse(tasks.contains("Spring scouting")); // the last 30 days' tasks only
    }

    @Test
    @SuppressWarnings("unchecked")
    public void withoutANetworkTheSyncWaitsForTheConnection() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        nextStart();
        List<Map<String, Object>> clients = StubServer.list(server.data, "clients");
        clients.add((Map<String, Object>) StubServer.parse("{\"iD\": " + (clients.size() + 100) + ", \"name\": \"Quinn\", \"isRetired\": false, \"org\": 101}"));
        server.modified("clients");
        fireAlarms();
        runSyncs(1, 1000);
        assertEquals(0, results.size());
        assertTrue(db.getClients(org).stream().noneMatch(client -> client.getName().equals("Quinn")));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        runSyncs(3, 30000);
        assertEquals(3, results.size());
        assertClientsSynced();
    }
}
