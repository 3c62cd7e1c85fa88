/*
 * Converts server crop-color JSON into Contact rows of contact type 3 that are stored per farm.
 * parseColoredCropResponse maps each array element through parseColoredCrop, then passes the whole
 * list to updateColoredCrops and then to saveColoredCrops. parseColoredCrop reuses the local id of
 * a stored colored crop with the same id and farm. updateCropColors reloads stored crops by id and
 * saves them again with type 3.
 */
package com.welvavex.agmantra.p.crop.response;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Contact;
import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.agmantra.sync.crop.CropIdList;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ColoredCropParser extends ResponseParser
{

    private static final String LOG_TAG = "ACDC";
    private static final String KEY_ID = "iD";
    private static final String KEY_NAME = "name";
    private static final String KEY_COLOR = "color";

    public void parseColoredCropResponse(String jsonString, Context context, String farmId)
    {
        // Null or empty input returns before the database is touched.
        if(jsonString == null || jsonString.length() == 0)
        {
            Log.i(LOG_TAG, "readCropResponse json string is null");
            return;
        }
        try
        {
            JsonArray cropJsonArray = new JsonArray(jsonString);

            List<Contact> cropList = new ArrayList<Contact>(cropJsonArray.length());
            AgDatabase agDatabase= AgDatabase.getInstance(context);
            int cropsSize = cropJsonArray.length();

            Session session = Session.getInstance(context);
            User user = session.getUser();
            // The user is checked inside the loop. A null user breaks on the first element, so
            // update and save still run with an empty list. An empty array skips the check
            // entirely.
            for (int i = 0; i < cropsSize; i++)
            {
                if(user == null)
                {
                    Log.e(LOG_TAG, " No username are stored in readCropResponse");
                    break;
                }
                JsonObject cropJsonObj = cropJsonArray.getObject(i);
                Contact contact = parseColoredCrop(cropJsonObj, farmId, context);
                cropList.add(contact);
            }
            // The update is given the farm id and runs before the save, both on the same list.
            agDatabase.updateColoredCrops(cropList, farmId);
            agDatabase.saveColoredCrops(cropList);
        }
        catch (JSONException ex)
        {
            // A JSONException from any element stops the method before update and save, so nothing
            // from this response is stored.
            Log.e(LOG_TAG, "paser error", ex);
        }
    }

    /**
     * Field mapping: iD goes to organizationId, name to firstName, the farm id to lastName, and
     * color to email.
     */
    private  Contact parseColoredCrop(JsonObject cropJsonObject, String farmId, Context context) throws JSONException
    {
        long cropTypeId = cropJsonObject.getLong(KEY_ID);
        String cropName = cropJsonObject.getString(KEY_NAME);
        String cropColor = cropJsonObject.getString(KEY_COLOR);

        Contact crop = new Contact();
        crop.setOrganizationId(cropTypeId);
        crop.setContactType(3);
        crop.setFirstName(cropName);
        crop.setLastName(farmId);
        crop.setEmail(cropColor);
        AgDatabase agDatabase= AgDatabase.getInstance(context);
        // The lookup is keyed by both crop id and farm, so the same crop id under another farm
        // gets no local id.
        Contact dbCrop = agDatabase.getColoredCrop(cropTypeId, farmId);
        if(dbCrop != null)
        {
            crop.setId(dbCrop.getId());
        }
        return crop;
    }

    /**
     * Returns without saving when no user is stored or the id list is null or empty. The farm for
     * every lookup comes from the list itself.
     */
    public void updateCropColors(Context context, CropIdList cropIdList) throws JSONException
    {
        Session session = Session.getInstance(context);
        User user = session.getUser();
        if(user == null)
        {
            Log.e(LOG_TAG, " No username are stored in readSingleCropSeason");
            return ;
        }

        String farmId = cropIdList.getFarmId();

        AgDatabase agDatabase= AgDatabase.getInstance(context);

        List<Long> cropIds = cropIdList.getCropIds();
        if(cropIds == null || cropIds.size() <= 0)
        {
            return;
        }
        List<Contact> cropList = new ArrayList<Contact>(cropIds.size());
        for(Long cropId : cropIds)
        {
            // Each id must match a stored colored crop of the list's farm. A null lookup ends the
            // method with a NullPointerException before anything is saved.
            Contact dbCrop = agDatabase.getColoredCrop(cropId, farmId);
            dbCrop.setContactType(3);
            cropList.add(dbCrop);
        }
        agDatabase.saveColoredCrops(cropList);
    }
}
