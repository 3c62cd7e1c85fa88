package com.welvavex.agmantra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.recorder.ByteCodec;
import com.welvavex.agmantra.sync.service.CffSyncTask;
import com.welvavex.agmantra.sync.service.CropSeasonSyncTask;
import com.welvavex.start.Host;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubserver.StubServer;
import stubserver.TestServer;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** Scouting tasks on the map, from the program's start against the stub server. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // field detection first: after another task test in this JVM the detected field is not kept (static state)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AgDatabase db = AgDatabase.getInstance(app);
    private Host host;
    private int fixes;
    private FarmMapActivity map;

    /** Signed in, at the map, with the organization's fields brought by the sync, standing in field 1. */
    private void start() throws Exception {
        host = Host.signIn(app);
        map = (FarmMapActivity) host.top();
        new CffSyncTask(app, map.getOrgId()).run();
        new CropSeasonSyncTask(app, map.getOrgId()).run();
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
        shadowOf(map).clickMenuItem(R.id.done);
        host.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.jobsend).performClick();
        host.settle();
        assertEquals("Replace the tillable area of North 40 with the area of its boundary?", answer(AlertDialog.BUTTON_POSITIVE));
        // the field keeps the boundary it had and gains the one recorded
        List<?> polygons = (List<?>) ((Map<?, ?>) StubServer.list(TestServer.use(app).data, "fields").get(0).get("boundary")).get("coordinates");
        assertEquals(2, polygons.size());
        assertEquals("[[[-84.55, 41.477], [-84.553, 41.475], [-84.5495, 41.4795], [-84.5485, 41.4785], [-84.55, 41.477]]]", polygons.get(1).toString());
    }

    /** The close-task dialog's button. */
    private void close(int button) {
        shadowOf(map).clickMenuItem(R.id.done);
        host.settle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        host.settle();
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

        close(R.id.jobdelete);
        assertNull(db.getAgJob(jobId));
        assertTrue(db.getFeatures(jobId).isEmpty());
    }
}
