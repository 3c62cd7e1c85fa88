/*
 * Turns a last-modified JSON object, whose keys are entity names and whose values are date
 * strings, into Schedule rows and saves them through AgDatabase in one batch. Each key becomes one
 * schedule named after it, with its date parsed by DateFormatter and the caller's notes attached.
 * Parsing runs only when the current Session has a user name.
 */
package com.welvavex.agmantra.api.lastmodified.parser;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Schedule;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.android.util.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class LastModifiedParser extends ResponseParser {

    private static final String LOG_TAG = "ACDC";
    public static final String ASSETS = "assets";
    public static final String ASSET_GROUPS = "assetGroups";
    public static final String CLIENTS = "clients";
    public static final String FARMS = "farms";
    public static final String FIELDS = "fields";
    public static final String CROP_SEASONS = "cropSeasons";
    public static final String ORG_CROPS = "orgCrops";
    public static final String GROWN_CROPS = "grownCrops";
    public static final String IMPLEMENTS = "implements";
    public static final String MATERIALS = "materials";
    public static final String TASKS = "tasks";
    public static final String OPERATORS = "operators";
    public static final String OPERATOR_GROUPS = "operatorGroups";

    public static final String FIELD_FEATURES = "fieldFeatures";
    public static final String FIELD_BOUNDARIES = "fieldBoundaries";
    public static final String ASSET_MAKES = "assetMakes";
    public static final String ASSET_TYPES = "assetTypes";
    public static final String ASSET_STATUSES = "assetStatuses";
    public static final String JOB_TITLES = "jobTitles";
    public static final String MATERIAL_TYPES = "materialTypes";
    public static final String MATERIAL_FORMS = "materialForms";
    public static final String NUTRIENTS = "nutrients";
    public static final String CROPS = "crops";
    public static final String COMMODITIES = "commodities";

    /**
     * Parses the last-modified response (entity name to date) into schedules
     * and stores them in the database.
     *
     * @param text              response JSON
     * @param context           context
     * @param updateDescription notes set on every schedule
     * @return the parsed schedules, or null if nothing was parsed
     */
    public List<Schedule> parseLastModified(String text, Context context,
                                            String updateDescription) {
        // Stays null for null or empty text, a missing user name, or text that JsonObject cannot
        // parse; none of those cases saves anything.
        List<Schedule> list = null;

        if (null != text && text.length() != 0) {
            try {
                Session s = Session.getInstance(context);
                // The user name is checked first; without one the response is discarded and null
                // is returned.
                if (s.getUserName() == null) {
                    Log.e(LOG_TAG, " No username are stored in readLastModifiedResponse");
                } else {
                    JsonObject json = new JsonObject(text);
                    int length = json.length();
                    // Sized to the key count, one schedule per key: for {"farms": d1, "fields":
                    // d2} the list gets two schedules named farms and fields, both carrying the
                    // same notes.
                    list = new ArrayList<Schedule>(length);
                    AgDatabase agDb = AgDatabase.getInstance(context);
                    for (Iterator keysItr = json.keys(); keysItr
                            .hasNext(); ) {
                        String key = (String) keysItr.next();
                        Schedule schedule = new Schedule();
                        schedule.setNotes(updateDescription);
                        schedule.setScheduleName(key);
                        // If a JSONException is thrown here, the loop stops before saveSchedules,
                        // so the method returns the partly filled list without storing any of it.
                        schedule.setStartDate(
                                DateFormatter.parseDate(json.getString(key)));
                        list.add(schedule);
                    }
                    // Reached only after every key has been converted, so a failure partway stores
                    // nothing from this response.
                    agDb.saveSchedules(list);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "paser error", e);
            }
        } else {
            Log.i(LOG_TAG, "readLastModifiedResponse json string is null");
        }
        return list;
    }
}
