/*
 * Checks that getFlags turns a job's stored flag into a FlagRecord carrying its template name,
 * flag type and position. Only one of the three features created matches, because the others
 * differ in job or in the second argument to createFeature. getFlagInfo likewise finds the flag
 * only when asked with 4.
 */
package com.welvavex.agmantra.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.FeatureAttribute;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.FlagRecord;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapRecordsTest {

    @Test
    public void aJobsFlagsBecomeMapRecordsOfTheirTemplateAtTheirPosition() {
        AgDatabase db = AgDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.initDefaults(false);
        long flag = db.createFeature(7, 4, false, "101");
        Feature feature = db.getFeature(flag);
        // The two setters given 41533800 and the two given -84912827 hold the position. The record
        // reports them as 41.5338 and -84.912827 degrees, the stored integers divided by one
        // million.
        feature.setFlags(41533800);
        feature.setVersion(41533800);
        feature.setSortOrder(-84912827);
        feature.setStatusCode(-84912827);
        db.updateFeature(feature);
        // Gives the flag its type, 2, which the record reports together with the template name
        // Weeds from the defaults.
        db.saveFeatureAttributes(flag, 7, 2, Collections.<FeatureAttribute>emptyList());
        db.createFeature(7, 3, false, "101");
        db.createFeature(8, 4, false, "101");

        List<FlagRecord> flags = db.getFlags(true, 4, 7);
        assertEquals(1, flags.size());
        FlagRecord record = flags.get(0);
        assertEquals(flag, record.featureId);
        assertEquals("Weeds", record.name);
        assertEquals(2, record.flagType);
        assertEquals(41.5338, record.latitude, 1e-4);
        assertEquals(-84.912827, record.longitude, 1e-4);
        assertTrue(record.fromHistory);
        assertEquals(2, db.getLevelIdForPath(flag));
        assertEquals(flag, db.getFlagInfo(flag, 4).featureId);
        assertNull(db.getFlagInfo(flag, 3));
    }
}
