/*
 * Stores the server's crop list for a farm as Crop rows. Each array element's iD and name become a
 * Crop whose notes hold the farm id. A stored crop with the same type id and farm lends its local
 * id, and the whole list then goes to saveCrops in one call.
 */
package com.welvavex.agmantra.p.crop.response;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Crop;
import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CropParser extends ResponseParser
{
    private static final String LOG_TAG = "ACDC";
    private static final String KEY_CROP_LIST = "cropList";
    private static final String KEY_ID = "iD";
    private static final String KEY_NAME = "name";

    public void parseCropResponse(String jsonString, Context context, String farmId)
    {
        // Null or empty input returns without touching the database.
        if(jsonString == null || jsonString.length() == 0)
        {
            Log.i(LOG_TAG, "readCropResponse json string is null");
            return;
        }
        try
        {
            JsonArray jObject = new JsonArray(jsonString);

            List<Crop> cropCollection = new ArrayList<Crop>(jObject.length());
            AgDatabase agDatabase= AgDatabase.getInstance(context);
            int cropsSize = jObject.length();

            Session session = Session.getInstance(context);
            User user = session.getUser();
            for (int i = 0; i < cropsSize; i++)
            {
                // A null user breaks on the first element, so saveCrops still runs with an empty
                // list.
                if(user == null)
                {
                    Log.e(LOG_TAG, " No username are stored in readCropResponse");
                    break;
                }
                JsonObject jCrop = jObject.getObject(i);

                long cropTypeId = jCrop.getLong(KEY_ID);
                String cropName = jCrop.getString(KEY_NAME);

                Crop crop = new Crop();
                crop.setCropTypeId(cropTypeId);
                crop.setName(cropName);
                // The farm id is kept in notes, and getCrop looks crops up by type id and this
                // same farm id.
                crop.setNotes(farmId);

                Crop dbCrop = agDatabase.getCrop(cropTypeId, farmId);
                if(dbCrop != null)
                {
                    crop.setId(dbCrop.getId());
                }
                cropCollection.add(crop);
            }
            agDatabase.saveCrops(cropCollection);
        }
        catch (JSONException ex)
        {
            // A JSONException from any element skips saveCrops, so no crop from this response is
            // stored.
            Log.e(LOG_TAG, "paser error", ex);
        }
    }

}
