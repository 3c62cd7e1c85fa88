/*
 * Runs the background sync the way the device would: alarms and connectivity broadcasts start
 * SyncBackgroundService. The test shadow application records each started service, and runSyncs
 * builds and runs them. A receiver registered in setUp records the success status each service
 * type broadcasts. The tests wait on that map, then compare the local database with the stub
 * server's data. The cases are a signed-in start with an expired ticket, a refresh after only
 * clients changed, a sync held back while offline, and a field sync that leaves cached flag photos
 * in place.
 */
package com.welvavex.agmantra.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.welvavex.ag.imagecache.DiskCache;
import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.Job;
import com.welvavex.agmantra.entity.JobTransaction;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.recorder.JobRecorder;
import com.welvavex.agmantra.sync.receiver.DataBackgroundReceiever;
import com.welvavex.mobile.android.map.overlay.BoundaryOverlay;
import com.welvavex.start.Host;

import org.osmdroid.util.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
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
    /** The success status each kind of sync (service type) told the screens last. */
    private final Map<Integer, Integer> results = new java.util.concurrent.ConcurrentHashMap<>();

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.signIn(app); // the first start
        server = TestServer.use(app);
        session = Session.getInstance(app);
        org = session.getOrgId();
        db = AgDatabase.getInstance(app);
        // Only broadcasts with this action and the default category reach the receiver; each one
        // stores its service type's last success status.
        IntentFilter filter = new IntentFilter(DataBackgroundReceiever.ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.put(intent.getIntExtra(SyncScheduler.EXTRA_SERVICE_TYPE, 0), intent.getIntExtra(DataBackgroundReceiever.EXTRA_SUCCESS_STATUS, 0));
            }
        }, filter);
    }

    /** The next start of the app, signed in: it schedules the hourly sync and opens the map. */
    private Host nextStart() {
        // Builds a Host from the package's launch intent, as a launcher start would.
        return new Host(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Delivers the broadcasts, runs each service they start as the system would, and waits for
     * the results of count kinds of sync (or the time out).
     */
    private void runSyncs(int count, long timeoutMs) throws Exception {
        // Repeats until results holds count service types or the time runs out, sleeping 20 ms
        // between rounds; results are not checked here, so callers assert on them.
        for (long end = System.currentTimeMillis() + timeoutMs; results.size() < count && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Idling the main looper delivers pending broadcasts and alarm intents, which may
            // start more services.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // Only SyncBackgroundService is run; any other started service is taken off the
                // queue and ignored.
                if (started.getComponent().getClassName().equals(SyncBackgroundService.class.getName())) {
                    Robolectric.buildService(SyncBackgroundService.class, started).create().startCommand(0, 1);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void addServerTask(String task, int daysAgo) {
        // The feature's collection time is daysAgo days before now, so tests can place tasks
        // inside or outside the sync window.
        StubServer.list(server.data, "fieldFeatures").add((Map<String, Object>) StubServer.parse("{\"iD\": \"" + task
                + "-1\", \"task\": \"" + task + "\", \"org\": 101, \"fieldID\": 1, \"cropSeasonID\": 1, \"hasImageData\": false,"
                + " \"collectedUTC\": \"" + Instant.now().minus(daysAgo, ChronoUnit.DAYS) + "\", \"featureType\": \"Point\","
                + " \"geometry\": {\"type\": \"Point\", \"coordinates\": [-84.55, 41.477]}, \"templateType\": \"Weeds\","
                + " \"templateData\": {\"templateType\": \"Weeds\", \"FlagName\": \"Foxtail\"}}"));
        // Marking the list modified lets a sync that fetches only changed data pick up the new
        // task.
        server.modified("fieldFeatures");
    }

    /** The organization's clients on the server are those in the database. */
    private void assertClientsSynced() {
        // TreeSets make the check ignore order; two clients with the same name count once.
        Set<Object> names = new TreeSet<>(), stored = new TreeSet<>();
        for (Map<String, Object> client : StubServer.list(server.data, "clients")) {
            // Server clients of other organizations and retired ones are left out.
            if (String.valueOf(client.get("org")).equals(org) && !Boolean.TRUE.equals(client.get("isRetired"))) {
                names.add(client.get("name"));
            }
        }
        for (Client client : db.getClients(org)) {
            if (!Long.valueOf(-2).equals(client.getParentId())) { // not the device's own "Unknown" client
                stored.add(client.getName());
            }
        }
        assertEquals(names, stored);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anAlarmBringsTheOrganizationsDataToTheOpenMapAndSendsItsChanges() throws Exception {
        addServerTask("Weed scouting", 5);
        addServerTask("Spring scouting", 40);
        Client parker = new Client();
        parker.setName("Parker");
        // Status 1 marks a client added on the device, so the sync must upload it; the find on the
        // server below checks that.
        parker.setStatus(1); // added on the device
        parker.setRegionCode(org);
        db.insertClient(parker);
        Host host = nextStart();
        FarmMapActivity map = host.find(FarmMapActivity.class);
        String ticket = session.getTicket();
        // Two hours on the stub server's clock makes the ticket taken at sign-in expire, so the
        // syncs must log in again and get a new ticket.
        server.advanceClock(2 * 3600 * 1000L); // the ticket has expired
        // Kept to check below that the field-tile overlay at index 1 is replaced after the sync.
        Object fieldTiles = map.getMapView().getOverlays().get(1);

        host.fireAlarms();
        // Three service types are expected, 1001 to 1003, each reporting status 1.
        runSyncs(3, 30000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(fieldTiles, map.getMapView().getOverlays().get(1)); // the map redrew the field tiles

        assertEquals("{1001=1, 1002=1, 1003=1}", new java.util.TreeMap<>(results).toString()); // each succeeded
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

        // moving the map to the field shows the boundaries in view
        map.getMapView().getController().setCenter(new GeoPoint(41.477, -84.55));
        map.getMapView().getController().setZoom(map.getMapView().getZoomLevel() + 1);
        BoundaryOverlay boundaries = (BoundaryOverlay) map.getMapView().getOverlays().get(2);
        // Boundaries load after the map moves, so the test waits until the overlay holds one.
        host.settleUntil(() -> boundaries.size() > 0);
        assertEquals(1, boundaries.size());

        // on a refresh of the client list only what changed on the server since is fetched again
        StubServer.list(server.data, "farms").add((Map<String, Object>) StubServer.parse("{\"iD\": 900, \"name\": \"Ridge\", \"clientID\": 1, \"isRetired\": false, \"org\": 101}"));
        StubServer.list(server.data, "clients").add((Map<String, Object>) StubServer.parse("{\"iD\": 900, \"name\": \"Rosa\", \"isRetired\": false, \"org\": 101}"));
        server.modified("clients");
        // Clearing results makes runSyncs wait for this refresh's result, not the earlier ones.
        results.clear();
        SyncScheduler.getInstance(app).scheduleServiceAlarm(SyncScheduler.SERVICE_CFF, true); // as CFFEListActivity.onRefresh does
        host.fireAlarms();
        runSyncs(1, 30000);
        assertClientsSynced();
        // The farm is absent locally, showing that only the modified client list was fetched
        // again.
        assertNull(db.findFarmById(900, org));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void withoutANetworkTheSyncAndTheTaskUploadWaitForTheConnection() throws Exception {
        // A full sync first, so the local data matches the server before the network goes away.
        assertTrue(session.syncClients(org) && session.syncFarms(org) && session.syncFields(org)); // synced before
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A disconnected Wi-Fi network makes the device look offline when the alarm fires.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Host host = nextStart();
        List<Map<String, Object>> clients = StubServer.list(server.data, "clients");
        clients.add((Map<String, Object>) StubServer.parse("{\"iD\": " + (clients.size() + 100) + ", \"name\": \"Quinn\", \"isRetired\": false, \"org\": 101}"));
        server.modified("clients");
        host.fireAlarms();
        // Only a 1-second wait: no result is expected while offline, and results stays empty.
        runSyncs(1, 1000);
        assertEquals(0, results.size());
        assertTrue(db.getClients(org).stream().noneMatch(client -> client.getName().equals("Quinn")));
        // a task finished offline: a weed flag on the field
        AgJob task = db.createAgJob(2, org, "Offline scouting", 2);
        task.setFieldId(db.findField(1, org).getFieldId());
        db.updateAgJob(task);
        GeoPoint2 flag = new GeoPoint2();
        flag.latitude = 41477000;
        flag.longitude = -84550000;
        // addPoint records the flag as a feature of the task; its transaction is read back so its
        // operator can be set before saving.
        JobTransaction observation = db.getJobTransaction(task.getId(), new JobRecorder(task.getId(), db, org).addPoint(flag));
        observation.setOperatorId(2L); // a weed, as the flag's editor sets it
        db.saveJobTransaction(observation, true);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast with connectivity present is what starts the syncs that were
        // held back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        runSyncs(3, 30000);
        assertClientsSynced();
        List<Map<String, Object>> features = StubServer.list(server.data, "fieldFeatures");
        // The upload can finish after the three results arrive, so the test waits until the task's
        // feature reaches the server.
        host.settleUntil(() -> StubServer.find(features, "task", "Offline scouting") != null);
        assertNotNull(StubServer.find(features, "task", "Offline scouting"));
    }

    /** A field sync empties the field snapshot cache only: a flag photo downloaded before stays. */
    @Test
    public void aFieldSyncKeepsTheDownloadedFlagPhotos() throws Exception {
        // A file in the flags disk cache directory stands for a downloaded flag photo that the
        // field sync must not delete.
        File photo = new File(DiskCache.getCacheDirectory(app, DiskCache.FLAGS), "photo");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(1);
        }
        assertTrue(session.syncFields(org));
        assertTrue(photo.exists());
    }
}
