package com.welvavex.agmantra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.codec.GeoImageUtils;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.landmark.LandmarkManager;
import com.welvavex.agmantra.recorder.ByteCodec;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.start.Host;

import org.junit.After;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import stubserver.StubServer;
import stubserver.TestServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Scouting tasks on the map, from the program's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AgDatabase db = AgDatabase.getInstance(app);
    private Host host;
    private int fixes;
    private FarmMapActivity map;

    @After
    public void leave() throws Exception {
        StubServer.list(TestServer.use(app).data, "fieldFeatures").clear(); // the class's tests share the server
    }

    /** Signed in, the app started again, at the map, with the organization's fields brought by the sign-in, standing in field 1. */
    private void start() throws Exception {
        host = Host.signIn(app).startAgain();
        map = (FarmMapActivity) host.top();
        gps(41.4770, -84.5500);
    }

    private void gps(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(3);
        fixes++; // the app asks for a fix a second at most
        fix.setTime(System.currentTimeMillis() + fixes * 15000);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + fixes * 15000000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        host.settle();
    }

    private void click(int id) {
        host.top().findViewById(id).performClick();
        host.settle();
    }

    /** Answers the alert on top: its message, then the button. */
    private String answer(int button) {
        String message = host.top().getIntent().getStringExtra("messageText");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
        return message;
    }

    private void newTask(int type) {
        shadowOf(map).clickMenuItem(R.id.done);
        host.settle();
        click(type);
    }

    /** The polygons of field 1's boundary on the stub server. */
    private List<?> polygons() throws Exception {
        return (List<?>) ((Map<?, ?>) StubServer.list(TestServer.use(app).data, "fields").get(0).get("boundary")).get("coordinates");
    }

    @Test
    public void boundaryTaskTakesTheFieldItIsInAndRecordsWithPauseAndResume() throws Exception {
        start();
        newTask(R.id.boundary);
        assertEquals("You are in the field North 40. Use it for this task?", answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals(Long.valueOf(1), db.getAgJob(map.getJobId()).getFieldId());

        click(R.id.button_record);
        gps(41.4750, -84.5530);
        click(R.id.button_stop);
        assertEquals(app.getString(R.string.warn_insufficient_data), answer(AlertDialog.BUTTON_POSITIVE));
        click(R.id.button_record); // pause
        gps(41.4790, -84.5500);
        gps(41.4795, -84.5495);
        click(R.id.button_record); // resume where it stands
        gps(41.4785, -84.5485);
        click(R.id.button_stop);
        List<Feature> features = db.getFeatures(map.getJobId());
        assertEquals(1, features.size());
        // where it started, a fix, where it resumed (the fix while paused is left out), a fix
        List<GeoPoint2> points = ByteCodec.decodePoints(1, features.get(0).getGeometry());
        assertEquals(4, points.size());
        assertEquals(41479500, points.get(2).latitude);
        int before = polygons().size();
        close(R.id.jobsend);
        assertEquals("Replace the tillable area of North 40 with the area of its boundary?", answer(AlertDialog.BUTTON_POSITIVE));
        // the field keeps the boundary it had and gains the one recorded
        List<?> polygons = polygons();
        assertEquals(before + 1, polygons.size());
        assertEquals("[[[-84.55, 41.477], [-84.553, 41.475], [-84.5495, 41.4795], [-84.5485, 41.4785], [-84.55, 41.477]]]",
                polygons.get(polygons.size() - 1).toString());
    }

    /** The close-task dialog's button. */
    private void close(int button) {
        shadowOf(map).clickMenuItem(R.id.done);
        host.settle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        host.settle();
    }

    /** The task's field screen: its first crop season picked, and done. */
    private void firstCropSeason() {
        click(R.id.tv_crop_season);
        ListView seasons = (ListView) host.top().findViewById(R.id.lst_picklist);
        shadowOf(seasons).populateItems();
        shadowOf(seasons).performItemClick(0);
        host.settle();
        click(R.id.done_btn);
    }

    /** The pending list's rows, from the new-task panel. */
    private ListView pendingList() {
        shadowOf(map).clickMenuItem(R.id.done);
        host.settle();
        ListView list = (ListView) map.findViewById(R.id.pending_list_items);
        shadowOf(list).populateItems();
        return list;
    }

    /** The first template of the flag menu, "Insects": a flag where the scout stands, opened in the feature editor. */
    private void dropFlag() {
        FloatingActionsMenu flags = (FloatingActionsMenu) map.findViewById(R.id.multiple_actions_right);
        flags.findViewById(com.getbase.floatingactionbutton.R.id.fab_expand_menu_button).performClick();
        host.settle();
        assertEquals("Insects", ((FloatingActionButton) flags.getChildAt(0)).getTitle());
        flags.getChildAt(0).performClick();
        host.settle();
    }

    @Test
    public void scoutingTaskPlacesAFlagIsSavedForLaterResumedAndSentOnceTheServerIsBack() throws Exception {
        start();
        newTask(R.id.map_scout);
        answer(AlertDialog.BUTTON_POSITIVE);
        dropFlag();
        // the feature editor opens on the flag placed where the scout stands
        assertEquals(41.477, host.top().getIntent().getDoubleExtra("lat", 0), 1e-6);
        long jobId = map.getJobId();
        assertEquals(1, db.getFeaturesByJob(jobId).size());
        click(com.welvavex.agcore.R.id.done_btn);

        close(R.id.saveforlater);
        assertEquals(-1, map.getJobId());
        ListView list = pendingList();
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("North 40", ((TextView) row.findViewById(R.id.upl_jobfield)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.upl_jobflags)).getText().toString());
        shadowOf(list).performItemClick(0);
        host.settle();
        assertEquals(jobId, map.getJobId());

        Session.getInstance(app).setOtherServerUrl("http://127.0.0.1:1/"); // the server is down
        close(R.id.jobsend);
        assertEquals(app.getString(R.string.Select_Cropseason_Msg), answer(AlertDialog.BUTTON_POSITIVE));
        firstCropSeason();
        ListView pending = pendingList();
        ImageView status = (ImageView) pending.getChildAt(0).findViewById(R.id.status);
        assertEquals(R.drawable.ic_job_upload_dirty, shadowOf(status.getDrawable()).getCreatedFromResId());
        StubServer server = TestServer.use(app); // the server is back up, and the app pointed at it again
        assertTrue(StubServer.list(server.data, "fieldFeatures").isEmpty());
        app.sendBroadcast(Host.networkConnected()); // the network comes back
        host.settle();
        Map<String, Object> sent = StubServer.list(server.data, "fieldFeatures").get(0);
        assertEquals("{type=Point, coordinates=[-84.55, 41.477]}", sent.get("geometry").toString());
        assertEquals(1, ((Number) sent.get("cropSeasonID")).intValue());
        assertEquals("Insects", sent.get("templateType"));
        shadowOf(pending).populateItems();
        status = (ImageView) pending.getChildAt(0).findViewById(R.id.status);
        assertEquals(R.drawable.ic_job_upload_done, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void offsetBoundaryRecordedAndTheTaskDeleted() throws Exception {
        start();
        newTask(R.id.boundary);
        answer(AlertDialog.BUTTON_POSITIVE);
        long jobId = map.getJobId();
        click(R.id.button_offset);
        ((EditText) map.findViewById(R.id.offsetvalue)).setText("10");
        click(R.id.btoffsetright);
        click(R.id.btOffsetDone);
        click(R.id.button_record);
        gps(41.4750, -84.5530);
        gps(41.4780, -84.5525);
        click(R.id.button_stop);
        // 10 ft (the default units) to the right of the way walked: heading south-west, north-west of the fix
        List<GeoPoint2> points = ByteCodec.decodePoints(1, db.getFeatures(jobId).get(0).getGeometry());
        assertEquals(3, points.size());
        assertEquals(3, points.get(1).offsetMode);
        assertEquals(41475020, points.get(1).offsetLatitude);
        assertEquals(-84553024, points.get(1).offsetLongitude);

        File photos = new File(GeoImageUtils.getFlagsDirectoryForId(jobId, app)); // where the task's flag photos go
        assertTrue(photos.mkdirs() && new File(photos, "flag.jpg").createNewFile());
        close(R.id.jobdelete);
        assertNull(db.getAgJob(jobId));
        assertTrue(db.getFeatures(jobId).isEmpty());
        assertFalse(photos.exists());
    }

    /** Where the flag stands, as stored. */
    private double[] position(long flag) {
        return LandmarkManager.getInstance(app).getFeatureLatLon(db.getFeature(flag));
    }

    /** A finger on the flag's marker on the map, moved by dy pixels down, then lifted. */
    private void drag(long flag, int dy) {
        WelvavexMapView view = map.getMapView();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        double[] at = position(flag);
        Point p = view.getProjection().toPixels(new GeoPoint(at[0], at[1]), null);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x + 5, p.y - 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, p.x + 5, p.y - 5 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, p.x + 5, p.y - 5 + dy, 0));
        host.settle();
    }

    @Test
    public void aFlagIsMovedThenTheMoveSavedOrCancelled() throws Exception {
        start();
        FarmMapActivityTest.switchLayers(host, "3"); // a move is taken through the manual position
        newTask(R.id.map_scout);
        answer(AlertDialog.BUTTON_POSITIVE);
        dropFlag();
        click(R.id.btn_move); // back at the map, with the move panel
        long flag = db.getFeaturesByJob(map.getJobId()).get(0).getFeatureId();
        View panel = map.findViewById(R.id.marker_move);
        assertEquals(View.VISIBLE, panel.getVisibility());
        drag(flag, 100);
        panel.findViewById(R.id.save).performClick();
        host.settle();
        assertEquals(View.GONE, panel.getVisibility());
        double[] moved = position(flag);
        assertTrue(moved[0] < 41.4769); // south of where it was dropped
        assertEquals(-84.55, moved[1], 1e-4);

        // tapped, the flag opens in the editor; moved again, then cancelled, it goes back
        drag(flag, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.btn_move);
        drag(flag, -200);
        assertTrue(position(flag)[0] > 41.477);
        panel.findViewById(R.id.cancel).performClick();
        host.settle();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(moved[0], position(flag)[0], 1e-5);
    }

    @Test
    public void aBoundaryOutsideTheFieldsClosesWhereItStartedAndAsksForItsFieldOnSend() throws Exception {
        start();
        gps(41.5200, -84.5000);
        newTask(R.id.boundary);
        host.top().finish(); // no field detected: the field picker, left without one
        host.settle();
        click(R.id.button_record);
        gps(41.5210, -84.5010);
        gps(41.5220, -84.4990);
        gps(41.5200, -84.5000); // back where it started
        assertEquals(app.getString(R.string.autoclosemsg), answer(AlertDialog.BUTTON_POSITIVE));
        assertEquals(4, ByteCodec.decodePoints(1, db.getFeatures(map.getJobId()).get(0).getGeometry()).size());
        int before = polygons().size();
        close(R.id.jobsend);
        assertEquals(app.getString(R.string.Select_Field_On_Send_Msg), answer(AlertDialog.BUTTON_POSITIVE));
        click(R.id.toggle_clientfram); // every field
        CFFEActivityTest.pick(host, CFFEActivityTest.openList(host, R.id.tv_field), "North 40");
        click(R.id.done_btn);
        assertEquals("Replace the tillable area of North 40 with the area of its boundary?", answer(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(before + 1, polygons().size());
    }

    /** The template of that name from that FAB menu. */
    private void pick(int menu, String template) {
        ViewGroup fabs = (ViewGroup) map.findViewById(menu);
        fabs.findViewById(com.getbase.floatingactionbutton.R.id.fab_expand_menu_button).performClick();
        host.settle();
        for (int i = 0; i < fabs.getChildCount(); i++) {
            if (template.equals(((FloatingActionButton) fabs.getChildAt(i)).getTitle())) {
                fabs.getChildAt(i).performClick();
            }
        }
        host.settle();
    }

    /** The shape picked, recorded from two fixes, its notes filled in the editor that opens on it, and the task sent. */
    private void recordAndSend(String notes) {
        click(R.id.button_record);
        gps(41.4760, -84.5510);
        gps(41.4765, -84.5520);
        click(R.id.button_stop);
        ((EditText) host.top().findViewById(R.id.txt_notes)).setText(notes);
        click(com.welvavex.agcore.R.id.done_btn);
        close(R.id.jobsend);
    }

    /** What the stub server holds of the feature sent last. */
    private Map<String, Object> lastSent() throws Exception {
        List<Map<String, Object>> sent = StubServer.list(TestServer.use(app).data, "fieldFeatures");
        return sent.get(sent.size() - 1);
    }

    @Test
    public void anAreaAndALineFromTheirMenusAreRecordedFilledInAndSent() throws Exception {
        start();
        pick(R.id.multiple_actions_left, "Weeds");
        answer(AlertDialog.BUTTON_POSITIVE); // the field it stands in
        recordAndSend("Thistles");
        answer(AlertDialog.BUTTON_POSITIVE);
        firstCropSeason();
        Map<String, Object> area = lastSent();
        assertEquals("{type=Polygon, coordinates=[[[-84.55, 41.477], [-84.551, 41.476], [-84.552, 41.4765]]]}", area.get("geometry").toString());
        assertEquals("Weeds", area.get("templateType"));
        assertEquals("Thistles", ((Map<?, ?>) area.get("templateData")).get("Notes"));

        pick(R.id.multiple_actions_center, "Others"); // a task of the same field and crop season
        recordAndSend("Ditch");
        Map<String, Object> line = lastSent();
        assertEquals("{type=LineString, coordinates=[[-84.552, 41.4765], [-84.551, 41.476], [-84.552, 41.4765]]}", line.get("geometry").toString());
        assertEquals("Others", line.get("templateType"));
        assertEquals("Ditch", ((Map<?, ?>) line.get("templateData")).get("Notes"));
    }

    @Test
    public void aBoundaryStartedRightAfterATaskWasSentStoresItsPoints() throws Exception {
        start();
        newTask(R.id.boundary);
        answer(AlertDialog.BUTTON_POSITIVE); // the field it stands in
        close(R.id.jobsend);
        answer(AlertDialog.BUTTON_POSITIVE); // the tillable area replaced, then the task reset
        newTask(R.id.boundary); // the field kept: no prompt
        click(R.id.button_record);
        gps(41.4750, -84.5530);
        gps(41.4790, -84.5500);
        gps(41.4785, -84.5485);
        click(R.id.button_stop);
        assertEquals(4, ByteCodec.decodePoints(1, db.getFeatures(map.getJobId()).get(0).getGeometry()).size());
    }
}
