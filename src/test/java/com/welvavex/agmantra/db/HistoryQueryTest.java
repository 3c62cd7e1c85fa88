/*
 * Feeds a features response built from JSON strings through FieldFeatureSync into AgDatabase, then
 * reads the history tasks back with queryHistory. feature fills in one feature's fields and dates
 * it a number of days back. query asks for organization 101 over a range that ends now, with a
 * list of template types. Each test sets the session's credentials and the database defaults
 * before parsing.
 */
package com.welvavex.agmantra.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.fieldfeature.sync.FieldFeatureSync;
import com.welvavex.agmantra.history.HistoryAdapter;
import com.welvavex.agmantra.model.Task;
import com.welvavex.agmantra.recorder.ByteCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The history panel's tasks, as downloaded features make them: their kinds, range and template types. */
@RunWith(RobolectricTestRunner.class)
public class HistoryQueryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();

    /**
     * Builds one feature's JSON. collectedUTC is today minus days, truncated to midnight UTC, so
     * features made with the same days share a timestamp.
     */
    private static String feature(String id, String task, String geometry, String coordinates, String template, int days) {
        return "{\"iD\":\"" + id + "\",\"orgID\":101,\"task\":\"" + task + "\",\"collectedUTC\":\""
                + Instant.now().minus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.DAYS) + "\",\"fieldID\":1,\"cropSeasonID\":1,"
                + "\"hasImageData\":false,\"featureType\":\"" + geometry + "\",\"geometry\":{\"type\":\"" + geometry
                + "\",\"coordinates\":" + coordinates + "},\"templateType\":\"" + template + "\",\"templateData\":{\"templateType\":\""
                + template + "\"}}";
    }

    /**
     * The range starts days * 86400000 ms before now. The long literal keeps the product in long,
     * because 365 days is 31,536,000,000 ms, which would overflow an int.
     */
    private List<Task> query(int days, Long... types) {
        // neither field nor crop season is stored here: the tasks are filed under none (-1)
        return AgDatabase.getInstance(context).queryHistory("101", -1, -1, now - days * 86400000L, now, Arrays.asList(types));
    }

    @Test
    public void aTaskShowsItsFeaturesKindsAndIsKeptToTheRangeAndTypes() {
        Session.getInstance(context).setCredentials("scout@farm.example", "scout-2015", "101");
        AgDatabase.getInstance(context).initDefaults(false);
        new FieldFeatureSync().parseFeaturesResponse("{\"featuresList\":[" + feature("1", "Walk", "Point", "[-84.55,41.477]", "Weeds", 10) + ","
                + feature("2", "Walk", "Polygon", "[[[-84.55,41.476],[-84.549,41.476],[-84.549,41.477],[-84.55,41.476]]]", "Weeds", 10) + ","
                + feature("3", "Bugs", "LineString", "[[-84.55,41.475],[-84.548,41.475]]", "Insects", 100) + "]}", context, "101");

        // Only the two day-10 features fall within 30 days. They share the task Walk, and that
        // task, holding a point and a polygon, has the type FLAG_AREA. Type 0 lets tasks of both
        // templates through here and below.
        List<Task> month = query(30, 0L);
        assertEquals(1, month.size());
        assertEquals(HistoryAdapter.FLAG_AREA, month.get(0).getType());
        List<Task> year = query(365, 0L);
        // Over 365 days the day-100 line appears as well, listed after the newer Walk task, with
        // the type LINE_ICON.
        assertEquals(Arrays.asList("Walk", "Bugs"), Arrays.asList(year.get(0).getTitle(), year.get(1).getTitle()));
        assertEquals(HistoryAdapter.LINE_ICON, year.get(1).getType());
        // insects (1) only; nothing of an unknown type
        assertEquals("Bugs", query(365, 1L).get(0).getTitle());
        assertEquals(1, query(365, 1L).size());
        assertEquals(Collections.emptyList(), query(365, 99L));
    }

    @Test
    public void aDownloadedFlagKeepsItsOnePoint() {
        Session.getInstance(context).setCredentials("scout@farm.example", "scout-2015", "101");
        AgDatabase.getInstance(context).initDefaults(false);
        new FieldFeatureSync().parseFeaturesResponse("{\"featuresList\":[" + feature("7", "Walk", "Point", "[-84.55,41.477]", "Weeds", 1) + "]}",
                context, "101");

        // The feature's server id, 7, is stored as its label, and that is how it is found again.
        byte[] geometry = AgDatabase.getInstance(context).getFeatureByLabel("7").getGeometry();
        assertEquals(1, ByteCodec.decodePoints(4, geometry).size());
    }
}
