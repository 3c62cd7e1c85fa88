/*
 * Drives JobRecorder the way recording on the map does: GPS fixes are added to a feature of a job,
 * and the geometry is saved as bytes in the database. The tests decode that geometry with
 * ByteCodec for the feature's type. They cover finishing a boundary, including refusing too few
 * points and dropping fixes taken while paused. They also cover offsetting fixes sideways from the
 * direction of travel. The last test covers the auto-close check and loading a paused job again
 * through a new recorder.
 */
package com.welvavex.agmantra.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.geo.RecordedPoint;
import com.welvavex.agmantra.geo.ShapeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class JobRecorderTest {
    private final AgDatabase db = AgDatabase.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Each test instance creates its own job, so features recorded in one test are not in another
     * test's job.
     */
    private final long jobId = db.createAgJob(1, "org1", "Boundary", 0).getId();
    private final List<String> events = new ArrayList<String>();

    /**
     * Logs callback events as short strings so a test can compare the order and content of what
     * the recorder reported.
     */
    private final RecorderCallback callback = new RecorderCallback() {
        public void onPointRecorded(long id, int type, ShapeType point, boolean append, boolean offset) {
            events.add("point " + id + " " + type + (offset ? " offset" : ""));
        }
        public void onShapeChanged(long id, int type) {
            events.add("removed " + id);
        }
        public void onPointsLoaded(Vector<RecordedPoint> points) {
            events.add("loaded " + points.get(0).features.size());
        }
        public void onStopped() {
        }
        public void onJobSelected(long id) {
            events.add("selected " + id);
        }
    };

    /** A fix n steps of 0.0003 degrees (about 33 m) north, and east steps of the same size. */
    private static GeoPoint2 fix(int north, int east, int offsetMetres) {
        GeoPoint2 point = new GeoPoint2();
        // Coordinates are integers in millionths of a degree, so 300 units is the 0.0003-degree
        // step.
        point.latitude = 41533800 + north * 300;
        point.longitude = -84912800 + east * 300;
        point.offsetMode = offsetMetres;
        return point;
    }

    @Test
    public void recordsABoundaryWithPauseAndResumeAndRefusesTooFewPoints() {
        JobRecorder recorder = new JobRecorder(jobId, db, "org1");
        // findFeature with -1 starts a new feature of type 1 and returns its id; the first fix
        // added with -1 goes to that feature.
        long first = recorder.findFeature(1, -1);
        recorder.addPointToJob(-1, fix(0, 0, 0), true);
        recorder.addPointToJob(-1, fix(1, 0, 0), true);
        // Two fixes are still not enough to make the shape count as non-empty.
        assertTrue(recorder.isEmpty());
        assertFalse(recorder.finishJob(first, false));
        // A refused finish also removes the unfinished feature from the database.
        assertNull(db.getFeature(first));

        long id = recorder.findFeature(1, -1);
        recorder.addPointToJob(-1, fix(0, 0, 0), true);
        recorder.addPointToJob(-1, fix(1, 0, 0), true);
        recorder.pauseJob(id);
        // This fix comes between pause and resume, so it is dropped; the saved shape has four
        // points, and the second is still one step north.
        recorder.addPointToJob(-1, fix(5, 5, 0), true);
        recorder.resumeJob(id);
        recorder.addPointToJob(-1, fix(1, 1, 0), true);
        recorder.addPointToJob(-1, fix(0, 1, 0), true);
        assertTrue(recorder.isLocked());
        assertTrue(recorder.finishJob(id, false));

        Feature boundary = db.getFeature(id);
        Vector<GeoPoint2> points = ByteCodec.decodePoints(1, boundary.getGeometry());
        assertEquals(4, points.size());
        assertEquals(41533800 + 300, points.get(1).latitude);
        // a square about 25 m by 33 m
        assertEquals(832, boundary.getSiteId(), 30);
        assertEquals(Integer.valueOf(41533800 + 300), boundary.getVersion());
        assertTrue(recorder.isComplete());
    }

    @Test
    public void offsetsPointsToTheRightOfTheDirectionOfTravel() {
        JobRecorder recorder = new JobRecorder(jobId, db, "org1");
        recorder.setCallback(callback, false, 0);
        long id = recorder.findFeature(3, -1);
        recorder.addPointToJob(-1, fix(0, 0, 10), true);
        recorder.addPointToJob(-1, fix(1, 0, 10), true);
        recorder.addPointToJob(-1, fix(1, 1, -10), true);
        Vector<GeoPoint2> points = ByteCodec.decodePoints(3, db.getFeature(id).getGeometry());
        // heading north, 10 m to the right is east; heading east, 10 m to the left is north
        assertEquals(points.get(0).longitude + 120, points.get(0).offsetLongitude, 2);
        assertEquals(points.get(1).longitude + 120, points.get(1).offsetLongitude, 2);
        // The negative offset on the third fix puts it to the left; heading east, left is north,
        // so the offset is on latitude.
        assertEquals(points.get(2).latitude + 90, points.get(2).offsetLatitude, 2);
        assertEquals("point " + id + " 3 offset", events.get(events.size() - 1));
    }

    @Test
    public void reportsTheShapeBackAtItsStartAndGoesOnWithItWhenTheJobIsOpenedAgain() {
        JobRecorder recorder = new JobRecorder(jobId, db, "org1");
        // true and 20 switch on the auto-close check that the assertions below use.
        recorder.setCallback(callback, true, 20);
        // addPoint records a single fix as its own feature of type 4, apart from the shape started
        // next.
        long flag = recorder.addPoint(fix(9, 9, 0));
        assertEquals(Long.valueOf(4), db.getFeature(flag).getTypeId());
        long id = recorder.findFeature(1, -1);
        recorder.addPointToJob(-1, fix(0, 0, 0), true);
        recorder.addPointToJob(-1, fix(2, 0, 0), true);
        recorder.addPointToJob(-1, fix(2, 2, 0), true);
        assertFalse(recorder.isAutoCloseReached());
        recorder.addPointToJob(-1, fix(0, 0, 0), true);
        // The fix back at the shape's start sets the flag, and reading it resets it, so the next
        // call returns false.
        assertTrue(recorder.isAutoCloseReached());
        assertFalse(recorder.isAutoCloseReached());
        recorder.pause();

        events.clear();
        JobRecorder reopened = new JobRecorder(jobId, db, "org1");
        reopened.setCallback(callback, true, 20);
        // Attaching the callback to the new recorder reloads the job's two features, the flag and
        // the boundary, then selects the unfinished boundary.
        assertEquals("[loaded 2, selected " + id + "]", events.toString());
        reopened.addPointToJob(-1, fix(1, 1, 0), true);
        // The new fix is appended to the reopened boundary: its four stored points plus this one
        // make five.
        assertEquals(5, ByteCodec.decodePoints(1, db.getFeature(id).getGeometry()).size());
    }
}
