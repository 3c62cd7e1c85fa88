/*
 * Runs SyncTask in the foreground for clients, farms and fields against the stub server, and
 * checks the rows stored locally and on the server. setUp signs in, replaces the SyncManager
 * singleton, and adds one listener that pushes each callback into a queue. run() clears that
 * queue, starts a task and waits for the first entry. A successful creation arrives through
 * onResult as its stored entity and state. A repeated name arrives through onSyncComplete and is
 * seen as the DUPLICATE marker.
 */
package com.welvavex.agmantra.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.boundary.service.FieldDetails;
import com.welvavex.agmantra.boundary.service.FieldRecord;
import com.welvavex.agmantra.boundary.service.FieldSummary;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Field2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;
import stubserver.TestServer;

/** Creating a field on the server as the selection screen does (SyncTask in the foreground); the screens' own tests show the rest. */
@RunWith(RobolectricTestRunner.class)
public class SyncTaskTest {

    /**
     * Marker queued when onSyncComplete fires; tests compare it by identity through assertEquals.
     */
    private static final Object DUPLICATE = "duplicate";
    /**
     * Capacity 10 is ample for one task's callbacks; add throws IllegalStateException if the queue
     * is full.
     */
    private final BlockingQueue<Object> told = new ArrayBlockingQueue<Object>(10);
    private Context context;
    private StubServer server;
    private SyncManager syncManager;
    private String orgId;

    @Before
    public void signIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.use(context);
        Session session = Session.getInstance(context);
        session.setCredentials("scout@farm.example", "scout-2015", null);
        assertTrue(session.refreshSession(true).success);
        orgId = session.getOrgId();
        AgDatabase.getInstance(context).saveCredentials("scout@farm.example", "scout-2015");
        // Clearing the static instance makes getInstance build a new manager. Otherwise a manager
        // from an earlier test, with its listeners, would be reused.
        java.lang.reflect.Field instance = SyncManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        syncManager = SyncManager.getInstance(context);
        syncManager.addListener(new SyncListener() {
            public void onSyncComplete() {
                told.add(DUPLICATE);
            }

            public void onStatus(boolean success, int state) {
                told.add(state);
            }

            public void onResult(Object result, int state) {
                told.add(new Object[] { result, state });
            }
        });
    }

    /** Starts the task as the screens do and gives the first thing the listeners are told. */
    private Object run(SyncTask task) throws Exception {
        // Clearing first makes the poll below return this task's callback, not one left over from
        // an earlier run.
        told.clear();
        task.start(true);
        // Returns null if no callback arrives within 20 seconds.
        return told.poll(20, TimeUnit.SECONDS);
    }

    private static Map<String, Object> stored(StubServer server, String list, Object id) {
        // Finds the server-side record whose iD equals the given server id in the named list.
        return StubServer.find(StubServer.list(server.data, list), "iD", id);
    }

    @Test
    public void aFieldIsCreatedOnTheServerUnderItsFarmWithItsAreaAndAClientNameIsTakenOnce() throws Exception {
        // The result pair holds the created Client and the state; getParentId on it is the id the
        // server gave the new client.
        Object[] told = (Object[]) run(new SyncTask(syncManager, new FieldSummary(null, "Hillside", -1, 1), orgId));
        Client client = (Client) told[0];
        assertEquals(0, told[1]);
        assertEquals("Hillside", stored(server, "clients", client.getParentId()).get("name"));
        // The same name again is not created a second time; the task reports through
        // onSyncComplete.
        assertEquals(DUPLICATE, run(new SyncTask(syncManager, new FieldSummary(null, "Hillside", -1, 1), orgId)));

        Farm farm = (Farm) ((Object[]) run(new SyncTask(syncManager, new FieldDetails(null, "Home farm", client.getId(), -1, 1), orgId)))[0];
        // The server links the farm to the client's server id, while the local farm keeps the
        // client's local id.
        assertEquals(client.getParentId(), stored(server, "farms", farm.getOwnerId()).get("clientID"));
        assertEquals(client.getId(), farm.getClientId());

        FieldRecord record = new FieldRecord(null, "Creek", farm.getId(), client.getId(), -1, 1);
        record.setArea(12.5);
        Field2 field = (Field2) ((Object[]) run(new SyncTask(syncManager, record, orgId)))[0];
        // The local field's getSeasonId holds the server id of the created field, and getCropId
        // holds the local farm id.
        Map<String, Object> onServer = stored(server, "fields", field.getSeasonId());
        assertEquals(farm.getOwnerId(), onServer.get("farmID"));
        assertEquals(12.5, onServer.get("area"));
        assertEquals(farm.getId(), field.getCropId());
        assertEquals(3, (int) field.getStatus());
    }

    @Test
    public void aFarmWithoutAClientIsTakenOnce() throws Exception {
        // -1 for the client creates a farm with no chosen client; it is stored under the device's
        // client whose parent id is -2.
        Farm farm = (Farm) ((Object[]) run(new SyncTask(syncManager, new FieldDetails(null, "Lone farm", -1, -1, 1), orgId)))[0];
        assertEquals(Long.valueOf(-2), AgDatabase.getInstance(context).getClient(farm.getClientId()).getParentId()); // the "Unknown" client
        assertEquals(DUPLICATE, run(new SyncTask(syncManager, new FieldDetails(null, "Lone farm", -1, -1, 1), orgId)));
    }
}
