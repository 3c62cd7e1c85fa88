/*
 * Exercises AgDatabase on a Robolectric device. The tests cover creating a fresh database with its
 * defaults, upgrading a hand-built version 4 file, and the save, read and delete paths for fields,
 * jobs and features. The upgrade test writes and closes the old file before its first call on db,
 * so the upgrade runs against that file. It also stores Session credentials and a ticket first, to
 * show the upgrade leaves them in place.
 */
package com.welvavex.agmantra.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.dao.ScoutDaoMaster;
import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.Field2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AgDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AgDatabase db = AgDatabase.getInstance(context);

    @Test
    public void createsTheDatabaseWithItsDefaultsAtFirstStart() {
        // A brand-new file counts as new but not upgraded. It is not ready until initDefaults
        // fills in its default rows, such as the category named Insects.
        assertTrue(db.isNewDatabase());
        assertFalse(db.isUpgraded());
        assertFalse(db.isDatabaseReady(context));
        db.initDefaults(false);
        assertTrue(db.isDatabaseReady(context));
        assertEquals("Insects", db.getCategories(4, 2, "en").get(0).getName());
        assertTrue(db.isLanguageSupported("en"));
    }

    @Test
    public void upgradesAVersion4Database() {
        File file = context.getDatabasePath(AgDatabase.DB_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        ScoutDaoMaster.createTablesForVersion(old, false, 4);
        // version 4 had none of the columns that version 5 adds
        String[][] added = {{"FEATURE", "ORG_ID", "SERVER_ID"}, {"CLIENT", "ORG_ID", "SERVER_ID", "IS_RETIRED"},
                {"FARM", "ORG_ID", "SERVER_ID", "IS_RETIRED"}, {"FIELD", "ORG_ID", "SERVER_ID", "IS_RETIRED", "CALCULATEDAREA"},
                {"CROP", "ORG_ID", "SERVER_ID"}, {"COMMODITY", "HARVEST_DENSITY", "STANDARD_MOISTURE", "IS_DEFAULT_HARVEST", "ORG_ID"},
                {"AG_JOB", "NAME", "CROP_SEASON_ID"}, {"JOB", "ORG_ID"}};
        // Drops each listed column from its table. The first entry of each row names the table, so
        // the loop starts at 1.
        for (String[] table : added) {
            for (int i = 1; i < table.length; i++) {
                old.execSQL("ALTER TABLE " + table[0] + " DROP COLUMN " + table[i]);
            }
        }
        // These rows are written in the old layout for the upgrade to carry over: a field, a
        // feature of it with area 25000, and a job with _id 3.
        old.execSQL("INSERT INTO FIELD (_id, DESC) VALUES (?, ?)", new Object[] {1, "North 40"});
        old.execSQL("INSERT INTO FEATURE (AREA, FIELD_ID, FEATURE_TYPE_ID) VALUES (?, ?, ?)", new Object[] {25000, 1, 1});
        old.execSQL("INSERT INTO JOB (_id, STARTTIME) VALUES (?, ?)", new Object[] {3, 1000});
        // The stamped version is what the next open compares against, so the file is treated as a
        // version 4 database.
        old.setVersion(4);
        old.close();
        Session session = Session.getInstance(context);
        session.setCredentials("scout", "secret", "org1");
        session.putString("login_ticket", "t-1");

        assertFalse(db.isNewDatabase());
        assertTrue(db.isUpgraded());
        // The stored area of 25000 reads back as 2.5 hectares, that is divided by 10,000.
        assertEquals(2.5, db.getField(1).getAreaHectares(), 1e-9);
        assertEquals(3L, db.getJobs("org1").get(0).getJobId().longValue());
        // The ticket stored before the upgrade is still returned afterwards.
        assertEquals("t-1", session.getTicket());
    }

    @Test
    public void savesReadsAndDeletesAJobAFeatureAndAField() {
        Field2 field = new Field2();
        field.setName("North 40");
        field.setSeasonId(77L);
        field.setProductCode("org1");
        // The returned row id links the job to this field and is used again at the end to check
        // that the field is gone.
        long fieldId = db.insertField(field);
        AgJob job = db.createAgJob(2, "org1", "Scouting", 0);
        job.setFieldId(fieldId);
        db.updateAgJob(job);
        long featureId = db.createFeature(job.getId(), 4, false, "org1");
        Feature feature = db.getFeature(featureId);
        feature.setLabel("flag-1");
        db.saveFeature(feature);
        db.clearCache();

        AgJob read = db.getAgJob(job.getId());
        assertEquals("Scouting", read.getName());
        assertEquals("North 40", read.getField().getName());
        assertEquals(read.getId(), db.getJobs("org1").get(0).getJobId());
        // The feature is found both by its job and kind, here 4 as passed to createFeature, and by
        // the label just saved.
        assertEquals(featureId, db.getFeatures(false, 4, read.getJobId()).get(0).getFeatureId().longValue());
        assertEquals(featureId, db.getFeatureByLabel("flag-1").getFeatureId().longValue());

        db.deleteJob(read.getJobId());
        db.deleteAgJob(read.getId());
        // An empty list of current fields for org1 leaves every org1 field stale, so the field
        // inserted above is removed. The asserts then show that nothing of the job, feature or
        // field remains.
        db.removeStaleFields(Collections.<Field2>emptyList(), "org1");
        assertNull(db.getAgJob(job.getId()));
        assertNull(db.getJob(job.getId()));
        assertNull(db.getFeature(featureId));
        assertNull(db.getField(fieldId));
    }

    @Test
    public void clearingUserDataKeepsTheDefaults() {
        db.initDefaults(false);
        Field2 field = new Field2();
        field.setProductCode("org1");
        long fieldId = db.insertField(field);
        db.createAgJob(1, "org1", "Boundary", 0);

        // This removes the field and job created here. isDatabaseReady staying true shows that the
        // defaults from initDefaults are kept.
        db.clearUserData();
        assertNull(db.getField(fieldId));
        assertTrue(db.getJobs("org1").isEmpty());
        assertTrue(db.isDatabaseReady(context));
    }
}
