/*
 * Robolectric tests that sign in through Host, then drive the field selection screen to pick or
 * create a client, farm, field and crop season for the map or for a task. After each click they
 * call host.settle() before reading the top screen. The static helpers open the screen from the
 * map menu, open and refresh a list, find a row by its text and pick it.
 * CropSeasonAdditionActivityTest and DrawerTest reuse these helpers. The tests check what the
 * screen shows, what ends up in AgDatabase or the stored preferences, and what the stub server
 * holds. This includes a field created offline and a field sent after its ticket has expired.
 */
package com.welvavex.agmantra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.StubServer;
import stubserver.TestServer;

/** Picking the client, farm, field and crop season of the map or of a task, from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class CFFEActivityTest {

    /** The map menu's field selection. */
    static CFFEActivity fieldSelection(Host host) {
        // The screen on top must be the one whose menu has select_field. The cast fails with a
        // ClassCastException if the screen that opens is not a CFFEActivity.
        shadowOf(host.top()).clickMenuItem(R.id.select_field);
        host.settle();
        return (CFFEActivity) host.top();
    }

    /** Taps a row of the selection screen, pulls its list to refresh (the sync runs) and gives the list. */
    static ListView openList(Host host, int row) throws Exception {
        // The row opens a list screen. Its activity is cast to OnRefreshListener and onRefresh is
        // called directly instead of through a swipe gesture.
        host.top().findViewById(row).performClick();
        host.settle();
        ((SwipeRefreshLayout.OnRefreshListener) host.top()).onRefresh();
        host.fireAlarms();
        // The list's view id depends on which list screen is on top: CFFEListActivity uses
        // cffelist, and any other uses lst_picklist.
        return (ListView) host.top().findViewById(host.top() instanceof CFFEListActivity ? R.id.cffelist : R.id.lst_picklist);
    }

    /** The text of the view id on a screen or in a row (0: the row itself). */
    static String text(Object in, int id) {
        // There are three cases. An Activity is searched for the id. With id 0, the object itself
        // is the view. Otherwise the id is looked up inside the given view. The cast to TextView
        // throws if the view found is not a text view.
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : id == 0 ? (View) in : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The row of a list that shows the name (the stub server keeps what earlier tests added). */
    static View row(ListView list, String name) {
        // Only the rows currently laid out as children are searched, and the first one whose text
        // matches is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row that is itself a TextView is compared directly. Any other row is compared by
            // its tv_cffe_list_entry child.
            if (name.equals(text(row, row instanceof TextView ? 0 : R.id.tv_cffe_list_entry))) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    static void pick(Host host, ListView list, String name) {
        View row = row(list, name);
        // Passes the row's child index as the item position and 0 as the item id.
        list.performItemClick(row, list.indexOfChild(row), 0);
        host.settle();
    }

    @Test
    public void theMapsFieldSelectorPicksTheClientWithItsFarmAndFieldAndACropSeason() throws Exception {
        Host host = Host.signIn(RuntimeEnvironment.getApplication());
        FarmMapActivity map = (FarmMapActivity) host.top();
        CFFEActivity cffe = fieldSelection(host);
        assertEquals("Select Field", text(cffe, R.id.titletext));
        // Picking a client fills in its farm, field and area, and returns to the same selection
        // screen rather than to the map.
        ListView clients = openList(host, R.id.tv_client);
        pick(host, clients, "Miller");
        assertEquals(cffe, host.top());
        assertEquals("Home Farm", text(cffe, R.id.tv_farm));
        assertEquals("North 40", text(cffe, R.id.tv_field));
        // The area is shown with two decimals under an acre label.
        assertEquals("16.20", text(cffe, R.id.tv_area_value));
        assertEquals("Tillable area (ac)", text(cffe, R.id.tv_area));

        pick(host, openList(host, R.id.tv_crop_season), "Corn 2015");
        assertEquals("Corn 2015", text(cffe, R.id.tv_crop_season));
        // Done returns to the map and stores the picked field and crop season ids in preferences.
        // The test reads them back and resolves them to names, passing "101" as the org id.
        cffe.findViewById(R.id.done_btn).performClick();
        host.settle();
        assertEquals(map, host.top());
        AgDatabase db = AgDatabase.getInstance(map);
        assertEquals("North 40", db.getField(JobBaseActivity.getStoredLong(JobBaseActivity.STORED_FIELD_ID_KEY, map)).getName());
        assertEquals("Corn 2015", db.getCropSeasonName(db.getCropSeason(JobBaseActivity.getStoredLong(JobBaseActivity.STORED_CROP_SEASON_ID_KEY, map)), "101"));
    }

    @Test
    public void aNewTaskWithoutAFieldOpensTheSelectionWhereTheFieldIsPickedFromAllFieldsAndKeptOnTheTask() throws Exception {
        Host host = Host.signIn(RuntimeEnvironment.getApplication());
        FarmMapActivity map = (FarmMapActivity) host.top();
        // Tapping scout makes a new task. Its id is read right after, while the selection screen
        // it opened is on top.
        shadowOf(map).clickMenuItem(R.id.done);
        host.settle();
        map.findViewById(R.id.map_scout).performClick();
        host.settle();
        long job = map.getJobId();
        CFFEActivity cffe = (CFFEActivity) host.top(); // no field detected here
        assertEquals("Scout Task", text(cffe, R.id.titletext));
        cffe.findViewById(R.id.toggle_clientfram).performClick(); // without client and farm: every field
        assertEquals(View.GONE, cffe.findViewById(R.id.tr_client).getVisibility());
        // With the client row hidden, the field list offers every field. Each row carries its area
        // with the unit and a field image.
        ListView fields = openList(host, R.id.tv_field);
        View row = row(fields, "North 40");
        assertEquals("16.20 ac", text(row, R.id.tv_cffe_list_areaentry));
        assertNotNull(((ImageView) row.findViewById(R.id.img_field)).getDrawable());
        pick(host, fields, "North 40");
        assertEquals("North 40", text(cffe, R.id.tv_field));
        pick(host, openList(host, R.id.tv_crop_season), "Corn 2015");
        cffe.findViewById(R.id.done_btn).performClick();
        host.settle();
        assertEquals(map, host.top());
        AgDatabase db = AgDatabase.getInstance(map);
        // The field and crop season are saved on the task itself, not only in the stored
        // preferences.
        AgJob task = db.getAgJob(job);
        assertEquals("North 40", db.getField(task.getFieldId()).getName());
        assertEquals("Corn 2015", db.getCropSeasonName(db.getCropSeason(task.getCropSeasonId()), "101"));
    }

    /** Types the name into a create box and ends it with the keyboard's Done. */
    private static void type(Host host, int box, String name) {
        EditText edit = (EditText) host.top().findViewById(box);
        edit.setText(name);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
    }

    @Test
    public void clientAndFarmAreCreatedInlineOnTheServerAndAFieldWithoutNetworkIsKeptAndMarked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = Host.signIn(app);
        StubServer server = TestServer.use(app);
        CFFEActivity cffe = fieldSelection(host);
        cffe.findViewById(R.id.btn_create_client).performClick();
        // The name "Not Assigned" is rejected with a toast, and a second, valid name is accepted.
        type(host, R.id.ed_create_client, "Not Assigned");
        assertEquals("Enter a valid name.", ShadowToast.getTextOfLatestToast());
        type(host, R.id.ed_create_client, "Oak Ridge");
        assertEquals("Client added.", ShadowToast.getTextOfLatestToast());
        cffe.findViewById(R.id.btn_create_farm).performClick();
        type(host, R.id.ed_create_farm, "Creek Farm");
        assertEquals("Oak Ridge", text(cffe, R.id.tv_client));
        assertEquals("Creek Farm", text(cffe, R.id.tv_farm));
        Map<String, Object> client = StubServer.find(StubServer.list(server.data, "clients"), "name", "Oak Ridge");
        // The farm made on the server carries the iD the server gave the new client.
        assertEquals(client.get("iD"), StubServer.find(StubServer.list(server.data, "farms"), "name", "Creek Farm").get("clientID"));

        // Clearing the active network info makes the connectivity manager report no network for
        // the rest of the test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cffe.findViewById(R.id.btn_create_field).performClick();
        ((EditText) cffe.findViewById(R.id.ed_create_field)).setText("Creek Bottom");
        type(host, R.id.ed_field_area, "12.5"); // acres, kept in square metres
        assertEquals("Field saved on this device; it is sent when the network is back.", ShadowToast.getTextOfLatestToast());
        assertEquals("Creek Bottom", text(cffe, R.id.tv_field));
        assertEquals("12.50", text(cffe, R.id.tv_area_value));
        // With no network, the field is shown on the screen but the server has no record of it.
        assertNull(StubServer.find(StubServer.list(server.data, "fields"), "name", "Creek Bottom"));
        cffe.findViewById(R.id.done_btn).performClick();
        host.settle();
        Field2 field = AgDatabase.getInstance(app).getField(JobBaseActivity.getStoredLong(JobBaseActivity.STORED_FIELD_ID_KEY, app));
        // The field's label holds the area in square metres, so 12.5 ac is checked as 12.5 ×
        // SQ_METRES_PER_ACRE within 0.01. On this field, getCrop gives the farm.
        assertEquals(1, (int) field.getStatus()); // waits for the sync
        assertEquals(12.5 * ScoutSettingsActivity.SQ_METRES_PER_ACRE, Double.parseDouble(field.getLabel()), 0.01);
        assertEquals("Creek Farm", field.getCrop().getName());
    }

    /** A new field of the client and farm picked (none with the client/farm toggle off), its area left blank. */
    private static void newField(Host host, String name) {
        host.top().findViewById(R.id.btn_create_field).performClick();
        ((EditText) host.top().findViewById(R.id.ed_create_field)).setText(name);
        // An empty area ends the form with Done and leaves the area unset.
        type(host, R.id.ed_field_area, "");
    }

    /** A field added once the ticket has expired is sent again, with a new ticket, under its own client and farm. */
    @Test
    public void aFieldAddedOnceTheTicketHasExpiredIsSentAgainUnderItsClientAndFarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = Host.signIn(app);
        StubServer server = TestServer.use(app);
        CFFEActivity cffe = fieldSelection(host);
        cffe.findViewById(R.id.toggle_clientfram).performClick();
        // The toggle is turned off before this field and back on after it, so the client and farm
        // created next are picked for the second field.
        newField(host, "Lone Acre"); // of no client: the device's own "Unknown" client and farm, which the server has not
        cffe.findViewById(R.id.toggle_clientfram).performClick();
        cffe.findViewById(R.id.btn_create_client).performClick();
        type(host, R.id.ed_create_client, "Pine Hill"); // so its id and its farm's on the device are not the server's
        cffe.findViewById(R.id.btn_create_farm).performClick();
        type(host, R.id.ed_create_farm, "Pine Farm");
        // The stub server's clock moves two hours, so the next request meets an expired ticket.
        server.advanceClock(2 * 3600 * 1000L); // past the ticket's hour: the field's post meets an expired ticket
        newField(host, "Pine Bottom");
        // The server record of the field must carry the server's iD of the client and of the farm.
        Map<String, Object> field = StubServer.find(StubServer.list(server.data, "fields"), "name", "Pine Bottom");
        assertEquals(StubServer.find(StubServer.list(server.data, "clients"), "name", "Pine Hill").get("iD"), field.get("clientID"));
        assertEquals(StubServer.find(StubServer.list(server.data, "farms"), "name", "Pine Farm").get("iD"), field.get("farmID"));
    }

    /** Answers the alert on top with a button and gives its message. */
    private static String answer(Host host, int button) {
        // The message is read from the top screen's intent before the dialog's button is clicked.
        String message = host.top().getIntent().getStringExtra("messageText");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
        return message;
    }

    /**
     * Each fix is 15 s later than the one before it, by wall clock and by elapsed-realtime
     * nanoseconds. For example, second 2 adds 30000 ms and 30 × 10^9 ns. The accuracy is 3 m.
     */
    private static void gps(Host host, double lat, double lon, int second) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(3);
        fix.setTime(System.currentTimeMillis() + second * 15000L);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + second * 15000000000L);
        shadowOf((LocationManager) host.top().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        host.settle();
    }

    @Test
    public void aTaskSentWithoutAFieldAsksForItAndIsSentWithTheFieldPicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = Host.signIn(app);
        FarmMapActivity map = (FarmMapActivity) host.top();
        // This fix lies in no field, so the boundary task gets no field and the selection screen
        // opens by itself.
        gps(host, 41.4600, -84.5700, 1); // in no field
        shadowOf(map).clickMenuItem(R.id.done);
        host.settle();
        map.findViewById(R.id.boundary).performClick();
        host.settle();
        long job = map.getJobId();
        host.top().findViewById(R.id.discard_btn).performClick(); // the selection opened by itself: later
        host.settle();
        // Recording fixes 2 to 4 traces the boundary of the new field.
        map.findViewById(R.id.button_record).performClick();
        host.settle();
        gps(host, 41.4610, -84.5695, 2);
        gps(host, 41.4615, -84.5685, 3);
        gps(host, 41.4605, -84.5680, 4);
        map.findViewById(R.id.button_stop).performClick();
        host.settle();
        shadowOf(map).clickMenuItem(R.id.done);
        host.settle();
        // The Send button of the task dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.jobsend).performClick();
        host.settle();
        assertEquals("Select the field of this task before sending it.", answer(host, AlertDialog.BUTTON_POSITIVE));
        CFFEActivity cffe = (CFFEActivity) host.top();
        assertEquals("Boundary Task", text(cffe, R.id.titletext));
        pick(host, openList(host, R.id.tv_client), "Miller");
        // The first tap clears the field filled in with the client, and the second opens the
        // create form.
        cffe.findViewById(R.id.btn_create_field).performClick(); // drops the field picked with the client
        host.settle();
        cffe.findViewById(R.id.btn_create_field).performClick(); // a new field of Miller's farm, its area still unknown
        type(host, R.id.ed_create_field, "West Bottom");
        // The area is left blank, so the saved label holds the boundary's area in hectares as
        // text.
        type(host, R.id.ed_field_area, "");
        cffe.findViewById(R.id.done_btn).performClick();
        host.settle();
        assertEquals(map, host.top());
        AgDatabase db = AgDatabase.getInstance(app);
        Field2 field = db.getField(db.getAgJob(job).getFieldId());
        assertEquals("West Bottom", field.getName());
        assertEquals("Home Farm", field.getCrop().getName());
        assertEquals(String.valueOf(field.getAreaHectares()), field.getLabel()); // the boundary's area, unasked
        Map<String, Object> onServer = StubServer.find(StubServer.list(TestServer.use(app).data, "fields"), "name", "West Bottom");
        // The server's boundary lists the second fix as longitude then latitude, with 41.4610
        // written as 41.461.
        assertTrue(onServer.get("boundary").toString().contains("[-84.5695, 41.461]"));
    }
}
