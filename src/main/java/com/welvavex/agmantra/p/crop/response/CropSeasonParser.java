/*
 * Converts server crop-season JSON into CropSeason rows. parseCropSeasons handles an array for one
 * farm and saves the parsed list in one call. parseCropSeason handles a single object and overlays
 * values from a CropSeasonModel before saving that one season. Both go through
 * parseCropSeasonEntry, which maps the keys, sets sequence 3, keeps the farm id in notes and
 * reuses the local id of a stored season with the same server id and farm.
 */
package com.welvavex.agmantra.p.crop.response;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.CropSeason;
import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.agmantra.sync.crop.CropSeasonModel;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class CropSeasonParser extends ResponseParser
{
    public static final String KEY_MASTER_CROP_ID = "masterCropID";
    public static final String KEY_HARVEST_YEAR = "harvestYear";
    public static final String KEY_START_UTC = "startUTC";
    public static final String KEY_END_UTC = "endUTC";
    private static final String LOG_TAG = "ACDC";
    private static final String KEY_CROP_SEASONS_LIST = "cropSeasonsList";
    private static final String KEY_ID = "iD";

    public void parseCropSeasons(String jsonString, Context context, String farmId)
    {
        if(jsonString == null || jsonString.length() == 0)
        {
            Log.i(LOG_TAG, "readAllCropSeasonResponse json string is null");
            return ;
        }
        try
        {
            JsonArray jObject = new JsonArray(jsonString);
            List<CropSeason> cropSeasonsCollection = new ArrayList<CropSeason>(jObject.length());
            AgDatabase agDatabase= AgDatabase.getInstance(context);
            int cropSeasonSize = jObject.length();

            Session session = Session.getInstance(context);
            User user = session.getUser();
            for (int i = 0; i < cropSeasonSize; i++)
            {
                // The element is read before the user check, so a null user still reads the first
                // object but parses none; saveCropSeasons then runs with an empty list.
                JsonObject jCrop = jObject.getObject(i);
                if(user == null)
                {
                    Log.e(LOG_TAG, " No username are stored in readAllCropSeasonResponse");
                    break;
                }
                CropSeason cropSeason = parseCropSeasonEntry(jCrop, farmId, context);
                cropSeasonsCollection.add(cropSeason);
            }
            agDatabase.saveCropSeasons(cropSeasonsCollection);
        }
        catch (JSONException ex)
        {
            // Any JSONException skips the save, so none of this response's seasons are stored.
            Log.e(LOG_TAG, "paser error", ex);
        }
    }

    /**
     * Unlike parseCropSeasons, this method passes JSONException on to its caller.
     */
    public void parseCropSeason(String jsonString, Context context, CropSeasonModel cropSeasonModel) throws JSONException
    {
        if(jsonString == null || jsonString.length() == 0)
        {
            Log.i(LOG_TAG, "readSingleCropSeason json string is null");
            return;
        }
        JsonObject jCrop = new JsonObject(jsonString);
        Session session = Session.getInstance(context);
        User user = session.getUser();
        if(user == null)
        {
            Log.e(LOG_TAG, " No username are stored in readSingleCropSeason");
            return;
        }
        // The model's description is used as the farm id, both for notes and for the stored-season
        // lookup.
        CropSeason cropSeason = parseCropSeasonEntry(jCrop, cropSeasonModel.getDescription(), context);
        // The server id, which parseCropSeasonEntry keeps in fieldId, is written back to the model
        // through setUpdateUtc.
        cropSeasonModel.setUpdateUtc(cropSeason.getFieldId());
        // The local id, dates, crop id and season year from the model replace the parsed values.
        // Notes and sequence 3 stay as parsed.
        cropSeason.setId(cropSeasonModel.getCropId());
        cropSeason.setEndDate(new Date(cropSeasonModel.getEndUtc()));
        cropSeason.setStartDate(new Date(cropSeasonModel.getStartUtc()));
        cropSeason.setCropId(cropSeasonModel.getMasterCropId());
        cropSeason.setSeasonYear(cropSeasonModel.getHarvestYear());
        AgDatabase agDatabase = AgDatabase.getInstance(context);
        agDatabase.saveCropSeason(cropSeason);
    }

    private CropSeason parseCropSeasonEntry(JsonObject jCropSeasonEntry, String farmId, Context context)
            throws JSONException
    {
        // Mapping: iD goes to fieldId, masterCropID to cropId, harvestYear to seasonYear, and
        // startUTC and endUTC are parsed by DateFormatter into the start and end dates.
        long cropSeasonId= jCropSeasonEntry.getLong(KEY_ID);
        long masterCropId= jCropSeasonEntry.getLong(KEY_MASTER_CROP_ID);
        int harvestYear= jCropSeasonEntry.getInt(KEY_HARVEST_YEAR);
        Date startUtc= DateFormatter.parseDate(jCropSeasonEntry.getString(KEY_START_UTC));
        Date endUtc= DateFormatter.parseDate(jCropSeasonEntry.getString(KEY_END_UTC));

        CropSeason cropSeason = new CropSeason();
        cropSeason.setFieldId(cropSeasonId);
        cropSeason.setSequence(3);
        cropSeason.setCropId(masterCropId);
        cropSeason.setSeasonYear(harvestYear);
        cropSeason.setStartDate(startUtc);
        cropSeason.setEndDate(endUtc);
        cropSeason.setNotes(farmId);
        AgDatabase agDatabase= AgDatabase.getInstance(context);
        // The lookup uses the server id and the farm id, so a match makes the new object carry the
        // existing local id.
        CropSeason dbCropSeason = agDatabase.getCropSeason(cropSeasonId, farmId);
        if(dbCropSeason != null)
        {
            cropSeason.setId(dbCropSeason.getId());
        }
        return cropSeason;
    }
}
